/*
 * Plain holder that ties a uid and a fan uid to two limits: how many direct messages can be sent,
 * and a circle limit.
 */
package cn.galvevio.mb;

public class FansDmLimit {

	private long uid;
	private long fansuid;
	private int dmNumCanBeSent;
	private int circleLimit;

	public FansDmLimit() {
		super();
	}

	public FansDmLimit(long uid, long fansuid, int dmNumCanBeSent, int circleLimit) {
		super();
		this.uid = uid;
		this.fansuid = fansuid;
		this.dmNumCanBeSent = dmNumCanBeSent;
		this.circleLimit = circleLimit;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setFansuid(long fansuid) {
		this.fansuid = fansuid;
	}

	public void setDmNumCanBeSent(int dmNumCanBeSent) {
		this.dmNumCanBeSent = dmNumCanBeSent;
	}
	
	public void setCircleLimit(int circleLimit) {
		this.circleLimit = circleLimit;
	}

	public long getUid() {
		return uid;
	}

	public long getFansuid() {
		return fansuid;
	}

	/**
	 * The getter's name ends in Send while the setter's ends in Sent, so bean-style lookups see
	 * two different property names.
	 */
	public int getDmNumCanBeSend() {
		return dmNumCanBeSent;
	}
	 
	public int getCircleLimit() {
		return circleLimit;
	}

}
