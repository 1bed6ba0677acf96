/*
 * Captures the top shown window view through its drawing cache on the UI thread with a bolts Task
 * and passes the bitmap to the callback, or null when no view is found or every pixel has one
 * color. takingScreenshot is set before the task is queued and cleared after the callback returns,
 * so isTakingScreenshot reports true for that whole span.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

import bolts.Task;

final class ViewScreenshotHandler implements NextpeerScreenshotTaker.ScreenshotHandler
{
	/**
	 * Written under the synchronized setter but read without the lock in isTakingScreenshot;
	 * volatile makes those reads see the latest write.
	 */
	private volatile boolean takingScreenshot = false;
    final Context context;
    
    public ViewScreenshotHandler(Context context)
    {
    	this.context = context;
    }
    
    /**
     * No resources are held, so there is nothing to release.
     */
    @Override
    public final void destroy() 
    {
    }

    @Override
    public final boolean isTakingScreenshot() 
    {
    	return takingScreenshot;
    }

    final synchronized void setTakingScreenshot(boolean taking)
    {
    	takingScreenshot = taking;
    }
    
	@Override
	public final void takeScreenshot(final NextpeerScreenshotTaker.ScreenshotHandler.ScreenshotCallback callback) 
	{
		// A null callback returns without setting the flag or queueing any work.
		if(callback == null)
		{
			return;
		}
		
		setTakingScreenshot(true);

        // Views are drawn on the UI thread only, so the drawing cache is built there.
        Task.call(new Callable<Void>()
        {
			@Override
			public Void call()
			{
				Bitmap bmp = null;
	
		        // If there is a proper view on top - use it for takeDrawingCache()
		        final View playerView = GLViewFinder.findWindowView(context.getApplicationContext());
		        if (playerView != null) 
		        {
		        	playerView.setDrawingCacheEnabled(true);
		        	playerView.buildDrawingCache();
		            bmp = playerView.getDrawingCache(false);
		            // The cache stays the view's, and the saver recycles what it gets: it gets a copy.
		            bmp = bmp != null ? bmp.copy(bmp.getConfig(), false) : null;
		        }
	
		        // Reject a bitmap whose pixels all have the same color
                if (bmp != null)
                {
                    // The -1 start value is always replaced by the first pixel; firstPixel marks
                    // that case because -1 is itself a valid ARGB color (opaque white).
                    int monoColor = -1;
                    boolean firstPixel = true;
                    boolean singleColor = true;

                    // The labelled break leaves both loops at the first differing pixel; a bitmap
                    // that is entirely white is scanned to the end and rejected.
                    pixelLoop: 
                    for (int y = 0; y < bmp.getHeight(); y++)
                    {
                        for (int x = 0; x < bmp.getWidth(); x++)
                        {
                            int color = bmp.getPixel(x, y);
                            if (firstPixel)
                            {
                                monoColor = color;
                                firstPixel = false;
                            }
                            else if (monoColor != color)
                            {
                                singleColor = false;
                                break pixelLoop;
                            }
                        }
                    }

                    if (singleColor)
                    {
                        NPLog.e("Can't take native view screenshot - single color.");
                        bmp = null;
                    }
                }
                else
                {
                    NPLog.e("Can't take native view screenshot - view has failed");
                }

		        // The callback gets null whenever the view was missing, its cache failed, or the
		        // bitmap had one color.
		        callback.done(bmp);
		        // Cleared only after the callback returns, so the handler reports busy while the
		        // callback runs.
		        setTakingScreenshot(false);
		        return null;
			}
        }, Task.UI_THREAD_EXECUTOR);        
    }
}
