package com.dalredex.lib.model;

import java.io.Serializable;

/** A state, province or county of a country: its code and display name. */
public class State implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public State(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
