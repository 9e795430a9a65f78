/*
 * Stores orders in MySQL tables named order_info_ plus a hex suffix, spread across several
 * JdbcTemplates. Each method hashes the owner uid into a table index with getOrderTableIdx and
 * turns it into the suffix with getTblSuffix. It then uses getOrderJt to pick the template whose
 * range covers that index. Callers must pass the uid the order was written under, or the lookup
 * goes to another table. Reads map rows by column name into Order or GroupMessageStatus. Writes
 * either bind every column or build statements from only the fields that are set. The three
 * setters must run before any query.
 */
package cn.galvevio.mb.dao.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.mb.GroupMessageStatus;
import cn.galvevio.mb.Order;
import cn.galvevio.mb.dao.OrderDao;
import cn.galvevio.mb.util.DateUtil;
import cn.galvevio.mb.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class OrderDaoImpl extends BaseDaoImpl implements OrderDao{
	/**
	 * This static slf4j logger hides, inside this class, the protected log4j log field inherited
	 * from BaseDaoImpl.
	 */
	final private static Logger log = LoggerFactory.getLogger(OrderDaoImpl.class);
	/**
	 * Paired by position with maxOrderTableIdx: the i-th template serves the table indexes up to
	 * the i-th bound.
	 */
	private List<JdbcTemplate> orderJts;
	private List<Integer> maxOrderTableIdx;
	/**
	 * Number of order_info tables; the uid hash is taken modulo this value, so it must be set and
	 * non-zero before any call.
	 */
	private int orderTableCount;
	
	/**
	 * Returns the template for the first bound that is not below idx, and falls back to the first
	 * template when idx exceeds every bound. Example: with bounds [31, 63] and idx 40, the search
	 * skips 31 and stops at 63, giving the second template.
	 */
	private JdbcTemplate getOrderJt(long idx) {
		for (int i = 0; i < maxOrderTableIdx.size(); i++) {
			if (idx <= maxOrderTableIdx.get(i)) {
				return this.orderJts.get(i);
			}
		}
		return this.orderJts.get(0);
	}
	
	private long getOrderTableIdx(long uid){
		// Hashes the uid's bytes with Util.crc32, and flips a negative hash's sign before the
		// modulo.
		long h=Util.crc32(Util.long2bytes(uid));
		if(h<0){
			h=-h;
		}
		// Example: a hash of 1000 with 256 tables gives 1000 % 256 = 232, which getTblSuffix turns
		// into "e8".
		return h%orderTableCount;
	}
	public void setOrderJts(List<JdbcTemplate> orderJts) {
		this.orderJts = orderJts;
	}
	public void setMaxOrderTableIdx(List<Integer> maxOrderTableIdx) {
		this.maxOrderTableIdx = maxOrderTableIdx;
	}
	public void setOrderTableCount(int orderTableCount) {
		this.orderTableCount = orderTableCount;
	}
	
	/**
	 * Does nothing; all state comes from the setters.
	 */
	public void init(){
		
	}
	
	public List<Long> getUserAllOrder(long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
				.append("select order_id from order_info_")
				.append(tblSuffix)
				.append(" where uid=?");
		// Reads only the order_id column of every row whose uid matches, from the table the same
		// uid selects.
		List<Long> orderList = getOrderJt(idx).query(sql.toString(), new Object[] { uid },new RowMapper<Long>(){
			@Override
			public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getLong("order_id");
			}
		});
		
		return orderList;
	}
	
	/**
	 * 保存group_message订单
	 * @param order
	 * @return true if a row was inserted or updated
	 * sql:
CREATE TABLE `order_info_[tablesuffix]` (
  `dmid` bigint(20) unsigned NOT NULL default '0',
  `dmid_first_reply` bigint(20) unsigned NOT NULL default '0',
  `type` tinyint(4) unsigned NOT NULL default '0',
  `order_id` bigint(20) unsigned NOT NULL,
  `uid` bigint(20) unsigned NOT NULL,
  `content` varchar(1500) NOT NULL,
  `fans_type` tinyint(2) unsigned NOT NULL,
  `fans_num` int(10) unsigned NOT NULL,
  `filter_type` varchar(200) default NULL,
  `filtered_fans_num` int(10) unsigned NOT NULL default '0',
  `quota_needed` smallint(5) unsigned NOT NULL default '0',
  `quota_consumed` smallint(5) unsigned NOT NULL default '0',
  `num_succ` smallint(5) unsigned NOT NULL default '0',
  `cell_total` tinyint(4) unsigned NOT NULL,
  `cell_finish_count` tinyint(4) unsigned NOT NULL default '0',
  `file_address` varchar(200) default NULL,
  `created_at` datetime NOT NULL,
  `finished_at` datetime default NULL,
  `order_status` tinyint(4) unsigned NOT NULL default '0',
  `data` varchar(500) NOT NULL default '',
  PRIMARY KEY  (`order_id`),
  INDEX(dmid,type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
*/
	public boolean updateOrderInfo(final Order order,long order_id){
		// The table comes from the order's uid, while the row key is the separate order_id
		// argument.
		long idx = getOrderTableIdx(order.getUid());
		String tblSuffix = getTblSuffix(idx);
		// args1 holds the INSERT values and args2 the same values again for the UPDATE clause.
		// args2 is appended after args1 so the bound values follow the placeholders in textual
		// order.
		List<Object> args1=new ArrayList<Object>();
	  List<Object> args2=new ArrayList<Object>();
	  StringBuilder sql1=new StringBuilder("INSERT INTO order_info_"+tblSuffix+"(order_id");
	  StringBuilder sql2=new StringBuilder(") VALUES(?");
	  // The column list, the VALUES placeholders and this UPDATE clause grow in step. The no-op
	  // order_id=order_id lets each later field start with a comma, and keeps the clause valid
	  // when no optional field is set.
	  StringBuilder sql3=new StringBuilder(") on DUPLICATE KEY UPDATE order_id=order_id");
	  // order_id is only inserted, never updated, so it gets no entry in args2.
	  args1.add(order_id);
	  // dmid and dmid_first_reply are always written, even when zero. The fields below are written
	  // only when positive, non-zero or non-null, so unset fields keep their stored or default
	  // values.
	  sql1.append(", dmid");
		sql2.append(", ?");
		sql3.append(", dmid=?");
		args1.add(order.getDmid());
		args2.add(order.getDmid());
	  sql1.append(", dmid_first_reply");
		sql2.append(", ?");
		sql3.append(", dmid_first_reply=?");
		args1.add(order.getDmidFirstReply());
		args2.add(order.getDmidFirstReply());
	  if(order.getType()>0){
	  	sql1.append(", type");
			sql2.append(", ?");
			sql3.append(", type=?");
			args1.add(order.getType());
			args2.add(order.getType());
	  }
	  // When uid is 0 the column is left out, while the table was still chosen from uid 0.
	  if(order.getUid()>0){
	  	sql1.append(", uid");
			sql2.append(", ?");
			sql3.append(", uid=?");
			args1.add(order.getUid());
			args2.add(order.getUid());
	  }
	  if(order.getContent()!=null){
	  	sql1.append(", content");
			sql2.append(", ?");
			sql3.append(", content=?");
			args1.add(order.getContent());
			args2.add(order.getContent());
	  }
	  if(order.getData()!=null){
	  	sql1.append(", data");
			sql2.append(", ?");
			sql3.append(", data=?");
			args1.add(order.getData());
			args2.add(order.getData());
	  }
	  if(order.getFansNumFiltered()>0){
	  	sql1.append(", filtered_fans_num");
			sql2.append(", ?");
			sql3.append(", filtered_fans_num=?");
			args1.add(order.getFansNumFiltered());
			args2.add(order.getFansNumFiltered());
	  }
	  if(order.getQuotaNeeded()>0){
	  	sql1.append(", quota_needed");
			sql2.append(", ?");
			sql3.append(", quota_needed=?");
			args1.add(order.getQuotaNeeded());
			args2.add(order.getQuotaNeeded());
	  }
	  if(order.getQuotaConsumed()>0){
	  	sql1.append(", quota_consumed");
			sql2.append(", ?");
			sql3.append(", quota_consumed=?");
			args1.add(order.getQuotaConsumed());
			args2.add(order.getQuotaConsumed());
	  }
	  if(order.getNumSucc()>0){
	  	sql1.append(", num_succ");
			sql2.append(", ?");
			sql3.append(", num_succ=?");
			args1.add(order.getNumSucc());
			args2.add(order.getNumSucc());
	  }
	  if(order.getCellFinishCount()>0){
	  	sql1.append(", cell_finish_count");
			sql2.append(", ?");
			sql3.append(", cell_finish_count=?");
			args1.add(order.getCellFinishCount());
			args2.add(order.getCellFinishCount());
	  }
	  if(order.getFileAddress()!=null){
	  	sql1.append(", file_address");
			sql2.append(", ?");
			sql3.append(", file_address=?");
			args1.add(order.getFileAddress());
			args2.add(order.getFileAddress());
	  }
	  if(order.getFansType()!=0){
	  	sql1.append(", fans_type");
			sql2.append(", ?");
			sql3.append(", fans_type=?");
			args1.add(order.getFansType());
			args2.add(order.getFansType());
	  }
	  // Times here go through DateUtil.timeConverter, whereas addOrder(Order) wraps the value in a
	  // Timestamp directly.
	  if(order.getCreateTime()>0){
	  	sql1.append(", created_at");
			sql2.append(", ?");
			sql3.append(", created_at=?");
			args1.add(DateUtil.timeConverter(order.getCreateTime()));
			args2.add(DateUtil.timeConverter(order.getCreateTime()));
	  }
	  if(order.getFinishTime()>0){
	  	sql1.append(", finished_at");
			sql2.append(", ?");
			sql3.append(", finished_at=?");
			args1.add(DateUtil.timeConverter(order.getFinishTime()));
			args2.add(DateUtil.timeConverter(order.getFinishTime()));
	  }
	  if(order.getOrderStatus()>0){
	  	sql1.append(", order_status");
			sql2.append(", ?");
			sql3.append(", order_status=?");
			args1.add(order.getOrderStatus());
			args2.add(order.getOrderStatus());
	  }
	  // Example: order_id 7, uid 5, content "x" and everything else zero or null gives "INSERT
	  // INTO order_info_ plus suffix (order_id, dmid, dmid_first_reply, uid, content) VALUES(?, ?,
	  // ?, ?, ?) on DUPLICATE KEY UPDATE order_id=order_id, dmid=?, dmid_first_reply=?, uid=?,
	  // content=?". The bound args are 7, 0, 0, 5, "x", 0, 0, 5, "x".
	  String sql=sql1.toString()+sql2.toString()+sql3.toString();
	  args1.addAll(args2);
		int ret=getOrderJt(idx).update(sql, args1.toArray());
		return ret>0;
	 }
	
	/**
	 * Inserts a row that sets only these six columns, with fansNum going into fans_num, and
	 * returns the template's update count.
	 */
	public int addGroupMessageInfoByFile(long order_id,long uid,int fansNum,String file_address,long created_at,int order_status){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("insert into order_info_")
			.append(tblSuffix)
			.append("(order_id, uid, fans_num, file_address, created_at, order_status) VALUES(?, ?, ?, ?, ?, ?)");
		return getOrderJt(idx).update(sql.toString(), new Object[]{order_id,uid,fansNum,file_address,DateUtil.timeConverter(created_at),order_status});
	}
	public GroupMessageStatus queryStatus(long order_id, long uid) {
		
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql=new StringBuilder(128)
				.append("SELECT uid, fans_num, filter_type, filtered_fans_num, created_at, finished_at, order_status FROM order_info_")
				.append(tblSuffix)
				.append(" WHERE order_id=?");
		// The extractor fills this captured object as a side effect and returns null, so the
		// method returns the object itself.
		final GroupMessageStatus gmsm = new GroupMessageStatus();
		gmsm.setOrderId(order_id);
		try {
			getOrderJt(idx).query(sql.toString(), new Long[]{order_id},new ResultSetExtractor<String>() {

				@Override
				public String extractData(ResultSet rs) throws SQLException,
						DataAccessException {
					// Only the first row is read; order_id is the table's primary key.
					rs.next();
					gmsm.setUid(rs.getLong("uid"));
					// created_at and finished_at are passed on as strings from the driver, without
					// conversion.
					gmsm.setCreatedAt(rs.getString("created_at"));
					gmsm.setFansFilteredNum(rs.getInt("filtered_fans_num"));
					gmsm.setFansNum(rs.getInt("fans_num"));
					gmsm.setFilterType(rs.getString("filter_type"));
					gmsm.setFinishedAt(rs.getString("finished_at"));
					gmsm.setStatus(rs.getInt("order_status"));
					return null;
				}
				
			});
			return gmsm;
		} catch (Exception e) {
			return null;
		}
	}
	
	public Order getOrder(long orderId,long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
				.append("select * from order_info_")
				.append(tblSuffix)
				.append(" where order_id=?");
		// select * maps every column, and the tinyint columns are read with getByte.
		List<Order> list = getOrderJt(idx).query(sql.toString(), new Object[] { orderId },new RowMapper<Order>(){
			@Override
			public Order mapRow(ResultSet rs, int i) throws SQLException {
				Order order = new Order();
				order.setId(rs.getLong("order_id"));
				order.setUid(rs.getLong("uid"));
				order.setFansType(rs.getByte("fans_type"));
				order.setFansNum(rs.getInt("fans_num"));
				order.setFilterType(rs.getString("filter_type"));
				order.setFansNumFiltered(rs.getInt("filtered_fans_num"));
				order.setQuotaNeeded(rs.getInt("quota_needed"));
				order.setQuotaConsumed(rs.getInt("quota_consumed"));
				order.setNumSucc(rs.getInt("num_succ"));
				order.setCellFinishCount(rs.getByte("cell_finish_count"));
				order.setCellTotal(rs.getByte("cell_total"));
				order.setFileAddress(rs.getString("file_address"));
				// created_at is NOT NULL in the schema, so its timestamp is read without a check.
				order.setCreateTime(rs.getTimestamp("created_at").getTime());
				// finished_at may be NULL, in which case finishTime keeps the Order default.
				Timestamp t=rs.getTimestamp("finished_at");
				if(t!=null){
					order.setFinishTime(t.getTime());
				}
				order.setOrderStatus(rs.getByte("order_status"));
				order.setType(rs.getByte("type"));
				order.setDmid(rs.getLong("dmid"));
				order.setDmidFirstReply(rs.getLong("dmid_first_reply"));
				order.setContent(rs.getString("content"));
				order.setData(rs.getString("data"));
				return order;
			}
		});
		// Returns null when no row matched, otherwise the first mapped order.
		return list.isEmpty()?null:list.get(0);
	}
	public boolean addOrder(Order o){
		long idx = getOrderTableIdx(o.getUid());
		String tblSuffix = getTblSuffix(idx);
		// All 19 listed columns are bound in the same order as the args array, so unset fields are
		// written as their zero or null values rather than skipped.
		String sql = new StringBuilder()
				.append("insert into order_info_")
				.append(tblSuffix)
				.append("(order_id, uid, fans_type, fans_num, filter_type, filtered_fans_num, ")
				.append("quota_needed, quota_consumed, num_succ, cell_finish_count, cell_total, ")
				.append("file_address, created_at, order_status, dmid, dmid_first_reply, type, content, data) values ")
				.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
				.toString();
		// new Timestamp treats createTime as epoch milliseconds.
		Object[] args = {o.getId(),o.getUid(),o.getFansType(),o.getFansNum(),o.getFilterType(),
				o.getFansNumFiltered(),o.getQuotaNeeded(),o.getQuotaConsumed(),o.getNumSucc(),
				o.getCellFinishCount(),o.getCellTotal(),o.getFileAddress(),new Timestamp(o.getCreateTime()),
				o.getOrderStatus(),o.getDmid(),o.getDmidFirstReply(),o.getType(),o.getContent(),o.getData()};
		int ret = getOrderJt(idx).update(sql, args);
		return ret>0;
	}

	public boolean updateOrder(Order order) {
		long idx = getOrderTableIdx(order.getUid());
		String tblSuffix = getTblSuffix(idx);
		List<Object> args=new ArrayList<Object>();
		StringBuilder sql = new StringBuilder(128);
		// type=type is a no-op, so each optional assignment can begin with a comma and the
		// statement stays valid when nothing else is set.
		sql.append("update order_info_"+tblSuffix+" set type=type ");
		// Only dmid, dmid_first_reply, content, type and data can change here, each only when
		// positive or non-null.
		if(order.getDmid()>0){
			sql.append(", dmid=?");
			args.add(order.getDmid());
		}
		if(order.getDmidFirstReply()>0){
			sql.append(", dmid_first_reply=?");
			args.add(order.getDmidFirstReply());
		}
		if(order.getContent()!=null){
			sql.append(", content=?");
			args.add(order.getContent());
		}
		if(order.getType()>0){
			sql.append(", type=?");
			args.add(order.getType());
		}
		if(order.getData()!=null){
			sql.append(", data=?");
			args.add(order.getData());
		}
		// order_id is bound last to match the final placeholder.
		sql.append(" where order_id=?");
		args.add(order.getId());
		int ret = getOrderJt(idx).update(sql.toString(),args.toArray());
		return ret>0;
	}
	
	public boolean updateOrder(long orderId,int fansFilteredNum,int quotaNeeded,long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
				.append("update order_info_")
				.append(tblSuffix)
				.append(" set filtered_fans_num=?, quota_needed=? where order_id=?");
		// Overwrites both values on the order row in the uid's table.
		int ret = getOrderJt(idx).update(sql.toString(),new Object[]{fansFilteredNum,quotaNeeded,orderId});
		return ret>0;
	}
	
	public boolean updateOrder(boolean isSuc,long orderId,int quotaConsumed,int numSucc,int cellFinishCount,long time,long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
				.append("update order_info_")
				.append(tblSuffix)
				.append(" set finished_at=?, order_status=?, quota_consumed=?, num_succ=?, cell_finish_count=? where order_id=?");
		// isSuc picks STATUS_SENT or STATUS_SENDFAIL, and time is read as epoch milliseconds. The
		// three counters are overwritten, not added to.
		int ret = getOrderJt(idx).update(sql.toString(),
				new Object[]{new Timestamp(time),isSuc?Order.STATUS_SENT:Order.STATUS_SENDFAIL,quotaConsumed,
								numSucc,cellFinishCount,orderId});
		return ret>0;
	}

	/* 更新订单信息表 */
	
	/* Insert a new order */
	
	public int addOrder(long order_id, long uid, int total_num, String tags, int cell_total, long createTime, int status){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
		    .append("INSERT INTO order_info_")
		    .append(tblSuffix)
			.append("(order_id, uid, fans_num, filter_type, cell_total, created_at, order_status) VALUES(?, ?, ?, ?, ?, ?, ?)");
		// tags is stored in filter_type and createTime goes through DateUtil.timeConverter; the
		// template's update count is returned.
		return getOrderJt(idx).update( sql.toString(), new Object[]{order_id, uid, total_num, tags, cell_total, DateUtil.timeConverter(createTime), status});
	}
	
	
	/* Giving the result of filtering, update the order table */
	
	public int updateFilteredResult(int filtered_fans_num, String file_address, long order_id, long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("UPDATE order_info_")
			.append(tblSuffix)
			.append(" SET filtered_fans_num=?, file_address=? WHERE order_id=?");
		// Overwrites both columns and returns the template's update count.
		return getOrderJt(idx).update( sql.toString(), new Object[]{filtered_fans_num, file_address, order_id});
	}
	
	
	/* Update the quota checking result */
	
	public int updateQuotaCheck(int quota_needed, long order_id, long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("UPDATE order_info_")
			.append(tblSuffix)
			.append(" SET quota_needed=? WHERE order_id=?");
		// Overwrites quota_needed and returns the template's update count.
		return getOrderJt(idx).update( sql.toString(), new Object[]{quota_needed, order_id});
	}
	
	public int updateNumSucc(int num_succ, long order_id, long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("UPDATE order_info_")
			.append(tblSuffix)
			.append(" SET num_succ=num_succ+? WHERE order_id=?");
		return getOrderJt(idx).update( sql.toString(), new Object[]{num_succ, order_id});
	}

	
	/*
	 *  Adds to the consumed quota, then sets cell_finish_count to 0,
	 *  as two separate statements.
	 */
	
	public boolean updateQuotaInfo(int quota_consumed, long order_id, long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		// Values are concatenated into the SQL text, not bound. cell_finish_count is NOT NULL, so
		// it is cleared to 0.
		String[] sql = {"UPDATE order_info_"+tblSuffix+" SET quota_consumed=quota_consumed+"+quota_consumed+" WHERE order_id="+order_id,
				"UPDATE order_info_"+tblSuffix+" SET cell_finish_count=0 WHERE order_id="+order_id};
		// The second statement runs even if the first matched nothing; the result is true only
		// when each reports an affected row.
		int ret_1 = getOrderJt(idx).update(sql[0]);
		int ret_2 = getOrderJt(idx).update(sql[1]);
		return (ret_1>0 && ret_2>0);
	}
	
	
	/* Delete an order */

	
	public int deleteOrder(long order_id, long uid){
		long idx = getOrderTableIdx(uid);
		String tblSuffix = getTblSuffix(idx);
		StringBuilder sql = new StringBuilder(128)
			.append("DELETE FROM order_info_")
			.append(tblSuffix)
			.append(" WHERE order_id=?");
		// Returns the template's update count for the delete.
		return getOrderJt(idx).update( sql.toString(), new Object[]{order_id});	
	}
}
