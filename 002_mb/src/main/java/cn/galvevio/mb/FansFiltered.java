/*
 * Pairs a file address with the count of fans left after filtering. The no-argument constructor
 * leaves the address null and the count zero.
 */
package cn.galvevio.mb;

public class FansFiltered {

	private String fileAddress;
	private int fansFilteredNum;

	public FansFiltered() {
		super();
	}

	public FansFiltered(String fileAddress, int fansFilteredNum) {
		super();
		this.fileAddress = fileAddress;
		this.fansFilteredNum = fansFilteredNum;
	}

	public void setFileAddress(String fileAddress) {
		this.fileAddress = fileAddress;
	}

	public void setFansFilteredNum(int fansFilteredNum) {
		this.fansFilteredNum = fansFilteredNum;
	}

	public String getFileAddress() {
		return fileAddress;
	}

	public int getFansFilteredNum() {
		return fansFilteredNum;
	}

}
