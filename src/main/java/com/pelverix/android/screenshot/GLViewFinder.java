/*
 * Finds views through the window manager's private fields and searches view trees for a
 * GLSurfaceView. findWindowView unwraps compatibility wrappers until it reaches WindowManagerImpl,
 * moves to the object in its mGlobal field on API 17 and later, and returns the first shown view
 * in that object's mViews. findGLSurfaceView searches depth first, children in index order, and
 * returns the first GLSurfaceView it meets, or null.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.common.text.Reflection;

import java.util.Arrays;
import java.util.Collection;

final class GLViewFinder 
{
    public static View findWindowView(Context context)
	{
	    Object manager = context.getSystemService(Context.WINDOW_SERVICE);
	    if(manager == null)
	    {
	        return null;
	    }

	    // Each pass stops at WindowManagerImpl, unwraps one CompatModeWrapper layer, or sets null
	    // for any other class, so the loop always ends.
	    while(manager != null)
	    {
	        //If it is the AndroidWindowManager, we are done
	        if(manager.getClass().getName().equals("android.view.WindowManagerImpl"))
	        {
	            break;
	        }

	        //Get the window manager from within WindowManagerImpl$CompatModeWrapper
	        if(manager.getClass().getName().equals("android.view.WindowManagerImpl$CompatModeWrapper"))
	        {
	            manager = Reflection.getField(manager, "mWindowManager");
	        }
	        else
	        {
	            //No luck...
	            manager = null;
	        }
	    }

        //If it is SDK ver. >= 17 we need to access "mGlobal" field
        //to get the WindowManagerGlobal object
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && manager != null)
        {
            manager = Reflection.getField(manager, "mGlobal");
        }

	    if(manager == null)
	    {
	        return null;
	    }

	    Object views = Reflection.getField(manager, "mViews");
	    if(views == null)
	    {
	        return null;
	    }

	    //We look for the first shown view
	    Iterable<?> iterableViews = null;
	    // mViews is handled as either a Collection or a View[]; any other type leaves
	    // iterableViews null and the method returns null.
	    if(views instanceof Collection<?>)
	    {
	        //mViews is a collection
	        iterableViews = (Iterable<?>) views;
            
	    }
	    else if(views instanceof View[])
	    {
	        //mViews is a View[]
	        View[] array = (View[])views;
	        iterableViews = Arrays.asList(array);
	    }

	    if(iterableViews == null)
	    {
	        return null;
	    }

	    // Views are checked in stored order, so the earliest shown view wins even if later ones
	    // are shown too.
	    for(final Object obj : iterableViews)
	    {
	        final View view = (View) obj;
	        if(view.isShown())
	        {
	            return view;
	        }
	    }

	    return null;
	}
	
	public static GLSurfaceView findGLSurfaceView(final View view) 
	{
	    GLSurfaceView ret = null;
		// GLSurfaceView is not a ViewGroup, so a GLSurfaceView passed in directly skips this
		// branch and is returned by the second one.
		if (view instanceof ViewGroup) 
		{
		    final ViewGroup group = (ViewGroup) view;
		    for(int i = 0; i < group.getChildCount(); ++i)
		    {
		    	View child=group.getChildAt(i);
	
		    	if(child instanceof GLSurfaceView)
		    	{
		    		return (GLSurfaceView) child;
		    	}
		    	else if(child instanceof ViewGroup)
		    	{
		    		// A nested match returns before later siblings are checked: a layout at child
		    		// 0 holding a GLSurfaceView wins over a GLSurfaceView at child 1.
		    		ret = findGLSurfaceView((ViewGroup)child);
                    if (ret != null)
                    {
                        return ret;
                    }
                }
            }
        }
        else if (view instanceof GLSurfaceView)
  	 	{
            return (GLSurfaceView) view;
        }
		
		return ret;
    }
}
