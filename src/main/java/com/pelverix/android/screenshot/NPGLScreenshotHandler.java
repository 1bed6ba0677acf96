/*
 * Captures one rendered GL frame as a Bitmap, driven by a subclass that calls frameStart before a
 * frame is drawn and frameEnd after it. takeScreenshot only stores the callback and moves
 * captureState from IDLE to REQUESTED. frameStart then picks a backend mode, either an offscreen
 * framebuffer through the native calls or reading pixels back. frameEnd collects the pixels and
 * builds the bitmap on a background task. After construction, every change to backendMode,
 * captureState and callback is made under the instance lock, and finishCapture delivers the result
 * and returns the state to IDLE.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.common.AppPrefs;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.SessionInfo;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Abstract base class for GL screenshot handlers.
 */
public abstract class NPGLScreenshotHandler implements NextpeerScreenshotTaker.ScreenshotHandler {
	/**
	 * When true, the read-pixels path in frameEnd refuses to capture and reports null, so in-game
	 * captures succeed only through the framebuffer path.
	 */
	private final boolean inGame;
	/**
	 * Holds one of the BackendMode values. INIT makes the next requested frame create the
	 * framebuffer. BROKEN makes every later request complete with null at once, and only the
	 * constructor, destroy and a failed pixel read set it.
	 */
	private int backendMode;
	/**
	 * Holds one CaptureState value, cycling IDLE to REQUESTED (takeScreenshot), CAPTURING
	 * (frameStart), CAPTURED (pixels handed to a background task) and back to IDLE
	 * (finishCapture).
	 */
	private int captureState;
	/**
	 * Marks the native framebuffer for release. destroy and the background fallbacks set it, and
	 * frameEnd does the release and clears it.
	 */
	private boolean destroyed;
	/**
	 * Callback of the pending request; it is cleared right after it is called, so one request gets
	 * one answer.
	 */
	private ScreenshotCallback callback;

	/**
	 * Size of the last frame seen by frameStart. A new frame wider or taller than this forces the
	 * framebuffer to be recreated, and frameEnd reads exactly this many pixels.
	 */
	private int frameWidth;
	private int frameHeight;

	/**
	 * Filled on the first requested frame in frameStart. toBitmap and isSingleColor read its pixel
	 * format, so they only work after a frameStart has run.
	 */
	private GLInfo glInfo;

	/**
	 * Process-wide outcome of the one-time native library load, shared by every handler and by the
	 * check in ScreenshotTaker.
	 */
	private static boolean libraryLoaded = false;
	private static boolean libraryLoadAttempted = false;

	/**
	 * If the native library fails to load, the handler starts as BROKEN, and every takeScreenshot
	 * answers null immediately.
	 */
	protected NPGLScreenshotHandler(Context context, boolean inGame) {
		this.backendMode = BackendMode.INIT;
		this.captureState = CaptureState.IDLE;
		this.destroyed = false;
		this.callback = null;
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.glInfo = null;
		
		this.inGame = inGame;

		if(!loadNativeLibrary(context)) {
			backendMode = BackendMode.BROKEN;
		}

		NPLog.d("GL Screensot handler created");
	}

	@Override
	public synchronized void takeScreenshot(ScreenshotCallback callback) {
		if(callback == null) {
			return;
		}

		NPLog.d("Screenshot requested");

		if(backendMode == BackendMode.BROKEN) {
			NPLog.e("Can't take screenshot - handler is broken");
			callback.done(null);
			return;
		}

		if(captureState != CaptureState.IDLE) {
			NPLog.e("Can't take screenshot - handler is busy");
			callback.done(null);
			return;
		}

		NPLog.d("Waiting for the next frame");

		captureState = CaptureState.REQUESTED;
		this.callback = callback;

		requestNextFrameNotifications();
	}

	@Override
	public boolean isTakingScreenshot() {
		if(captureState == CaptureState.IDLE) {
			return false;
		}

		return true;
	}

	/**
	 * Makes the handler BROKEN for good and drops any pending callback without calling it. Setting
	 * destroyed makes the next frameEnd release the framebuffer, and requestNextFrameNotifications
	 * is called once more afterwards.
	 */
	@Override
	public synchronized void destroy() {
		// Already destroyed: requestNextFrameNotifications may abort, and abort calls destroy.
		if(destroyed && backendMode == BackendMode.BROKEN) {
			return;
		}
		callback = null;
		backendMode = BackendMode.BROKEN;
		captureState = CaptureState.IDLE;
		destroyed = true;

		requestNextFrameNotifications();

		NPLog.d("GL Screensot handler destroyed");
	}

