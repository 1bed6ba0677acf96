/*
 * Shows one feed post full page: an action bar titled with the poster's user name, the post body
 * bound by PostItemBinder and the game buttons bound by StreamButtonHolder, both sharing one
 * PostActions. The post is handed over through setStory before the view is created. It is written
 * to the saved-instance bundle and read back, so it survives recreation of the dialog. Showing and
 * pausing are logged as analytics events.
 */
package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.feed.GamePostItem;
import com.pelverix.android.ui.common.BaseDialogFragment;

/**
 * This dialog is used to present one element in full page view mode.
 * 
 */
public final class FullPageStoryDialog extends BaseDialogFragment {

	private ImageButton backButton;
	private TextView titleView;
	private View postLayout;
	private GamePostItem story;

	/**
	 * Set the story (from the feed) which should be displayed on this dialog.
	 * @param story The feed story.
	 */
	public void setStory(GamePostItem story) {
		this.story = story;
	}
	
	@Override
	protected String getScreenName() {
		return "FullPageStory";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A story in the saved bundle replaces one set through setStory. Without either, story
		// must already be set, since its user name is read below.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(POST_KEY_NAME)) {
				this.story = (GamePostItem) savedInstanceState.getSerializable(POST_KEY_NAME);
			}
		}
		View root = inflater.inflate(R.layout.np__dialog_full_page_story, container, false);

		backButton = (ImageButton) root.findViewById(R.id.np__dialog_action_bar_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
		
		titleView = (TextView) root.findViewById(R.id.np__dialog_action_bar_title);
		// The localized title holds a user-name placeholder, which replacePlaceholder fills with
		// the post author's name.
		final String fullScreenTitleSv = StringLookup.getFormatted(R.string.np__string_service_full_story_screen_title_label_key);
		String resolvedFullScreenTitle = StringLookup.replacePlaceholder(fullScreenTitleSv, StringLookup.NetworkName.USER_NAME, story.getUserName());
		titleView.setText(resolvedFullScreenTitle);

		final PostActions actions = new PostActions(this, getActivity());

		postLayout = root.findViewById(R.id.np__full_page_story_post_layout);
		// bind returns the view to keep, which replaces the reference found above.
		postLayout = PostItemBinder.bind(postLayout, story, true, actions);

		gameLayout = root.findViewById(R.id.np__full_page_story_game_layout);
		StreamButtonHolder gameHolder = new StreamButtonHolder(gameLayout);
		gameHolder.bindPost(story, actions, getResources());
		

		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logEvent("NPA_FULL_PAGE_STORY_DISPLAYED");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on each pause, both after the back button dismisses the dialog and when the app
		// goes to the background.
		Analytics.logEvent("NPA_FULL_PAGE_STORY_CANCELLED");
	}

	private static final String POST_KEY_NAME = "POST_KEY_NAME";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the story as Serializable under POST_KEY_NAME, where onCreateView looks for it
		// when the dialog is recreated.
		outState.putSerializable(POST_KEY_NAME, this.story);
	}
	
	private View gameLayout;
	

}
