/*
 * Copies the native screenshot library for the device ABI from a raw resource into the app's files
 * directory and loads it with System.load. extractNativeLib picks the ABI, reads the resource into
 * memory and writes the file, recording success in a static flag so later calls skip the copy.
 * loadNativeLib runs extraction first and loads only when it returned true. Failures are logged
 * and returned as false rather than thrown.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.os.Build;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class NativeLibLoader 
{
    /**
     * Read and written only inside the synchronized extractNativeLib; set only after the file has
     * been fully written and closed.
     */
    private static boolean loaded = false;
    
    private static File getNativeLibFile(Context context)
    {
    	// Extraction and loading use the same fixed name, so each extraction overwrites the file
    	// from the previous one.
    	return new File(context.getFilesDir(), "npa_native_lib.so");
    }

    
    /**
     * The class lock keeps two threads from writing the library file at the same time.
     */
    public synchronized static boolean extractNativeLib(Context context)
    {
    	if(loaded)
    	{
    		return true;
    	}

    	try
    	{
    		File nativeLibraryFile = getNativeLibFile(context);

			String abi = null;

	        // Find out the device abi
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
	        {
	            // Before API 21 the single ABI is used without checking it against NativeAbi; an
	            // unknown name makes fromAbiName throw below, and the outer catch returns false.
	            abi = Build.CPU_ABI;
	        } 
	        else 
	        {
	        	// Starting from API 21, devices support multiple abis
				final String[] supportedAbis = Build.SUPPORTED_ABIS;
				// An empty array leaves abi null.
				if (supportedAbis.length > 0) 
				{
					// Entries are tried in preference order; the first with a bundled library is used.
					for (String supportedAbi : supportedAbis)
					{
						try
						{
							// Used only as a membership test: for ["arm64-v8a", "armeabi-v7a"],
							// the first throws and is skipped, and abi becomes "armeabi-v7a".
							NativeAbi.fromAbiName(supportedAbi);
							abi = supportedAbi;
							break;
						}
						catch (IllegalArgumentException e)
						{
							// No bundled library for this ABI; try the next one.
						}
					}
				}
	        }

	        // Stays 0 when no ABI was found.
	        int library = 0;
	        // Check if we could find a device abi.
	        if (abi == null) 
	        {
                NPLog.e("Couldn't find device abi (Application binary interface).");
            } 
	        else 
	        {
                NPLog.d("Device abi (Application binary interface) -  " + abi);

                // Choose a lib according to the device abi.
                final NativeAbi nativeAbi = NativeAbi.fromAbiName(abi);
                // Each of the four NativeAbi constants has a case, so any value that gets here
                // selects a resource.
                switch (nativeAbi) 
                {
                    case ARMABI_V7A:
                    	library = R.raw.libglscreenshothandlerarmeabiv7a;
                        break;
                    case ARMABI:
                    	library = R.raw.libglscreenshothandlerarmeabi;
                        break;
                    case X86:
                    	library = R.raw.libglscreenshothandlerx86;
                        break;
                    case MIPS:
                    	library = R.raw.libglscreenshothandlermips;
                        break;
                }
            }


            // readRawResource returns null after an IOException; write(null) then throws
            // NullPointerException, which the catch below turns into false.
            final byte[] data = readRawResource(library, context);
            // Opening the stream truncates any existing file before the new bytes are written.
            final FileOutputStream fodex = new FileOutputStream(nativeLibraryFile);
            try
            {
                fodex.write(data);
            }
            finally
            {
                // Closing in finally releases the file handle even when write throws.
                fodex.close();
            }

            // Set only after a successful write, so a failed attempt is retried on the next call.
            loaded = true;
            return true;
    	}
    	catch (Exception e) 
    	{
    		NPLog.e("Native Framework Loader failed - Could not create the file with error: " + e.toString());
    		return false;
        }
    }
    
    public static boolean loadNativeLib(Context context)
    {
    	if(!extractNativeLib(context))
    	{
    		return false;
    	}
    	
    	final String path = getNativeLibFile(context).getAbsolutePath();
    	
    	try
    	{
    		// System.load needs an absolute path, which is why getAbsolutePath is used rather than
    		// a library name.
    		System.load(path);
    		return true;
    	}
    	catch (Exception | UnsatisfiedLinkError e)
    	{
    		NPLog.e("Native Framework Loader failed - Could not load native library with error: " + e.toString());
    		return false;
    	}
    }
    
    private static byte[] readRawResource(int resource, Context context) 
    {
        byte[] ret = null;

        final InputStream resourceInputStream = context.getResources().openRawResource(resource);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];

        int size = 0;
        try 
        {
            // read returns -1 at end of stream; each chunk of up to the buffer's length is
            // appended in order.
            while ((size = resourceInputStream.read(buffer, 0, 4096)) != -1) 
            {
                output.write(buffer, 0, size);
            }
            output.flush();
            ret = output.toByteArray();
            output.close();
        } 
        catch (IOException ex) 
        {
            NPLog.e("Failed during native load copy resource, exeption - " +  ex.getMessage());
        } 
        finally
        {
            try
            {
                // The resource stream is closed whether or not the copy succeeded; a failure to
                // close is only logged.
                resourceInputStream.close();
            }
            catch (IOException ex)
            {
                NPLog.e("Failed during native load copy resource, exeption - " +  ex.getMessage());
            }
        }

        // Null if reading failed, otherwise the whole resource.
        return ret;
    }
    
    /**
     * Maps the ABI names the loader has a bundled library for onto the raw resources chosen in the
     * switch.
     */
    private static enum NativeAbi 
    {
        ARMABI_V7A("armeabi-v7a"),
        ARMABI("armeabi"),
        X86("x86"),
        MIPS("mips");

        /**
         * Private constructor for the enum.
         * @param abiName the device abi
         */
        NativeAbi(String abiName) 
        {
            this.abiName = abiName;
        }

        /**
         * Returns the abi name.
         *
         * @return the abi name string
         */
        @Override
		public String toString() 
        {
            return this.abiName;
        }
        
        /**
         * Return a NativeAbi from it's abi name.
         * @param abi the abi name.
         * @return the NativeAbi
         * @throws IllegalArgumentException if no abi matches
         */
        public static NativeAbi fromAbiName(String abi) 
        {
            for (NativeAbi nativeAbiIterator : NativeAbi.values()) 
            {
                // Matching ignores case, so "ARMEABI-V7A" gives ARMABI_V7A.
                if (nativeAbiIterator.abiName.equalsIgnoreCase(abi)) 
                {
                    return nativeAbiIterator;
                }
            }
            // No match throws with no message; callers treat this as an unsupported ABI.
            throw new IllegalArgumentException();
        }

        private String abiName;
    }

}
