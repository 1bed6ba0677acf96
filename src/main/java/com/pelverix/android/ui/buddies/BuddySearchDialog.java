package com.pelverix.android.ui.buddies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.ui.common.BaseDialogFragment;

/**
 * The dialog that is responsible for user search.
 */
public final class BuddySearchDialog extends BaseDialogFragment {
	
	/**
	 * Package-private so BuddySearchTapListener and BuddySearchTextWatcher can read these fields.
	 */
	ListView resultsList;
	/**
	 * The search results's adapter.
	 */
	BuddyListAdapter<UserItem> adapter;
	
	/**
	 * The search back button
	 */
	private ImageButton backButton;
	private ImageButton searchButton;
	private ImageButton cancelButton;
	
	/**
	 * The user's search query edit text
	 */
	private NPEditText searchBox;
	
	/**
	 * Kept invisible while there are no results to show.
	 */
	View resultsContainer;
	
	@Override
	protected final String getScreenName() {
		return "SearchUsers";
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__dialog_buddies_search_users, container, false);
		
		backButton = (ImageButton) view.findViewById(R.id.np__buddies_search_users_dialog_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the current dialog
				dismissDialog();
			}
		});
		
		// searches run as the text changes, so this button does nothing
		searchButton = (ImageButton) view.findViewById(R.id.np__buddies_search_users_dialog_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no-op
			}
		});
		
		cancelButton = (ImageButton) view.findViewById(R.id.np__buddies_search_users_dialog_cancel_button);
		// This listener uses resultsContainer and adapter, which are assigned further down. That
		// works because taps only come after onCreateView has returned.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_BUDDIES_SEARCH_CANCELLED");
				
				// clear the search box and adapter when the x is tapped
				searchBox.setText("");
				adapter.clear();
				resultsContainer.setVisibility(View.INVISIBLE);
			}
		});

		resultsContainer = view.findViewById(R.id.np__buddies_search_users_dialog_list_container);		
		resultsList = (ListView) view.findViewById(R.id.np__buddies_search_users_dialog_list);
		// Items are UserItem instances built by BuddySearchTextWatcher from search results.
		adapter = new BuddyListAdapter<UserItem>(getActivity());
		adapter.setOnItemClickListener(new BuddySearchTapListener(this));
		resultsList.setAdapter(adapter);
		
		// Setup the search box
		searchBox = (NPEditText) view.findViewById(R.id.np__buddies_search_users_dialog_search_box);
		searchBox.setHint(StringLookup.getFormatted(R.string.np__string_service_buddies_edit_textx_search_key));
		
		// set focus on text field when opening the view
		focusAndShowKeyboard(searchBox);
		
		// Added after resultsContainer and adapter are assigned, because the watcher uses both.
		searchBox.addTextChangedListener(new BuddySearchTextWatcher(this));
		
		// The inflated layout is passed to the base class as its container argument.
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

}
