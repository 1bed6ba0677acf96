package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

/**
 * Singleton bridge to the native screenshot library. Native code calls back through the static
 * nativeCallback methods, which route to getInstance().
 */
public final class NextpeerNativeScreenshot {

	public interface NPNativeScreenshotCallback {
		void screenshotProccessCompleted(Bitmap bitmap);
		void initializationCompleted();
		void nativeCrashed();
	}

	private static NextpeerNativeScreenshot mInstance = null;

	private NPNativeScreenshotCallback mScreenshotCallback;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * One permit, held from doPreDraw until proccessBuffer releases it. A new pre draw waits for
	 * the previous buffer, and initRenderOffscreen waits for a draw cycle in progress.
	 */
	private Semaphore mLock = new Semaphore(1);

	/**
	 * The native callbacks reach the callback set on this same instance.
	 */
	public static NextpeerNativeScreenshot getInstance() {
		if (mInstance == null) {
			mInstance = new NextpeerNativeScreenshot();
		}

		return mInstance;
	}

	private static native void nativePreDraw();
	private static native void nativePostDraw();
	private static native void nativeCopyBuffer();
	private static native void nativeInitTextureForDrawing(int textureWidth, int textureHeight, int unmContainer, int viewportWidth, int viewportHeight);

	/**
	* Initialize the rendering off screen and prepare the data for future pre/post
	* rendering instructions. The texture is sized to the next power of two of the
	* larger of width and height.
	*
	* @param context Context used to load the native library
	* @param width Contains the width of the viewport
	* @param height Contains the height of the viewport
	* @param screenshotCallback Callback which will be used to notify the application
	*/
	public final void initRenderOffscreen(Context context, int width, int height, NPNativeScreenshotCallback screenshotCallback) {
		// Set the callback
		mScreenshotCallback = screenshotCallback;

		try {
			mLock.acquire();
		} catch (InterruptedException e) {
			NextpeerLogger.error("Thread " + Thread.currentThread().getId() + " interrapted while waiting on initRenderOffscreen, Exception - " + e.getMessage());
			// An interrupt is reported through the callback, and initialization carries on.
			nativeCrashed();
		}

		String abi = null;

		// SUPPORTED_ABIS exists from Lollipop on, and its first entry is the preferred ABI. Older
		// releases expose only CPU_ABI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final String[] abis = Build.SUPPORTED_ABIS;

			if (abis != null && abis.length > 0) {
				abi = abis[0];
			}
		} else {
			abi = Build.CPU_ABI;
		}

		NextpeerLogger.debug("Device abi (Application binary interface) -  " + abi);

		// Determine the library to use based on the ABI
		final NativeLibraryLoader.CpuAbi cpuAbi = NativeLibraryLoader.CpuAbi.fromAbi(abi);
		final int libId;

		switch (cpuAbi) {
			case arm_v7a:
				libId = R.raw.libnativetestarmeabiv7a;
				break;
			case arm:
				libId = R.raw.libnativetestarmeabi;
				break;
			case x86:
				libId = R.raw.libnativetestx86;
				break;
			case mips:
				libId = R.raw.libnativetestmips;
				break;
			default:
				// An unrecognized ABI passes 0 as the library id.
				libId = 0;
		}

		// Try to load the native library
		if (!NativeLibraryLoader.loadLibrary(libId, context)) {
			NextpeerLogger.error("failed to load native library");
			// A failed load releases the permit, is reported through nativeCrashed, and the method then returns.
			mLock.release();
			nativeCrashed();
			return;
		}

		// The viewport size is kept so that proccessBuffer can size the bitmap.
		mHeight = height;
		mWidth = width;

		// The texture is square, with a power of two side
		int maxSize = Math.max(nextPowerOfTwo(width), nextPowerOfTwo(height));

		// E.g. 800x480 gives max(1024, 512) = 1024, so the texture is 1024x1024.
		NextpeerLogger.debug("Initializing off screen rendering for width " + maxSize + " and height " + maxSize);

		// Tell the native library to prepare itself
		nativeInitTextureForDrawing(maxSize, maxSize, 0, mWidth, mHeight);

