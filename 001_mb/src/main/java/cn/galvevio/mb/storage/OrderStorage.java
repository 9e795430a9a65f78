/*
 * Declares order persistence, keyed by order id and owner uid. It covers lookup, insert, several
 * kinds of update, delete and a status query. It also registers a group message whose recipients
 * are listed in a file. The two updateOrder overloads take different data: filtered fans and
 * needed quota, or final results.
 */
package cn.galvevio.mb.storage;

import cn.galvevio.mb.GroupMessageStatus;
import cn.galvevio.mb.Order;

public interface OrderStorage {
	public Order getOrder(long orderId, long uid);
	
	public boolean addOrder(Order order);

	public boolean updateOrderData(Order order);
	
	public boolean updateOrderInfo(Order order, long orderId);
	
	public boolean updateOrder(long orderId, int fansFilteredNum, int quotaNeeded, long uid);
	
	// 订单结束后更新订单状态
	public boolean updateOrder(boolean ret, long orderId, int quotaConsumed, int numSucc, int cellFinishCount, long finishTime, long uid);
	
	public boolean deleteOrder(long orderId, long uid);
	
	public GroupMessageStatus queryStatus(long id, long uid);
	
	public int addGroupMessageInfoByFile(long gmid,long uid,int numFans,String filepath,long sendtime,int sendType);

}
