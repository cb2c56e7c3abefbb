/*
 * Returns 1 when the os.name system property contains linux in any letter case, and 0 otherwise.
 */
package com.syviren.utils;

public class FileUtil {

	/**
	 * 操作系统类型 0:非Linux 1:Linux
	 */
	public static int getOsType() {
		return System.getProperty("os.name").toLowerCase().contains("linux") ? 1 : 0;
	}
}
