package com.dalredex.lib.model;

import java.util.ArrayList;

/** Tee times found by a search; limitReached tells that the service capped the results. */
public class TeeTimeList extends ArrayList<TeeTime> {
    private static final long serialVersionUID = 1L;

    private boolean limitReached;

    public boolean isLimitReached() {
        return limitReached;
    }

    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }
}
