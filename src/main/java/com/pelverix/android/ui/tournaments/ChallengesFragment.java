/*
 * Shows the player's challenges in a tab and keeps the list in step with MatchManager.
 * onCreateView builds the list, its tap and long-press handlers, the empty view and
 * pull-to-refresh, and may jump straight to a results page when the arguments ask for it. Loading
 * starts in onFirstShow and again on each pull; every load goes through loadChallenges, whose
 * isLoading guard allows one fetch at a time. Both fetch callbacks reset that guard, stop the
 * refresh indicator and hide any spinner they caused. On success they also rebuild the adapter and
 * switch between the list and the empty view. A tap either resumes the challenge through
 * QuickPlayLauncher or opens a static results page. A long press archives a finished challenge.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.callbacks.ChallengeInfo;
import com.pelverix.android.callbacks.JoinRequest;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.match.Challenge;
import com.pelverix.android.match.ChallengePlayer;
import com.pelverix.android.match.MatchList;
import com.pelverix.android.match.MatchManager;
import com.pelverix.android.match.MatchResult;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.TabFragment;
import com.pelverix.android.ui.invite.InviteFriendsFragment;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;

import java.util.ArrayList;
import java.util.List;

public final class ChallengesFragment extends TabFragment implements SwipeRefreshLayout.OnRefreshListener {

    ChallengesAdapter adapter;
    ListView listView;
    View emptyView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Set while a fetch is in flight. While it is true, loadChallenges returns at once, and both
     * fetch callbacks clear it. A pull-to-refresh during the first load therefore adds no second
     * request; the pending request's callback stops the refresh indicator instead.
     */
    boolean isLoading = false;

    @Override
    protected final String getScreenName() {
        return "Challenges";
    }

    //region Public Static Methods
    public static Bundle buildArguments(final ChallengesFragment.ScreenType screenType,
    		final JoinRequest tournamentGame, final Bundle bundle) {
        // Writes into the caller's bundle and returns that same bundle, so it must not be null.
        // Null arguments leave their keys absent. onCreateView treats a missing screen_type as no
        // redirect and a missing tournamentGame as a null game for the results page.
        if (screenType != null) {
            bundle.putSerializable("screen_type", screenType);
        }
        
        if (tournamentGame != null) {
        	bundle.putSerializable("tournamentGame", tournamentGame);
        }
        
        return bundle;
    }
    // endregion

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // create the view for this fragment
        final View view = inflater.inflate(R.layout.np__fragment_tab_challenges, container, false);
        listView = (ListView)view.findViewById(R.id.np__challenges_list);

        // initialize the challenge page list adapter
        adapter = new ChallengesAdapter(getActivity());
        // set the challenge page list adapter on tap
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter passes the row's view, so the list turns it back into a position and
                // then into the Challenge bound at that row.
                final int position = listView.getPositionForView(v);
                final Challenge challenge = (Challenge)listView.getItemAtPosition(position);

                final JoinRequest tournamentGame = new JoinRequest();
                // May leave challenge null when no configured type has this id or the type
                // list is null.
                tournamentGame.challenge = findChallengeInfo(Integer.valueOf(challenge.getTournamentId()));
                tournamentGame.buddyIds = findOpponentNames(challenge);
                tournamentGame.matchId = challenge.getMatchId();
                tournamentGame.type = JoinRequest.RequestType.Buddies; // since we are entering the tournament by tapping on an item in the challenges list
                
                // Challenges that ChallengeRules reports as pending play are resumed through
                // QuickPlayLauncher. Every other challenge opens a StaticResultsFragment built
                // from the same request.
                if (ChallengeRules.isPendingPlay(challenge)) {
                	Analytics.logEvent("NPA_CHALLENGES_TAPPED_NEW_CHALLENGE_INFO");
                	
                	// resume the new challenge
                	QuickPlayLauncher.joinChallenge(ChallengesFragment.this, tournamentGame);
                } else {
                	Analytics.logEvent("NPA_CHALLENGES_TAPPED_COMPLETED_CHALLENGE_INFO");
                	
                    final StaticResultsFragment fragment = new StaticResultsFragment();
                    fragment.setResults(challenge, tournamentGame);
                    switchPage(fragment);
                }
            }

            // Linear search over the tournament types in the current user settings; the first type
            // whose internal id matches is returned.
            private ChallengeInfo findChallengeInfo(final int id) {
                final UserSettings settings = UserManager.getInstance().getSettings();
                final List<ChallengeInfo> challengeTypes = settings != null ? settings.gameDetails.tournaments : null;
                if (challengeTypes != null) {
                    for (final ChallengeInfo ac : challengeTypes) {
                        if (ac.getInternalId() == id) {
                            return ac;
                        }
                    }
                }
                return null;
            }

            // Collects every participant id except the signed-in user's, compared without regard
            // to case. Returns null, not an empty list, when user settings are unavailable.
            private ArrayList findOpponentNames(final Challenge challenge) {
                final UserSettings settings = UserManager.getInstance().getSettings();

                ArrayList result = null;
                
                if (settings != null) {
	                final String currentUserId = settings.userDetails.userId;
	                result = new ArrayList();
	
	                for (final ChallengePlayer player : challenge.getUsers()) {
	                    final String playerId = player.getUserId();
	
	                    if (!playerId.equalsIgnoreCase(currentUserId)) {
	                        result.add(playerId);
	                    }
	                }
                }
                
                return result;
            }
        });
        
        // register a user generated long click
        adapter.setOnItemLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final int position = listView.getPositionForView(v);
                final Challenge item = (Challenge)listView.getItemAtPosition(position);
                // Only challenges that are not pending play can be archived. Returning false for
                // pending ones leaves the long press unconsumed.
                final boolean isPending = ChallengeRules.isPendingPlay(item);

                if (!isPending) {
                    Analytics.logEvent("NPA_CHALLENGES_ARCHIVE_CHALLENGE");
                    MatchManager.getInstance().archiveMatch(item.getMatchId().intValue(), new MatchManager.ArchiveCallback() {
						
						@Override
						public void onResult(boolean success) {
							// The row is removed only when the archive callback reports success,
							// so a failed archive leaves the list unchanged.
							if (success) {
								adapter.removeItem(item);
							}
						}
					});
                    
                    // event consumed
                    return true;
                }

                return false;
			}
		});

        emptyView = view.findViewById(R.id.np__challenges_list_empty_view);
        final TextView emptyText = (TextView)emptyView.findViewById(R.id.np__challenges_list_empty_view_text);
        emptyText.setText(StringLookup.getFormatted(R.string.np__string_service_challenges_empty_state_bubble_label_key, new Object[0]));

        // setup the pull to refresh
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.np__challenges_swiped_tab_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
        		R.color.np__palette_dark_blue,
        		R.color.np__palette_dark_blue_transparent,
        		R.color.np__transparent_background,
        		R.color.np__transparent_background_light);

        // attach the adapter to the list
        listView.setAdapter(adapter);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("screen_type")) {
                final ScreenType screenType = (ScreenType)arguments.getSerializable("screen_type");
                // A Results screen type opens ResultsActiveFragment over this tab with share
                // moments enabled. setPageListener and enableShareMoments run before the fragment
                // is handed to switchPage, so it already holds its game and flag.
                if (screenType.equals(ScreenType.Results)) {
                	JoinRequest tournamentGame = null;
                	if (arguments.containsKey("tournamentGame")) {
                		tournamentGame = (JoinRequest)arguments.getSerializable("tournamentGame");
                	}
                	
                    final ResultsActiveFragment fragment = new ResultsActiveFragment();
                    fragment.setPageListener(tournamentGame);
                    fragment.enableShareMoments();
                    switchPage(fragment);
                    // With the arguments cleared, a later onCreateView of this fragment finds no
                    // screen_type and does not open the results page again.
                    getArguments().clear();
                }
            }
        }

        // handle the scrolling of the list for the swipe containers
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // nothing
            }
    
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                final int visibleItemCount, final int totalItemCount) {
                // Pixel offset of the first attached row's top edge. It is 0 when the list has no
                // children, so an empty list counts as scrolled to the top.
                final int topRowVerticalPosition =
                    (listView == null || listView.getChildCount() == 0)
                        ? 0 : listView.getChildAt(0).getTop();
    
                // Pull-to-refresh is allowed only when the list sits at its very top. For example,
                // first visible item 0 with its top at -12 px is partly scrolled, so refresh stays
                // disabled until that top reaches 0.
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // The inflated layout is handed to TabFragment as the container, and TabFragment's return
        // value is the view actually shown.
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    public final void onFirstShow() {
        Analytics.logEvent("NPA_CHALLENGES_DISPLAYED");
        // First display passes forceStaleData false and shows the progress spinner, unlike
        // pull-to-refresh.
        loadChallenges(false, false);
    }

    @Override
    protected final void onFirstHide() {
        // nothing
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.np__menu_challenges_action_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.np__challenges_action_bar_invite_friends_button) {
            Analytics.logEvent("NPA_CHALLENGES_INVITE_BUDDIES_PRESSED");
            openChildDialog(new InviteFriendsFragment(), "InviteFriends");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onMenuVisibilityChanged(Menu menu, boolean visible) {
        MenuItem menuItem = menu.findItem(R.id.np__challenges_action_bar_invite_friends_button);
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    @Override
    protected final boolean shouldHaveOptionsMenu() {
        return true;
    }

    @Override
    protected final String getTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_tab_bar_title_challenges_key, new Object[0]);
    }

    @Override
    protected final int getIconResource() {
        return R.drawable.np__ic_action_bar_logo;
    }

    /**
     * forceStaleData goes straight to MatchManager.fetchMatches. disableSpinner skips both
     * showProgress here and the matching hideProgress in the callbacks, so the two stay paired.
     */
    private void loadChallenges(final boolean forceStaleData, final boolean disableSpinner) {
        if (isLoading) {
            return;
        }

        // mark that we are now loading
        isLoading = true;

        // now call the service for retrieving the data
        if (!disableSpinner) {
            showProgress(R.string.np__string_service_status_loading_label_key);
        }
        Analytics.logEvent("NPA_CHALLENGES_REFRESH_REQUEST");
        MatchManager.getInstance().fetchMatches(forceStaleData, new MatchManager.ResultCallback() {
			
			@Override
			public void onSuccess(MatchResult result) {
				// A null result leaves the adapter empty after the clear, which then brings up the
				// empty view.
				final MatchList challengeList = (MatchList)result;

	            adapter.clear();
	            if (challengeList != null) {
	                adapter.addAll(challengeList.getChallenges());
	            }
	
	            // Afterwards exactly one of the list and the empty view is visible. onRefresh
	            // reads the empty view's visibility to choose its analytics event.
	            if (adapter.getCount() == 0) {
	                // change view state to view - empty view
	            	listView.setVisibility(View.INVISIBLE);
	            	emptyView.setVisibility(View.VISIBLE);
	                Analytics.logEvent("NPA_CHALLENGES_EMPTY_VIEW_DISPLAYED");
	            } else {
	                // change view state to list view
	            	listView.setVisibility(View.VISIBLE);
	            	emptyView.setVisibility(View.INVISIBLE);
	            }
	
	            // stop refresh
	            swipeRefresh.setRefreshing(false);
	
	            // stop loading
	            isLoading = false;
	
	            if (!disableSpinner) {
	                hideProgress();
	            }
			}
			
			// On failure the current rows and empty-view state are kept. Only the indicators and
			// the loading guard are reset, so another refresh can run.
			@Override
			public void onFailure() {
				// stop refresh
	            swipeRefresh.setRefreshing(false);
	
	            // stop loading
	            isLoading = false;
	
	            if (!disableSpinner) {
	                hideProgress();
	            }
				
			}
		});
    }

    @Override
    public final void onRefresh() {
        if (emptyView.getVisibility() == View.VISIBLE) {
            Analytics.logEvent("NPA_CHALLENGES_EMPTY_VIEW_PULL_TO_REFRESH");
        } else {
            Analytics.logEvent("NPA_CHALLENGES_PULL_TO_REFRESH");
        }
        // Pull-to-refresh passes forceStaleData true and suppresses the progress spinner, since
        // the swipe layout's own indicator is already showing and the fetch callbacks stop it.
        loadChallenges(true, true);
    }
    
    //region Public Types
	public enum ScreenType {
		/**
		 * Only Results changes behaviour in onCreateView; Default, or no screen_type at all,
		 * leaves the challenge list showing.
		 */
		Default,
		Results,
	}
    //endregion
}
