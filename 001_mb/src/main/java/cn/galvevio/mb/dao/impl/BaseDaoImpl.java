/*
 * Base DAO class giving each subclass a log4j logger and a hex table suffix padded to two digits.
 */
package cn.galvevio.mb.dao.impl;

import org.apache.log4j.Logger;

public class BaseDaoImpl {

	protected String getTblSuffix(long idx) {
		String res = Long.toHexString(idx);
		if (res.length() == 1) {
			res = "0" + res;
		}
		return res;
	}

	protected Logger log = Logger.getLogger(this.getClass());
}
