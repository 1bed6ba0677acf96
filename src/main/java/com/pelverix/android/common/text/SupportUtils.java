/*
 * Gathers support helpers. getAdvertisingId reads the Play Services advertising ID through
 * reflection and caches it. sendFeedbackEmail builds a mail intent with device details and the log
 * history, attached as a Downloads file with a logcat dump from readLogcat or else placed inline.
 * sha1Hex hashes a string to lowercase hex. Because of the reflection, the code runs without the
 * Play Services library bundled.
 */
package com.pelverix.android.common.text;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.common.BuildInfo;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class SupportUtils
{	
	/**
	 * A null value means no ID has been found yet, so a null result, such as from limited tracking
	 * or missing Play Services, is fetched again on every call.
	 */
	private static String cachedAdvertisingId = null;
	public static String getAdvertisingId(Context context)
	{
		if (null != cachedAdvertisingId)
		{
			return cachedAdvertisingId;
		}
		
		String advertisingId = null;
		try
		{
			boolean playServicesConnected = false;
			// Probing by class name first ensures that the later Class.forName calls run only when
			// the library is bundled.
			if (Reflection.classExists("com.google.android.gms.ads.identifier.AdvertisingIdClient"))
			{
				Object resultCode = new Reflection.MethodCall(null, "isGooglePlayServicesAvailable")
						.onClass(Class.forName("com.google.android.gms.common.GooglePlayServicesUtil"))
						.withParam(Context.class, context)
						.invoke();
				
				if (null != resultCode)
				{
					// A return value of any other type fails this cast and lands in the catch
					// block below.
					Integer resultCodeInteger = (Integer)resultCode;
					// 0 means the Play Services are available
					if (resultCodeInteger.intValue() == 0)
					{
						playServicesConnected = true;
					}
				}
			}

			if (playServicesConnected)
			{
				Object advertiseInfo = new Reflection.MethodCall(null, "getAdvertisingIdInfo")
				.onClass(Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient"))
				.withParam(Context.class, context)
				.invoke();
				
				if (null != advertiseInfo)
				{
					Boolean isLimitAdTrackingEnabled = (Boolean)new Reflection.MethodCall(advertiseInfo, "isLimitAdTrackingEnabled").invoke();
					boolean limitAdTracking = false;
					if (null != isLimitAdTrackingEnabled)
					{
						limitAdTracking = isLimitAdTrackingEnabled.booleanValue();
					}
					
					// When the user limits ad tracking, the ID stays null, so callers see the same
					// result as when Play Services is unavailable.
					if (!limitAdTracking)
					{
						advertisingId = (String)new Reflection.MethodCall(advertiseInfo, "getId").invoke();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a missing method or a failed cast, returns null without
			// caching, so a later call retries.
			NPLog.e(new StringBuilder("Unable to obtain AdvertisingIdClient.getAdvertisingIdInfo() with exception: ").append(e).toString());
			return null;
		}
		
		cachedAdvertisingId = advertisingId;
		return advertisingId;
	}
	
    public static void sendFeedbackEmail(Context context)
    {
    	Context fromContext = context;
    	if (null == fromContext)
    	{
    		NPLog.e("There are no email applications installed to send the report to support");
    		return;
    	}
    	
    	StringBuilder body = new StringBuilder();
    	
    	DeviceInfo deviceInfo = DeviceInfo.getInstance();
    	Backend backend = Backend.getInstance();
    	String uid = null;
    	Session currentSession;
    	// uid stays null when there is no backend or session, and the body then shows "null" after
    	// the label.
    	if (null != backend && null != (currentSession = backend.getFacade().getSession()))
    	{
    		uid = currentSession.getUserId();
    	}

    	String useCase = "";
    	String errorStack = "";
    	String logHistory = "";
    	
    	body.append("Here is my User Id: ").append(uid).append("\n");
    	body.append("Device Type: ").append(deviceInfo.getDeviceType()).append("\n");
    	body.append("Android OS version: ").append(deviceInfo.getOsVersion()).append("\n");
    	body.append("Game package: ").append(deviceInfo.getAppIdentifier()).append("\n");
    	body.append("Game version: ").append(deviceInfo.getAppVersion()).append("\n");
    	body.append("SDK version: ").append(deviceInfo.getSdkVersion()).append("\n");
    	body.append("Network: ");
    	if (deviceInfo.isWifiConnected())
    	{
    		body.append("WiFi");
    	}
    	else
    	{
    		body.append("No-WiFi");
    	}

    	
    	if (!TextUtils.isEmpty(useCase))
    	{
	    	body.append("\nUse Case: ");
	    	body.append(useCase);
    	}

    	if(!TextUtils.isEmpty(errorStack))
    	{
    		body.append("\nReported Error:");
    		body.append(errorStack);
    	}
    		
    	String subject = new StringBuilder().append("Feedback for Gamelink - ").append(DeviceInfo.getInstance().getGameName()).append(" - Android").toString();
    		
    	// ACTION_SENDTO with a mailto URI targets mail apps, and FLAG_ACTIVITY_NEW_TASK lets a
    	// non-Activity context start it.
    	Intent intent = new Intent(Intent.ACTION_SENDTO);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
    	intent.setType("message/rfc822");
    	
    	intent.setData(Uri.parse("mailto:feedback@mail.example"));
    	
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);						
        
        // When the history is null or empty, nothing is attached and the body has no log section.
        logHistory = NPLog.getInstance().getLogHistoryOrNull();
    	if (!TextUtils.isEmpty(logHistory))
    	{
    		try
    		{
        		String sdState = android.os.Environment.getExternalStorageState();
        		// The file route needs mounted external storage and the WRITE_EXTERNAL_STORAGE
        		// permission; otherwise the history goes into the body between markers.
        		if (android.os.Environment.MEDIA_MOUNTED.equals(sdState)
        				&& context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
        		{
    	        	File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); 
    				File logHistoryDir = new File(sdDir, "Gamelink");
    	
    				if (!logHistoryDir.exists())
    				{
    					logHistoryDir.mkdir();
    				}
    				else
    				{
    					// Files from earlier reports are deleted, so the folder keeps only the log
    					// written by this call.
    					File[] listFiles = logHistoryDir.listFiles();
    					if (null != listFiles && listFiles.length > 0)
    					{
    						for (File file : listFiles)
    						{
    							try
    							{
    								file.delete();
    							}
    							catch (Exception e)
    							{
    								NPLog.e(new StringBuilder("Failed to delete file ").append(file.getAbsolutePath()).append(" with exception: ").append(e).toString());
    							}
    						}
    					}
    				}
    				
    				// readLogcat returns null on older releases without READ_LOGS, and then only
    				// the in-app history is written.
    				String logCatDump = readLogcat(context);
    				if (!TextUtils.isEmpty(logCatDump))
    				{
    					logHistory += "\n\n\n\n\n\nFull LogCat Below:\n\n\n\n\n\n" + logCatDump;
    				}
    				// A UUID with its dashes removed adds 32 hex digits, which makes each report's
    				// file name unique.
    				String fileName = new StringBuilder("Gamelink").append(UUID.randomUUID().toString().replaceAll("-", "")).append(".log").toString();
    				File logFile = new File(logHistoryDir, fileName);
    				FileOutputStream fOut = new FileOutputStream(logFile);
    				OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF8"); 
    				PrintWriter writer = new PrintWriter(osw);
    				writer.println(logHistory);
    				writer.flush();
    				writer.close();
    				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logFile));
        		}
        		else
        		{
                	body.append("Log History:\n");
                	body.append(logHistory);
                	body.append("\nEnd of History");        			        		
        		}
    		}
    		catch (Exception e)
    		{
    			// On any failure the history goes to the system log instead, and the mail is still
    			// sent without it.
    			Log.e("Gamelink", new StringBuilder("Failed to attach the history to the mail with error: ").append(e).toString());
    			Log.e("Gamelink", new StringBuilder("Gamelink log history :\n").append(logHistory).toString());
    		}
    	}
    	body.append("\n\nWe'd love to hear from you, please write below any feedback or issues your have:\n\n");
    	intent.putExtra(Intent.EXTRA_TEXT, body.toString());
    	
    	try
    	{
    		// If no app handles the intent, ActivityNotFoundException is thrown and turned into a
    		// toast.
    		fromContext.startActivity(intent);
    	}
    	catch (ActivityNotFoundException e)
    	{
    		Toast.makeText(fromContext, fromContext.getResources().getString(R.string.np__error_message_no_mail_applications_available), Toast.LENGTH_LONG).show();
    		return;
    	}
    }
    
    /**
     * From API 16 on, an app reads its own log output without READ_LOGS; below that, the
     * permission must be granted or null is returned.
     */
    private static String readLogcat(Context applicationContext)
    {
    	// Below API 16 the READ_LOGS permission is required
    	if (BuildInfo.sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN
    			|| PackageManager.PERMISSION_GRANTED == applicationContext.getPackageManager().checkPermission(Manifest.permission.READ_LOGS, applicationContext.getPackageName()))
    	{
	    	String lineSeparator = System.getProperty("line.separator"); 
	        StringBuilder log = new StringBuilder();
	        Process process = null;
	        try
	        {
	            // "-d" dumps the current buffer and exits, so the read loop reaches end of stream,
	            // and "-v time" prefixes each line with a timestamp.
	            String[] command = new String[] { "logcat", "-d", "-v", "time" };
	            process = Runtime.getRuntime().exec(command);
	            
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	            String line;
	            while ((line = bufferedReader.readLine()) != null)
	            {
	                log.append(line).append(lineSeparator);
	            }
	            bufferedReader.close();
	        }
	        catch (Exception e)
	        {   
	            Log.e("Gamelink", "getLogCatLogs failed", e);
	        }
	        finally
	        {
	            if (null != process)
	            {
	                process.destroy();
	            }
	        }
	        
	        // Whatever was read before a failure is still returned, which may be an empty string.
	        return log.toString();
    	}
    	
    	return null;
    }
    
    public static String sha1Hex(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        // The input is encoded as UTF-8 before hashing, so the digest does not depend on the
        // platform charset.
        digest.update(password.getBytes("UTF-8"));
        
        byte[] byteData = digest.digest();
        StringBuilder encryptedByteData = new StringBuilder();
        for (byte b : byteData)
        {
        	// Each byte becomes two lowercase hex digits; %02x formats a byte of -1 as "ff", so
        	// the 20-byte SHA-1 digest yields 40 characters.
        	encryptedByteData.append(String.format("%02x", b));
        }
        
        return encryptedByteData.toString();
    }
}
