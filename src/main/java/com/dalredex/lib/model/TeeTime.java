/*
 * Models a tee time at a facility: its date and time, currency code, the player counts it can be
 * booked for, and the rates it offers. The nested PlayersAllowed normalizes its counts once, in
 * the constructor, into a sorted array without duplicates. Its check, minimum, equals, hashCode
 * and toString all rely on that order.
 */
package com.dalredex.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** A tee time at a facility, with the player counts it allows and its available rates. */
public class TeeTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private Facility facility;
    private Date dateTime;
    private String currencyCode;
    private PlayersAllowed playersAllowed;
    /**
     * Initialized here and never replaced, since there is no setter; callers add or remove rates
     * through the list the getter returns.
     */
    private List<TeeTimeRate> availableRates = new ArrayList<TeeTimeRate>();

    public Facility getFacility() {
        return facility;
    }

    public void setFacility(Facility facility) {
        this.facility = facility;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public PlayersAllowed getPlayersAllowed() {
        return playersAllowed;
    }

    public void setPlayersAllowed(PlayersAllowed playersAllowed) {
        this.playersAllowed = playersAllowed;
    }

    /** Never null; empty when no rates are known. */
    public List<TeeTimeRate> getAvailableRates() {
        return availableRates;
    }

    /**
     * The player counts a tee time can be booked for. Counts are kept sorted without duplicates,
     * so (3, 1, 3) equals (1, 3) and prints as "1, 3".
     */
    public static class PlayersAllowed implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int[] counts;

        public PlayersAllowed(int... counts) {
            // Cloning keeps later changes to the caller's array from reaching this object; a null
            // argument becomes an empty set of counts.
            int[] sorted = counts != null ? counts.clone() : new int[0];
            Arrays.sort(sorted);
            // Compacts in place: size counts the distinct values kept so far, and a value is
            // copied only when it differs from the last one kept, which works because the array is
            // sorted. For (3, 1, 3) the sorted array is (1, 3, 3); this keeps 1 and 3, and size
            // ends at 2.
            int size = 0;
            for (int count : sorted) {
                if (size == 0 || sorted[size - 1] != count) {
                    sorted[size++] = count;
                }
            }
            this.counts = Arrays.copyOf(sorted, size);
        }

        public boolean check(int count) {
            // Binary search needs the sorted array the constructor builds; a non-negative index
            // means the count is allowed.
            return Arrays.binarySearch(counts, count) >= 0;
        }

        /** The smallest allowed count, or 0 when none is allowed. */
        public int getMinimum() {
            return counts.length > 0 ? counts[0] : 0;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PlayersAllowed && Arrays.equals(counts, ((PlayersAllowed) other).counts);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(counts);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (int count : counts) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(count);
            }
            return builder.toString();
        }
    }
}
