/*
 * Reports a failed screenshot to the web service with the GL version, vendor, renderer and
 * extension strings plus the log history, after clearing the stored force-framebuffer preference;
 * the callback only logs the outcome.
 */
package com.pelverix.android.screenshot;

import com.pelverix.android.common.AppPrefs;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;

final class FailedScreenshotReporter 
{
	public static void reportFailure(NPGLScreenshotHandler.GLInfo glInfo)
    {
		// The preference is cleared before the report is sent, so it is cleared whether or not the
		// report succeeds.
		AppPrefs.getInstance().clearForceFramebuffer();
        // Report the GL info to the backend
        String glesVersion = (glInfo != null) ? glInfo.glesVersion : null;
        String glesVendor = (glInfo != null) ? glInfo.glesVendor : null;
        String glesRenderer = (glInfo != null) ? glInfo.glesRenderer : null;
        String glesExtensions = (glInfo != null) ? glInfo.glesExtensions : null;
        
        // Make sure we attach the log
        String log = NPLog.getInstance().getLogHistoryOrNull();
        WebServiceClient.getInstance().logFailedScreenshot(glesVersion, glesVendor, glesRenderer, glesExtensions, log,
                new WebServiceCallback() {
                    @Override
                    public final void onSuccess(WebResponse responseObject) {
                        NPLog.d("Successfully reported failed KHR screenshot");
                    }

                    @Override
                    public final void onFailure(Throwable error, String content, Integer httpStatus)
                    {
                        NPLog.e("Failed to report failed KHR screenshot - " + error.getMessage());
                    }
                });
    }
}
