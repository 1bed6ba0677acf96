package com.pelverix.android.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.b.a.e.c.ae;
import com.pelverix.android.open.NPLog;

import java.io.InputStream;

/**
 * A singleton that loads images asynchronously and sets them into {@link ImageView} 
 */
public final class ImageLoader
{
	/**
	 * Define modes to which to fill the image in it's frame 
	 */
	public static final class ScaleMode
	{
		public static final int CENTER_CROP = 1;
		public static final int FIT_CENTER = 2;
		public static final int NONE = 3;
		
		private static final int[] allModes = new int[]{
			CENTER_CROP,
			FIT_CENTER,
			NONE
		};
		
		public static int[] values()
		{
			return allModes.clone();
		}
	}
	
	public interface ResultCallback
	{
			void onResult(boolean success);
	}
	
	private static ImageLoader instance = null;
	
	private final Context context;
	
	private ImageLoader(Context context)
	{
		this.context = context;
		com.b.a.ae.a(this.context).a(ae.class, InputStream.class, new com.b.a.d.a.ab.aa());
	}
	
	/**
	 * Initialize the singleton with the given context.
	 */
	public static void init(Context context)
	{
		if (null != instance)
		{
			return;
		}
		
		instance = new ImageLoader(context);
	}
	
	public static ImageLoader getInstance()
	{
		if (null == instance)
		{
			NPLog.sendErrorToConsoleInAnyCase(new StringBuilder("Tried to access ").append(ImageLoader.class.getSimpleName())
				.append(" without initialize it first").toString());
		}
		
		return instance;
	}
	
	/**
	 * Start loading the icon asynchronously.
	 * <br /><br />
	 * Once the icon is loaded, it will be set into the {@link ImageView}.
	 * @param url The url of the icon to load 
	 * @param into The {@link ImageView} (which reports on last known loaded url) to set the icon into
	 * @param scaleMode The scale mode to which to fill the image in it's frame (using one of the values from
	 * {@link com.pelverix.android.common.ImageLoader.ScaleMode}).
	 */
	public final <T extends ImageView & LastKnownUrlHolder> void load(String url, T into, int scaleMode)
	{
		load(url, into, scaleMode, 0, false);
	}
	
	/**
	 * Same as {@link #load(String, T, int)}, but also passes the given size and crops the icon to a circle 
	 */
	public final <T extends ImageView & LastKnownUrlHolder> void load(String url, T into, int scaleMode, int circleSize)
	{
		load(url, into, scaleMode, circleSize, true);
	}
	
	/**
	 * Passes the size as both the width and the height to {@link #loadImage}, without a result callback.
	 * @param into Pass &lt;T extends {@link ImageView} &amp; {@link LastKnownUrlHolder}&gt; 
	 */ 
	public final <T extends ImageView & LastKnownUrlHolder> void load(String url, T into, int scaleMode, int size, boolean isCircle)
	{
		loadImage(url, into, scaleMode, size, size, isCircle, null);
	}

	/**
	 * Loads an image (from the given url) and sets it into the given {@link ImageView}
	 * 
	 * @param url image's url 
	 * @param into {@link ImageView} which also implements {@link LastKnownUrlHolder}
	 * @param scaleMode the scale mode to which to fill the image in it's frame (using one of the values from
	 * {@link com.pelverix.android.common.ImageLoader.ScaleMode}).
	 * @param width applied to the request when positive
	 * @param height drawable resource set when the url is empty, also applied to the request when positive 
	 * @param isCircle whether the bitmap should be cropped into a circle shape or not
	 * @param resultCallback method to be called when loading is completed, revealing whether succeeded or failed
	 */
	public final void loadImage(final String url, final ImageView into, int scaleMode, int width, int height, boolean isCircle, final ResultCallback resultCallback)
	{
		if (null == into)
		{
			if (null != resultCallback)
			{
				resultCallback.onResult(false);
			}
			
			return;
		}
		
		if (TextUtils.isEmpty(url))
		{
			if (height > 0)
			{
				into.setImageDrawable(this.context.getResources().getDrawable(height));
			}
			
			if (null != resultCallback)
			{
				resultCallback.onResult(false);
			}
			
			((LastKnownUrlHolder) into).setLastKnownLoadedUrl(null);
			
			return;
		}
		
		String lastKnownLoadedUrl = ((LastKnownUrlHolder) into).getLastKnownLoadedUrl();	
		if (null != lastKnownLoadedUrl && lastKnownLoadedUrl.equalsIgnoreCase(url))
		{
			if (null != resultCallback)
			{
				resultCallback.onResult(true);
			}
			
			return;
		}
		
		com.b.a.aa request = com.b.a.ae
			.b(this.context)
			.a(url)
			.b();
		
		switch (scaleMode)
		{			
			case ScaleMode.CENTER_CROP:
				request = request.b();
				break;
				
			case ScaleMode.FIT_CENTER:
				request = request.a();
				break;
				
			case ScaleMode.NONE:
			default:
				break;
		}

		if (isCircle)
		{
			request = request.c();
		}
		
		request = request.a(com.b.a.e.b.ab.SOURCE);
		
		if (width > 0)
		{
			request = request.a(width);
		}
		
		if (height > 0)
		{
			request = request.b(height);
		}
		
		if (null != resultCallback)
		{
			request.a(new com.b.a.i.b.ad(into)
			{
				@Override
				protected final void a(com.b.a.e.d.b.ab resource)
				{
					super.a(resource);
					if (null != resource)
					{
						resultCallback.onResult(true);
						((LastKnownUrlHolder) into).setLastKnownLoadedUrl(url);
					}
					else
					{
						((LastKnownUrlHolder) into).setLastKnownLoadedUrl(null);
						resultCallback.onResult(false);
					}
				}
				
				@Override
				public final void a(Exception e, Drawable errorDrawable)
				{
					super.a(e, errorDrawable);
					((LastKnownUrlHolder) into).setLastKnownLoadedUrl(null);
					resultCallback.onResult(false);
				}
			});
		}
		else
		{
			((LastKnownUrlHolder) into).setLastKnownLoadedUrl(url);
			request.a(into);
		}
	}
}
