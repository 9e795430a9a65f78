/*
 * Keeps orders through the DAO and uses a memcache, keyed by the decimal order id, as a read
 * cache. getOrder tries the cache first, then falls back to the DAO and caches what it finds.
 * addOrder caches the new order. Updates and deletes evict the key only after the DAO reports
 * success.
 */
package cn.galvevio.mb.storage.impl;

import cn.galvevio.api.commons.cache.MemcacheClient;
import cn.galvevio.mb.GroupMessageStatus;
import cn.galvevio.mb.Order;
import cn.galvevio.mb.dao.OrderDao;
import cn.galvevio.mb.storage.OrderStorage;

import org.apache.log4j.Logger;

public class OrderStorageImpl implements OrderStorage {
	
	private OrderDao orderDao;
	private MemcacheClient orderCache;
	private static final Logger log = Logger.getLogger(OrderStorageImpl.class);
	
	
	@Override
	public Order getOrder(long orderId, long uid) {
		// The key holds only the order id, so the uid is used only by the DAO query, not by a
		// cache hit.
		String key = String.valueOf(orderId);
		Order order = null;
		// An exception from the cache read is printed and treated as a miss, so the DAO is still
		// queried.
		try{
			order = (Order) orderCache.get(key);
		} catch (Exception e){
			e.printStackTrace();
		}
		if( order == null ){
			order = orderDao.getOrder(orderId, uid);
			// Only found orders are cached. This set call is outside the try, so its exceptions
			// reach the caller.
			if( order != null )
				orderCache.set(key, order);
		}
		return order;
	}

	@Override
	public boolean addOrder(Order order)
	{
		boolean success =  orderDao.addOrder(order);
		// The cache is filled only after a successful insert. A cache error is logged, and the
		// method still returns the DAO's success.
		if (success)
		{
			try
			{
				orderCache.set(String.valueOf(order.getId()), order);
			}
			catch (Exception e)
			{
				if( order!=null )
					log.warn("error deleting cache order:" + order.getId(), e);
			}
		}
		return success;
	}

	@Override
	public boolean updateOrderData(Order order)	{
		boolean ret = orderDao.updateOrder(order);
		// Evicting instead of rewriting makes the next getOrder reload the updated order from the
		// DAO.
		if( ret ){
			try{
				orderCache.delete(String.valueOf(order.getId()));
			} catch ( Exception e){
				if( order !=null )
					log.warn("error deleting cache order:" + order.getId(),e);
			}
		}
		return ret;
	}
	
	@Override
	public boolean updateOrder(boolean success, long orderId,
			int quotaConsumed, int numSucc, int cellFinishCount, long finishTime, long uid) {
		boolean ret = orderDao.updateOrder(success, orderId, quotaConsumed, numSucc, cellFinishCount, finishTime, uid);
		if( ret )
			try{
				orderCache.delete(String.valueOf(orderId));
			} catch(Exception e){
				log.warn("error deleting cache order:" + orderId, e);
			}
		return ret;
	}
	
	@Override
	public boolean updateOrderInfo(Order order, long orderId) {
		boolean ret = orderDao.updateOrderInfo(order, orderId);
		if( ret ){
			try{
				orderCache.delete(String.valueOf(orderId));
			} catch ( Exception e){
				log.warn("error deleting cache order:" + orderId,e);
			}
		}
		return ret;
	}

	@Override
	public boolean updateOrder(long orderId, int fansFilteredNum,
			int quotaNeeded, long uid) {
		boolean ret = orderDao.updateOrder(orderId, fansFilteredNum, quotaNeeded, uid);
		if( ret )
			try{
				orderCache.delete(String.valueOf(orderId));
			} catch(Exception e){
				log.warn("error deleting cache order:" + orderId, e);
			}
		return ret;
	}

	@Override
	public boolean deleteOrder(long orderId, long uid) {
		int ret = orderDao.deleteOrder(orderId, uid);
		// The DAO returns a count, and any positive count means deleted. The eviction here is not
		// wrapped in a try.
		if( ret > 0 ){
			orderCache.delete(String.valueOf(orderId));
		}
		return ret > 0;
	}
	
	@Override
	public GroupMessageStatus queryStatus(long id, long uid) {
		// Status queries go straight to the DAO and do not use the cache.
		return orderDao.queryStatus(id, uid);
	}
	
	@Override
	public int addGroupMessageInfoByFile(long gmid, long uid, int numFans,String filepath, long sendtime, int sendType) {
		return orderDao.addGroupMessageInfoByFile(gmid, uid, numFans, filepath, sendtime, sendType);
	}

	public void setOrderDao(OrderDao orderDao) {
		this.orderDao = orderDao;
	}

	public void setOrderCache(MemcacheClient orderCache) {
		this.orderCache = orderCache;
	}

}
