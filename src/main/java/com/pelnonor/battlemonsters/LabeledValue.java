/*
 * Pairs a fixed text label with an integer value; both are set in the constructor and only read
 * afterwards.
 */
package com.pelnonor.battlemonsters;

public final class LabeledValue {
    String label;
    int value;

    public LabeledValue(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public final String getLabel() {
        return label;
    }

    public final int getValue() {
        return value;
    }
}
