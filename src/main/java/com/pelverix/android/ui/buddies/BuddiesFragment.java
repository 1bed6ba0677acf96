/*
 * Tab screen listing the user's buddies, with pending requests placed above them and an
 * invite-friends footer below. The list is filled by loadBuddies, which is called on first show,
 * on pull-to-refresh, on any EventMessage posted to the default EventBus between onStart and
 * onStop, and by AcceptRequestListener after an approval. Rows pass their button actions to two
 * listeners that hold this fragment: one for playing with a buddy, one for accepting a request.
 * The loading flag keeps one fetch in flight at a time; a call made meanwhile is dropped, not
 * queued.
 */
package com.pelverix.android.ui.buddies;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.UserDetails;
import com.pelverix.android.buddies.BuddyEntry;
import com.pelverix.android.buddies.BuddyModel;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.buddies.BuddyService.FetchCallback;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.events.EventMessage;
import com.pelverix.android.ui.common.TabFragment;
import com.pelverix.android.ui.invite.InviteFriendsFragment;
import com.pelverix.android.ui.invite.InviteShareButtonAdapter;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public final class BuddiesFragment extends TabFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * Set while a fetchModel request is outstanding and cleared in its callback whatever the
     * outcome, so a failed fetch does not block later reloads.
     */
    private boolean loading = false;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Package-private, like adapter, so BuddyClickListener can map a tapped view to its row item.
     */
    ListView buddiesList;
    private TextView inviteTitle;
    private ListView inviteButtonsList;
    BuddyListAdapter<BuddyListItem> adapter;
    private InviteShareButtonAdapter inviteAdapter;

    /**
     * Created once per fragment and handed to every row that loadBuddies builds, so all rows share
     * these two instances.
     */
    private final BuddyActionCallback playListener = new PlayWithBuddyListener(this);
    private final BuddyActionCallback acceptListener = new AcceptRequestListener(this);

    @Override
    protected final String getScreenName() {
        return "Buddies";
    }

    @SuppressLint("InflateParams")
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.np__fragment_tab_buddies, container, false);

        this.buddiesList = (ListView) view.findViewById(R.id.np__buddies_list);
        this.adapter = new BuddyListAdapter<BuddyListItem>(getActivity());

        final View.OnClickListener onClickListener = new BuddyClickListener(this);
        this.adapter.setOnItemClickListener(onClickListener);

        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.np__buddies_swiped_tab_container);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(R.color.np__palette_dark_blue, R.color.np__palette_dark_blue_transparent,
                                                   R.color.np__transparent_background, R.color.np__transparent_background_light);

        // Inflated without a parent, which is why InflateParams is suppressed on this method.
        final LinearLayout viewFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.np__layout_invite_friends, null);

        this.inviteTitle = (TextView) viewFooter.findViewById(R.id.np__invite_friends_title);
        this.inviteTitle.setVisibility(View.VISIBLE);
        this.inviteTitle.setText(StringLookup.getFormatted(R.string.np__string_service_buddies_invite_title_key, new Object[0]));
        this.inviteButtonsList = (ListView) viewFooter.findViewById(R.id.np__invite_friends_buttons_list);
        this.inviteAdapter = new InviteShareButtonAdapter(getActivity());
        this.inviteButtonsList.setAdapter(this.inviteAdapter);
        final ViewGroup.LayoutParams params = this.inviteButtonsList.getLayoutParams();
        final int buttonHeight = (int) getResources().getDimension(R.dimen.np__widget_button_height);
        final int dividerHeight = (int) getResources().getDimension(R.dimen.np__share_kit_list_divider_size);
        // Fixes the nested list's height to fit every button at once: for example 3 buttons, a
        // 48px button height and a 1px divider give (48 + 1) * 3 = 147px. getCount is read right
        // after setAdapter, so it reflects the adapter's initial button count.
        params.height = (buttonHeight + dividerHeight) * this.inviteButtonsList.getCount();
        this.inviteButtonsList.setLayoutParams(params);
        // The footer is added before setAdapter below, an order that older platform versions
        // require for footer views.
        this.buddiesList.addFooterView(viewFooter);
        this.buddiesList.invalidate();

        this.buddiesList.setAdapter(this.adapter);
        this.buddiesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // Do nothing
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Top edge of the first visible child; 0 when no child is laid out yet, which
                // counts as being at the top.
                int topRowVerticalPosition = (BuddiesFragment.this.buddiesList == null || BuddiesFragment.this.buddiesList.getChildCount() == 0) ? 0
                        : BuddiesFragment.this.buddiesList.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only when the first row is visible and not scrolled
                // past its top, so a downward swipe in mid-list scrolls the list instead of
                // refreshing.
                BuddiesFragment.this.refreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    public final void onFirstShow() {
        Analytics.logEvent("NPA_BUDDIES_DISPLAYED");
        loadBuddies(false, false);
    }

    @Override
    protected final void onFirstHide() {
        // Do nothing
    }

    @Override
    public final void onStart() {
        // Registration spans onStart to onStop, so onEvent reloads are only delivered within that
        // window.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public final void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * force is passed on to fetchModel; silent skips the progress overlay, as pull-to-refresh
     * already shows the swipe spinner. The refresh event is logged even when the call is dropped
     * because a load is already running.
     */
    void loadBuddies(final boolean force, final boolean silent) {
        Analytics.logEvent("NPA_BUDDIES_REFRESH_REQUEST");
        if (this.loading) {
            return;
        }
        this.loading = true;
        if (!silent) {
            showProgress(R.string.np__string_service_status_loading_label_key);
        }
        BuddyService.getInstance().fetchModel(force, new FetchCallback() {

            @Override
            public void onComplete(final boolean success) {
                // On failure the adapter keeps its previous rows; only the spinner, flag and
                // progress are reset below.
                if (success) {
                    final BuddyModel buddy = BuddyService.getInstance().getBuddies();
                    if (buddy != null) {
                        final List<BuddyListItem> friends = new ArrayList<BuddyListItem>();
                        if (buddy.buddies != null) {
                            for (final UserDetails item : buddy.buddies) {
                                friends.add(new PlayBuddyItem(item, BuddiesFragment.this.playListener));
                            }
                        }
                        // setItems replaces the rows with the buddies, then addAllFirst places the
                        // pending requests ahead of them: with 2 requests and 3 buddies the list
                        // has 5 rows, the 2 requests at the top.
                        BuddiesFragment.this.adapter.setItems(friends);
                        final List<BuddyListItem> pending = new ArrayList<BuddyListItem>();
                        if (buddy.requests != null) {
                            for (final BuddyEntry item : buddy.requests) {
                                pending.add(new PendingBuddyItem(item, BuddiesFragment.this.acceptListener));
                            }
                        }
                        BuddiesFragment.this.adapter.addAllFirst(pending);
                    }
                    else {
                        // A successful fetch that yields no model empties the list.
                        BuddiesFragment.this.adapter.clear();
                    }
                }
                // Runs on success and failure alike, stopping the swipe spinner and releasing the
                // loading flag.
                BuddiesFragment.this.refreshLayout.setRefreshing(false);
                BuddiesFragment.this.loading = false;
                if (!silent) {
                    hideProgress();
                }
            }
        });
    }


    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // Do nothing
    }


    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // Do nothing
    }

    @Override
    public void onRefresh() {
        Analytics.logEvent("NPA_BUDDIES_PULL_TO_REFRESH");
        // Passes force true to fetchModel and stays silent, since the swipe spinner serves as the
        // progress indicator here.
        loadBuddies(true, true);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.np__menu_buddies_action_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.np__buddies_action_bar_search_button) {
            Analytics.logEvent("NPA_BUDDIES_SEARCH_OPEN");
            openChildDialog(new BuddySearchDialog(), "SearchUsers");
            return true;
        }
        else if (item.getItemId() == R.id.np__buddies_action_bar_invite_friends_button) {
            Analytics.logEvent("NPA_BUDDIES_INVITE_BUDDIES_PRESSED");
            openChildDialog(new InviteFriendsFragment(), "InviteFriends");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onMenuVisibilityChanged(final Menu menu, final boolean visible) {
        // Each item is looked up and null-checked, because the menu passed in may not hold the
        // buddies items.
        final MenuItem searchButton = menu.findItem(R.id.np__buddies_action_bar_search_button);
        if (searchButton != null) {
            searchButton.setVisible(visible);
        }
        final MenuItem inviteButton = menu.findItem(R.id.np__buddies_action_bar_invite_friends_button);
        if (inviteButton != null) {
            inviteButton.setVisible(visible);
        }
    }

    @Override
    protected final boolean shouldHaveOptionsMenu() {
        return true;
    }

    @Override
    protected final String getTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_tab_bar_title_buddies_key, new Object[0]);
    }

    @Override
    protected final int getIconResource() {
        return R.drawable.np__ic_action_bar_logo;
    }

    /**
     * Any EventMessage, whatever its content, triggers a non-forced reload; it is dropped if a
     * load is already running.
     */
    public void onEvent(final EventMessage event) {
        loadBuddies(false, false);
    }
}
