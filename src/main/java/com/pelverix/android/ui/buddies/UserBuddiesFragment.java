/*
 * Dialog listing another user's buddies, that user being named by the BUNDLE_KEY_USER_ID argument.
 * loadBuddies shows progress and hands the fetch result to BuddyListFetchCallback, which fills
 * adapter with BuddyItem rows; BuddyStatusCallback calls loadBuddies again after a buddy request
 * succeeds. Row taps open profiles through BuddyInfoClickListener, which reads buddiesList and
 * adapter directly, hence their package-private access.
 */
package com.pelverix.android.ui.buddies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.ui.common.BaseDialogFragment;

public final class UserBuddiesFragment extends BaseDialogFragment {

    ListView buddiesList;
    
    private ImageButton backButton;
    
    /**
     * Stays null when the argument is missing, and is passed to fetchBuddyList as it is.
     */
    private String userId;
    
    BuddyListAdapter<BuddyItem> adapter;
    
    /**
     * One instance is given to every BuddyItem, so all row buttons route through it.
     */
    final BuddyActionCallback actionListener = new BuddyActionListener(this);

    @Override
    protected final String getScreenName() {
        return "UserBuddies";
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null && args.containsKey("BUNDLE_KEY_USER_ID")) {
            this.userId = args.getString("BUNDLE_KEY_USER_ID");
        }
        
        final View view = inflater.inflate(R.layout.np__dialog_user_profile_buddies, container, false);
        this.backButton = (ImageButton) view.findViewById(R.id.np__user_profile_buddies_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                Analytics.logEvent("NPA_PLAYER_BUDDIES_CANCELLED");
                dismissDialog();
            }
        });
        
        this.buddiesList = (ListView) view.findViewById(R.id.np__user_profile_buddies_list);
        this.adapter = new BuddyListAdapter<BuddyItem>(getActivity());

        this.buddiesList.setAdapter(this.adapter);
        
        // The load starts only after adapter exists, because its callback writes the rows into
        // adapter.
        loadBuddies();
        
        this.adapter.setOnItemClickListener(new BuddyInfoClickListener(this));
        
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        Analytics.logEvent("NPA_PLAYER_BUDDIES_DISPLAYED");
    }
    
    void loadBuddies() {
        showProgress(R.string.np__string_service_status_loading_label_key);
        BuddyService.getInstance().fetchBuddyList(userId, new BuddyListFetchCallback(this));
    }
}
