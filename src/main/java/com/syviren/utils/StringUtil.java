/*
 * Converts between byte arrays and hex strings, two characters per byte and upper case on output,
 * and decodes hex to UTF-8 text.
 */
package com.syviren.utils;

import java.nio.charset.StandardCharsets;

/**
 * 十六进制字符串工具
 */
public class StringUtil {

	/**
	 * 十六进制字符串转字节数组，从第start个字节开始
	 */
	public static byte[] hexStringToBytes(String hex, int start) {
		// The size is the number of whole hex pairs minus start. An odd trailing character is
		// ignored, and a start larger than the pair count gives a negative size and throws.
		byte[] bytes = new byte[hex.length() / 2 - start];
		for (int i = 0; i < bytes.length; i++) {
			int pos = (start + i) * 2;
			// parseInt accepts either letter case, so 0c and 0C give the same byte; a pair that is
			// not hex throws NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
		}
		return bytes;
	}

	/**
	 * 字节数组转大写十六进制字符串，从第start个字节开始
	 */
	public static String bytesToHexString(byte[] bytes, int start) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < bytes.length; i++) {
			// A negative byte is printed as its unsigned value, so -1 becomes FF.
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转UTF-8文本
	 */
	public static String hexStringToString(String hex) {
		return new String(hexStringToBytes(hex, 0), StandardCharsets.UTF_8);
	}
}
