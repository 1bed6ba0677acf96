/*
 * Hosts the dashboard UI: onCreate reads the intent extras to pick the tab that MainFragment opens
 * (screenType plus screenArguments), or shows a no-network dialog instead, and initScreen then
 * attaches the fragment and reports that the UI has appeared. The static launchers build the
 * intents whose extras onCreate and onNewIntent read. Closing goes through DisplayGate.close,
 * whose callback finishes the activity, and finishNextpeer reports the disappearance before it
 * calls finish. While resumed, the activity is registered on the default EventBus, so its onEvent
 * handlers react to sign-out and shutdown events.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.events.ShutdownEvent;
import com.pelverix.android.events.SignedOutEvent;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.model.PushMessageType;
import com.pelverix.android.ui.DisplayGate;
import com.pelverix.android.ui.common.ActivityResultDispatcher;
import com.pelverix.android.ui.common.BackgroundImage;
import com.pelverix.android.ui.common.DialogBuilder;
import com.pelverix.android.ui.common.DialogUtils;
import com.pelverix.android.ui.dashboard.MainFragment;
import com.pelverix.android.ui.tournaments.ChallengesFragment;

import de.greenrobot.event.EventBus;

@SuppressLint("Registered")
public class NextpeerActivity extends FragmentActivity{

    /**
     * Set by initScreen, or looked up from the fragment manager when the activity is recreated. It
     * stays null while a push launch is pending or the disconnect dialog is shown, and
     * onBackPressed ignores back presses while it is null.
     */
    private MainFragment dashboardFragment;
    /**
     * Stays FIRST (the default) unless the results or push-message extras replace it before
     * initScreen reads it.
     */
    private int screenType = MainFragment.LaunchTarget.FIRST;
    /**
     * Only the results path assigns this; otherwise null reaches setSelectedTab along with the
     * chosen screenType.
     */
    private Bundle screenArguments;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Exit when Nextpeer is initialized but its services are not
        if (Nextpeer.isNextpeerInitialized() && !Nextpeer.getInstance().isNextpeerServicesInitialized()) {
            // System.exit ends the whole process, not just this activity.
            System.exit(0);
        }

        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(R.style.NP__Theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.np__activity_main);

        // Place the shared background for the game
        final ImageView backgroundView = (ImageView)findViewById(R.id.np__app_background_view);
        if (backgroundView != null) {
            final BackgroundImage backgroundImage = BackgroundImage.getInstance();
            Drawable background = null;
            if (backgroundImage != null) {
                background = backgroundImage.getBackground();
            }

            if (background != null) {
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable; the NewApi suppression on onCreate covers this branch.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    backgroundView.setBackgroundDrawable(background);
                } else {
                    backgroundView.setBackground(background);
                }
            }
        }

        // Extras are read only on first creation. On recreation the already attached fragment is
        // looked up instead of building a new one.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            final boolean showResults = (extras != null && extras.containsKey("EXTRA_BOOL_SHOW_RESULTS"));
            if (showResults) {
                Bundle extra = null;
                if (getIntent() != null) {
                    extra = getIntent().getExtras();
                }
                
                // The results extra selects tab SECOND with Results arguments built from the
                // current join request; a push extra handled below can still overwrite screenType.
                if (extra != null && extra.containsKey("EXTRA_BOOL_SHOW_RESULTS")) {
                    final ChallengesFragment.ScreenType chType = ChallengesFragment.ScreenType.Results;
                    screenArguments = ChallengesFragment.buildArguments(chType, TournamentService.getInstance().getJoinRequest(), new Bundle());
                    screenType = MainFragment.LaunchTarget.SECOND;
                }
            }

            // Check if this is a "disconnect" intent
            if (hasDisconnectExtra(getIntent())) {
                // Disconnect wins over every other extra: no fragment is created, and only the
                // dialog's OK button finishes the activity.
                showNoNetworkError();
                return; // Don't show anything more
            } else {
                final Bundle mctBundle = getIntent().getExtras();
                // The pending data is parsed as a PushMessageType name. BUDDY_REQUEST and
                // BUDDY_REQUEST_APPROVED select THIRD, and every other type selects FIRST.
                if (mctBundle != null && mctBundle.containsKey("EXTRA_BOOL_SHOW_PUSH_MSG")) {
                    final String data = Nextpeer.takePendingData();
                    final PushMessageType type = PushMessageType.valueOf(data);
                    switch (type) {
                        case BUDDY_REQUEST:
                        case BUDDY_REQUEST_APPROVED:
                            screenType = MainFragment.LaunchTarget.THIRD;
                            break;
                        case CHALLENGE_INVITE:
                        case CHALLENGE_OVER:
                            screenType = MainFragment.LaunchTarget.FIRST;
                            break;
                        default:
                            screenType = MainFragment.LaunchTarget.FIRST;
                            break;
                    }
                    
                    Nextpeer.launchUi(false, new Nextpeer.OnNextpeerLaunchCompletedListener() {
                        @Override
                        public void onNextpeerLaunchedWithoutStartActivity() {
                            initScreen();
                        }
                    });
                    // initScreen runs from the launch listener, so this return keeps the call at
                    // the end of the block from running it a second time.
                    return;
                }
            }
            initScreen();
        } else {
            // Restore the fragment that is already attached
            dashboardFragment = (MainFragment)getSupportFragmentManager().findFragmentById(R.id.np__app_container);
        }
    }

    /**
     * Replaces whatever fills the container with a new MainFragment. commit only schedules the
     * transaction, so setSelectedTab is called before the fragment is attached.
     */
    public void initScreen() {
        dashboardFragment = new MainFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.np__app_container, dashboardFragment)
                .commit();

        dashboardFragment.setSelectedTab(screenType, screenArguments);

        Nextpeer.notifyNextpeerAppear();

        // Hide and show the action bar again
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.show();
        }
    }

    @Override
    public void onBackPressed() {
        if (dashboardFragment != null) {
            // MainFragment.handleBackPress gets the first chance to consume the press. Otherwise
            // DisplayGate decides, and only its callback finishes with a return to the game; if
            // there is no gate instance, nothing happens.
            if (!MainFragment.handleBackPress()) {
                final DisplayGate disaplyGate = DisplayGate.getInstance();
                if (disaplyGate != null) {
                    disaplyGate.close(CloseReasons.CloseReason.BackPress, new DisplayGate.CloseCallback() {
                        @Override
                        public void allowToCloseApplication() {
                            finishNextpeer(true);
                        }
                    });
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The framework first routes the result to fragments, then every result is also forwarded
        // to the shared dispatcher.
        ActivityResultDispatcher.getInstance().onResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Immersive mode is reapplied on every focus change and on resume, because the system bars
        // can come back when focus moves.
        DialogUtils.applyImmersiveMode(getWindow());
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        // Pairs with the register call in onResume. Keep the two calls matched.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registered only between onResume and onPause, so events posted while paused do not reach
        // the onEvent handlers here.
        EventBus.getDefault().register(this);
        DialogUtils.applyImmersiveMode(getWindow());
        super.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Only the disconnect extra is acted on for a re-delivered intent; results and push extras
        // are not read here.
        if (hasDisconnectExtra(intent)) {
            showNoNetworkError();
        }
    }

    private static boolean hasDisconnectExtra(final Intent intent) {
        // Callers pass either getIntent() or the intent delivered to onNewIntent.
        final Bundle extras = intent.getExtras();
        return (extras != null && extras.containsKey("EXTRA_BOOL_SHOW_DISCONNECT"));
    }

    private void showNoNetworkError() {
        if (getResources() == null) {
            return;
        }
        
        // The OK button dismisses the dialog and calls plain finish, so no disappear or
        // return-to-game notification is sent on this path.
        final DialogBuilder dialog = new DialogBuilder(this);
        dialog.setMessage(StringLookup.getFormatted(R.string.np__string_service_launch_no_network_error_key))
        .setPositiveButton(StringLookup.getFormatted(R.string.np__string_service_general_button_ok_key), new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                finish();
            }
        });
        dialog.show();
    }

    // Public Interface
    
    public static void startNextpeerUI(final Context context) {

        // NEW_TASK is required because the intent is started from the application context, which
        // is not an activity. SINGLE_TOP sends the intent to onNewIntent when an instance is
        // already on top. The launch report runs after the start, and its result is only logged.
        final Intent intent = new Intent(context, NextpeerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);

        final WebServiceClient webServiceClient = WebServiceClient.getInstance();
        webServiceClient.logLaunch(new WebServiceCallback() {

            @Override
            public final void onSuccess(WebResponse response) {
                NPLog.d("Successfully reported Nextpeer dashboard launch");
            }

            @Override
            public final void onFailure(final Throwable e, final String errorMsg, Integer errorStatusCode) {
                NPLog.e("Failed to report Nextpeer dashboard launch - " + e.getMessage());
            }
        });
    }

    /**
     * The disconnect extra makes onCreate or onNewIntent show the no-network dialog.
     */
    static void launchDisconnectedScreen(final Context context) {
        final Intent intent = new Intent(context, NextpeerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_BOOL_SHOW_DISCONNECT", Boolean.TRUE);
        context.getApplicationContext().startActivity(intent);
    }

    public static void showDashboardLaunchFailedDialog(final Context context) {
        // Builds the same intent as launchDisconnectedScreen, so the user sees the no-network
        // dialog.
        final Intent intent = new Intent(context, NextpeerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_BOOL_SHOW_DISCONNECT", Boolean.TRUE);
        context.getApplicationContext().startActivity(intent);
    }

    static void launchResultsScreen(final Context context) {
        // The results extra makes a newly created activity open tab SECOND with Results arguments.
        final Intent intent = new Intent(context, NextpeerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_BOOL_SHOW_RESULTS", Boolean.TRUE);
        context.getApplicationContext().startActivity(intent);
    }

    static void launchPushMessageScreen(final Context context) {
        final Intent intent = new Intent(context, NextpeerActivity.class);
        // Uses CLEAR_TOP without SINGLE_TOP and starts from the given context itself. Under the
        // default launch mode an existing instance is therefore recreated, and onCreate reads the
        // push extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_BOOL_SHOW_PUSH_MSG", Boolean.TRUE);
        context.startActivity(intent);
    }

    private void finishNextpeer(boolean shouldReturnToGame) {
        // The return-to-game notification, when requested, is sent before the disappear
        // notification, and both are sent before finish.
        if (shouldReturnToGame) {
            Nextpeer.notifyReturnToGame();
        }
        Nextpeer.notifyNextpeerDisappear();
        finish();
    }
    
    // Events
    
    public void onEvent(final SignedOutEvent e) {
        // After the user confirms the alert, the gate closes with the SignOut reason and the
        // activity calls plain finish, without the appear or disappear notifications.
        DialogUtils.showAlertById(this, 
                0, 
                R.string.np__string_service_general_signed_out_text_key,
                0,
                0,
                new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        DisplayGate.getInstance().close(CloseReasons.CloseReason.SignOut, new DisplayGate.CloseCallback() {
                            @Override
                            public void allowToCloseApplication() {
                                finish();
                            }
                        });
                    }
                },
                null);
    }
    
    public void onEvent(final ShutdownEvent e) {
        // The shutdown event itself decides whether finishNextpeer also reports a return to the
        // game.
        DisplayGate.getInstance().close(CloseReasons.CloseReason.General, new DisplayGate.CloseCallback() {
            @Override
            public void allowToCloseApplication() {
                finishNextpeer(e.shouldReturnToGame());
            }
        });
    }
}
