/*
 * Builds its layout in code: a CropImageView filling the space above a row of Cancel and OK
 * buttons. The uri and the square flag travel in the fragment arguments. The listener is a plain
 * field set after newInstance, so it is not part of any saved state. The reported flag lets the
 * listener hear at most one outcome. OK sets the flag itself, and reportCancel, reached from the
 * Cancel button or from a back press or an outside tap, does nothing once the flag is set.
 */
package com.pelverix.android.open.ui.crop;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.edmodo.cropper.CropImageView;
import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * A dialog that shows an image in a {@link CropImageView} and reports the cropped bitmap, or a
 * cancel, to its {@link OnImageCroppedListener}.
 */
public class NPDialogFragmentCropImage extends DialogFragment {

	public interface OnImageCroppedListener {
		public void onCancel();

		public void onImageCropped(Bitmap croppedBitmap);
	}

	private static final String ARG_URI = "NP_CROP_URI";
	private static final String ARG_SQUARE = "NP_CROP_SQUARE";

	private OnImageCroppedListener listener;
	/**
	 * Set once an outcome has been delivered, after which every later cancel path does nothing.
	 */
	private boolean reported = false;

	static NPDialogFragmentCropImage newInstance(Uri uri, boolean square) {
		NPDialogFragmentCropImage dialog = new NPDialogFragmentCropImage();
		Bundle args = new Bundle();
		args.putParcelable(ARG_URI, uri);
		args.putBoolean(ARG_SQUARE, square);
		dialog.setArguments(args);
		return dialog;
	}

	void setOnImageCroppedListener(OnImageCroppedListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		final CropImageView cropView = new CropImageView(getActivity());
		// When the square flag is true, the crop frame keeps a fixed aspect ratio.
		cropView.setFixedAspectRatio(getArguments().getBoolean(ARG_SQUARE));
		// Decodes the whole image here on the UI thread; a null bitmap leaves the view empty, and
		// OK then reports null.
		final Bitmap bitmap = loadBitmap((Uri) getArguments().getParcelable(ARG_URI));
		if (bitmap != null) {
			cropView.setImageBitmap(bitmap);
		}
		// Height 0 with weight 1 gives the crop view all the height that the button row does not
		// take.
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		final LinearLayout buttons = new LinearLayout(getActivity());
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		final Button cancel = new Button(getActivity());
		cancel.setText(StringLookup.getFormatted(R.string.np__string_service_general_button_cancel_key));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not go through onCancel, so the cancel has to be reported here.
				reportCancel();
				dismiss();
			}
		});
		final Button ok = new Button(getActivity());
		ok.setText(StringLookup.getFormatted(R.string.np__string_service_general_button_ok_key));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set first, so that no cancel report can follow this result.
				reported = true;
				// Cropping is skipped when nothing was loaded, so the listener can receive a null
				// bitmap.
				final Bitmap cropped = bitmap != null ? cropView.getCroppedImage() : null;
				dismiss();
				if (listener != null) {
					listener.onImageCropped(cropped);
				}
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back presses and taps outside the dialog arrive here; reportCancel ignores them once
		// Cancel or OK has already reported.
		super.onCancel(dialog);
		reportCancel();
	}

	private void reportCancel() {
		if (!reported) {
			reported = true;
			if (listener != null) {
				listener.onCancel();
			}
		}
	}

	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = getActivity().getContentResolver().openInputStream(uri);
			// decodeStream returns null for data it can not decode, which then ends up like a
			// failed read.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			NPLog.e("Failed to read the image to crop: " + e.getMessage());
			return null;
		} finally {
			// Closed in finally, so the stream is released whether decoding succeeded or threw.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
