package com.pelverix.android.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the game comes to the foreground (one of its activities starts while
 * none was started) and when it goes to the background (its last started activity stops). With
 * a null application it tells nothing.
 */
public final class NPGameLifeCycleTracker
{

	public interface LifeCycleListener
	{
		/**
		 * @param fromBackground false the first time, true when returning from the background
		 * @param activity the activity that started
		 */
		public void onBecameForeground(boolean fromBackground, Activity activity);

		public void onBecameBackground();
	}

	private final List<LifeCycleListener> listeners = new ArrayList<LifeCycleListener>();
	private int startedCount = 0;
	private boolean wasInBackground = false;
	private boolean changingConfigurations = false;

	public NPGameLifeCycleTracker(Application application)
	{
		if (application == null)
		{
			return;
		}

		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityStarted(Activity activity)
			{
				if (startedCount++ == 0 && !changingConfigurations)
				{
					for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners))
					{
						listener.onBecameForeground(wasInBackground, activity);
					}
				}
				changingConfigurations = false;
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
				changingConfigurations = activity.isChangingConfigurations();
				if (startedCount > 0 && --startedCount == 0 && !changingConfigurations)
				{
					wasInBackground = true;
					for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners))
					{
						listener.onBecameBackground();
					}
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}
		});
	}

	public void registerListener(LifeCycleListener listener)
	{
		listeners.add(listener);
	}
}
