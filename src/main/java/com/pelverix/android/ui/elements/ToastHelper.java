/*
 * Builds a custom long toast shown at the top of the screen from a layout with a title, a text and
 * an icon. The title and text go through MarkupParser, so bold, italic and color markup become
 * spans. An empty title or text hides its view, and the toast type picks the icon or hides it.
 */
package com.pelverix.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.android.R;

public final class ToastHelper {
	
	public static final class ToastType {
		public static final int BUDDIES = 1;
		public static final int CHALLENGES = 2;
		public static final int OTHER = 3;
		private static final int[] VALUES = new int[] { BUDDIES, CHALLENGES, OTHER };
		
		public static int[] values() {
			// A clone is returned so callers cannot change the shared array.
			return VALUES.clone();
		}
	}
	
	public static void showToast(final Context context, final int toastType, final String message) {
		// A null title hides the title view and leaves only the message.
		showToast(context, toastType, null, message);
	}

	@SuppressLint("InflateParams")
	public static void showToast(final Context context, final int toastType, final String title, final String text) {
		
		// A null context, inflater or layout ends the call quietly, and no toast is shown.
		if (null == context) {
			return;
		}
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (null == inflater) {
			return;
		}
		
		final View layout = inflater.inflate(R.layout.np__layout_toast, null);
		
		if (null == layout) {
			return;
		}
		
		final TextView titleTextView = (TextView) layout.findViewById(R.id.np__toast_title);
		if (null != titleTextView) {
			if (!TextUtils.isEmpty(title)) {
				titleTextView.setText(MarkupParser.parse(title));				
			} else {
				titleTextView.setVisibility(View.GONE);
			}
		}
		
		final TextView textTextView = (TextView) layout.findViewById(R.id.np__toast_text);
		if (null != textTextView) {
			if (!TextUtils.isEmpty(text)) {
				textTextView.setText(MarkupParser.parse(text));				
			} else {
				textTextView.setVisibility(View.GONE);
			}
		}
		
		final ImageView tabImageView = (ImageView) layout.findViewById(R.id.np__toast_image);
		if (null != tabImageView) {
			// Only BUDDIES and CHALLENGES get a tab icon; OTHER and any other value hide the
			// image.
			switch (toastType) {
				case ToastType.BUDDIES:
					tabImageView.setImageResource(R.drawable.np__ic_tab_bar_buddies_on);
					break;
				case ToastType.CHALLENGES:
					tabImageView.setImageResource(R.drawable.np__ic_tab_bar_challenges_on);
					break;
				default:
					tabImageView.setVisibility(View.GONE);
					break;
			}
		}
		
		final Toast toast = new Toast(context);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
