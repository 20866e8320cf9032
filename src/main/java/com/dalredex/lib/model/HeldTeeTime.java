package com.dalredex.lib.model;

/** A selected tee time priced for a player count, ready for checkout. */
public class HeldTeeTime extends SelectedTeeTime {
    private static final long serialVersionUID = 1L;

    private Invoice invoice;

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }
}
