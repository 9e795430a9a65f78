/*
 * Routes a stream of uids to Redis servers in batches and gathers the results, using a fixed pool
 * of twelve reusable instances. A caller takes an instance, feeds uids through putUid, then calls
 * returnInstance. Each uid is hashed to one of consistNum slots and appended to the container of
 * the server owning that slot. A full container hands its array to a task built by callbackFct and
 * run by the TaskManager. returnInstance flushes the remainders and reduces every task's outcome
 * into the callback before the instance goes back to the pool.
 */
package cn.galvevio.mb;

import cn.galvevio.api.commons.redis.jedis.JedisPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class UidHash {
	
	TaskManager tm = new TaskManager();
	long muid;
	public static final int NUM_OF_UIDHASH = 12;
	
	public void setMuid(long muid)
	{
		this.muid = muid;
	}
	
	/**
	 * Holds only the instances not currently taken, so when it is empty takeInstance blocks and
	 * pollInstance returns null.
	 */
	private static BlockingQueue<UidHash> uhs = new ArrayBlockingQueue<UidHash>(NUM_OF_UIDHASH);
	static 
	{
		for(int i = 0; i < NUM_OF_UIDHASH; i++)
			uhs.offer(new UidHash());
	}
	
	private UidHash(){
		
	}
	
	public static UidHash pollInstance()
	{
		return uhs.poll();
	}
	
	public static UidHash pollInstance(long timeout, TimeUnit unit) throws InterruptedException
	{
		return uhs.poll(timeout, unit);
	}
	
	/**
	 * Blocks until an instance is free, then binds the callback that returnInstance reduces into;
	 * pollInstance binds none, leaving whatever an earlier take set.
	 */
	public static UidHash takeInstance(CallbackFct callbackFct, Object obj) throws InterruptedException
	{
		UidHash uh = uhs.take();
		uh.callback = callbackFct.getBack();
		uh.callbackFct = callbackFct;
		uh.obj = obj;
		return uh;
	}
	
	private CallbackResult callback = null;
	private Object obj = null;

	public Object returnInstance(UidHash ur)
	{
		// The last, partly filled batch of each container goes out before the wait.
		for(UidContainer container: containers)
		{
			if(container.index > 0)
			{
				futureSet.add(tm.runTask(callbackFct.get(Arrays.copyOf(container.uids, container.index), container.server, obj)));
				container.index = 0;
			}
		}
		for(Future<Object> future: futureSet)
		{
			// A task that failed or was interrupted leaves obj null, and that null is still passed
			// to reduce.
			Object obj = null;
			try {
				obj = future.get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
			callback.reduce(obj);
		}

		futureSet.clear();
		uhs.offer(ur);
		return callback.result();
	}
	
	public static final int NUM_OF_UID_CONTAINER = 100;
	/**
	 * Arrays of 10000 longs shared by all instances; once all 100 are out, a filling container
	 * blocks on take until returnUids gives one back.
	 */
	private static BlockingQueue<long[]> uidQ = new ArrayBlockingQueue<long[]>(NUM_OF_UID_CONTAINER);
	public static final int BATCH_SIZE = 10000;

	public static void returnUids(long[] uids)
	{
		// A short tail batch is not a container array, so it is not reused.
		if (uids.length == BATCH_SIZE)
			uidQ.offer(uids);
	}
	static
	{
		for(int i = 0; i < NUM_OF_UID_CONTAINER; i++)
			uidQ.offer(new long[BATCH_SIZE]);
	}
	private List<Future<Object>> futureSet = new ArrayList<Future<Object>>();
	CallbackFct callbackFct;
	class UidContainer
	{
		JedisPort server;
		
	
		public JedisPort getServer() {
			return server;
		}


		public void setServer(JedisPort server) {
			this.server = server;
		}

		int index = 0;
		long []uids = null;
		private UidContainer()
		{
			try {
				uids = uidQ.take();
			} catch (InterruptedException e) {
				System.exit(-1);
			}
		}
		
		public void putUid(long uid) throws InterruptedException
		{
			uids[index++] = uid;
			// At 10000 entries the whole array goes to the task and a fresh one replaces it, so
			// this container no longer writes to the array it handed over.
			if(BATCH_SIZE == index)
			{
				futureSet.add(tm.runTask(callbackFct.get(uids, this.server, obj)));
				index = 0;
				uids = uidQ.take();
			}
		}
	}
	
	private UidContainer[] containers = null;
	private UidContainer[] hContainers = null;

	public void init()
	{
		containers = new UidContainer[servers.size()];
		hContainers = new UidContainer[consistNum];
		
		for(int i = 0; i < servers.size(); i++ )
		{
			containers[i] = new UidContainer();
			containers[i].setServer(servers.get(i));
		}
		// For each slot the last container whose server reports contains(i) is kept; a slot that
		// no server claims stays null.
		for(int i = 0; i < consistNum; i++)
		{
			for(UidContainer container: containers)
			{
				if(container.server.contains(i)){
						hContainers[i] = container;
				}
			}
		}
	}
	public void putUid(long uid)
	{
		// With NONE, uid 5000 goes to slot 5000 % 1024 = 904.
		int num = getHashNum(uid);
		try {
			hContainers[num].putUid(uid);
		} catch (InterruptedException e) {

		}

	}
	public enum HASHALGS
	{
		NONE,
		CRC32,
		MD5,
		SHA1
	}
	private HASHALGS hashAlg = HASHALGS.NONE;
	private int consistNum = 1024;
	private List<JedisPort> servers;

	/**
	 * Hands the servers to every pooled instance and builds its containers; call before readFile.
	 */
	public static void setServers(List<JedisPort> servers)
	{
		for(UidHash uh: uhs)
		{
			uh.servers = servers;
			uh.init();
		}
	}

	/**
	 * Each thread gets its own CRC32, and it is reset before every use, so no checksum state
	 * carries over between calls.
	 */
	private final ThreadLocal<CRC32> crc32Local =
			new ThreadLocal<CRC32>() {
				@Override
				protected synchronized CRC32 initialValue() {
					return new CRC32();
				}
			};

	private int getHashNum(long v){
		long mod = 0;
		switch (hashAlg){
			case NONE:
				mod = v % consistNum;
				break;
			case CRC32:
				CRC32 crc32 = crc32Local.get();
				crc32.reset();
				// Hashes the decimal digits of the uid; getValue lies in 0 to 2^32-1, so the
				// remainder lies in 0 to 1023.
				crc32.update(Long.toString(v).getBytes());
				mod = crc32.getValue() % consistNum;
				break;
			case MD5:
				throw new IllegalArgumentException("hash alg not supported: " + hashAlg);
			case SHA1:
				throw new IllegalArgumentException("hash alg not supported: " + hashAlg);
			default:
				throw new IllegalArgumentException("hash alg error: " + hashAlg);
		}
		return (int)mod;
	}
}
