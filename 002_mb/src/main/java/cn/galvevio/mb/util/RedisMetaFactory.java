/*
 * Finds this machine's Redis address by looking up its private IPv4 addresses in an injected map
 * keyed by IP string.
 */
package cn.galvevio.mb.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RedisMetaFactory {
	private static Logger logger = Logger
			.getLogger(RedisMetaFactory.class);

	private Map<String, String> meta;

	public void setMeta(Map<String, String> meta) {
		this.meta = meta;
	}

	/**
	 * Wraps the single resolved address in a one-element list; any failure of the lookup
	 * propagates as its Exception.
	 */
	public List<String> getlocalRedisAddrList() throws Exception {
		String redisAddr = this.getlocalRedisAddr();
		List list = new ArrayList();
		list.add(redisAddr);
		return list;
	}

	/**
	 * 获取服务器本地的redis,通过本机IP在元数据中查找
	 */
	public String getlocalRedisAddr() throws Exception {
		String localIp = null;
		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface
					.getNetworkInterfaces();
			InetAddress inet = null;
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();
				Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					inet = addresses.nextElement();
					//排除ipv6
					if (inet.isSiteLocalAddress()&&inet.getHostAddress().indexOf(":")==-1) {
						localIp = inet.getHostAddress();
						logger.debug("got local ip:" + localIp);

						String redisAddr = meta.get(localIp);
						if (redisAddr != null) {
							logger.info("got redis address,ip:" + localIp
									+ ",redis:" + redisAddr);
							
							return redisAddr;
						}
					}						
				}
			}
		} catch (SocketException e) {
			// Logged and not rethrown; control falls through to the throw below, so the caller
			// gets either an address or an Exception.
			logger.error("Can't find local redis!", e);
		}

		logger.error("Can't find local redis,meta:" + meta);
		throw new Exception("Can't find local redis");
	}
}
