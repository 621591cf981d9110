/*
 * Computes the lower-case hex MD5 of a file's bytes, reading the file in 8 KB blocks. toHex turns
 * any digest into that same text form, and SignaturesMsg reuses it.
 */
package com.gardetia.launcher.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a downloaded file, compared with the md5 of the server's list.
 */
public class MD5Verifier {

	private static final String TAG = "MD5Verifier";

	/**
	 * Hex digits in lower case. Returns null when the file cannot be read, which the caller treats
	 * as a mismatch.
	 */
	public static String getFileMD5(File file)
	{
		InputStream in = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// read gives -1 at the end of the file, which ends the loop; an empty file runs the
			// loop zero times and yields the MD5 of no bytes.
			while ((len = in.read(buffer)) > 0)
			{
				digest.update(buffer, 0, len);
			}
			return toHex(digest.digest());
		}
		catch (Exception e)
		{
			Log.e(TAG, "getFileMD5 " + file + " " + e);
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			// Masking with 0xff stops negative bytes from sign-extending, so every byte prints as
			// exactly two digits: byte -1 becomes 255 and prints ff, and byte 10 prints 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
