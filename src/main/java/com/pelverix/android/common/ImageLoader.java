package com.pelverix.android.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.stream.HttpUrlGlideUrlLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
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
		Glide.get(this.context).register(GlideUrl.class, InputStream.class, new HttpUrlGlideUrlLoader.Factory());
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
	 * Same as {@link #load(String, T, int)}, but also passes the given default drawable and crops the icon to a circle 
	 */
	public final <T extends ImageView & LastKnownUrlHolder> void load(String url, T into, int scaleMode, int defaultDrawableId)
	{
		load(url, into, scaleMode, defaultDrawableId, true);
	}
	
	/**
	 * Passes the default drawable as both the placeholder and the error drawable to {@link #loadImage}, without a result callback.
	 * @param into Pass &lt;T extends {@link ImageView} &amp; {@link LastKnownUrlHolder}&gt; 
	 */ 
	public final <T extends ImageView & LastKnownUrlHolder> void load(String url, T into, int scaleMode, int defaultDrawableId, boolean isCircle)
	{
		loadImage(url, into, scaleMode, defaultDrawableId, defaultDrawableId, isCircle, null);
	}

	/**
	 * Loads an image (from the given url) and sets it into the given {@link ImageView}
	 * 
	 * @param url image's url 
	 * @param into {@link ImageView} which also implements {@link LastKnownUrlHolder}
	 * @param scaleMode the scale mode to which to fill the image in it's frame (using one of the values from
	 * {@link com.pelverix.android.common.ImageLoader.ScaleMode}).
	 * @param placeholderId placeholder drawable resource, applied to the request when positive
	 * @param errorId error drawable resource, set when the url is empty, also applied to the request when positive
	 * @param isCircle whether the bitmap should be cropped into a circle shape or not
	 * @param resultCallback method to be called when loading is completed, revealing whether succeeded or failed
	 */
	public final void loadImage(final String url, final ImageView into, int scaleMode, int placeholderId, int errorId, boolean isCircle, final ResultCallback resultCallback)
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
			if (errorId > 0)
			{
				into.setImageDrawable(this.context.getResources().getDrawable(errorId));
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
		
		DrawableRequestBuilder<String> request = Glide
			.with(this.context)
			.load(url)
			.dontAnimate();
		
		switch (scaleMode)
		{			
			case ScaleMode.CENTER_CROP:
				request = request.centerCrop();
				break;
				
			case ScaleMode.FIT_CENTER:
				request = request.fitCenter();
				break;
				
			case ScaleMode.NONE:
			default:
				break;
		}

		if (isCircle)
		{
			request = request.centerCrop();
		}
		
		request = request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
		
		if (placeholderId > 0)
		{
			request = request.placeholder(placeholderId);
		}
		
		if (errorId > 0)
		{
			request = request.error(errorId);
		}
		
		if (null != resultCallback)
		{
			request.into(new GlideDrawableImageViewTarget(into)
			{
				@Override
				protected final void setResource(GlideDrawable resource)
				{
					super.setResource(resource);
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
				public final void onLoadFailed(Exception e, Drawable errorDrawable)
				{
					super.onLoadFailed(e, errorDrawable);
					((LastKnownUrlHolder) into).setLastKnownLoadedUrl(null);
					resultCallback.onResult(false);
				}
			});
		}
		else
		{
			((LastKnownUrlHolder) into).setLastKnownLoadedUrl(url);
			request.into(new GlideDrawableImageViewTarget(into)
			{
				@Override
				public final void onLoadFailed(Exception e, Drawable errorDrawable)
				{
					super.onLoadFailed(e, errorDrawable);
					((LastKnownUrlHolder) into).setLastKnownLoadedUrl(null);
				}
			});
		}
	}
}
