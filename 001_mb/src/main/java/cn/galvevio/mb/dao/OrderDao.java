/*
 * Declares order persistence: creating orders from an Order or from separate fields, reading one
 * order or its status, overwriting or incrementing counters and status, deleting, and listing a
 * user's order ids. Most methods take the owner uid beside the order id. In OrderDaoImpl that uid
 * chooses the table, so it must match the uid the order was stored under.
 */
package cn.galvevio.mb.dao;

import cn.galvevio.mb.GroupMessageStatus;
import cn.galvevio.mb.Order;

import java.util.List;

public interface OrderDao {
	public Order getOrder(long orderId,long uid);
	
	public boolean addOrder(Order o);
	
	public boolean updateOrder(Order o);
	
	/**
	 * 更新粉丝列表，预算配额信息
	 * @param orderId
	 * @param fansFilteredNum
	 * @param quotaNeeded
	 * @return
	 */
	public boolean updateOrder(long orderId,int fansFilteredNum,int quotaNeeded,long uid); 
	
	/**
	 * 通过Order更新配额使用,成功发送数,完成时间,状态
	 * @return
	 */
	public boolean updateOrder(boolean isSuc,long orderId,int quotaConsumed,int numSucc,int cellFinishCount,long time,long uid);

	//更新订单信息表
	public int addOrder(long order_id,long uid,int total_num,String tags,int cell_total,long createTime,int status);
	/**
	 * Writes the set fields of order under order_id, inserting the row or updating it if it
	 * exists.
	 */
	public boolean updateOrderInfo(Order order,long order_id);
	public int updateFilteredResult(int filtered_fans_num,String file_address,long order_id,long uid);
	public int updateQuotaCheck(int quota_needed,long order_id,long uid);
	public int updateNumSucc(int num_succ,long order_id,long uid);
	public boolean updateQuotaInfo(int quota_consumed,long order_id,long uid);
	public int deleteOrder(long order_id,long uid);
	
	public GroupMessageStatus queryStatus(long order_id,long uid);
	public int addGroupMessageInfoByFile(long order_id,long uid,int fans_type,String file_address,long create_time,int order_status);
	
	public List<Long> getUserAllOrder(long uid);
}
