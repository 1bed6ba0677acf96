package com.pelverix.android.ui.tournament;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.R;
import com.pelverix.android.callbacks.ChallengeInfo;
import com.pelverix.android.callbacks.JoinRequest;
import com.pelverix.android.callbacks.JoinRequest.RequestType;
import com.pelverix.android.callbacks.ProtocolMode;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.events.BuddiesChallengeEvent;
import com.pelverix.android.match.MatchManager;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.common.DialogHost;
import com.pelverix.android.ui.common.DialogUtils;
import com.pelverix.android.ui.common.FullscreenProgressDialog;
import com.pelverix.android.ui.registration.RegistrationLauncher;
import com.pelverix.android.ui.tournaments.TournamentLoadingFragment;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for picking a tournament and launching quick-play challenges.
 */
public final class QuickPlayLauncher {

    /**
     * Callback for the creation of a match.
     */
    interface MatchIdCallback {
        /**
         * Match has been created.
         * @param id The match's id.
         */
        void onSuccess(Integer id);

        /**
         * Failed to create match.
         */
        void onFailure();
    }
    /**
     * Internal callback for {@link #pickTournament(Fragment, SelectionCallback)}.
     */
    private static interface SelectionCallback {
        /**
         * Called when a tournament to launch has been selected.
         *
         * @param game The game which has been selected.
         */
        <T extends Fragment & DialogHost> void onSelected(T activity, ChallengeInfo game);
    }

    /**
     * Launches a quick-play challenge in a random tournament.
     *
     * If more than one tournament is supported, a dialog will prompt the user
     * to choose which one to play.
     * 
     * @param fragment
     *          A fragment able to open a dialog should more than one tournament be available.
     */
    public static <T extends Fragment & DialogHost> void launch(final T fragment)
    {

        // The challenge is left unset here and filled in once a tournament is picked.
        final JoinRequest request = new JoinRequest();
        request.type = RequestType.Random;

        // If no tournaments are supported, pickTournament returns without calling back, so nothing
        // is launched.
        pickTournament(fragment, new SelectionCallback()
        {
            @Override
            public <Y extends Fragment & DialogHost> void onSelected(Y activity, ChallengeInfo game) {
                request.challenge = game;

                startRequest(activity, request, null, null);
            }
        });
    }

    /**
     * Launches a quick-play challenge against the given buddies.
     *
     * @param buddies       Nextpeer ids of the buddies the user wishes to play against.
     * @param fragment
     *          A fragment able to open a dialog should more than one tournament be available.
     */
    public static <T extends Fragment & DialogHost> void launch(T fragment, final ArrayList<String> buddies) {
        createBuddiesRequest(fragment, buddies, null, null);
    }

    /**
     * Launches a quick-play challenge against the given buddies.
     *
     * @param buddies       Nextpeer ids of the buddies the user wishes to play against.
     * @param gameSeed      The game seed.
     * @param reference     The reference.
     * @param fragment
     *          A fragment able to open a dialog should more than one tournament be available.
     */
    public static <T extends Fragment & DialogHost> void launch(T fragment, final ArrayList<String> buddies, Integer gameSeed, String reference) {
        createBuddiesRequest(fragment, buddies, gameSeed, reference);
    }

    /**
     * Create a buddies quick join request.
     * @param fragment The fragment.
     * @param buddies The buddies.
     * @param gameSeed The game seed.
     * @param reference The reference.
     * @param <T> Fragment type.
     */
    private static <T extends Fragment & DialogHost> void createBuddiesRequest(T fragment, ArrayList<String> buddies, Integer gameSeed, String reference) {
        final JoinRequest request = new JoinRequest();
        request.type = RequestType.Buddies;
        request.buddyIds = buddies;
        // A null challenge makes handleRequest prompt for a tournament. The match id is filled in
        // after the match is created.
        request.challenge = null;
        request.matchId = null;
        handleRequest(fragment, request, gameSeed, reference);
    }

    /**
     * Launch a quick-play challenge described by a {@link com.pelverix.android.callbacks.JoinRequest}.
     *
     * @param request       The request.
     * @param fragment
     *          A fragment able to open a dialog should more than one tournament be available.
     */
    public static <T extends Fragment & DialogHost> void launch(T fragment, final JoinRequest request) {
        handleRequest(fragment, request, null, null);
    }