	/**
	 * Unlike destroy, answers a pending caller with null before tearing the handler down.
	 */
	protected synchronized void abort() {
		if(callback != null) {
			callback.done(null);
			callback = null;
		}

		destroy();
	}

	/**
	 * Going back to INIT makes the next requested frame create a new framebuffer instead of
	 * reusing the old one. A BROKEN handler stays broken.
	 */
	protected synchronized void glContextInvalidated() {
		if(backendMode == BackendMode.BROKEN) {
			return;
		}

		NPLog.d("GL context invalidated");

		backendMode = BackendMode.INIT;
	}

	/**
	 * Returns true only when the framebuffer is bound, meaning the frame should be drawn into it.
	 * A false result with the state set to CAPTURING means frameEnd will read pixels instead. Any
	 * other false result means nothing is captured this frame.
	 */
	protected synchronized boolean frameStart(int imageWidth, int imageHeight) {
		if(captureState != CaptureState.REQUESTED) {
			return false;
		}

		NPLog.d("Frame started, image size = " + imageWidth + " x " + imageHeight + " pixels");
		
		// The GL properties are queried and logged only once per handler. Later frames, including
		// frames after a context change, reuse the first snapshot.
		if (this.glInfo == null) {
			this.glInfo = new GLInfo();
			
			NPLog.v("GLES version : " + glInfo.glesVersion);
			NPLog.v("GLES vendor  : " + glInfo.glesVendor);
			NPLog.v("GLES renderer: " + glInfo.glesRenderer);
			NPLog.v("GLES extensions: " + glInfo.glesExtensions);
			NPLog.v("EGL version : " + glInfo.eglVersion);
			NPLog.v("EGL vendor  : " + glInfo.eglVendor);
			NPLog.v("EGL extensions: " + glInfo.eglExtensions);
			NPLog.v("Framebuffer: R=" + glInfo.redBits +
					" G=" + glInfo.greenBits +
					" B=" + glInfo.blueBits +
					" A=" + glInfo.alphaBits +
					" DEPTH=" + glInfo.depthBits +
					" STENCIL=" + glInfo.stencilBits);
			NPLog.v("Multisampling: SAMPLES=" + glInfo.samples +
					" SAMPLE_BUFFERS=" + glInfo.sampleBuffers);
			NPLog.v("GLES max renderbuffer size: " + glInfo.maxRenderBufferSize);

			switch(glInfo.internalPixelFormat) {
			case InternalPixelFormat.RGB_565:
				NPLog.v("Selected pixel format: RGB_565");
				break;

			case InternalPixelFormat.RGBA_8888:
				NPLog.v("Selected pixel format: RGBA_8888");
				break;

			default:
				NPLog.e("Selected pixel format: UNKNOWN");
				break;
			}
		}
		
		// Default renderer pattern. A non-null gpuBlacklist from the session replaces it, and an
		// empty pattern turns the check off. Because String.matches must match the whole renderer
		// string, the pattern is wrapped in ".*".
		String emuPattern = ".*(VideoCore IV HW|NVIDIA Tegra|GC1000|GC860|Emulator).*";
		
		NPAssert.isNotNull(Backend.getInstance(), "cant work with out a backend");
		SessionInfo sessionInfo = Backend.getInstance().getSession();
		
		if (null != sessionInfo && null != sessionInfo.gpuBlacklist)
		{
			emuPattern = sessionInfo.gpuBlacklist;
		}
		
		// A renderer matching the pattern always uses READ_PIXELS, whatever the framebuffer
		// settings say.
		if (null != glInfo.glesRenderer &&
				!TextUtils.isEmpty(emuPattern) &&
				glInfo.glesRenderer.matches(emuPattern)) {
			NPLog.w("Blacklisted renderer - falling back to glReadPixels");
			backendMode = BackendMode.READ_PIXELS;
		} else {
			boolean useFramebuffer = false;
			
			// The force-framebuffer flag forces framebuffer use. Otherwise the user setting decides, and
			// missing settings mean no framebuffer.
			if (AppPrefs.getInstance().isForceFramebuffer())
			{
				useFramebuffer = true;
			}
			else
			{				
				UserSettings settings = UserManager.getInstance().getSettings();
				
				if (null != settings)
				{
					useFramebuffer = settings.screenshot.forceKHR != 0;
				}
			}
			if (!useFramebuffer) {
				NPLog.i("Framebuffer usage for GL screenshot is disabled due to configuration flag");
				backendMode = BackendMode.READ_PIXELS;
			} else if(imageWidth > frameWidth || imageHeight > frameHeight || backendMode == BackendMode.INIT) {
				if(createFramebuffer(imageWidth, imageHeight)) {
					backendMode = BackendMode.FRAMEBUFFER;
				} else {
					NPLog.e("Failed to initialize framebuffer - falling back to glReadPixels");
					FailedScreenshotReporter.reportFailure(glInfo);
					backendMode = BackendMode.READ_PIXELS;
				}
			}
		}

		// Recorded on every path, because frameEnd and its background tasks read exactly this
		// size.
		frameWidth = imageWidth;
		frameHeight = imageHeight;

		if(backendMode == BackendMode.BROKEN) {
			finishCapture(null);
			return false;
		}

		// A failed bind releases the framebuffer and falls through to the READ_PIXELS branch
		// below, so this same frame is still captured.
		if(backendMode == BackendMode.FRAMEBUFFER) {
			if(bindFramebuffer()) {
				captureState = CaptureState.CAPTURING;
				return true;
			} else {
				NPLog.e("Failed to bind framebuffer - reverting to read pixels");

				destroyFramebuffer();
				FailedScreenshotReporter.reportFailure(glInfo);

				backendMode = BackendMode.READ_PIXELS;
			}
		}

		if(backendMode == BackendMode.READ_PIXELS) {
			captureState = CaptureState.CAPTURING;
			return false;
		}

		return false;
	}

