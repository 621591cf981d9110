/*
 * Part of the TV box stand-in. Robolectric's package manager parses an APK archive but can't read
 * its signatures (its StrictJarFile has no native side). Here Robolectric parses the archive, and
 * the APK's v1 (JAR) signature is read and verified with the JDK. An unsigned APK gives null, as
 * Android's parser does when signatures are asked for.
 */
package com.gardetia.launcher.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
		if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
			info.signatures = readSignatures(archiveFilePath);
			if (info.signatures == null) {
				return null;
			}
		}
		return info;
	}

	private static Signature[] readSignatures(String archiveFilePath) {
		// Only v1 signatures are read; Android also reads scheme v2 and later, so an APK signed
		// only with v2 gives null here.
		try (JarFile jar = new JarFile(archiveFilePath, true)) {
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				// The signers are known once the entry has been read, and verified, to its end.
				try (InputStream in = jar.getInputStream(entry)) {
					in.transferTo(OutputStream.nullOutputStream());
				}
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null) {
					return null;
				}
				Signature[] signatures = new Signature[signers.length];
				for (int i = 0; i < signers.length; i++) {
					signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
				}
				// Returns after the first file entry; Android checks that every such entry has the
				// same signers.
				return signatures;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
