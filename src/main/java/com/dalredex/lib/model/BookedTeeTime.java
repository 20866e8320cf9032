package com.dalredex.lib.model;

/** A held tee time that was booked, with the reservation id the service assigned. */
public class BookedTeeTime extends HeldTeeTime {
    private static final long serialVersionUID = 1L;

    private long reservationId;

    public long getReservationId() {
        return reservationId;
    }

    public void setReservationId(long reservationId) {
        this.reservationId = reservationId;
    }
}
