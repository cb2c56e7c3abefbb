/*
 * Makes message keys from a random UUID with its hyphens removed, giving 32 lower-case hex
 * characters.
 */
package com.syviren.utils;

import java.util.UUID;

public class CodeUtil {

	/**
	 * 消息key
	 */
	public static String getMqCode() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
