/*
 * Integer helpers for wrapping a value into a range and computing a GCD, plus 2-D vector distance,
 * dot, determinant and signed angle.
 */
package com.miui.extraphoto.common.utils;

public abstract class MathUtils {

    /**
     * Example: (-1, 4) gives (-1 % 4 + 4) % 4 = 3; a b of 0 returns a unchanged.
     */
    public static int positiveModule(int a, int b) {
        return b == 0 ? a : (a % b + b) % b;
    }

    /**
     * Euclid's algorithm; a zero divisor throws ArithmeticException.
     */
    public static int findMaximumCommonDivisor(int dividend, int divisor) {
        while (true) {
            int mod = dividend % divisor;
            if (mod == 0) {
                return divisor;
            }
            dividend = divisor;
            divisor = mod;
        }
    }

    /**
     * Example: 370 in [0, 360) gives 10, and -10 gives 350; start equal to end throws
     * ArithmeticException.
     */
    public static int moduloToRange(int value, int start, int end) {
        int length = end - start;
        return ((value - start) % length + length) % length + start;
    }

    public static double dst(double x1, double y1, double x2, double y2) {
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Signed angle in radians from the first vector to the second, within [-π, π]; (1,0) to (0,1)
     * gives det 1 and dot 0, so π/2.
     */
    public static double angle(double x1, double y1, double x2, double y2) {
        double dot = dot(x1, y1, x2, y2);
        double det = det(x1, y1, x2, y2);
        return Math.atan2(det, dot);
    }

    public static double det(double x1, double y1, double x2, double y2) {
        return x1 * y2 - x2 * y1;
    }

    public static double dot(double x1, double y1, double x2, double y2) {
        return x1 * x2 + y1 * y2;
    }
}
