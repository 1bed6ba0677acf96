/*
 * Shows one button per supported tournament read from the user's settings and reports the tapped
 * one to the listener given at construction. The number of tournaments decides the grid's columns,
 * rows and button size when the view is created. Buttons are only built inside the size listener
 * passed to awaitLayoutSize, because their margins are derived from the width and height it
 * reports. The back button and the display of the dialog only log analytics events; the back
 * button also dismisses the dialog.
 */
package com.pelverix.android.ui.tournament;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.callbacks.ChallengeInfo;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPGridLayout;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.tournaments.NPTournamentModeButtonView;

import java.util.List;

public final class TournamentSelectorDialog extends BaseDialogFragment
{
    /**
     * Call back to get the tournament selection result.
     *
     * @see TournamentSelectorDialog
     */
    public static interface OnTournamentSelectedListener
    {
        /**
         * Called when the user selects a tournament mode.
         *
         * @param dialog The dialog.
         * @param gameMode The selected tournament mode.
         */
        void onTournamentSelected(TournamentSelectorDialog dialog, ChallengeInfo gameMode);
    }

    @Override
    protected final String getScreenName() {
        return "TournamentSelector";
    }

    /**
     * Stays null when the no-argument constructor is used, in which case taps are logged but not
     * reported.
     */
    private final OnTournamentSelectedListener listener;
    private NPGridLayout gridLayout;
    private ImageButton backButton;
    private TextView titleView;
    /**
     * Kept as a field so the size listener, which runs after onCreateView has filled it, can
     * iterate the same list.
     */
    private List<ChallengeInfo> games ;

    public TournamentSelectorDialog() {
        this(null);
    }

    /**
     * Creates a tournament selector dialog with the specified callback.
     * @param listener The listener.
     */
    public TournamentSelectorDialog(OnTournamentSelectedListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.np__dialog_game_mode, container, false);
        titleView = (TextView)view.findViewById(R.id.np__game_mode_action_bar_title);
        titleView.setText(StringLookup.getFormatted(R.string.np__string_service_game_mode_title_key));
        backButton = (ImageButton)view.findViewById(R.id.np__game_mode_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only dismisses; the listener is not told, so callers get no result in
                // that case.
                Analytics.logEvent("NPA_TOURNAMENT_SELECTION_CANCELLED");
                dismissDialog();
            }
        });
        gridLayout = (NPGridLayout)view.findViewById(R.id.np__game_mode_grid);

        games = UserManager.getInstance().getSettings().gameDetails.getSupportedTournaments();

        if (null == games) {
            // A null list leaves the grid empty and the dialog still opens.
            Log.e("Nextpeer", "Failed to parse the user profile. NextpeerListener's onSupportsTournament method returned 'false' value to all available tournaments");
        }
        else {

            final int numGames = games.size();

            // Up to three tournaments sit in a single column with one per row; four or more use
            // two columns.
            if (games.size() > 3) {

                gridLayout.setColumnCount(2);
                // Rows are the game count halved and rounded up, e.g. 5 games give 5 / 2 + 1 = 3
                // rows.
                final int numRows = numGames % 2 == 0? (numGames / 2) : (numGames / 2) + 1;
                gridLayout.setRowCount(numRows);
            }
            else {
                gridLayout.setColumnCount(1);
                gridLayout.setRowCount(numGames);
            }

            gridLayout.setUseDefaultMargins(false);
            gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            gridLayout.setRowOrderPreserved(false);

            // Declared final so the anonymous size listener below can capture it.
            final int buttonSize;
            if (numGames <= 2) {
                buttonSize = (int)getResources().getDimension(R.dimen.np__game_mode_2_or_less_buttons_mode_button_size);
            }
            else if (numGames == 3) {
                buttonSize = (int)getResources().getDimension(R.dimen.np__game_mode_3_buttons_mode_button_size);
            }
            else {
                buttonSize = (int)getResources().getDimension(R.dimen.np__game_mode_4_or_more_buttons_mode_button_size);
            }


            awaitLayoutSize(gridLayout, new BaseDialogFragment.SizeListener() {

                @Override
                public void onSizeChanged(int newWidth, int newHeight) {
                    //vertical margins are computed for at most 3 rows

                    final int gridLayoutColumnCount = gridLayout.getColumnCount();
                    // Splits the spare width evenly into columnCount + 1 gaps, e.g. width 600,
                    // button 200 and 2 columns give (600 - 400) / 3 = 66.
                    final int horizontalMargin = (newWidth - (buttonSize * gridLayoutColumnCount)) / (gridLayoutColumnCount + 1);
                    final int gridLayoutRowCount = gridLayout.getRowCount();
                    // Rows are capped at three, so the gaps fit three rows in the reported height,
                    // e.g. height 700 and button 200 with 4 rows give (700 - 600) / 4 = 25;
                    // further rows extend past that height.
                    final int verticalMargin = (newHeight - (buttonSize * Math.min(gridLayoutRowCount,3))) / (Math.min(gridLayoutRowCount, 3) + 1);

                    int buttonIndex = 0;
                    final int[] colors = getResources().getIntArray(R.array.np__game_mode_button_color);

                    for (final ChallengeInfo game : games) {
                        // Colors cycle through the array: with 3 colors the indices run 0, 1, 2,
                        // then index 3 wraps to 0 and the counter restarts at 1.
                        int colorIndex = buttonIndex++;
                        if (colors.length == colorIndex) {
                            colorIndex = 0;
                            buttonIndex = 1; //loop button color if needed
                        }

                        final int buttonColor = colors[colorIndex];
                        final NPTournamentModeButtonView button = new NPTournamentModeButtonView(getActivity(),
                                                                                                 buttonSize,
                                                                                                 horizontalMargin,
                                                                                                 verticalMargin,
                                                                                                 buttonColor,
                                                                                                 game.getDisplayName());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Analytics.logEvent("NPA_TOURNAMENT_SELECTION_TAPPED_ITEM");
                                // The listener receives this dialog, not the host fragment, so
                                // QuickPlayLauncher's selection callback continues from the
                                // dialog.
                                if (listener != null) {
                                    listener.onTournamentSelected(TournamentSelectorDialog.this, game);
                                }
                            }
                        });
                        gridLayout.addView(button);
                    }
                }
            });
        }

        // The inflated view is passed to the base class as its container, and whatever the base
        // class returns becomes the dialog's view.
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Logged on every resume, so returning to the dialog counts as another display.
        Analytics.logEvent("NPA_TOURNAMENT_SELECTION_DISPLAY");
    }
}
