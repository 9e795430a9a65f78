/*
 * Declares a store that keeps one id for each pair of uids and kind of group.
 */
package cn.galvevio.mb.storage;

public interface GroupCacheStorage {
	/**
	 * rType: CUSTEM_GROUP:普通分组分组 PAY_GROUP:收费的分组
	 */
	public void set(long fuid, long vuid, RType rType, long rid);

	public void del(long fuid, long vuid);

	public long get(long fuid, long vuid, RType rType);

	public enum RType {
		/**
		 * Each constant has its own suffix string, so the two kinds can be told apart.
		 */
		CUSTEM_GROUP("_1"), PAY_GROUP("_2");

		private String suffix;

		private RType(String s) {
			suffix = s;
		}

		public String getSuffix() {
			return suffix;
		}
	}
}
