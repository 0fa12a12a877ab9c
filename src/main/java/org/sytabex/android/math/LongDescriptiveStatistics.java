/*
 * Integer variant of the running statistics. Sum, sum of squares, min, max and last stay exact
 * longs, while the mean and standard deviation are computed in double when asked for. Only the
 * totals are kept, and reset returns every field to its initial value.
 */
package org.sytabex.android.math;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Running summary statistics (count, min, max, sum, last, mean and standard deviation)
 * over the values added so far.
 */
public class LongDescriptiveStatistics
{
    public final static String DEFAULT_FORMAT = "0.###";

    public final static NumberFormat FORMATTER = new DecimalFormat(DEFAULT_FORMAT);

    private long count = 0;
    /**
     * Before any value, getMin returns Long.MAX_VALUE and getMax returns Long.MIN_VALUE. The first
     * addValue replaces both.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private long sum = 0;
    private long squares = 0;
    private long last = 0;

    public void reset()
    {
        sum = 0;
        squares = 0;
        count = 0;

        max = Long.MIN_VALUE;
        min = Long.MAX_VALUE;

        last = 0;
    }

    public void addValue(long x)
    {
        sum += x;
        squares += x * x;
        min = (x < min) ? x : min;
        max = (x > max) ? x : max;
        last = x;

        ++count;

        // Start over once the sum of squares has overflowed.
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
            // Without the cast, sum / count would be integer division, giving 1 instead of 1.5 for
            // the values 1 and 2.
            result = (double)sum / count;
        }
        return result;
    }

    public double getStdDev()
    {
        double result = 0;
        if (count > 1L)
        {
            // sum is squared as a double so sum² cannot overflow a long. For 1 and 3 the variance
            // is (10 - 16 / 2) / 1 = 2, and the result is about 1.414.
            result = Math.sqrt(Math.max(0, (squares - ((double)sum * sum) / count) / (count - 1L)));
        }
        return result;
    }

    public long getCount() {
        return count;
    }

    public long getSum() {
        return sum;
    }

    public long getMax() {
        return max;
    }

    public long getMin() {
        return min;
    }

    public long getLast() {
        return last;
    }

    @Override
    public String toString()
    {
        return "LongDescriptiveStatistics{" +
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
