/*
 * Classifies a hex-text packet inside the constructor. If the leading little-endian 16-bit length
 * equals the packet's byte count, it sets the address, reply and request flag. Other packets are
 * sorted by prefix patterns.
 */
package com.syviren.com.protocol;

import java.util.regex.Pattern;

public class Protocol645Gprs implements IProtocol {
	// 协议类型
	private Integer type = -1;
	// 终端地址
	private String addr = null;
	// 回复报文
	private String reply = null;

	private Boolean requestCmd = false;

	public Protocol645Gprs(String packet) {
		// 固定长度和长度包纠正位置
		int length = Integer.parseInt(packet.substring(2, 4) + packet.substring(0, 2), 16);

		// The first two bytes are read little-endian, so "1000…" gives 0x0010 = 16, which must
		// equal half the hex length. The packet needs at least four characters, and 24 in this
		// branch.
		if (length == packet.length() / 2) {// 校正报文
			this.type = 0;// 校正报文长度
			// Example: characters 4 to 15 "010203040506" give the address "060504030201". The
			// reply keeps those characters in the order received.
			this.addr = packet.substring(14, 16) + packet.substring(12, 14) + packet.substring(10, 12) + packet.substring(8, 10) + packet.substring(6, 8) + packet.substring(4, 6);// 地址域
			this.reply = "0C00" + packet.substring(4, 16) + "0080" + packet.substring(20, 24);
			this.requestCmd = true;
		} else if (Pattern.matches("^(0001000100)([0-9a-fA-F]{6})(C2|0F)(.{0,})", packet)
				|| Pattern.matches("^(C20000010100600507FF)(.{0,})", packet)) {
			this.type = 2;
		} else if (Pattern.matches("^(FEFEFEFE68)([0-9]{12})(68)(.{0,})(16)", packet)) {
			this.type = 99;// 透传报警数据
		} else {
			this.type = -1;// 未知数据
		}
	}

	@Override
	public Integer getType() {
		return type;
	}

	@Override
	public String getAddr() {
		return addr;
	}

	@Override
	public String replyHeartBeat() {
		return reply;
	}

	@Override
	public Boolean requestCmd() {
		return requestCmd;
	}

}
