/*
 * An immutable value that pairs a rate tag code with its description and an int resource id for
 * its icon, all fixed in the constructor. It defines no equals, so two tags with the same id are
 * still distinct objects.
 */
package com.dalredex.lib.model;

import java.io.Serializable;

/** A rate tag code with its description and icon resource. */
public class RateTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String description;
    private final int imageResourceId;

    public RateTag(String id, String description, int imageResourceId) {
        this.id = id;
        this.description = description;
        this.imageResourceId = imageResourceId;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }
}
