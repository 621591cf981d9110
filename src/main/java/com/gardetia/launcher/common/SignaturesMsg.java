/*
 * Hashes a package's signature bytes into one hex MD5 through MD5Verifier.toHex, so that two
 * packages' signers can be compared as two strings.
 */
package com.gardetia.launcher.common;

import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * MD5 of a package's signatures, so that the installed launcher and a downloaded APK can be
 * compared.
 */
public class SignaturesMsg {

	/**
	 * Hex MD5 over the bytes of every signature in order. A package without signatures gives the
	 * MD5 of nothing, so two unsigned packages compare equal.
	 */
	public static String signatureMD5(Signature[] signatures)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			if (signatures != null)
			{
				for (Signature signature : signatures)
				{
					// The signatures are fed in one after another, so the same signatures in
					// another order give another hash.
					digest.update(signature.toByteArray());
				}
			}
			return MD5Verifier.toHex(digest.digest());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}
}
