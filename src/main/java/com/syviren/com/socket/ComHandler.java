/*
 * A Netty inbound handler that feeds one channel's data to SessionManager. It joins the decoded
 * string pieces of a read batch, and when the batch completes it creates the session if needed and
 * passes the whole text on. Ports whose "type" is "3" create their session as soon as the channel
 * registers. Any idle event closes the channel, and removing the handler removes the session.
 */
package com.syviren.com.socket;

import com.syviren.com.session.SessionManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComHandler extends SimpleChannelInboundHandler<String>{
	private final Logger logger = LoggerFactory.getLogger(ComHandler.class);
	/**
	 * This buffer is per channel only because ComServer builds a new handler for each accepted
	 * channel.
	 */
	private String currPacket = "";
	
	SessionManager sessionManager;
	Map<String, String> params;

	public ComHandler(SessionManager sessionManager, Map<String, String> params) {
		this.sessionManager = sessionManager;
		this.params = params;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
		this.currPacket += msg;
	}
	
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		try {
			String msg = currPacket;
			// The buffer is cleared before processing, so an exception below does not carry stale
			// data into the next batch.
			currPacket = "";
			String sessionId = ctx.channel().id().asLongText();

			if(null == msg || "".equals(msg)) {
				return;
			}
			
			// A session is created on the first non-empty batch unless registration already
			// created one.
			if(!sessionManager.exists(sessionId)) {
				sessionManager.createSession(ctx.channel(), params);
			}

			sessionManager.receiveDeviceData(sessionId, msg);
		} catch (Exception e) {
			logger.error("recv msg error", e);
		}
	}
	
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) {
		String sessionId = ctx.channel().id().asLongText();
		// 类型为3时，通道注册即创建会话
		if("3".equals(params.get("type")) && !sessionManager.exists(sessionId)) {
			try {
				sessionManager.createSession(ctx.channel(), params);
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
		logger.debug("equipment up line,channel hashcode :" + ctx.channel().id().asLongText() );
	}

	/*
	 * 心跳包处理超时事件
	 */
	@Override 
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt){
		// Every idle state is logged and then closes the channel. ComServer sets only a reader
		// timeout, so READER_IDLE is the case expected here.
		if(evt instanceof IdleStateEvent){  
            IdleStateEvent event = (IdleStateEvent)evt;  
            switch (event.state()) {  
                //读超时类型事件  
            	case READER_IDLE:    
                    logger.info("read timeout."+ ctx.channel().id().asLongText());  
                    break;  
                //写超时类型事件  
                case WRITER_IDLE:  
                	logger.info("write timeout."+ ctx.channel().id().asLongText());               
                    break;  
               //所有超时事件  
                case ALL_IDLE:  
                	logger.info("read and write timeout."+ ctx.channel().id().asLongText());  
                    break;  
            }  
            ctx.channel().close();
        }  
	}

	/**
	 * This runs when the handler leaves the pipeline as the channel closes, which ties the
	 * session's lifetime to the channel.
	 */
	public void handlerRemoved(ChannelHandlerContext ctx) {
		try {
			String sessionId = ctx.channel().id().asLongText();
			sessionManager.removeSession(sessionId);
		}catch (Exception e) {
			logger.error("offline error: ", e);
		}
		
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		Channel channel = ctx.channel();
		String sessionId = null;
		// Both the channel and the context are closed, and handlerRemoved then cleans up the
		// session.
		if (channel != null) {
			sessionId = channel.id().asLongText();
			//关闭通道
			channel.close();
			ctx.close();
		}
		logger.error("exceptionCaught: " + sessionId, cause);
	}

}
