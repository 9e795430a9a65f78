/*
 * Picks one of several Redis clients for a uid by hashing it over cellNum. All three setters must
 * run before getCellRedisClient is called.
 */
package cn.galvevio.mb;

import cn.galvevio.mb.util.IHashStrategy;
import cn.galvevio.mb.util.RedisClient;

import java.util.List;

public class CellHelper {

	private List<RedisClient> cellRedisClients;

	private IHashStrategy<Long> hashStrategy;

	private int cellNum;

	public void setCellRedisClients(List<RedisClient> cellRedisClients) {
		this.cellRedisClients = cellRedisClients;
	}

	public void setHashStrategy(IHashStrategy<Long> hashStrategy) {
		this.hashStrategy = hashStrategy;
	}

	public void setCellNum(int cellNum) {
		this.cellNum = cellNum;
	}

	public RedisClient getCellRedisClient(long uid) {
		// The hash is used directly as a list position, so every index the strategy returns for
		// cellNum must be valid in cellRedisClients.
		int index = hashStrategy.hash(uid, cellNum);
		return cellRedisClients.get(index);
	}

}
