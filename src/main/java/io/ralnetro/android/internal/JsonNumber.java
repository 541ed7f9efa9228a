package io.ralnetro.android.internal;

import java.math.BigDecimal;

/**
 * A JSON number kept as its literal text; the numeric values are parsed from that text on demand.
 */
public final class JsonNumber extends Number {

    private final String value;

    public JsonNumber(final String value) {
        this.value = value;
    }

    @Override
    public final int intValue() {
        // Narrowed from the long value, so a fraction is dropped ("2.50" gives 2).
        return (int)longValue();
    }

    @Override
    public final long longValue() {
        return new BigDecimal(value).longValue();
    }

    @Override
    public final float floatValue() {
        return Float.parseFloat(value);
    }

    @Override
    public final double doubleValue() {
        return Double.parseDouble(value);
    }

    @Override
    public final boolean equals(final Object obj) {
        // Compared by text, so "2.5" and "2.50" are different numbers.
        return this == obj || obj instanceof JsonNumber && value.equals(((JsonNumber)obj).value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return value;
    }

}
