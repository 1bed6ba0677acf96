package com.pelverix.android.common.text;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ConnectivityUtils {

	/**
	 * Check if the device can connect to the internet
	 * 
	 * @return If the device is currently connected to the internet
	 */
	public static boolean isOnline(Context context)
	{
		// Check for a valid network connection
		boolean isOnline = false;
		if(PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE))
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (null != netInfo)
			{			
				isOnline = netInfo.isConnected();
			}
		}
		else
		{
			// Fallback to Google if we can't check network state
			HttpURLConnection urlc = null;
			try
			{
				urlc = (HttpURLConnection) (new URL("http://www.google.com/").openConnection());
				urlc.setRequestProperty("User-Agent", "test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1000);
				urlc.connect();

				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					isOnline = true;
				}
			}
			catch (IOException e)
			{
				NPLog.i(new StringBuilder("Error checking internet connection - ").append(e).toString());
			}
			finally
			{
				if (null != urlc)
				{
					urlc.disconnect();
				}
			}
		}

		return isOnline;
	}
	
}