	/**
	 * Releasing the framebuffer comes before the state check, so it is freed after destroy or a
	 * fallback even when no capture is running.
	 */
	protected synchronized void frameEnd() {
		if(destroyed) {
			destroyFramebuffer();
			destroyed = false;
		}

		if(captureState != CaptureState.CAPTURING) {
			return;
		}

		NPLog.d("Frame ended");

		// Unbinding restores normal drawing. The copy out of the framebuffer and the conversion
		// run in the background with the state set to CAPTURED, which keeps new requests out until
		// finishCapture.
		if(backendMode == BackendMode.FRAMEBUFFER) {
			unbindFramebuffer();

			captureState = CaptureState.CAPTURED;

			// The size is copied to locals so the background task uses this frame's size even if
			// frameStart updates the fields in the meantime.
			final int width = frameWidth;
			final int height = frameHeight;
			Task.callInBackground(new Callable<Void>() {
				@Override
				public Void call() {
					try {
						byte[] pixels = fetchFramebufferData(0, 0, width, height);
						if(pixels == null) {
							NPLog.e("Failed to fetch captured screenshot data, reverting to glReadPixels");

							// Falls back without a new request. The framebuffer is flagged for
							// release, and the state returns to CAPTURING. The next frameStart
							// then returns false, and the next frameEnd reads that frame with
							// readPixels for the same pending callback.
							synchronized(NPGLScreenshotHandler.this) {
								backendMode = BackendMode.READ_PIXELS;
								destroyed = true;
								FailedScreenshotReporter.reportFailure(glInfo);

								captureState = CaptureState.CAPTURING;
								requestNextFrameNotifications();
							}

							return null;
						}

						// An image made of a single colour counts as a failed capture and takes
						// the same fallback.
						if(isSingleColor(width, height, pixels)) {
							NPLog.e("Captured image is all single color, reverting to glReadPixels");

							synchronized(NPGLScreenshotHandler.this) {
								backendMode = BackendMode.READ_PIXELS;
								destroyed = true;
								FailedScreenshotReporter.reportFailure(glInfo);

								captureState = CaptureState.CAPTURING;
								requestNextFrameNotifications();
							}

							return null;
						}

						finishCapture(toBitmap(width, height, pixels));
					} catch (OutOfMemoryError e) {
						// We may run out of memory here
						NPLog.e("Failed to take screenshot due to out of memory exception");
						finishCapture(null);
					}
					
					return null;
				}
			});
		} else if(backendMode == BackendMode.READ_PIXELS) {
			// In-game frames are not read back with readPixels at all; the caller gets null.
			if (inGame)
			{
				NPLog.w("Can't read in-game screenshot using readPixels");
				finishCapture(null);
				return;
			}
			
			try {
				// The pixel read happens here in frameEnd, and only the bitmap conversion moves to
				// a background task.
				final byte[] pixels = readPixels(0, 0, frameWidth, frameHeight);
	
				// A null read is treated as permanent: the handler becomes BROKEN and later
				// requests fail at once.
				if(pixels == null) {
					NPLog.e("Failed to read pixels - handler is broken");
	
					backendMode = BackendMode.BROKEN;
					finishCapture(null);
				} else {
					captureState = CaptureState.CAPTURED;
	
					final int width = frameWidth;
					final int height = frameHeight;
	
					Task.callInBackground(new Callable<Void>(){
						@Override
						public Void call() {
							finishCapture(toBitmap(width, height, pixels));
							return null;
						}
					});
				}
			}
			catch(OutOfMemoryError e) {
				// We may run out of memory here
				NPLog.e("Failed to read pixels - out of memory");
				finishCapture(null);
			}
		}
	}

