package com.pelverix.android.ui.avatar;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.elements.AvatarPickerAdapter;
import com.pelverix.android.ui.registration.AvatarChoice;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;

import java.util.ArrayList;

/**
 * AvatarDialog shows a dialog with avatar images to select from for registration
 * or profile updates.
 */
public final class AvatarDialog extends BaseDialogFragment {
	
	/**
	 * Search tag.
	 */
	public static final String TYPE = "SelectAvatar";
	
	/**
	 * Callback interface for selected avatar result.
	 */
	public static interface Callback {
		
		/**
		 * Invoked when user approve the avatar selection and 
		 * ready to move on.
		 */
		public void onAvatarSelected(AvatarChoice choice);
		
		/**
		 * Invoked when user cancel the avatar selection and 
		 * go back to previous page.
		 */
		public void onCancelled();
	}
	
	//! Holds the dialog avatar images grid view.
	private GridView gridView;
	
	//! Holds the image avatar picker adapter.
	private AvatarPickerAdapter adapter;
	
	//! Holds the done button.
	private ImageButton doneButton;
	
	//! Holds the back button.
	private ImageButton backButton;
	
	//! holds the callback reference.
	private Callback callback;
	
	// lock to prevent duplicate execution.
	private boolean loading = false;
	
	@Override
	protected String getScreenName() {
		return TYPE;
	}
	
	/**
	 * Set the callback for avatar selection.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NO_TITLE, 16973834);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// Inflate the layout for this fragment
		View contentView = inflater.inflate(R.layout.np__dialog_select_avatar, container, false);
		
		// Performs the layout...
		gridView = (GridView)contentView.findViewById(R.id.np__credentials_select_avatar_gridView);
		adapter = new AvatarPickerAdapter(getActivity(), R.layout.np__layout_signup_select_avatar_grid_row, new ArrayList<AvatarChoice>());
		gridView.setAdapter(adapter);
		
		doneButton = (ImageButton)contentView.findViewById(R.id.np__credentials_select_avatar_profile_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With nothing selected, Done dismisses without calling either callback method.
				if (adapter.getSelectedItem() != null && callback != null) {
					callback.onAvatarSelected(adapter.getSelectedItem());
				}
				
				// Approval is tracked even when nothing was selected.
				Analytics.logEvent("NPA_AVATAR_SELECTOR_APPROVED");
				dismissDialog();
			}
		});
		
		backButton = (ImageButton)contentView.findViewById(R.id.np__credentials_select_avatar_profile_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_AVATAR_SELECTOR_CANCELLED");
				if (callback != null) {
					callback.onCancelled();
				}
				
				dismissDialog();
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) contentView, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The fetch is skipped while a request is in flight and once the adapter holds items, so
		// coming back to the dialog does not reload the list.
		if (!loading && adapter.getCount() == 0) {
			showProgress(R.string.np__string_service_status_loading_label_key);
			loading = true;
			WebServiceClient.getInstance().listAvatars(new WebServiceCallback() {
				@Override
				public void onSuccess(WebResponse response) {
					AvatarList avatarList = null;
					try {
						avatarList = response.getAs(AvatarList.class);
					
					} catch (ResponseParseException e) {
						NPLog.e("fetch avatars failed to parse response with error: " + e);
					}
					
					if (avatarList != null) {
						// Clearing first keeps a repeated fetch from adding duplicate entries.
						adapter.clear();
						for (AvatarItem next : avatarList.getAvatars()) {
							adapter.add(new AvatarChoice(next.getId(), next.getImageUrl()));
						}
						adapter.notifyDataSetChanged();
					}
					
					hideProgress();
					if (avatarList == null) {
						showOkMessage(R.string.np__string_service_avatar_picker_status_failed_fetching_label_key);
					}
					// loading is cleared even when parsing failed, so the next onStart retries
					// with an empty adapter.
					loading = false;
				}
				
				@Override
				public void onFailure(Throwable e, String res, Integer statusCode) {
					// loading is cleared after a failure, so later onStart calls on this instance
					// retry.
					NPLog.e("fetch avatars failed with error: " + e);
					hideProgress();
					loading = false;
					showOkMessage(R.string.np__string_service_avatar_picker_status_failed_fetching_label_key);
				}
			});
		}
	}
	
	// log that the avatar selector was shown to the user.
	@Override
    public void onResume() {
        super.onResume();
        Analytics.logEvent("NPA_AVATAR_SELECTOR_DISPLAYED");
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismissing with the back key or an outside touch also reports onCancelled, as the back
		// button does.
		if (callback != null) {
			callback.onCancelled();
		}
		super.onCancel(dialog);
	}
}
