/*
 * Stateless static helpers for an Android SDK: byte-to-int and hex conversion, MD5 hashing, random
 * alphanumeric strings, device form-factor checks, a starting bitrate chosen from the connection
 * type, and a sleep that swallows interruption. md5 relies on toHexString, and getInitialBitrate
 * relies on isTelevision to choose between two Wi-Fi values.
 */
package com.jalvilix.androidsdk.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Miscellaneous utility functions.
 */
public class MiscUtils {
	
	/**
	 * Converts each byte to its unsigned int value.
	 */
	public static int[] toIntArray(byte[] byteArray) {
	    int[] ret = new int[byteArray.length];
	    for (int i = 0, len = ret.length; i < len; i++) {
	        // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 rather than -1.
	        ret[i] = (int) ((int) byteArray[i] & 0xFF);
	    }
	    return ret;
	}

	
	/**
	 * Returns 5013504 for a television on Wi-Fi, 409600 on a connected mobile network, and 1253376
	 * otherwise, including when there is no connectivity service or neither network is connected
	 * (the latter is logged). Wi-Fi is checked first, so it wins when both report connected.
	 */
	static public int getInitialBitrate(Context context){
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int initBitrate = 1253376; 
		if (connMgr != null) {
			NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			boolean onWifi = (wifiNetworkInfo != null ? wifiNetworkInfo.isConnected() : false);;
			boolean onMobile = (mobileNetworkInfo != null ? mobileNetworkInfo.isConnected() : false);	
			
			 if (onWifi) {
				 if(isTelevision(context)) return 5013504;
				 else return initBitrate;
			 } else if (onMobile) {
				return 400 * 1024;
			 } else {
				Logger.logError("setInitialBitrate", "Not on wifi and mobile network???");
			 }
		 }
		return initBitrate;
	}
	
	public static String randomAlphanumeric(int count){
		String alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		Random rand = new Random();
		final StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			sb.append(alphanumeric.charAt(rand.nextInt(alphanumeric.length())));
		}
		return sb.toString();
	}
	
	public static boolean isTelevision(Context context){
		return ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? true : false;
	}

	public static boolean isTablet(Context c) {
	    // Both tests mask screenLayout down to its size bits; a size value of 4 or
	    // SCREENLAYOUT_SIZE_LARGE counts as a tablet.
	    boolean xlarge = ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
	    boolean large = ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	public static String md5(String s){
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			return toHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Reached only when MD5 is unavailable, so the caller then gets the input string back
		// unchanged instead of a hash.
		return s;
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static String toHexString(byte[] bytes) {
		// Signum 1 makes the bytes read as a positive number, and a width of two digits per byte
		// keeps leading zeros, so {0x0A, 0xFF} gives 0AFF.
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

}