	/**
	 * Implemented by the subclass. It is called under the instance lock after each accepted
	 * request, from destroy, and when a background fallback needs another frame.
	 */
	protected abstract void requestNextFrameNotifications();

	/**
	 * Synchronized so that a background task's result and a frame-thread failure cannot both
	 * answer one request. Whichever runs first calls the callback and clears it.
	 */
	private synchronized void finishCapture(Bitmap bitmap) {
		if(callback != null) {
			callback.done(bitmap);
			callback = null;
		}

		captureState = CaptureState.IDLE;
	}

	/**
	 * Tries the load only once per process; later calls return the first outcome. An API level
	 * below 9 fails without a report, while a failed or throwing load is reported with a null
	 * GLInfo.
	 */
	static boolean loadNativeLibrary(Context context) {
		if(libraryLoadAttempted) {
			return libraryLoaded;
		}

		libraryLoadAttempted = true;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			NPLog.e("GL screenshot native library requires API Level 9");
			return false;
		}

		try {
			libraryLoaded = NativeLibLoader.loadNativeLib(context);
		} catch(Exception e) {
			NPLog.e("Failed to load native library with error: " + e);
			libraryLoaded = false;
		}

		if(!libraryLoaded) {
			FailedScreenshotReporter.reportFailure(null);
		}
		return libraryLoaded;
	}

	// Native methods

	private static native boolean createFramebuffer(int width, int height);
	private static native void destroyFramebuffer();
	private static native boolean bindFramebuffer();
	private static native boolean unbindFramebuffer();

	private static native int getInternalPixelFormat();
	/**
	 * Returns null on failure, and the caller falls back to readPixels.
	 */
	private static native byte[] fetchFramebufferData(int x, int y, int width, int height);
	/**
	 * Returns null on failure, and frameEnd then marks the handler BROKEN.
	 */
	private static native byte[] readPixels(int x, int y, int width, int height);

	private static native String getGLESVersion();
	private static native String getGLESVendor();
	private static native String getGLESRenderer();
	private static native String getGLESExtensions();
	private static native String getEGLVersion();
	private static native String getEGLVendor();
	private static native String getEGLExtensions();
	private static native int getRedBits();
	private static native int getGreenBits();
	private static native int getBlueBits();
	private static native int getalphaBits();
	private static native int getDepthBits();
	private static native int getStencilBits();
	private static native int getSamples();
	private static native int getSampleBuffers();
	private static native int getMaxRenderBufferSize();

	// Capture internal states

	private static final class InternalPixelFormat {
		/**
		 * Compared with getInternalPixelFormat. The format selects the Bitmap.Config and whether
		 * pixels are compared 4 or 2 bytes at a time.
		 */
		public static final int RGB_565   = 16;
		public static final int RGBA_8888 = 32;
	}

	/**
	 * Plain int constants instead of an enum; backendMode always holds one of them.
	 */
	private static final class BackendMode {
		public static final int INIT        = 1;
		public static final int BROKEN      = 2;
		public static final int FRAMEBUFFER = 3;
		public static final int READ_PIXELS = 4;

		@SuppressWarnings("unused")
		private static final int Values[] = {INIT, BROKEN, FRAMEBUFFER, READ_PIXELS};
	}

	private static final class CaptureState {
		public static final int IDLE      = 1;
		public static final int REQUESTED = 2;
		public static final int CAPTURING = 3;
		public static final int CAPTURED  = 4;

		@SuppressWarnings("unused")
		private static final int Values[] = {IDLE, REQUESTED, CAPTURING, CAPTURED};
	}

	/**
	 * Snapshot of the GL and EGL properties, read once through the native getters. It is logged in
	 * frameStart and passed to FailedScreenshotReporter on fallbacks.
	 */
	public static final class GLInfo {
		public final String glesVersion;
		public final String glesVendor;
		public final String glesRenderer;
		public final String glesExtensions;
		public final String eglVersion;
		public final String eglVendor;
		public final String eglExtensions;
		public final int redBits;
		public final int greenBits;
		public final int blueBits;
		public final int alphaBits;
		public final int depthBits;
		public final int stencilBits;
		public final int samples;
		public final int sampleBuffers;
		public final int maxRenderBufferSize;
		public final int internalPixelFormat;

		private GLInfo() {
			this.glesVersion = NPGLScreenshotHandler.getGLESVersion();
			this.glesVendor = NPGLScreenshotHandler.getGLESVendor();
			this.glesRenderer = NPGLScreenshotHandler.getGLESRenderer();
			this.glesExtensions = NPGLScreenshotHandler.getGLESExtensions();
			this.eglVersion = NPGLScreenshotHandler.getEGLVersion();
			this.eglVendor = NPGLScreenshotHandler.getEGLVendor();
			this.eglExtensions = NPGLScreenshotHandler.getEGLExtensions();
			this.redBits = NPGLScreenshotHandler.getRedBits();
			this.greenBits = NPGLScreenshotHandler.getGreenBits();
			this.blueBits = NPGLScreenshotHandler.getBlueBits();
			this.alphaBits = NPGLScreenshotHandler.getalphaBits();
			this.depthBits = NPGLScreenshotHandler.getDepthBits();
			this.stencilBits = NPGLScreenshotHandler.getStencilBits();
			this.samples = NPGLScreenshotHandler.getSamples();
			this.sampleBuffers = NPGLScreenshotHandler.getSampleBuffers();
			this.maxRenderBufferSize = NPGLScreenshotHandler.getMaxRenderBufferSize();
			this.internalPixelFormat = NPGLScreenshotHandler.getInternalPixelFormat();
		}
	}

	/**
	 * Copies the raw bytes in native byte order straight into a new Bitmap. The array must hold
	 * width*height pixels of the format, for example 4*640*480 bytes for a 640x480 ARGB_8888
	 * image. It returns null for an unknown format or any exception.
	 */
	final Bitmap toBitmap(int width, int height, byte[] pixels) {
		try {
			long start = System.currentTimeMillis();

			ByteBuffer byteBuffer = ByteBuffer.wrap(pixels);
			byteBuffer.order(ByteOrder.nativeOrder());

			Bitmap.Config bitmapConfig = null;
			String bitmapConfigName = null;

			if(glInfo.internalPixelFormat == InternalPixelFormat.RGBA_8888) {
				bitmapConfig = Bitmap.Config.ARGB_8888;
				bitmapConfigName = "ARGB_8888";
			} else if(glInfo.internalPixelFormat == InternalPixelFormat.RGB_565) {
				bitmapConfig = Bitmap.Config.RGB_565;
				bitmapConfigName = "RGB_565";
			} else {
				NPLog.e("Unknown image format: " + glInfo.internalPixelFormat);
				return null;
			}

			NPLog.d("Creating bitmap " + width + "x" + height + " pixels, " + bitmapConfigName);

			Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
			// Marks the bitmap as opaque, so any alpha bytes copied in do not make it translucent
			// when drawn.
			bitmap.setHasAlpha(false);
			bitmap.copyPixelsFromBuffer(byteBuffer);

			long stop = System.currentTimeMillis();
			NPLog.d("Created bitmap in " + (stop - start) + " ms");

			return bitmap;
		} catch(Exception e) {
			NPLog.e("Failed to create bitmap: " + e);
			return null;
		}
	}

	/**
	 * Compares each pixel with the first one and stops at the first difference. For a 2x2
	 * RGBA_8888 image, it reads four ints from 16 bytes. An unknown format returns true, which
	 * sends the capture down the fallback path.
	 */
	private boolean isSingleColor(int width, int height, byte[] pixels) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(pixels);
		byteBuffer.order(ByteOrder.nativeOrder());

		if(glInfo.internalPixelFormat == InternalPixelFormat.RGBA_8888) {
			int color = byteBuffer.getInt();

			for(int i = 1; i < width * height; i++) {
				if(byteBuffer.getInt() != color) {
					return false;
				}
			}

			return true;
		} else if(glInfo.internalPixelFormat == InternalPixelFormat.RGB_565) {
			short color = byteBuffer.getShort();

			for(int i = 1; i < width * height; i++) {
				if(byteBuffer.getShort() != color) {
					return false;
				}
			}

			return true;
		} else {
			NPLog.e("Unknown image format: " + glInfo.internalPixelFormat);
		}

		return true;
	}

}
