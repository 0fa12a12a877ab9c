/*
 * Keeps only running totals, so each addValue call does a fixed amount of work and no values are
 * stored. Mean and standard deviation are worked out again from the sum, the sum of squares and
 * the count each time they are asked for. reset puts every field back to its starting value.
 */
package org.sytabex.android.math;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Running summary statistics (count, min, max, sum, last, mean and standard deviation)
 * over the values added so far.
 */
public class DoubleDescriptiveStatistics
{
    /**
     * Shows up to five decimals and drops trailing zeros, so 1.50 prints as 1.5.
     */
    public final static String DEFAULT_FORMAT = "######0.#####";

    public final static NumberFormat FORMATTER = new DecimalFormat(DEFAULT_FORMAT);

    private long count = 0;
    /**
     * Min and max start at opposite extremes so the first value added replaces both. Until then
     * getMin and getMax return these sentinels.
     */
    private double min = Double.MAX_VALUE;
    private double max = -Double.MAX_VALUE;
    private double sum = 0;
    private double squares = 0;
    private double last = 0;

    public void reset()
    {
        sum = 0;
        squares = 0;
        count = 0;

        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;

        last = 0;
    }

    public void addValue(double x)
    {
        sum += x;
        squares += x * x;
        min = (x < min) ? x : min;
        max = (x > max) ? x : max;
        last = x;

        ++count;

        // Start over if the sum of squares has turned negative.
        if (squares < 0)
        {
            reset();
        }
    }

    public double getMean()
    {
        // With no values the mean is 0 instead of a division by zero.
        double result = 0;
        if (count > 0)
        {
            result = sum / count;
        }
        return result;
    }

    public double getStdDev()
    {
        double result = 0;
        if (count > 1L)
        {
            // Sample variance from the totals is (squares - sum² / n) / (n - 1). For 1, 2 and 3
            // this is (14 - 12) / 2 = 1, so the result is 1. Clamping at zero keeps a tiny
            // negative rounding error away from sqrt.
            result = Math.sqrt(Math.max(0, (squares - (sum * sum) / count) / (count - 1L)));
        }
        return result;
    }

    public long getCount() {
        return count;
    }

    public double getSum() {
        return sum;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public double getLast() {
        return last;
    }

    @Override
    public String toString()
    {
        return "DoubleDescriptiveStatistics{" +
                "sum=" + sum +
                "\n, min=" + min +
                "\n, max=" + max +
                "\n, last=" + last +
                "\n, squares=" + squares +
                "\n, count=" + count +
                "\n, mean=" + FORMATTER.format(getMean()) +
                "\n, dev=" + FORMATTER.format(getStdDev()) +
                "\n}";
    }

}
