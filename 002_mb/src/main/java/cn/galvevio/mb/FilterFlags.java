/*
 * Switches that choose which checks a send applies. They are parsed from a comma-separated list of
 * name:value pairs, and any flag the text does not name keeps its field default.
 */
package cn.galvevio.mb;

import java.io.Serializable;

public class FilterFlags implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean checkLimit = true;
	private boolean checkBlack = false;
	private boolean checkBlock = true;
	private boolean checkSubScribe = false;
	private boolean needQuota = true;
	private boolean remindFirst = false;
	
	public FilterFlags() {
		super();
	}

	public FilterFlags(String flags) {
		// flags must be non-null, or split throws NullPointerException.
		String[] items = flags.split(",");
		for (String item : items) {
			String[] pair = item.split(":");
			// Items without exactly one colon are skipped. For "limit:0, Black:1,quota",
			// checkLimit becomes false, " Black" is trimmed and lower-cased so checkBlack becomes
			// true, and "quota" is ignored.
			if (pair.length == 2) {
				String flag = pair[0].trim().toLowerCase();
				// Only the exact text 1 after trimming means true; any other value, such as "true"
				// or "2", sets the flag false.
				boolean value = pair[1].trim().equals("1");
				if (flag.equals("limit")) {
					checkLimit = value;
				} else if (flag.equals("black")) {
					checkBlack = value;
				} else if (flag.equals("block")) {
					checkBlock = value;
				} else if (flag.equals("subscribe")) {
					checkSubScribe = value;
				} else if (flag.equals("quota")) {
					needQuota = value;
				} else if (flag.equals("first")) {
					// Unknown names fall through every branch and change nothing.
					remindFirst = value;
				}

			}
		}
	}

	@Override
	public String toString() {
		// remindFirst is not part of this text.
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append("{");
		sb.append("checkLimit:").append(checkLimit).append(", ");
		sb.append("checkBlack:").append(checkBlack).append(", ");
		sb.append("checkBlock:").append(checkBlock).append(", ");
		sb.append("checkSubScribe:").append(checkSubScribe).append(", ");
		sb.append("needQuota:").append(needQuota);
		sb.append("}");
		return sb.toString();

	}

	public boolean isNeedQuota() {
		return needQuota;
	}

	public boolean isCheckLimit() {
		return checkLimit;
	}

	public boolean isCheckBlack() {
		return checkBlack;
	}

	public boolean isCheckBlock() {
		return checkBlock;
	}

	public boolean isCheckSubScribe() {
		return checkSubScribe;
	}

	public boolean isRemindFirst() {
		return remindFirst;
	}

}
