/*
 * Builds a BookedTeeTime from the held tee time given at construction, adding only the reservation
 * id that is read from the booking response.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.model.BookedTeeTime;
import com.dalredex.lib.model.HeldTeeTime;

import org.json.JSONException;

import java.io.InputStream;

/**
 * Reads a booking answer: the held tee time with the reservation id the service assigned.
 */
public class BookedTeeTimeParser implements ResponseParser<BookedTeeTime> {

    /**
     * Supplies the tee time, the selected rate and the invoice; the response body adds nothing to
     * these.
     */
    private final HeldTeeTime heldTeeTime;

    public BookedTeeTimeParser(HeldTeeTime heldTeeTime) {
        this.heldTeeTime = heldTeeTime;
    }

    @Override
    public BookedTeeTime parse(InputStream in) throws JSONException {
        BookedTeeTime booked = new BookedTeeTime();
        booked.setTeeTime(heldTeeTime.getTeeTime());
        booked.setSelectedRate(heldTeeTime.getSelectedRate());
        booked.setInvoice(heldTeeTime.getInvoice());
        // getLong throws JSONException when ReservationID is missing or is not a number.
        booked.setReservationId(ParseUtil.readObject(in).getLong("ReservationID"));
        return booked;
    }
}
