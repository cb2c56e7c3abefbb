/*
 * Compresses a string's UTF-8 bytes with gzip and returns them as standard Base64 text.
 */
package com.syviren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩工具
 */
public class ZipUtil {

	/**
	 * gzip压缩，结果为Base64字符串
	 */
	public static String gzip(String str) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Leaving the try-with-resources block closes the gzip stream, which writes the trailer
		// before out is read below; reading out inside the block would give an incomplete stream.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(str.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
