/*
 * Splits a comma-separated host list and builds one initialised single-server RedisClient per
 * host, all on the same port, in input order. Entries are not trimmed, so a space after a comma
 * stays in the host string.
 */
package cn.galvevio.mb.util;

import java.util.ArrayList;
import java.util.List;

public class RedisClientFactory {
	public List<RedisClient> createRedisClients(String hosts, int port){
		String[] hostArray = hosts.split(",");
		List<RedisClient> rtn = new ArrayList<RedisClient>();
		for(String host : hostArray){
			String redisConnStr = host + ":" + port;
			RedisClient client = new RedisClient();
			client.setServers(new String[] { redisConnStr });
			client.init();
			rtn.add(client);
		}
		return rtn;
	}

}
