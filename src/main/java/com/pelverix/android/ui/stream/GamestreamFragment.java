/*
 * Main feed tab built on the base stream fragment. It inflates its own layout with a profile
 * header, a quick-play footer, a pull-to-refresh container and a new-stories button, then hands
 * that layout to the base class, which finds the list and wires up the adapter. Between onStart
 * and onStop a Timer asks the live stream for newer posts; when some arrive, it keeps the visible
 * rows in place and shows the new-stories button, which scrolls back to the top. Scrolling enables
 * pull-to-refresh only at the very top and slides the footer along with the list. Profile events
 * from EventBus update the header's name and picture.
 */
package com.pelverix.android.ui.stream;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.events.PlayerProfileEvent;
import com.pelverix.android.feed.FeedRequest;
import com.pelverix.android.feed.FeedStream;
import com.pelverix.android.feed.GeneralStream;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.NPCircularProgressDrawable;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.profile.ProfileDialogs;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

public final class GamestreamFragment extends BaseStreamFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	private View profileHeader, quickPlayFooter;
	NPCircularImageView picture;
	private TextView playerName;
	TextView newStoriesButton;
	private NPButton quickPlayButton;
	ProgressBar progressBar;
	/**
	 * Top of the first visible child at the previous onScroll, used to measure how far the list
	 * moved.
	 */
	private int prevTop;
	private SwipeRefreshLayout refreshLayout;
	
	// Timer to periodically fetch new stories and display
	private Timer updateTimer;
	/**
	 * Period of the update timer in seconds, read each time startUpdateTimer schedules, so a
	 * change takes effect only on the next restart.
	 */
	private long refreshIntervalSeconds = 40L;

	static final String TAG = "Gamestream";

	@Override
	protected String getScreenName() {
		return TAG;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.np__fragment_tab_gamestream, container, false);
		// Inflated without a parent because the base class adds it to the list as a header view.
		this.profileHeader = inflater.inflate(R.layout.np__layout_game_stream_user_profile_header, null, false);
		this.profileHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.logEvent("NPA_STREAM_TAPPED_PROFILE");
				ProfileDialogs.showMyProfile(GamestreamFragment.this);
			}
		});

		this.picture = (NPCircularImageView)this.profileHeader.findViewById(R.id.np__game_stream_profile_player_image_view);
		this.progressBar = (ProgressBar)this.profileHeader.findViewById(R.id.np__game_stream_profile_player_image_progress_bar);
		// A signed-in user gets their stored picture and name; otherwise a placeholder image and a
		// default name are shown.
		if (Backend.getInstance().getFacade().isSessionValid()) {
			this.loadProfileImage(UserManager.getInstance().getSettings().userDetails.imageUrl);
		} else {
			this.picture.setImageDrawable(getResources().getDrawable(R.drawable.np__ic_add_player_profile_picture));
		}
		
		this.playerName = (TextView)this.profileHeader.findViewById(R.id.np__game_stream_profile_player_name);
		if (Backend.getInstance().getFacade().isSessionValid()) {
			this.playerName.setText(UserManager.getInstance().getSettings().userDetails.name);
		} else {
			this.playerName.setText(StringLookup.getFormatted(R.string.np__string_service_stream_default_user_name_key));
		}

		this.quickPlayFooter = rootView.findViewById(R.id.np__game_stream_quick_play_footer_layout);
		this.quickPlayButton = (NPButton)rootView.findViewById(R.id.np__quick_play_button);
		this.quickPlayButton.setText(StringLookup.getFormatted(R.string.np__string_service_stream_play_random_button_key));
		this.quickPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.logEvent("NPA_STREAM_TAPPED_START_GAME");
				QuickPlayLauncher.launch(GamestreamFragment.this);
			}
		});
		
		this.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.np__gamestream_pull_to_refresh_container);
		this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(
			R.color.np__palette_dark_blue,
			R.color.np__palette_dark_blue_transparent,
			R.color.np__transparent_background,
			R.color.np__transparent_background_light);

		// Made visible by the update timer when new posts arrive; tapping it hides it and scrolls
		// the list to the first row.
		this.newStoriesButton = (TextView) rootView.findViewById(R.id.np__game_stream_new_stories_available);
		this.newStoriesButton.setText(StringLookup.getFormatted(R.string.np__string_service_stream_new_stories_button_key));
		this.newStoriesButton.setOnClickListener ( new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_NEW_STORIES_PRESSED");
				newStoriesButton.setVisibility(View.GONE);

				listView.post(new Runnable() {
					@Override
					public void run() {
						// The timed smooth scroll needs API 11; below that the one-argument form
						// is used.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { 
							listView.smoothScrollToPositionFromTop(0, 0, 1);
						} else {
							listView.smoothScrollToPosition(0);
						}
					}
				});
			}
		});
		
		// rootView goes to the base as the container so it can find the list inside this layout.
		return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister and stopUpdateTimer in onStop, so profile events and periodic
		// fetches happen only while the fragment is started.
		EventBus.getDefault().register(this);
		
		this.startUpdateTimer();
	}

	@Override
	public void onStop() {
		this.stopUpdateTimer();
		
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * The task runs on the Timer's own thread, so starting, stopping and the interval check share
	 * the fragment's lock. Each call replaces any running timer with one whose first run and
	 * period both equal refreshIntervalSeconds; 40 gives runs at 40 s, 80 s and so on.
	 */
	private synchronized void startUpdateTimer() {
		this.stopUpdateTimer(); //we shouldn't have running timers, but just in case...
		
		NPLog.d("Starting stream update timer");
		
		this.updateTimer = new Timer("stream-newstories-timer"); 
		this.updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				final GamestreamFragment self = GamestreamFragment.this;

				// Stops itself instead of fetching when the fragment has no adapter or there is no
				// session.
				if (self.adapter == null) {
					self.stopUpdateTimer();
					return;
				}
				
				if (Backend.getInstance().getFacade().getSession() == null) {
					self.stopUpdateTimer();
					return;
				}
				
				// Fetches newer posts through the same factory that createDataSource uses for the
				// adapter.
				FeedStream dataSource = GeneralStream.liveObservers();
				dataSource.loadFuture(FeedRequest.AUTOMATIC, new FeedStream.FetchCallback() {
					@Override
					public void onLoaded(final int newItemCount) {
						if (newItemCount > 0 && self.adapter != null) {
							// Displaying N more items means that the first visible position would be offset by N
							int prevFirstVisiblePos = self.listView.getFirstVisiblePosition();
							// Example: first visible row 3 and 5 new posts gives 8, so the same
							// post stays on screen.
							int newFirstVisiblePos = prevFirstVisiblePos + newItemCount;
							
							// Reposition at the proper item
							View v = self.listView.getChildAt(0);
							// Keeping the first child's pixel offset as well stops the list from
							// jumping by part of a row.
							int offset = (v == null) ? 0 : v.getTop();
							self.listView.setSelectionFromTop(newFirstVisiblePos, offset);
							
							Analytics.logEvent("NPA_STREAM_NEW_STORIES_DISPLAYED");
							self.newStoriesButton.setVisibility(View.VISIBLE);
						}
						
						// Restart the timer when the stream reports a different, positive refresh
						// interval; the timer takes no period of zero or less
						int allItemsCount = GeneralStream.liveObservers().getTotalCount();
						
						synchronized (self) {
							// The null check keeps a callback that arrives after onStop from
							// starting a stopped timer again.
							if (self.updateTimer != null && allItemsCount > 0 && self.refreshIntervalSeconds != allItemsCount) {
								self.refreshIntervalSeconds = allItemsCount;
								// Restarting cancels this timer and schedules a new one with the
								// new period.
								self.startUpdateTimer();
							}
						}
					}

					@Override
					public void onError(Throwable error) {
						NPLog.e("Periodic stream update failed: " + error);
						
						// We have to stop, or else we spam the error callback
						self.stopUpdateTimer();
					}
				});
			}
		}, TimeUnit.SECONDS.toMillis(this.refreshIntervalSeconds), TimeUnit.SECONDS.toMillis(this.refreshIntervalSeconds));
	}

	private synchronized void stopUpdateTimer() {
		NPLog.d("Stopping stream update timer");

		if (this.updateTimer != null) {
			// A cancelled Timer cannot be reused, so the field is cleared and a fresh one is made
			// on each start.
			this.updateTimer.cancel();
			this.updateTimer = null;
		}
	}
	
	@Override
	protected void onFirstShow() {
		Analytics.logEvent("NPA_STREAM_DISPLAYED");
	}
	
	@Override
	protected void onFirstHide() {
	}
	
	@Override
	protected FeedStream createDataSource() {	
		return GeneralStream.liveObservers();
	}
	
	private void loadProfileImage(String imageUrl) {
		final NPCircularProgressDrawable progressDrawable = new NPCircularProgressDrawable.Builder(this.getActivity()).build();
		// The spinner is sized to the picture's current width and height.
		progressDrawable.setBounds(0, 0, this.picture.getWidth(), this.picture.getHeight());
		this.progressBar.setIndeterminateDrawable(progressDrawable);
		this.progressBar.setVisibility(View.VISIBLE);
		progressDrawable.start();

		final String url = imageUrl;
		ImageLoader.getInstance().loadImage(url, this.picture, ImageLoader.ScaleMode.NONE, 0, 0, false, new ImageLoader.ResultCallback() {

			@Override
			public void onResult(boolean success) {
				// On failure the same URL is loaded again with the default profile drawable passed
				// in; the spinner stops once either load reports back.
				if (!success) {
					ImageLoader.getInstance().loadImage(url, GamestreamFragment.this.picture, ImageLoader.ScaleMode.NONE, 0, R.drawable.np__ic_default_player_profile, false, new ImageLoader.ResultCallback() {
						@Override
						public void onResult(boolean success) {
							progressDrawable.stop();
							// INVISIBLE keeps the bar's space in the header layout.
							GamestreamFragment.this.progressBar.setVisibility(View.INVISIBLE);
						}
					});
				} else {
					progressDrawable.stop();
					GamestreamFragment.this.progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(listView, firstVisibleItem, visibleItemCount, totalItemCount);

		if (this.refreshLayout != null) {
            // Stays enabled for an empty list; otherwise only while the first child's top is not
            // above the list edge.
            boolean topViewReallyOnTop = true;
            if (listView != null && listView.getChildCount() != 0) {
                final View firstChild = listView.getChildAt(0);
                topViewReallyOnTop = (firstChild.getTop() >= 0);
            }
            this.refreshLayout.setEnabled(topViewReallyOnTop);
        }

		// Hide/show the 'play random' footer
		if (this.listView.getChildCount() > 0 && firstVisibleItem > 0) {
			final int top = this.listView.getChildAt(0).getTop();
			
			final int change = top - this.prevTop;
			
			// Only move the footer along with the list if the change is small (<100)
			if (Math.abs(change)<100) {
	
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					final float translationY = this.quickPlayFooter.getTranslationY();
					final int dy = (int)translationY - change;
					
					if (dy > 0 && dy < this.quickPlayFooter.getHeight()) {
						// Cancels any running animation so it cannot override the manual
						// translation.
						this.quickPlayFooter.animate().cancel();
						this.quickPlayFooter.setTranslationY(dy);
					}
				}
			}
			
			// Updated even after a large jump so the next change is measured from here.
			this.prevTop = top;
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				this.quickPlayFooter.setTranslationY(0);
			}
		}
		
		// At the top the newest posts are already in view, so the button is hidden.
		if (firstVisibleItem == 0) {
			newStoriesButton.setVisibility(View.GONE);
		}
		// Refresh is allowed only when the first adapter position is shown with its top exactly at
		// 0.
		boolean enable = this.listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0;
		refreshLayout.setEnabled(enable);
	}

	@Override
	public void onRefresh() {
		Analytics.logEvent("NPA_STREAM_PULL_TO_REFRESH");
		// The layout's spinner is turned off again in onRefreshDone once the fetch reports back.
		this.refresh();
	}
	
	@Override
	protected View createHeaderView() {
		return this.profileHeader;
	}
	
	@Override
	protected void onRefreshDone() {
		// After the items are fetched (successfully or not), make sure to stop the refresh animator.
		if (this.refreshLayout != null) {
			this.refreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	protected boolean shouldHaveOptionsMenu() {
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.np__menu_gamestream_action_bar, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.np__gamestream_action_bar_post_button) {
			Analytics.logEvent("NPA_STREAM_POST_PRESSED");
			
			final GamestreamPostDialog dialog = new GamestreamPostDialog();
			this.openChildDialog(dialog, "GamestreamPost");
			
			return true;
		}
				
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onMenuVisibilityChanged(Menu menu, boolean visible) {
		// The post item is shown or hidden along with the menu; a menu without it is left alone.
		final MenuItem postItem = menu.findItem(R.id.np__gamestream_action_bar_post_button);
		if (postItem != null) {
			postItem.setVisible(visible);
		}
	}
	
	/**
	 * Delivered by EventBus while registered; each field is applied only when set, so a partial
	 * update keeps the rest as it was.
	 */
	public void onEvent(PlayerProfileEvent e) {
		UserSettings.UserDetails details = UserManager.getInstance().getSettings().userDetails;
		
		if (details != null) {
			if (details.name != null) this.playerName.setText(details.name);
			if (details.imageUrl != null) this.loadProfileImage(details.imageUrl);			
		}
	}
}
