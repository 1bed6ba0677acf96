package com.pelverix.android.ui.common;

import android.content.Context;
import android.content.res.Resources;

import com.pelverix.android.R;

public final class CountryFlags {
	
	/**
	 * Returns the resource id for a flag. If an specific resource could not be found, a default icon is provided.
	 */
	public static int getFlagResource(Context context, String flag) {
		Resources res = context.getResources();
		// getIdentifier returns 0 when no drawable has the built name, for example np__flag_fr;
		// the default icon is used then.
		int resId = res.getIdentifier("np__flag_" + flag, "drawable", context.getPackageName());
		if (resId != 0) {
			return resId;
		}
		
		return R.drawable.np__ic_flag_default;
	}
	
}
