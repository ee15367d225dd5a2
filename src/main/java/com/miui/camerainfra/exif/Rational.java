/*
 * Holds a fraction as two longs, built from parts, from an n/d string, or from a double scaled to
 * ten-thousandths.
 */
package com.miui.camerainfra.exif;

public class Rational {
    public final long numerator;
    public final long denominator;

    public Rational(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public Rational(String value) {
        // The -1 limit keeps empty pieces, so 3/ passes the count check and then fails in
        // parseLong, while 1/2/3 fails the count check.
        String[] data = value.split("/", -1);
        if (data.length == 2) {
            this.numerator = Long.parseLong(data[0]);
            this.denominator = Long.parseLong(data[1]);
        } else {
            throw new NumberFormatException("Rational String Error");
        }
    }

    public Rational(double value) {
        // The cast truncates and nothing is reduced: 0.5 becomes 5000/10000.
        this((long) (value * 10000), 10000);
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof Rational) {
            Rational mOb = (Rational) obj;
            // Fields are compared as stored, so 1/2 and 5000/10000 are not equal.
            return numerator == mOb.numerator && denominator == mOb.denominator;
        }
        return false;
    }

    public double calculate() {
        return (double) numerator / denominator;
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
