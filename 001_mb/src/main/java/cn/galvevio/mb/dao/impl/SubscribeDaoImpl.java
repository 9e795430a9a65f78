/*
 * Stores and queries subscription rows, each keyed by uid and uid_from, split across tables named
 * subscribe_ plus a hex suffix that may sit on different JdbcTemplate instances. Every public
 * method follows one path. getTableIdx hashes the uid to a table index, getTblSuffix turns that
 * index into the table name, and getJt picks the template that owns the index before the SQL runs.
 * jts and maxTableIdx start null and must be injected through the setters before any query. The
 * cursor-paged methods add extra values to the end of the returned list to carry paging state.
 */
package cn.galvevio.mb.dao.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.mb.UserSubscribes;
import cn.galvevio.mb.dao.SubscribeDao;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;
import cn.galvevio.mb.module.SubscribeInfo;
import cn.galvevio.mb.util.Util;

import com.google.common.primitives.Longs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class SubscribeDaoImpl implements SubscribeDao {

	/**
	 * Parallel to maxTableIdx: the template at position i serves the table indexes bounded by
	 * maxTableIdx at position i.
	 */
	private List<JdbcTemplate> jts;
	/**
	 * Inclusive upper bounds that must be ascending, because getJt takes the first bound not below
	 * the index; for example [127, 255] sends indexes 0..127 to the first template and 128..255 to
	 * the second.
	 */
	private List<Integer> maxTableIdx;
	private int tableCount = 256;

	@Override
	public boolean subscribe(long uid, long uidFrom, long created_at) {
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("insert IGNORE into subscribe_")
			.append(tblSuffix)
			.append("(uid, uid_from, create_time) values(?, ?, ?)");

		// With IGNORE, a row rejected by a unique key affects 0 rows, so the method returns false
		// instead of throwing.
		return getJt(idx).update(sql.toString(), new Object[] {uid, uidFrom, new Timestamp(created_at) }) > 0;
	}

	@Override
	public boolean unsubscribe(long uid, long uidFrom) {
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("delete from subscribe_")
			.append(tblSuffix)
			.append(" where uid=? and uid_from=?");

		return getJt(idx).update(sql.toString(), new Object[] { uid, uidFrom }) > 0;
	}

	@Override
	public long isSubscribe(long uid, long uidFrom) {
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("select create_time from subscribe_")
			.append(tblSuffix)
			.append(" where uid=? and uid_from=?");

		List<Timestamp> list = getJt(idx).queryForList(sql.toString(), new Object[] { uid, uidFrom }, Timestamp.class);
		// Returns create_time in milliseconds, with 0 doubling as "not subscribed".
		return list.isEmpty() ? 0 : list.get(0).getTime();
	}

	@Override
	public long getSubscribeCustomGroup(long uid, long uidFrom) {
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("select rid from subscribe_")
			.append(tblSuffix)
			.append(" where uid=? and uid_from=?");
		// queryForLong throws EmptyResultDataAccessException when no row matches, and that is
		// reported as E_NOT_SUBSCRIBE.
		try {
			return getJt(idx).queryForLong(sql.toString(), new Object[] { uid, uidFrom });
		} catch (EmptyResultDataAccessException e) {
			throw new MbException(ExcepFactor.E_NOT_SUBSCRIBE);	
		}
	}

	@Override
	public boolean updateSubscribeCustomGroup(long uid, long uidFrom, long rid) {
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("update subscribe_")
			.append(tblSuffix)
			.append(" set rid=? where uid=? and uid_from=?");

		return getJt(idx).update(sql.toString(), new Object[] { rid, uid, uidFrom }) > 0;
	}

	@Override
	public int getSubscribeCount(long uid) {
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("select count(*) from subscribe_")
			.append(tblSuffix)
			.append(" where uid=?");

		return getJt(idx).queryForInt(sql.toString(), new Object[] { uid });
	}	

	@Override
	public List<SubscribeInfo> getSubscribeInfos(long uid, final int begin, final int count) {
		final List<SubscribeInfo> list = new ArrayList<SubscribeInfo>();
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("select uid_from,create_time from subscribe_")
			.append(tblSuffix)
			.append(" where uid=? order by create_time desc limit ?,?");
		// MySQL "limit ?,?" takes the offset (begin) first and then the row count.
		getJt(idx).query(sql.toString(), new Object[] { uid, begin, count }, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Timestamp t = rs.getTimestamp(2);
				// A null create_time is replaced by the current time, so every entry carries a
				// usable timestamp.
				long time = t == null ? System.currentTimeMillis() : t.getTime();
				list.add(new SubscribeInfo(rs.getLong(1), time));
			}
		});
		return list;
	}

	@Override
	public List<Long> getSubscribes(long uid, final int begin, final int count) {
		final List<Long> list = new ArrayList<Long>();
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("select uid_from from subscribe_")
			.append(tblSuffix)
			.append(" where uid=? order by create_time desc limit ?,?");
		getJt(idx).query(sql.toString(), new Object[] { uid, begin, count }, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				list.add(rs.getLong(1));
			}
		});
		return list;
	}
	
	/**
	 * Holds the two most recently pushed values, newest in arr[0]. get returns the newest, or the
	 * newest minus 1 when both are equal: pushes of 45 then 40 give 40, and pushes of 40 then 40
	 * give 39.
	 */
	class LastTwoTimes {
		long[] arr = new long[2];
		void push(long v){
			arr[1] = arr[0];
			arr[0] = v;
		}
		long get(){
			if(arr[0] != arr[1]){
				return arr[0];
			}
			else{
				return arr[0] - 1;
			}
		}
	}
	
	/**
	 * Mutable box so the anonymous callbacks can write results back; Long.MIN_VALUE means nothing
	 * was read yet.
	 */
	class LongHolder {
		long v = Long.MIN_VALUE;
	}
	
	/**
	 * 获取关注的用户列表
	 * @param uid
	 * @param cursor：时间戳，-1为第一页， next_cursor值：下一页的开始时间戳, 回传0代表最后一页
	 * @param count：每页的关注数目count
	 * @return
	 */
	@Override
	public List<Long> getSubscribes(long uid, String cursor, final int count) {
		// The returned list holds the uids, then the next cursor, then the first row's time in
		// seconds. The query fetches count+1 rows so the extra row can reveal whether another page
		// exists.
		final List<Long> list = new ArrayList<Long>();
		final LastTwoTimes lasttime = new LastTwoTimes();
		final LongHolder currenttime = new LongHolder();
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		if ("-1".equals(cursor)){
			StringBuilder sql = new StringBuilder(128)
				.append("select uid_from,unix_timestamp(create_time) from subscribe_")
				.append(tblSuffix)
				.append(" where uid=? order by create_time desc limit ?");
			getJt(idx).query(sql.toString(), new Object[] { uid, count + 1 }, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					list.add(rs.getLong(1));
					if(currenttime.v==Long.MIN_VALUE){
						currenttime.v=rs.getLong(2); //本页首条关注时间
					}
					// After the loop, lasttime holds the seconds of the last two rows read, which
					// get() turns into the next cursor.
					lasttime.push(rs.getLong(2));
				}
			
			});
		}
		else{
			StringBuilder sql = new StringBuilder(128)
				.append("select uid_from,unix_timestamp(create_time) from subscribe_")
				.append(tblSuffix)
				.append(" where uid=? and unix_timestamp(create_time) <= ? order by create_time desc limit ?");
			// The cursor string is compared inclusively against create_time in seconds, so rows at
			// exactly the cursor second are returned again.
			getJt(idx).query(sql.toString(), new Object[] { uid, cursor, count + 1 }, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					list.add(rs.getLong(1));
					if(currenttime.v==Long.MIN_VALUE){
						currenttime.v=rs.getLong(2); //本页首条关注时间
					}
					lasttime.push(rs.getLong(2));
				}
			});
		}
		
		// At most count rows means this is the last page, so 0 is appended. Otherwise the extra
		// uid is overwritten with the cursor. With count=2 and times 50,45,40 the list becomes [a,
		// b, 40, 50].
		if(list.size()<=count){
			list.add(0l); //next_cursor值
		}
		else{
			list.set(list.size()-1, lasttime.get());
		}
		
		// On an empty result this stays Long.MIN_VALUE, giving the list [0, Long.MIN_VALUE].
		list.add(currenttime.v); //本页首条关注时间戳
		
		return list;
	}
	
	@Override
	public UserSubscribes getSubscribesByAddTimeAsc(long uid, final long timeCursor,
			int startIndex, int count) {

		// The caller passes the returned last time and count back as timeCursor and startIndex.
		// The query then restarts at create_time >= timeCursor and skips startIndex rows, so rows
		// that share one millisecond are not lost.
		final List<Long> list = new ArrayList<Long>();
		final LongHolder lastTime = new LongHolder();//最后一个关注时间，精确到毫秒
		final LongHolder lastTimeCount = new LongHolder();//同一毫秒有多少个关注
		long idx = getTableIdx(uid);
		lastTime.v=timeCursor;
		lastTimeCount.v=startIndex;
		String tblSuffix = getTblSuffix(idx);
		RowCallbackHandler handler=new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				list.add(rs.getLong(1));
				long time = rs.getTimestamp(2).getTime();
				// The counter continues from startIndex while rows keep the cursor time. With
				// cursor T, startIndex 2 and rows T,T the result is (T, 4); with rows T,T,U it is
				// (U, 1).
				if(time != lastTime.v){
					lastTime.v = time;
					lastTimeCount.v = 1;
				}
				else{
					lastTimeCount.v++;
				}
			}
		};
		
		if(-1==timeCursor){//第一页
			StringBuilder sql = new StringBuilder(128)
				.append("select uid_from,create_time from subscribe_")
				.append(tblSuffix)
				.append(" force index(uid) ")//避免查询优化器定到create_time上面去
				.append(" where uid=? order by create_time asc limit ?");
			// The first page fetches exactly count rows, with no extra row and no end marker.
			getJt(idx).query(sql.toString(), new Object[] { uid, count }, handler);
		}else{
			StringBuilder sql = new StringBuilder(128)
				.append("select uid_from,create_time from subscribe_")
				.append(tblSuffix)
				.append(" force index(uid)")//避免查询优化器定到create_time上面去
				.append(" where uid=? and create_time >= ?")
				//以限定时间为起始点，timeCursor为毫秒级时间戳
				.append(" order by create_time asc limit ?,?");
			getJt(idx).query(sql.toString(), new Object[] { uid, new Timestamp(timeCursor), startIndex, count }, handler);
		}
		
		// When no rows come back, the cursor and startIndex are returned unchanged.
		UserSubscribes subscribes = new UserSubscribes(uid,  Longs.toArray(list),
				(int)lastTimeCount.v, lastTime.v);
		return subscribes;
	}
	
	
	
	/**
	 * 
	 * @param uid
	 * @param cursor：cursor 代表begin, >= cusor
	 * @param count：每页的关注数目count
	 * @return
	 */
	@Override
	public List<Long> getSubscribesByNextUid(long uid, String cursor, final int count) {
		// Pages by ascending uid_from with an inclusive cursor. When count+1 rows arrive, the
		// extra uid stays as the last element and is itself the next cursor; otherwise 0 is
		// appended.
		final List<Long> list = new ArrayList<Long>();
		long idx = getTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		if ("-1".equals(cursor)){
			StringBuilder sql = new StringBuilder(128)
				.append("select uid_from,unix_timestamp(create_time) from subscribe_")
				.append(tblSuffix)
				.append(" where uid=? order by uid_from limit ?");
			getJt(idx).query(sql.toString(), new Object[] { uid, count + 1 }, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					list.add(rs.getLong(1));
				}
			});
		}
		else{
			StringBuilder sql = new StringBuilder(128)
				.append("select uid_from,unix_timestamp(create_time) from subscribe_")
				.append(tblSuffix)
				.append(" where uid=? and uid_from >= ? order by uid_from limit ?");
			getJt(idx).query(sql.toString(), new Object[] { uid, cursor, count + 1 }, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					list.add(rs.getLong(1));
					
				}
			});
		}
		
		if(list.size()<=count){
			list.add(0l); //next_cursor值
		}
		
		return list;
	}	
	
	private JdbcTemplate getJt(long idx) {
		// If no bound covers the index, the first template is used.
		for (int i = 0; i < maxTableIdx.size(); i++) {
			if (idx <= maxTableIdx.get(i)) {
				return jts.get(i);
			}
		}

		return jts.get(0);
	}

	private long getTableIdx(long uid) {
		// Negating a negative hash keeps the remainder in 0..tableCount-1.
		long h = Util.crc32(Util.long2bytes(uid));
		if (h < 0) {
			h = -h;
		}

		return h % tableCount;
	}

	private String getTblSuffix(long idx) {
		// Pads to two hex digits: index 10 gives "0a" and 171 gives "ab"; indexes of 256 or more
		// give three digits.
		String hex = Long.toHexString(idx);
		if (hex.length() == 1) {
			hex = "0" + hex;
		}
		return hex;
	}

	public void setJts(List<JdbcTemplate> jts) {
		this.jts = jts;
	}

	public void setMaxTableIdx(List<Integer> maxTableIdx) {
		this.maxTableIdx = maxTableIdx;
	}

	/**
	 * The default of 256 tables must match the existing subscribe_ tables, because changing it
	 * moves uids to other tables.
	 */
	public void setTableCount(int tableCount) {
		this.tableCount = tableCount;
	}
}