    /**
     * Handles a tournament request.
     * @param request The request.
     */
    private static <T extends Fragment & DialogHost> void handleRequest(final T fragment, final JoinRequest request, final Integer gameSeed, final String reference)
    {

        // A null request is ignored without feedback to the user.
        if (null == request) {
            return;
        }

        boolean selfInvite = false;
        // Every buddy id must be non-null. Any id equal to the current user's id aborts with an
        // alert before a match is created.
        if (null != request.buddyIds) {
            for (String id : request.buddyIds) {
                if (id.equals(UserManager.getInstance().getSettings().userDetails.userId)) {
                    selfInvite = true;
                    break;
                }
            }
        }

        if (selfInvite) {
            DialogUtils.showAlertById(fragment.getActivity(), 0, R.string.np__string_service_challenges_status_self_invite_creation_failure_label_key, 0, 0, null, null);
            return;
        }

        // This mutates the caller's request. Buddies and async requests later receive a freshly
        // created match id; other types open loading with no match id.
        request.matchId = null; //ignore any given match id when creating requests.

        // A preset challenge skips the picker. Otherwise the picked game is written into the
        // caller's request.
        if (null != request.challenge) {
            startRequest(fragment, request, gameSeed, reference);
        }
        else { //should prompt the user to select a league, since one wasn't supplied:
            pickTournament(fragment, new SelectionCallback()
            {
                @Override
                public <Y extends Fragment & DialogHost> void onSelected(Y fragment, ChallengeInfo game) {
                    request.challenge = game;

                    startRequest(fragment, request, gameSeed, reference);
                }
            });
        }
    }

    /**
     * Joins an existing challenge, received by callback.
     * @param request
     *          The request.
     * @param fragment
     *          The fragment launching this action.
     */
    public static <T extends Fragment & DialogHost> void joinChallenge(final T fragment, final JoinRequest request)
    {
        // Unlike launch, this keeps the request's match id and opens loading directly, without
        // creating a match. The request must not be null.
        if (null == request.challenge)
        {
            NPLog.e("Could not join a challenge without a valid tournament game. Abort!");
            return;
        }

        ChallengeInfo challenge = request.challenge;

        List<ChallengeInfo> tournaments = UserManager.getInstance().getSettings().gameDetails.getSupportedTournaments();

        boolean supported = false;

        if (tournaments != null)
        {
            for (ChallengeInfo c : tournaments)
            {
                // A tournament is supported only when its internal id matches one in the supported
                // list. A null list means unsupported.
                if (c.getInternalId() == challenge.getInternalId())
                {
                    supported = true;
                    break;
                }
            }
        }

        if (supported)
        {
            openTournamentLoading(fragment, request);
        }
        else
        {
            // The game's own message takes precedence. A null or empty message falls back to the
            // built-in text.
            String message = Nextpeer.getNextpeerListener().onNotSupportsTournamentMessageWithId(challenge.getTournamentId());

            FragmentActivity activity = fragment.getActivity();
            if(TextUtils.isEmpty(message)) {
                message = StringLookup.getFormatted(R.string.np__string_service_challenges_alerts_game_mode_not_supported_msg_label_key);
            }
            DialogUtils.showAlert(activity, null, message, 0, 0, null, null);
        }
    }

