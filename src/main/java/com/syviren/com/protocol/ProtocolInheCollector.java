/*
 * Turns a hex packet into UTF-8 text. An identification message yields an 8-character address and
 * a fixed reply. An exact two-letter request yields a fixed reply and sets the request flag.
 * Anything else becomes type 99.
 */
package com.syviren.com.protocol;

import java.util.regex.Pattern;

public class ProtocolInheCollector implements IProtocol {
	// 协议类型
	private Integer type = -1;
	// 终端地址
	private String addr = null;
	// 回复报文
	private String reply = null;
	private Boolean requestCmd = false;

	public ProtocolInheCollector(String packet) {
		String iecStr = string2Unicode(packet);
		if (Pattern.matches("^(type)(.{2})(ID)(.{0,})", iecStr)) {
			this.type = 0;
			// Characters 9 to 16 are the eight that follow "type", two characters, "ID" and one
			// more, so the text needs at least 17 characters.
			this.addr = iecStr.substring(9, 17);
			this.reply = "014532023132382E32353028454E41424C45290354";
		} else if ("IH".equals(iecStr)) {
			type = 1;
			reply = "7372";
			requestCmd = true;
		} else {
			this.type = 99;
		}
	}

	@Override
	public Integer getType() {

		return type;
	}

	@Override
	public String getAddr() {
		// Only type 0 sets addr; for the other types it is null.
		return addr.trim();
	}

	@Override
	public String replyHeartBeat() {
		return reply;
	}

	@Override
	public Boolean requestCmd() {
		return requestCmd;
	}

	/**
	 * Each pair of hex characters becomes one byte, and an odd last character is ignored. A pair
	 * that does not parse leaves its byte 0 and prints the stack trace. Example: "4142" gives
	 * "AB".
	 */
	private static String string2Unicode(String string) {
		byte[] baKeyword = new byte[string.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(string.substring(i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			string = new String(baKeyword, "utf-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return string;
	}
}
