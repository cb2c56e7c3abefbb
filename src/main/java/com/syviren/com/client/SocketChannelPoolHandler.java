/*
 * Sets up each pooled client channel. When a channel is created it adds an idle-time check, the
 * message decoder and the handler, using the session manager and parameter map set on this object
 * beforehand. When the pool takes a channel back it flushes an empty write, and acquiring does
 * nothing.
 */
package com.syviren.com.client;

import com.syviren.com.session.SessionManager;
import com.syviren.com.socket.ComHandler;
import com.syviren.com.socket.MessageDecoder;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 客户端连接池handler
 *
 */
public class SocketChannelPoolHandler implements ChannelPoolHandler {

    SessionManager sessionManager;
    Map<String, String> params;

    /**
     * The setters replace the values used for channels created afterwards; pipelines already built
     * keep the objects they were given.
     */
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void channelReleased(Channel ch) throws Exception {
        ch.writeAndFlush(Unpooled.EMPTY_BUFFER);
    }

    @Override
    public void channelAcquired(Channel ch) throws Exception {

    }

    @Override
    public void channelCreated(Channel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        // params must hold a numeric "timeout" before any channel is created, or parseInt fails;
        // it becomes the reader idle time in milliseconds, and the zeros turn off the writer and
        // all-idle checks.
        p.addLast(new IdleStateHandler(Integer.parseInt(params.get("timeout")), 0L, 0L, TimeUnit.MILLISECONDS));
        p.addLast(new MessageDecoder());
        p.addLast(new ComHandler(sessionManager, params));
    }

}
