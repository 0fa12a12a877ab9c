/*
 * Exercises the double, float and long running-statistics classes: count, mean, sample standard
 * deviation (divided by n − 1), min, max, last value and reset.
 */
package org.sytabex.android.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

	@Test
	public void doubleMeanSampleDeviationExtremesAndReset() {
		DoubleDescriptiveStatistics s = new DoubleDescriptiveStatistics();
		// A single value gives a deviation of 0 rather than a division by n − 1 = 0.
		s.addValue(7.5);
		assertEquals(0.0, s.getStdDev(), 0.0);
		s.reset();
		assertEquals(0.0, s.getMean(), 0.0);
		s.addValue(-2);
		s.addValue(-4);
		s.addValue(-6);
		assertEquals(3, s.getCount());
		assertEquals(-4.0, s.getMean(), 1e-12);
		// Worked: the mean is −4 and the squared distances are 4 + 0 + 4 = 8; divided by n − 1 = 2
		// that gives 4, whose root is 2.
		assertEquals(2.0, s.getStdDev(), 1e-12);
		assertEquals(-6.0, s.getMin(), 0.0);
		assertEquals(-2.0, s.getMax(), 0.0);
		assertEquals(-6.0, s.getLast(), 0.0);
	}

	@Test
	public void floatMeanSampleDeviationExtremesAndReset() {
		FloatDescriptiveStatistics s = new FloatDescriptiveStatistics();
		s.addValue(100f);
		s.reset();
		s.addValue(1f);
		s.addValue(2f);
		s.addValue(3f);
		assertEquals(2.0, s.getMean(), 1e-6);
		assertEquals(1.0, s.getStdDev(), 1e-6);
		assertEquals(1f, s.getMin(), 0f);
		assertEquals(3f, s.getMax(), 0f);
		// a steady sensor: rounding must not turn the zero deviation into NaN
		s.reset();
		for (int i = 0; i < 60; i++) s.addValue(48.3f);
		assertEquals(0.0, s.getStdDev(), 1e-6);
	}

	@Test
	public void longMeanSampleDeviationExtremesResetAndOverflow() {
		LongDescriptiveStatistics s = new LongDescriptiveStatistics();
		s.addValue(1);
		s.addValue(2);
		assertEquals(1.5, s.getMean(), 0.0);
		s.addValue(4);
		// Worked: the sum is 7 and the sum of squares 21; (21 − 49/3) / 2 = 7/3, and the deviation
		// is its root.
		assertEquals(Math.sqrt(7.0 / 3.0), s.getStdDev(), 1e-12);
		assertEquals(1, s.getMin());
		assertEquals(4, s.getMax());
		// 4e9 squared wraps past Long.MAX_VALUE: the statistics start over
		s.addValue(4000000000L);
		// The value that overflowed is dropped as well, so the count is 0 and the next value alone
		// sets min and max.
		assertEquals(0, s.getCount());
		assertEquals(0.0, s.getMean(), 0.0);
		s.addValue(-3);
		assertEquals(-3, s.getMin());
		assertEquals(-3, s.getMax());
		// a steady sensor: rounding must not turn the zero deviation into NaN
		s.reset();
		for (int i = 0; i < 3; i++) s.addValue(1000000042L);
		assertEquals(0.0, s.getStdDev(), 0.0);
	}
}
