/*
 * Adapts a TournamentListener so that each of its callbacks runs on the thread of a given Handler
 * instead of the caller's thread. Each method copies its arguments into final locals, wraps the
 * forwarding call in a Runnable and posts it, then returns without waiting. Handler runs posted
 * Runnables one at a time in posting order, so the wrapped listener sees events in the order they
 * were raised, only later and on the handler's thread. No state is kept beyond the two fields, and
 * no event is filtered, merged or changed.
 */
package com.pelverix.android.tournament;

import android.os.Handler;

import java.util.List;

/**
 * Posts every event to the given handler's thread before passing it on to the wrapped listener.
 */
public final class HandlerTournamentListener implements TournamentListener {

    /**
     * The delegate that receives each forwarded event, and it is only called from inside a posted
     * Runnable.
     */
    private final TournamentListener listener;
    /**
     * Decides the thread: the delegate runs on the thread whose Looper this handler belongs to.
     */
    private final Handler handler;

    /**
     * Neither argument is checked. A null handler fails at the first event call, but a null
     * listener fails only later, inside the posted Runnable on the handler's thread.
     */
    public HandlerTournamentListener(TournamentListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void onConnected() {
        // post returns at once, so onConnected here finishes before the delegate's onConnected has
        // run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    @Override
    public final void onError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    @Override
    public final void onSessionClosed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionClosed();
            }
        });
    }

    @Override
    public final void onRoomDetails(final String roomId, final List<TournamentPlayer> playerDetails) {
        // The list reference itself is captured, not a copy, so changes the caller makes to it
        // before the Runnable runs are seen by the delegate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRoomDetails(roomId, playerDetails);
            }
        });
    }

    @Override
    public final void onPlayerJoined(final TournamentPlayer player) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayerJoined(player);
            }
        });
    }

    @Override
    public final void onPlayerLeft(final TournamentPlayer player) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayerLeft(player);
            }
        });
    }

    @Override
    public final void onRoomLocked(final int timeout) {
        // The int is copied into the Runnable, so the delegate gets the value as it was at call
        // time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRoomLocked(timeout);
            }
        });
    }

    @Override
    public final void onRoomLockCanceled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRoomLockCanceled();
            }
        });
    }

    @Override
    public final void onRandomSeed(final int randomSeed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRandomSeed(randomSeed);
            }
        });
    }

    @Override
    public final void onGameStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGameStarted();
            }
        });
    }

    @Override
    public final void onLocalFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocalFinished();
            }
        });
    }

    @Override
    public final void onGameFinished(final List<TournamentPlayer> playerDetails) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGameFinished(playerDetails);
            }
        });
    }

    @Override
    public final void onTcpBroadcast(final byte[] message, final String userId) {
        // The byte array is captured by reference, so the bytes the delegate reads are whatever
        // the array holds when the Runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTcpBroadcast(message, userId);
            }
        });
    }

    @Override
    public final void onUdpBroadcast(final byte[] message, final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUdpBroadcast(message, userId);
            }
        });
    }

    @Override
    public final void onPlayersUpdated(final List<TournamentPlayerUpdate> playerDetails) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayersUpdated(playerDetails);
            }
        });
    }

    @Override
    public final void onSyncEvent(final String syncEvent, final SyncEventReason reason) {
        // A null reason, which SyncEventReason.fromCode yields for an unknown code, is passed
        // through unchanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncEvent(syncEvent, reason);
            }
        });
    }

    @Override
    public final void onPlayerUpdated(final TournamentPlayer player) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayerUpdated(player);
            }
        });
    }

}