    /**
     * Starts a request whose challenge has already been chosen.
     * @param request The request.
     */
    private static <T extends Fragment & DialogHost> void startRequest(final  T fragment, final JoinRequest request, final Integer gameSeed, final String reference)
    {
        if (request == null) {
            return;
        }

        // Buddies requests always create a match first, whatever the protocol mode, with a
        // progress dialog shown until the callback arrives.
        if (request.type == RequestType.Buddies)
        {
            //first, create & wait for a valid match:
            final FragmentActivity activity = fragment.getActivity();
            final FullscreenProgressDialog progress = DialogUtils.showProgressDialogRes(activity, R.string.np__string_service_challenges_status_creating_label_key);
            final ChallengeInfo challenge = request.challenge;
            final ArrayList<String> buddyIds = request.buddyIds;

            // How to handle the callback of creating a match.
            MatchIdCallback callback = new MatchIdCallback() {
                @Override
                public void onSuccess(Integer id) {
                    progress.dismiss();
                    request.matchId = id;
                    openTournamentLoading(fragment, request);
                }

                @Override
                public void onFailure() {
                    progress.dismiss();
                    DialogUtils.showAlertById(activity, 0, R.string.np__string_service_challenges_status_creation_failed_label_key , 0, 0, null, null);
                }
            };

            // The challenge is non-null here, since it was either supplied by the caller or filled
            // in by pickTournament.
            MatchManager.getInstance().createMatch(buddyIds, challenge.getInternalId(), gameSeed, reference, new BuddiesMatchCallback(callback));
        }
        else if (request.challenge.getProtocolMode().equals(ProtocolMode.NPAsyncMode))
        {
            // Async matches need a registered user. Sign-up continues only on CONFIRMED; any other
            // result drops the launch silently.
            if (Backend.getInstance().getFacade().isSessionValid())
            {

                createAsyncMatch(fragment, request);
            }
            else
            {
                RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.ASYNC_CHALLENGE, fragment, new RegistrationLauncher.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == ConfirmResults.CONFIRMED) { //continue only on a confirmed result.
                            createAsyncMatch(fragment, request);
                        }
                    }
                });
            }
        }
        else
        {
            // All other protocol modes open loading directly, without a match id.
            openTournamentLoading(fragment, request);
        }
    }

    /**
     * Creates a match for an asynchronous challenge.
     */
    private static <T extends Fragment & DialogHost> void createAsyncMatch(final T fragment, final JoinRequest request)
    {
        // No progress dialog is shown while the async match is created, unlike the buddies path.
        ChallengeInfo challenge = request.challenge;

        MatchIdCallback callback = new MatchIdCallback() {
            @Override
            public void onSuccess(Integer id) {
                request.matchId = id;

                openTournamentLoading(fragment, request);
            }

            @Override
            public void onFailure() {
                DialogUtils.showAlertById(fragment.getActivity(), 0, R.string.np__string_service_challenges_status_async_creation_failed_label_key, 0, 0, null, null);
            }
        };
        MatchManager.getInstance().createRandomMatch(challenge.getInternalId(), new AsyncMatchCallback(callback));

    }

    /**
     * Opens tournament loading dialog given a request which has been processed already to point to a specific challenge.
     * @param request The request.
     */
    private static <T extends Fragment & DialogHost> void openTournamentLoading(final T fragment, final JoinRequest request)
    {
        if (request.type == RequestType.Buddies) {
            // The buddies event is posted before the loading dialog opens.
            EventBus.getDefault().post(new BuddiesChallengeEvent());
        }

        TournamentLoadingFragment dialog = new TournamentLoadingFragment();
        // The request travels to the loading fragment through its arguments bundle.
        Bundle arguments = TournamentLoadingFragment.putTournamentGameInBundle(request, new Bundle());
        dialog.setArguments(arguments);

        fragment.openDialog(dialog, "TournamentLoading", null);
    }

    /**
     * Opens the tournament selection, or if there's only a single tournament available, calls back with it.
     * @param callback How to handle the callback.
     */
    private static <T extends Fragment & DialogHost> void pickTournament(final T fragment, final SelectionCallback callback)
    {
        List<ChallengeInfo> tournaments = UserManager.getInstance().getSettings().gameDetails.getSupportedTournaments();

        // An empty or missing list ends the flow without a callback or a message.
        if (tournaments == null || tournaments.size() <= 0) {
            return;
        }
        else if (tournaments.size() > 1)
        {
            TournamentSelectorDialog dialog = new TournamentSelectorDialog(new TournamentSelectorDialog.OnTournamentSelectedListener()
            {
                @Override
                public void onTournamentSelected(TournamentSelectorDialog dialog, ChallengeInfo game) {
                    // The selector dialog, not the original fragment, becomes the host for every
                    // later dialog. The selector itself is not dismissed here.
                    callback.onSelected(dialog, game);
                }
            });

            fragment.openDialog(dialog, "TournamentSelector", null);
        }
        else
        {
            // With exactly one tournament, the callback runs at once on the caller's fragment and
            // no dialog is shown.
            ChallengeInfo theGame = tournaments.get(0);
            callback.onSelected(fragment, theGame);
        }
    }

}
