package com.dalredex.lib.model;

import java.io.Serializable;

/** The discounted rate and invoice a promo code gives for a held tee time. */
public class PromoRate implements Serializable {
    private static final long serialVersionUID = 1L;

    private TeeTimeRate rate;
    private Invoice invoice;

    public TeeTimeRate getRate() {
        return rate;
    }

    public void setRate(TeeTimeRate rate) {
        this.rate = rate;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }
}
