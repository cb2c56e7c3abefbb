/*
 * Netty decoder that turns each inbound buffer into one upper-case hex string of all its readable
 * bytes for the next handler.
 */
package com.syviren.com.socket;

import com.syviren.utils.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * 收到的字节转为大写十六进制字符串，交给ComHandler
 */
public class MessageDecoder extends MessageToMessageDecoder<ByteBuf> {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
		// The readable bytes are copied out, and the base class releases msg after decode returns.
		// For example, bytes 0x0C 0xAB become 0CAB.
		out.add(StringUtil.bytesToHexString(ByteBufUtil.getBytes(msg), 0));
	}
}
