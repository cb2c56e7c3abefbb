/*
 * A Spring ApplicationRunner that starts one Netty TCP server for each configured port map, each
 * on a thread from InheThreadPool. Each accepted connection gets a pipeline of an
 * IdleStateHandler, a MessageDecoder and a new ComHandler that shares the SessionManager bean and
 * that port's map. start blocks until its server channel closes, so each submitted task holds its
 * pool thread for the server's whole life, and on exit it shuts down its event loop groups.
 */
package com.syviren.com.socket;

import com.syviren.build.config.InheThreadPool;
import com.syviren.com.session.SessionManager;
import com.syviren.utils.FileUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ComServer implements ApplicationRunner {
	private static final Logger logger = LoggerFactory.getLogger(ComServer.class);
	@Autowired
	SessionManager sessionManager;
	@Autowired
	ComParams comParams;

	private void start(Map<String, String> item) {
		EventLoopGroup bossGroup = null;
		EventLoopGroup workerGroup = null;
		try {
			// Only the exact value "Y" enables a port, and any other value or a missing key skips
			// it.
			if(!"Y".equals(item.get("active"))) {
				logger.debug("com is no active.:" + item.toString());
				return;
			}
			// boss, worker and backlog default to 5, 50 and 4096. "port" is required, and a parse
			// failure is caught and logged below.
			Integer bossSize = item.get("boss") == null ? 5 : Integer.parseInt(item.get("boss"));
			Integer workerSize = item.get("worker") == null ? 50 : Integer.parseInt(item.get("worker"));
			Integer backlogSize = item.get("backlog") == null ? 4096 : Integer.parseInt(item.get("backlog"));
			Integer port = Integer.parseInt(item.get("port"));

			ServerBootstrap bootstrap = new ServerBootstrap();
			// An OS type of 0 selects the NIO transport. Any other value selects the native epoll
			// transport, which runs only where Netty's Linux epoll library is available.
			if (FileUtil.getOsType() == 0) {
				bossGroup = new NioEventLoopGroup(bossSize);
				workerGroup = new NioEventLoopGroup(workerSize);
				bootstrap.channel(NioServerSocketChannel.class);
			}else {
				bossGroup = new EpollEventLoopGroup(bossSize);
				workerGroup = new EpollEventLoopGroup(workerSize);
				bootstrap.channel(EpollServerSocketChannel.class);
			}

			bootstrap.group(bossGroup, workerGroup);
			bootstrap.localAddress(new InetSocketAddress(port));
			bootstrap.option(ChannelOption.SO_BACKLOG, backlogSize);
			// 开启动态内存分配器
			bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT);
			bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			// The server socket and each accepted child channel both use the pooled allocator.
			bootstrap.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

			bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline p = ch.pipeline();
					// The timeout is read in milliseconds as a reader-idle limit only. For
					// example, "60000" closes a connection after 60 seconds without reads.
					Integer timeout = Integer.parseInt(item.get("timeout"));
					p.addLast(new IdleStateHandler(timeout, 0, 0, TimeUnit.MILLISECONDS));
					p.addLast(new MessageDecoder());
					// A new ComHandler is needed for every channel because it holds a
					// per-connection packet buffer.
					p.addLast(new ComHandler(sessionManager, item));
				}
			});
			// bind().sync() waits until the port is bound. The closeFuture sync then blocks this
			// thread until the server channel closes.
			ChannelFuture channelFuture = bootstrap.bind().sync();
			logger.debug("initialize com success:" + item.toString());
			channelFuture.channel().closeFuture().sync();
			logger.debug("server is close:" + item.toString() );
		} catch (Exception e) {
			logger.error("initialize com fail:", e);
		}finally {
			// The groups are shut down on every exit path, including a failed bind, so their
			// threads are released.
			if(workerGroup != null) {
				workerGroup.shutdownGracefully();
			}
			if(bossGroup != null) {
				bossGroup.shutdownGracefully();
			}
		}
	}
	
	@Override
	public void run(ApplicationArguments args) {
		if(!comParams.isEnabled()) {
			return;
		}
		// 每个端口配置在线程池中启动一个服务
		Iterator<Map<String, String>> it = comParams.getPorts().iterator();
		while (it.hasNext()) {
			final Map<String, String> item = it.next();
			// Each port gets its own task because start blocks for as long as that server runs.
			InheThreadPool.threadPool.submit(new Runnable() {
				@Override
				public void run() {
					start(item);
				}
			});
		}
	}
	
	public List<Map<String, String>> getPortList(){
		// The configured list itself is returned, not a copy.
		return comParams.getPorts();
	}
	
}
