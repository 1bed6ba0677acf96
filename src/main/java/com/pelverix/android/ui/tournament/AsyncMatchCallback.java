package com.pelverix.android.ui.tournament;

import com.pelverix.android.match.MatchManager;
import com.pelverix.android.match.MatchId;
import com.pelverix.android.match.MatchResult;

/**
 * Forwards the result of creating an asynchronous match to a {@link QuickPlayLauncher.MatchIdCallback}.
 */
final class AsyncMatchCallback implements MatchManager.ResultCallback
{
    final QuickPlayLauncher.MatchIdCallback callback;

    AsyncMatchCallback(QuickPlayLauncher.MatchIdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure() {
        callback.onFailure();
    }

    @Override
    public void onSuccess(MatchResult result) {
        // The result is assumed to be a MatchId; any other subtype throws here. A null
        // result is reported as a failure.
        final MatchId matchResult = (MatchId) result;
        if (null != matchResult)
        {
            callback.onSuccess(Integer.valueOf(matchResult.getMatchId()));
        }
        else //no result, report a failure
        {
            callback.onFailure();
        }
    }
}
