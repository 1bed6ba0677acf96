/*
 * Gathers what the SDK reports about the device, the game and itself from one stored application
 * context. initialize must run first: it sets ContextHolder and creates the single instance, and
 * getInstance returns null until then. Most getters read the system on each call, and the
 * telephony, Wi-Fi and package lookups give null or 0 when a service, permission or package is
 * missing. getPrimaryId, getSecondaryId and getSalt derive a key that is fixed for one device and
 * one game.
 */
package com.pelverix.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.pelverix.android.Nextpeer;

import java.util.Locale;

/**
 * What the SDK reports about the device, the game and itself. Created once by
 * {@link #initialize(Context, String)} with the game's key.
 */
public final class DeviceInfo
{

	/**
	 * The game's build type: a debuggable game runs in development.
	 */
	public static enum Environment
	{
		/**
		 * getName gives these lowercase labels, not the constants' names.
		 */
		Development("development"), Production("production");

		private final String name;

		Environment(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	private static DeviceInfo instance = null;

	private final Context context;
	private final String gameKey;

	/**
	 * Synchronized so only the first call creates the instance; later calls, even with another
	 * game key, change nothing.
	 */
	public static synchronized void initialize(Context context, String gameKey)
	{
		if (instance == null)
		{
			ContextHolder.init(context);
			// Keeps the application context, not the caller's, so an Activity passed in is not
			// held for the life of the process.
			instance = new DeviceInfo(context.getApplicationContext(), gameKey);
		}
	}

	/**
	 * Not synchronized, and returns null before initialize.
	 */
	public static DeviceInfo getInstance()
	{
		return instance;
	}

	public static String getPlatform()
	{
		return "Android";
	}

	public static String getSdkType()
	{
		return "Android";
	}

	private DeviceInfo(Context context, String gameKey)
	{
		this.context = context;
		this.gameKey = gameKey;
	}

	public String getGameKey()
	{
		return gameKey;
	}

	public String getLocale()
	{
		return Locale.getDefault().toString();
	}

	public String getSdkVersion()
	{
		return Nextpeer.getNextpeerVersion();
	}

	public String getPluginType()
	{
		return "None";
	}

	/** The game's version code. */
	public Integer getBuildNumber()
	{
		PackageInfo info = getPackageInfo();
		// Gives 0 when the package lookup fails.
		return info != null ? info.versionCode : 0;
	}

	public String getAppVersion()
	{
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionName : null;
	}

	public String getAppIdentifier()
	{
		return context.getPackageName();
	}

	public String getGameName()
	{
		return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
	}

	public Environment getEnvironment()
	{
		// Development exactly when the FLAG_DEBUGGABLE bit is set in the app's flags.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? Environment.Development : Environment.Production;
	}

	/** The package of the store that installed the game, or null. */
	public String getStore()
	{
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	public String getCarrierName()
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null ? tm.getNetworkOperatorName() : null;
	}

	public String getMobileCountryCode()
	{
		String operator = getNetworkOperator();
		// The operator string starts with the three-digit country code: "310260" gives "310" here
		// and "260" from getMobileNetworkCode; a string of exactly three characters gives a
		// country code but no network code.
		return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : null;
	}

	public String getMobileNetworkCode()
	{
		String operator = getNetworkOperator();
		return operator != null && operator.length() > 3 ? operator.substring(3) : null;
	}

	public String getModel()
	{
		return Build.MODEL;
	}

	public String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public String getDeviceType()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public float getPixelDensity()
	{
		return getDisplayMetrics().density;
	}

	public int getPixelWidth()
	{
		return getDisplayMetrics().widthPixels;
	}

	public int getPixelHeight()
	{
		return getDisplayMetrics().heightPixels;
	}

	/** The Wi-Fi MAC address, or null without the ACCESS_WIFI_STATE permission. */
	public String getMacAddress()
	{
		try
		{
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// A missing Wi-Fi service and missing connection info both give null.
			return wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getMacAddress() : null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}

	public boolean isWifiConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// True only when an active network exists, is connected and is of Wi-Fi type; no network
		// or a mobile connection gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public String getAndroidId()
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	public String getSerialId()
	{
		return Build.SERIAL;
	}

	/** The SIM serial number, or null without the READ_PHONE_STATE permission. */
	public String getSimNumber()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null ? tm.getSimSerialNumber() : null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}

	/** First half of the device's key for stored secrets; stable on one device. */
	public String getPrimaryId()
	{
		// String.valueOf turns a null Android id into the text "null", so this never returns null.
		return String.valueOf(getAndroidId());
	}

	/** Second half of the device's key for stored secrets; stable for one game. */
	public String getSecondaryId()
	{
		return context.getPackageName();
	}

	/** Exactly 8 ASCII characters, stable on one device for one game. */
	public String getSalt()
	{
		// Hashes the joined ids and prints the int as eight zero-padded hex digits; a negative
		// hash prints as its two's-complement bits, so -1 gives "ffffffff" and 255 gives
		// "000000ff".
		return String.format(Locale.US, "%08x", (getPrimaryId() + getSecondaryId()).hashCode());
	}

	private String getNetworkOperator()
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null ? tm.getNetworkOperator() : null;
	}

	private DisplayMetrics getDisplayMetrics()
	{
		return context.getResources().getDisplayMetrics();
	}

	private PackageInfo getPackageInfo()
	{
		try
		{
			// Flags 0 asks for the basic package info; NameNotFoundException becomes null, which
			// the version getters turn into 0 or null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
