package com.pelverix.android.ui.tournaments;

/**
 * Hands the fragment whose lock countdown a {@link ResultsCountdownTimer} runs to that timer.
 */
final class CountdownOwner {

    final TournamentLoadingFragment fragment;

    CountdownOwner(final TournamentLoadingFragment fragment) {
        this.fragment = fragment;
    }
}
