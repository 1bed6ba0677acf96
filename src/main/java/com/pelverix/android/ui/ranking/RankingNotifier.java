/*
 * Shows the local player's live tournament ranking as an overlay window. A tournament listener,
 * registered once when the singleton is created, computes a window of up to three ranks around the
 * local player on each pulse. On the first pulse it builds a list view or a solo view and posts it
 * to be added to the window manager; after that it only updates the view. Errors, the player
 * finishing and the tournament ending each post a hide, which removes the view and clears it, so
 * the next pulse builds a fresh one. Window adds and removes are posted to a main-looper handler.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerSettings;
import com.pelverix.android.R;
import com.pelverix.android.callbacks.RoomListener;
import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.TournamentPlayer;

import java.util.ArrayList;
import java.util.List;

public final class RankingNotifier {
    /**
     * Set by initialize and never replaced; getInstance returns null before that.
     */
    private static RankingNotifier instance = null;
    
    /**
     * Later calls are ignored, so the context and listener registration from the first call are
     * kept.
     */
    public static void initialize(final Context context) {
        if (instance != null) {
            return;
        }
        instance = new RankingNotifier(context);
    }
    
    public static RankingNotifier getInstance() {
        if (instance == null) {
            // This only logs, so the caller still receives null.
            NPLog.sendErrorToConsoleInAnyCase("Tried to access " + RankingNotifier.class.getSimpleName() + " without initialize it first");
        }
        return instance;
    }
    
    /**
     * Gates pulse handling; the constructor sets it to true.
     */
    private boolean enabled = false;
    private final WindowManager windowManager;

    private final Context context;
    /**
     * The current overlay view, or null when none is built. showRunnable reads it, and
     * hideRunnable removes and clears it.
     */
    private NPRanksView rankView = null;
    
    /**
     * A main-looper handler, so the window manager calls in both runnables run on the main thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    private final Runnable showRunnable = new Runnable() {
        
        @Override
        public final void run() {
            // A view that is already attached is removed first so it can be added again with fresh
            // layout params.
            if (rankView != null) {
                if (rankView.getParent() != null) {
                    windowManager.removeView(rankView);
                }

                int gravity = Gravity.TOP | Gravity.CENTER;
                
                int xPadding = 0;
                int yPadding = 0;
                Resources res = context.getResources();
                xPadding = (int) res.getDimension(R.dimen.np__ranks_display_view_x_layout_padding);
                yPadding = (int) res.getDimension(R.dimen.np__ranks_display_view_y_layout_padding);
                
                // Corner positions keep both padding offsets. TOP and BOTTOM keep only the
                // vertical offset, and LEFT and RIGHT only the horizontal one. Any other value
                // keeps the top-centre gravity from above with no offset.
                switch (Nextpeer.getNextpeerSettings().inGameNotificationPosition) {
                case TOP:
                    yPadding = yPadding;
                    xPadding = 0;
                    gravity = Gravity.TOP | Gravity.CENTER;
                    break;
                case BOTTOM:
                    yPadding = yPadding;
                    xPadding = 0;
                    gravity = Gravity.BOTTOM | Gravity.CENTER;
                    break;
                case TOP_LEFT:
                    yPadding = yPadding;
                    xPadding = xPadding;
                    gravity = Gravity.LEFT | Gravity.TOP;
                    break;
                case BOTTOM_LEFT:
                    yPadding = yPadding;
                    xPadding = xPadding;
                    gravity = Gravity.LEFT | Gravity.BOTTOM;
                    break;
                case TOP_RIGHT:
                    yPadding = yPadding;
                    xPadding = xPadding;
                    gravity = Gravity.RIGHT | Gravity.TOP;
                    break;
                case BOTTOM_RIGHT:
                    yPadding = yPadding;
                    xPadding = xPadding;
                    gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    break;
                case RIGHT:
                    yPadding = 0;
                    xPadding = xPadding;
                    gravity = Gravity.RIGHT;
                    break;
                case LEFT:
                    yPadding = 0;
                    xPadding = xPadding;
                    gravity = Gravity.LEFT;
                    break;
                default:
                    yPadding = 0;
                    xPadding = 0;
                    break;
                }
                
                // A wrap-content, translucent, toast-type window that takes no focus and no
                // touches, so input still goes to the windows beneath it.
                WindowManager.LayoutParams localWindowManagerLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

                // Because a gravity is set, x and y act as offsets from the gravity edges rather
                // than as absolute coordinates.
                localWindowManagerLayoutParams.x = xPadding;
                localWindowManagerLayoutParams.y = yPadding;
                localWindowManagerLayoutParams.gravity = gravity;

                if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
                    localWindowManagerLayoutParams.horizontalWeight = 1.0f;
                }
                if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
                    localWindowManagerLayoutParams.verticalWeight = 1.0f;
                }
                
                windowManager.addView(rankView, localWindowManagerLayoutParams);
            }
        }
    };
    
    private final Runnable hideRunnable = new Runnable() {
        
        @Override
        public final void run() {
            // Clearing rankView after removal makes the next enabled pulse build and bind a new
            // view.
            if (rankView != null) {
                if (rankView.getParent() != null) {
                    windowManager.removeView(rankView);
                }
                rankView = null;
            }
        }
    };

    private RankingNotifier(final Context context) {
        // Field initializers run before the constructor body, so listener is already assigned when
        // it is registered here.
        TournamentService.getInstance().addListener(listener);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.enabled = true;
        this.context = context;
    }
    
    /**
     * Disabling hides a built view. Re-enabling shows nothing until the next pulse builds a new
     * view.
     */
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (!enabled && rankView != null) {
            this.scheduleHide();
        }
    }
    
    public final void hideIfShowing() {
        if (rankView != null) {
            this.scheduleHide();
        }
    }
    
    private final RoomListener listener = new RoomListener() {
        
        @Override
        public final void onReceiveTournamentPulse() {
            // Pulses are ignored while the notifier is disabled, before the tournament starts, or
            // when fewer than two players are listed.
            if (enabled && TournamentService.getInstance().isTournamentStarted()) {
                final List<TournamentPlayer> players = TournamentService.getInstance().getPlayersCopy();
                if (players.size() < 2) {
                    return;
                }
                
                int maxRank = players.size();
                int currentPlayerRank = 0;
                boolean didAddCurrentPlayer = false;
                int firstRank = 0;
                int rankCount = 0;
                
                // currentPlayerRank counts the players before the first local user, so it ends as
                // that player's zero-based position in the copied list. With no local user, it
                // ends as the list size.
                for (TournamentPlayer player : players) {
                    if (!didAddCurrentPlayer && player.isLocalUser()) {
                        didAddCurrentPlayer = true;
                    }
                    if (!didAddCurrentPlayer) {
                        currentPlayerRank++;
                    }
                }
                
                // The window starts one rank above the player, is pulled back so three ranks fit,
                // and never starts below 0. With 5 players and the player at index 4, it starts at
                // max(min(3, 2), 0) = 2 and covers ranks 2 to 4. With only 2 players it starts at
                // 0 and holds 2 ranks.
                firstRank = Math.max(Math.min(currentPlayerRank - 1, maxRank - 3), 0);
                rankCount = Math.min(3, maxRank);

                // A view over the copied list, from firstRank up to but not including firstRank +
                // rankCount.
                List<TournamentPlayer> playersToDisplay = players.subList(firstRank, firstRank + rankCount);
                final List<String> avatarUrls = new ArrayList<String>(playersToDisplay.size());
                for (TournamentPlayer player : playersToDisplay) {
                    // A null image url becomes an empty string; a vertical tile given an empty url
                    // never inflates its layout.
                    String playerURL = "";
                    if (player.imageUrl != null) {
                        playerURL = player.imageUrl;
                    }
                    avatarUrls.add(playerURL);
                }
                
                if (rankView == null) {
                    // Create the view according to style
                    final NextpeerSettings.NextpeerRankingDisplayStyle displayStyle = Nextpeer.getNextpeerSettings().inGameNotificationStyle;
                    switch (displayStyle) {
                    case LIST: {
                        final NextpeerSettings.NextpeerRankingDisplayAlignment alignment = Nextpeer.getNextpeerSettings().inGameNotificationAlignment;
                        switch (alignment) {
                        case HORIZONTAL: {
                            rankView = new NPRanksListHorizontalView(context);
                        } break;
                        case VERTICAL: {
                            rankView = new NPRanksListVerticalView(context);
                        } break;
                        default:
                            throw new IllegalArgumentException("Unknown notification alignment, could not create list rank view. Notification alignment = " + alignment);
                        }
                    } break;
                    case SOLO: {
                        rankView = new NPRanksSoloView(context);
                    } break;
                    default:
                        throw new IllegalArgumentException("Unknown notification style, could not create view. Notification Style = " + displayStyle);
                    }
                    rankView.setClickable(false);
                    // The view is bound before the show is posted, so it already holds its tiles
                    // or text when the window adds it.
                    rankView.bindRanks(firstRank, rankCount, avatarUrls, currentPlayerRank, maxRank);
                    
                    if (handler != null && showRunnable != null) {
                        handler.post(showRunnable);
                    }
                    
                } else {
                    // Update the ranks
                    rankView.updateRanks(firstRank, rankCount, avatarUrls, currentPlayerRank);
                }
            }
            
        }
        
        @Override
        public final void onEncounterWebServicesError(Throwable e) {
            // Each of these events posts a hide, which removes the view from the window and clears
            // rankView.
            scheduleHide();
        }
        
        @Override
        public final void onEncounterTablerError() {
            scheduleHide();
        }
        
        @Override
        public final void onCurrentPlayerFinished() {
            scheduleHide();
        }
        
        @Override
        public final void onTounamentEnd() {
            scheduleHide();
        }
    };
    
    /**
     * Posts go to the same main-looper queue in order, so a hide posted after a show runs after
     * that show.
     */
    private void scheduleHide() {
        if (handler != null && hideRunnable != null) {
            handler.post(hideRunnable);
        }
    }
}