		// Init holds the permit only so that it cannot overlap a draw cycle.
		mLock.release();
	}

	/**
	* Pre Draw in the native library. Holds the lock until the buffer has been processed.
	*/
	public final void doPreDraw() {
		try {
			// Not released here. proccessBuffer releases the permit when the native buffer
			// arrives.
			mLock.acquire();
		} catch (InterruptedException e) {
			NextpeerLogger.debug("Thread " + Thread.currentThread().getId() + " interrapted while waiting on doPreDrow");
			nativeCrashed();
		}

		NextpeerLogger.debug("Doing a pre draw");

		// Tell the native library to do pre drawing function on the texture
		nativePreDraw();
	}

	/**
	* Post draw in the nativelib
	*/
	public final void doPostDraw() {
		NextpeerLogger.debug("Doing a post draw");

		nativePostDraw();
	}

	/**
	* Copy buffers in the nativelib.
	*/
	public final void doCopyBuffer() {
		NextpeerLogger.debug("Doing copy buffer");

		// Tell the native library to start coping the data
		nativeCopyBuffer();
	}

	/**
	* Callback from the native library with the pixel data of the screenshot
	*
	* @param data - Contains the bytes of the data
	*/
	public final void proccessBuffer(byte[] data) {
		// Released first, so the next doPreDraw can proceed even if the conversion below fails.
		mLock.release();
		Bitmap bmp = null;

		// Verify that we are received data from the native library
		if (data != null) {
			try {
				ByteBuffer pixels = ByteBuffer.wrap(data);
				// The pixel bytes are read in the platform's native byte order.
				pixels.order(ByteOrder.nativeOrder());

				// Sized from the viewport, not the texture. data must hold at least mWidth *
				// mHeight * 4 bytes, e.g. 800x480 needs 1,536,000.
				Bitmap screenBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

				if (screenBitmap != null) {
					screenBitmap.copyPixelsFromBuffer(pixels);

					Matrix matrix = new Matrix();
					matrix.preScale(1.0f, -1.0f);
					// Flip the bitmap vertically to get the regular orientation of the image
					bmp = Bitmap.createBitmap(screenBitmap, 0, 0, screenBitmap.getWidth(), screenBitmap.getHeight(), matrix, false);
				}
			} catch (IllegalArgumentException ie) {
				NextpeerLogger.error("Failed to copy screenshot to memory, " + ie.getMessage());
				nativeCrashed();
			}
		}

		// Notify the callback that the screenshot is ready
		if (mScreenshotCallback != null) {
			// bmp is null when no data arrived or the conversion failed, so the callback must
			// accept null.
			mScreenshotCallback.screenshotProccessCompleted(bmp);
		} else {
			NextpeerLogger.error("mScreenshotCallback is null!");
		}
	}

	public final void initializationCompleted() {
		if (mScreenshotCallback != null) {
			mScreenshotCallback.initializationCompleted();
		} else {
			NextpeerLogger.error("mScreenshotCallback is null!");
		}
	}

	public final void nativeCrashed() {
		if (mScreenshotCallback != null) {
			mScreenshotCallback.nativeCrashed();
		} else {
			NextpeerLogger.error("mScreenshotCallback is null!");
		}
	}

	/**
	 * Static entry points called from native code. Each one forwards to the singleton.
	 */
	public static void nativeCallbackInitializationCompleted() {
		NextpeerNativeScreenshot.getInstance().initializationCompleted();
	}

	public static void nativeCallbackProccessBuffer(byte[] buffer) {
		NextpeerNativeScreenshot.getInstance().proccessBuffer(buffer);
	}

	public static void nativeCallbackCrashed() {
		NextpeerLogger.debug("nativeCrashed");
		NextpeerNativeScreenshot.getInstance().nativeCrashed();
	}

	/**
	 * Returns num if it is already a power of two, otherwise the next one up. E.g. 480 gives 512,
	 * and 0 returns 0.
	 */
	private static int nextPowerOfTwo(int num) {
		if ((num & (num - 1)) == 0) {
			return num;
		}

		return 1 << (int)(Math.log(num) / Math.log(2)) + 1;
	}
}
