/*
 * Pairs a tee time with the one rate picked for it. Nothing checks that the rate is among the tee
 * time's available rates, and either field may be null until set.
 */
package com.dalredex.lib.model;

import java.io.Serializable;

/** A tee time together with the rate the user picked. */
public class SelectedTeeTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private TeeTime teeTime;
    private TeeTimeRate selectedRate;

    public TeeTime getTeeTime() {
        return teeTime;
    }

    public void setTeeTime(TeeTime teeTime) {
        this.teeTime = teeTime;
    }

    public TeeTimeRate getSelectedRate() {
        return selectedRate;
    }

    public void setSelectedRate(TeeTimeRate selectedRate) {
        this.selectedRate = selectedRate;
    }
}
