/*
 * Uses the same running-total approach as the double version, but the totals are kept as floats
 * while the mean and standard deviation are returned as doubles. No values are stored, derived
 * figures are computed on each call, and reset restores the starting sentinels.
 */
package org.sytabex.android.math;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Running summary statistics (count, min, max, sum, last, mean and standard deviation)
 * over the values added so far.
 */
public class FloatDescriptiveStatistics
{
    /**
     * Prints at least one integer digit and up to three decimals, so 0.5 prints as 0.5 and 1.41421
     * as 1.414.
     */
    public final static String DEFAULT_FORMAT = "0.###";

    public final static NumberFormat FORMATTER = new DecimalFormat(DEFAULT_FORMAT);

    private long count = 0;
    private float min = Float.MAX_VALUE;
    private float max = -Float.MAX_VALUE;
    private float sum = 0;
    private float squares = 0;
    private float last = 0;

    public void reset()
    {
        sum = 0;
        squares = 0;
        count = 0;

        max = -Float.MAX_VALUE;
        min = Float.MAX_VALUE;

        last = 0;
    }

    public void addValue(float x)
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
        double result = 0;
        if (count > 0)
        {
            // Casting sum to double makes the division, and so the result, double precision.
            result = (double)sum / count;
        }
        return result;
    }

    public double getStdDev()
    {
        double result = 0;
        if (count > 1L)
        {
            // Squaring sum as a double keeps sum² from overflowing the float range. For 2 and 4
            // the variance is (20 - 36 / 2) / 1 = 2, giving about 1.414.
            result = Math.sqrt(Math.max(0, (squares - ((double)sum * sum) / count) / (count - 1L)));
        }
        return result;
    }

    public long getCount() {
        return count;
    }

    public float getSum() {
        return sum;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public float getLast() {
        return last;
    }

    @Override
    public String toString()
    {
        return "DescriptiveStatistics{" +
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
