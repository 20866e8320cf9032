package com.dalredex.lib.list;

/**
 * A value paired with the label shown for it, e.g. in a spinner or list dialog.
 */
public class GenericOption<T> {
    private final T value;
    private final String label;

    public GenericOption(T value, String label) {
        this.value = value;
        this.label = label;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
