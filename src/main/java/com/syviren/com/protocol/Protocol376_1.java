/*
 * Sorts a hex-text packet by its framing and by the two bytes after the address. For the c2 case
 * it also derives the terminal address and builds the reply frame. All work happens in the
 * constructor, and the getters return what it set.
 */
package com.syviren.com.protocol;

import com.syviren.utils.StringUtil;

import java.util.regex.Pattern;

/**
 * 
 * 376.1协议根据c2判断是否登陆回主站
 *
 */
public class Protocol376_1 implements IProtocol {
	// 协议类型
	private Integer type = -1;
	// 终端地址
	private String addr = null;
	// 回复报文
	private String reply = null;

	private Boolean requestCmd = false;

	public Protocol376_1(String packet) {
		byte[] data = StringUtil.hexStringToBytes(packet, 0);
		// The frame must start with 68, have eight hex digits, 68 again, at least seven more hex
		// digits and end with 16; lowercase hex does not match.
		if (!Pattern.matches("^(68)[0-9A-F]{8}(68)[0-9A-F]{7,}(16)$", packet)) {
			this.type = -1;// 非376.1协议
		} else if (data.length > 13 && data[11] == 0 && data[12] == 2) {
			this.type = 0;// 心跳包 c2
			this.addr = createAddr(packet);
			this.reply = createHeartBeat(data);
			requestCmd = true;
		} else if (data.length > 13 && data[11] == 0 && data[12] == 14) {
			type = 2;// 376.1头
		} else {
			this.type = 99;
		}
	}

	@Override
	public Integer getType() {
		return type;
	}

	@Override
	public String replyHeartBeat() {
		return reply;
	}

	@Override
	public String getAddr() {
		return addr;
	}

	@Override
	public Boolean requestCmd() {
		return requestCmd;
	}

	/**
	 * Uses hex characters 14 to 21 (bytes 7 to 10). Bytes 8 and 7 are written as hex in that
	 * order, and bytes 10 and 9 form a 16-bit number written in decimal. Example: "34127B00" gives
	 * "1234" + 0x007B = 123, so the result is "123400123".
	 */
	private String createAddr(String packet) {
		String terId = packet.substring(14, 24);

		String a = terId.substring(0, 2);
		String b = terId.substring(2, 4);

		String c = terId.substring(4, 6);
		String d = terId.substring(6, 8);
		StringBuffer sb = new StringBuffer();
		sb.append(b).append(a);
		int x = Integer.parseInt(d + c, 16);
		// Values above 9999 already have five digits, values below 1000 are zero-padded, and 1000
		// to 9999 get one leading zero, so the number part is always five digits.
		if (x > 9999) {
			sb.append(x);
		} else if (x < 1000) {
			sb.append(String.format("%05d", x));
		} else {
			sb.append("0").append(x);
		}

		return sb.toString();
	}

	/**
	 * Builds a 26-byte frame: the fixed header and control bytes, request bytes 7 to 11 as
	 * received, byte 13 less 0x10, request byte 12 at offset 18, request bytes 14 to 17 at offsets
	 * 19 to 22, then the checksum and the end byte.
	 */
	private String createHeartBeat(byte[] data) {
		byte[] resultByte = new byte[26];
		resultByte[0] = 0x68;
		resultByte[1] = 0x4A;
		resultByte[2] = 0x00;
		resultByte[3] = 0x4A;
		resultByte[4] = 0x00;
		resultByte[5] = 0x68;

		resultByte[6] = 0x0B;

		resultByte[7] = data[7];
		resultByte[8] = data[8];
		resultByte[9] = data[9];
		resultByte[10] = data[10];

		resultByte[11] = data[11];
		resultByte[12] = 0x00;
		// The subtraction wraps modulo 256 when cast back, so 0x05 becomes 0xF5.
		resultByte[13] = (byte) (data[13] - 0x10);
		resultByte[14] = 0x00;

		resultByte[15] = 0x00;
		resultByte[16] = 0x04;
		resultByte[17] = 0x00;
		resultByte[18] = data[12];

		resultByte[19] = data[14];
		resultByte[20] = data[15];
		resultByte[21] = data[16];
		resultByte[22] = data[17];

		resultByte[23] = 0x00;
		// The checksum covers offsets 6 to 23 inclusive, which are the 18 bytes between the second
		// 68 and the checksum itself.
		byte[] checkByte = new byte[18];
		System.arraycopy(resultByte, 6, checkByte, 0, 18);

		resultByte[24] = getCS(checkByte, 1)[0];
		resultByte[25] = 0x16;
		return StringUtil.bytesToHexString(resultByte, 0);
	}

	/**
	 * Adds every byte as an unsigned value and returns the lowest length bytes of the sum, most
	 * significant first; with length 1 this is the sum modulo 256. Example: 0x0B and 0xFF sum to
	 * 266, which gives 0x0A.
	 */
	private byte[] getCS(byte[] msg, int length) // 计算校验码
	{
		long mSum = 0;
		long mNum = 0;
		byte[] mByte = new byte[length];

		for (byte byteMsg : msg) {
			mNum = (byteMsg >= 0) ? byteMsg : 256 + byteMsg;
			mSum += mNum;
		}
		for (int liv_Count = 0; liv_Count < length; liv_Count++) {
			mByte[length - liv_Count - 1] = (byte) (mSum >> (liv_Count * 8) & 0xff);
		}

		return mByte;
	}

}
