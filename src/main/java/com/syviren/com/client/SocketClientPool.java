/*
 * Keeps one Netty channel pool per "host:port" key and opens client connections on demand. Spring
 * calls run at startup, which builds the shared bootstrap and the map that creates pools lazily.
 * createLink then looks up or creates the pool for a target, loads that pool's handler with
 * connection parameters, and acquires a channel so the connection is made, handing it straight
 * back. The pool map and poolHandlerMap share keys, because a handler is recorded whenever a pool
 * is created.
 */
package com.syviren.com.client;

import com.syviren.com.session.SessionManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolMap;
import io.netty.channel.pool.ChannelPoolMap;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 
 * 连接池工厂
 *
 */
@Component
public class SocketClientPool implements ApplicationRunner {
	public static final Log logger = LogFactory.getLog(SocketClientPool.class);
	private int groupSize = 5;// group线程数
	/**
	 * At most one channel per server; a second acquire waits until the first channel is released.
	 */
	private int maxPoolSize = 1;// 每台服务器的连接池大小
	@Autowired
	private SessionManager sessionManager;
	private ChannelPoolMap<String, FixedChannelPool> poolMap = null;
	/**
	 * Filled only from newPool, so an entry exists once poolMap.get has been called with the same
	 * key.
	 */
	private ConcurrentHashMap<String, SocketChannelPoolHandler> poolHandlerMap = new ConcurrentHashMap<String, SocketChannelPoolHandler>();

	private void initClient() {
		try {
			final Bootstrap bootstrap = new Bootstrap();
			EventLoopGroup loopGroup = new NioEventLoopGroup(this.groupSize);
			bootstrap.group(loopGroup).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_KEEPALIVE, true);

			// newPool runs on the first poolMap.get for a key, and the key must be "host:port"
			// with a decimal port. The address is left unresolved, so the host name is looked up
			// at connect time.
			poolMap = new AbstractChannelPoolMap<String, FixedChannelPool>() {
				@Override
				protected FixedChannelPool newPool(String key) {
					String[] tmp = key.split(":");
					InetSocketAddress address = InetSocketAddress.createUnresolved(tmp[0], Integer.parseInt(tmp[1]));
					SocketChannelPoolHandler poolHandler = new SocketChannelPoolHandler();
					poolHandlerMap.put(key, poolHandler);
					return new FixedChannelPool(bootstrap.remoteAddress(address), poolHandler, maxPoolSize);
				}
			};

		} catch (Exception e) {
			// Only the message is logged, and poolMap then stays null.
			logger.error(e.toString());
		}
	}

	/**
	 * Requires run to have completed, since poolMap is built there.
	 */
	public void createLink(String ip, Integer port, String dev, String devp, Long timeout) throws Exception {

		// A missing or zero timeout becomes 60000 ms, which the handler uses as the reader idle
		// time.
		if (timeout == null || timeout == 0) {
			timeout = 60000L;
		}
		Map<String, String> item = new HashMap<String, String>();
		item.put("id", "99");
		item.put("type", "3");
		item.put("port", "");
		item.put("boss", "1");
		item.put("worker", "1");
		item.put("backlog", "4096");
		item.put("timeout", timeout + "");
		item.put("devp", devp);
		item.put("active", "Y");
		item.put("dev", dev);
		item.put("ip", ip);
		item.put("port", port + "");

		String key = ip + ":" + port;
		FixedChannelPool pool;
		SocketChannelPoolHandler poolHandler;
		// The pool lookup must come first: creating a pool is what stores its handler, so on the
		// first call for a key the handler lookup would otherwise find nothing.
		synchronized (this) {
			pool = poolMap.get(key);
			poolHandler = poolHandlerMap.get(key);
		}
		// The parameters are set before acquire so that a channel created by this acquire builds
		// its pipeline from them. They also replace those from any earlier call for the same key.
		poolHandler.setParams(item);
		poolHandler.setSessionManager(sessionManager);

		Channel channel = null;
		try {
			// get blocks until a channel is available; if creation fails, the exception reaches
			// the caller. A channel that is obtained is released at once and stays open in the
			// pool.
			channel = pool.acquire().get();
		} finally {
			if (channel != null) {
				pool.release(channel);
			}
		}

	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		initClient();
	}
}
