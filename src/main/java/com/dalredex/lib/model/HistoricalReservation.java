/*
 * Holds one reservation from a customer's history as plain serializable data: its id, date and
 * time, facility and the invoice priced for it. Each field is stored and returned as given, with
 * no checks, and unset fields stay null or 0.
 */
package com.dalredex.lib.model;

import java.io.Serializable;
import java.util.Date;

/** A past or upcoming reservation from the customer's history. */
public class HistoricalReservation implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private Date dateTime;
    private Facility facility;
    private Invoice invoice;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Facility getFacility() {
        return facility;
    }

    public void setFacility(Facility facility) {
        this.facility = facility;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }
}
