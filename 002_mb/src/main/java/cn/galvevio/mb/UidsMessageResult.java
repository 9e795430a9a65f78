/*
 * Carries the outcome of a uid batch as two lists, the uids sent successfully and the ones that
 * failed; the constructor and setters keep the lists passed to them.
 */
package cn.galvevio.mb;

import java.util.List;

public class UidsMessageResult {
	  /**
     * 成功发送的uid
     */
	List<Long> succList;
	/**
	 * 失败列表
	 */
	List<Long> failList;
	
	public UidsMessageResult()
	{
		
	}
	
	public UidsMessageResult(List<Long> succList,
			List<Long> failList) {
		super();
		this.succList = succList;
		this.failList = failList;
	}

	public void setSuccList(List<Long> succList) {
		this.succList = succList;
	}

	public void setFailList(List<Long> failList) {
		this.failList = failList;
	}

	public List<Long> getSuccList() {
		return succList;
	}

	public List<Long> getFailList() {
		return failList;
	}


}
