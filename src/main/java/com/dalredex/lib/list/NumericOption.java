package com.dalredex.lib.list;

/**
 * An option with an integer value.
 */
public class NumericOption extends GenericOption<Integer> {

    public NumericOption(int value, String label) {
        super(value, label);
    }

    /**
     * The label is the number itself, e.g. "2031".
     */
    public NumericOption(int value) {
        this(value, Integer.toString(value));
    }
}
