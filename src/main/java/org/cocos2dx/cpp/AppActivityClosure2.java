/*
 * A Runnable that hashes the packaged native library and stores the hex text on the shared
 * AppActivity singleton; any failure is logged and leaves m_appHash unchanged.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

// Computes the MD5 of the native game library and stores it as the app hash.
class AppActivityClosure2 implements Runnable {
  final AppActivity appActivity;

  AppActivityClosure2(final AppActivity activity) {
    appActivity = activity;
  }

  @Override
  public void run() {
    try
    {
      final String libcocos2dcpp
	= AppActivity.singleton.getApplicationInfo().nativeLibraryDir
	+ "/libcocos2dcpp.so";
      final MessageDigest md
	= MessageDigest.getInstance("MD5");
      final DigestInputStream dis
	= new DigestInputStream(new BufferedInputStream(new FileInputStream(libcocos2dcpp)), md);
      // Reading every byte pushes the whole file through md; the byte values themselves are
      // discarded.
      while (dis.read() != -1)
	{}
      final byte[] digest = md.digest();
      dis.close();
      // Signum 1 keeps the value non-negative; toString(16) drops leading zeros, so a digest
      // starting 0x0a gives a hex string shorter than 32 characters.
      final BigInteger bi = new BigInteger(1, digest);
      if ( AppActivity.singleton != null )
	AppActivity.singleton.m_appHash = bi.toString(16);
    } catch ( Exception e ) {
      Log.d( "Exception", e.toString() );
    }
  }
}
