package com.pelverix.android.screenshot;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.pelverix.android.common.text.Reflection;
import com.pelverix.android.open.NPLog;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Screenshot handler for a GLSurfaceView: it swaps the view's renderer for a wrapper, so that a
 * requested frame's draw is bracketed by frameStart and frameEnd on the GL thread.
 */
final class GLRendererScreenshotHandler extends NPGLScreenshotHandler
{
    private final GLSurfaceView glView;
    
    //Weak reference to the renderer wrapper installed on the GL view
    private WeakReference<RendererWrapper> rendererRef = new WeakReference<RendererWrapper>(null);

    /**
     * Make a GL renderer screenshot handler
     * @param context application context
     * @param glView GL view target
     */
    public GLRendererScreenshotHandler(Context context, GLSurfaceView glView, boolean backendMode)
    {
        super(context, backendMode);
        this.glView = glView;

        //Wrap the renderer
        boolean wrapSuccess = false;

        // The GL thread and the renderers are private fields, so they are
        // accessed through reflection.
        NPLog.d("Trying to wrap the renderer");
        // Without the GL thread there is nothing to patch, so wrapSuccess stays false and the
        // handler is destroyed below.
        final Thread glThread = (Thread) Reflection.getFieldFrom(this.glView, "mGLThread", GLSurfaceView.class);
        if (glThread == null)
        {
            NPLog.e("Failed to obtain GL thread from GL view, aborting");
        }
        else
        {
            // Two places to look for renderers - one on the GL view, the second
            // on the GLThread.
            GLSurfaceView.Renderer glThreadRenderer = (GLSurfaceView.Renderer) Reflection.getFieldFrom(glThread, "mRenderer", glThread.getClass());
            if (glThreadRenderer == null)
            {
                NPLog.d("No renderer on GL Thread");
            }
            
            GLSurfaceView.Renderer glViewRenderer = (GLSurfaceView.Renderer) Reflection.getFieldFrom(this.glView, "mRenderer", GLSurfaceView.class);
            if (glViewRenderer == null)
            {
                NPLog.d("No renderer on GL View");
            }

            // Proceed only if we have at least one renderer found, no point
            // continuing otherwise
            if (glThreadRenderer == null && glViewRenderer == null)
            {
                NPLog.e("No renderer to wrap, aborting");
            }
            else
            {
                // If there are renderers both on GLThread object and on the GLSurfaceView object,
                // make sure they are exactly the same.
                if (glThreadRenderer != null && glViewRenderer != null && glThreadRenderer != glViewRenderer)
                {
                    // When the two fields hold different renderers, neither is chosen and nothing
                    // is patched.
                    NPLog.e("Two different renderers present, don't know which to wrap, aborting");
                }
                else
                {
                    // Choose the renderer
                    GLSurfaceView.Renderer renderer = glThreadRenderer != null ? glThreadRenderer : glViewRenderer;
                    
                    // It may already be wrapped - unwrap the renderer and create the new wrapper.
                    if (renderer instanceof RendererWrapper)
                    {
                        NPLog.d("Renderer is wrapped already - unwrapping");
                        // Only one level is unwrapped, which is enough because every wrapper is
                        // built after this step. So a wrapper's delegate is never itself a
                        // wrapper, and wrappers never nest.
                        renderer = ((RendererWrapper)renderer).getDelegate();
                    }

                    // The same instance goes into both fields, so the thread and the view keep
                    // pointing at one renderer.
                    RendererWrapper wrapper = new RendererWrapper(renderer);
                    
                    //Put the wrapper back in place of every renderer that was found
                    if (glThreadRenderer != null)
                    {
                        NPLog.d("Wrapping renderer on GLThread");
                        Reflection.setField(glThread, "mRenderer", wrapper, glThread.getClass());
                    }

                    if (glViewRenderer != null)
                    {
                        NPLog.d("Wrapping renderer on GLView");
                        Reflection.setField(GLRendererScreenshotHandler.this.glView, "mRenderer", wrapper, GLSurfaceView.class);
                    }

                    //Keep a weak reference to the wrapper
                    rendererRef = new WeakReference<RendererWrapper>(wrapper);

                    // Only the GL fields hold the wrapper strongly. If they are replaced, the
                    // wrapper can be collected and the weak reference goes empty.
                    wrapSuccess = true;
                    NPLog.d("Renderer wrapped successfully");
                }
            }
        }

        // Check if the renderer was successfully wrapped, in case it wasn't,
        // destroy the screenshot handler, it's useless
        if (!wrapSuccess)
        {
            NPLog.e("Failed to wrap renderer - no GL screenshot support");
            // Runs inside the constructor, so callers still receive a handler object even when
            // wrapping failed.
            destroy();
        }
    }
    
    /**
     * This only arms a flag; the capture happens on the next onDrawFrame, on the GL thread. A
     * collected wrapper aborts the handler instead.
     */
    @Override
    protected final void requestNextFrameNotifications()
    {
        //Retrieve back our reference, if it is faded, we have trouble
        final RendererWrapper wrapper = rendererRef.get();
        if (wrapper != null)
        {
            //All good
            wrapper.requestFrame();
        }
        else
        {
            //Bad luck - abort
            NPLog.e("Render wrapper was lost - handler is broken");
            abort();
        }
    }
    
    /**
     * Forwards every callback to the wrapped renderer and adds screenshot hooks around it.
     */
    private final class RendererWrapper implements GLSurfaceView.Renderer
    {
        private final GLSurfaceView.Renderer delegate;
        protected boolean frameRequested = false;

	    public RendererWrapper(GLSurfaceView.Renderer delegate) 
	    {
	        this.delegate = delegate;
        }
	    
	    public final void requestFrame()
	    {
	        frameRequested = true;
	    }

        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) 
	    {
            NPLog.d("onSurfaceCreated");	    	
	        delegate.onSurfaceCreated(gl, config);
		    // Called after the delegate on both surface callbacks, since either one can bring a
		    // new GL context or a new surface size.
		    glContextInvalidated();
	    }

        
        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) 
        {
            NPLog.d("onSurfaceChanged");	    	
	        delegate.onSurfaceChanged(gl, width, height);
	        glContextInvalidated();
        }

        @Override
        public final void onDrawFrame(GL10 gl) 
        {    
	        // A request covers exactly one frame. The flag is cleared before drawing, so a
	        // requestFrame made during this draw arms the next frame.
	        if (frameRequested)
            {
	        	frameRequested = false;
	        	frameStart(GLRendererScreenshotHandler.this.glView.getWidth(), GLRendererScreenshotHandler.this.glView.getHeight());        		
			    delegate.onDrawFrame(gl);
			    frameEnd();
            }
		    else 
		    {
		        delegate.onDrawFrame(gl);	
            }	        
        }
        
        public final GLSurfaceView.Renderer getDelegate()
        {
            return delegate;
        }

        @Override
        protected final void finalize()
        {
            // Collection of the wrapper aborts the handler, whether or not a frame was still
            // pending.
            if (frameRequested)
            {
                NPLog.e("RendererWrapper has been finalized while still waiting for a freame");
                frameRequested = false;
            }

            abort();
        }
    }

}
