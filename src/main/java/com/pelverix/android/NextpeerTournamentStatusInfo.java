/*
 * Holds the result list it is given; no sorting happens here, so the order is whatever the caller
 * supplied.
 */
package com.pelverix.android;

import java.util.List;

public final class NextpeerTournamentStatusInfo {
    
    public final List<NextpeerTournamentPlayerResult> sortedResults;
    
    public NextpeerTournamentStatusInfo(List<NextpeerTournamentPlayerResult> sortedResults) {
        this.sortedResults = sortedResults;
    }
    
}
