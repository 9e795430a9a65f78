package cn.galvevio.mb;

/**
 * Holds the same two limits as FansDmLimit without the uid pair: direct messages that can be sent,
 * and a circle limit.
 */
public class FansLimit {

	private int dmNumCanBeSent;
	private int circleLimit;

	public FansLimit() {
		super();
	}

	public FansLimit(int dmNumCanBeSent, int circleLimit) {
		super();
		this.dmNumCanBeSent = dmNumCanBeSent;
		this.circleLimit = circleLimit;
	}

	public void setDmNumCanBeSent(int dmNumCanBeSent) {
		this.dmNumCanBeSent = dmNumCanBeSent;
	}

	public void setCircleLimit(int circleLimit) {
		this.circleLimit = circleLimit;
	}

	/**
	 * The getter's name ends in Send, unlike the setter's Sent.
	 */
	public int getDmNumCanBeSend() {
		return dmNumCanBeSent;
	}

	public int getCircleLimit() {
		return circleLimit;
	}

}
