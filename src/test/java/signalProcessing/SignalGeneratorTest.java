/*
 * Checks the chosen sample rate and the one-period sine buffer against a 4095-sample, 100000 S/s
 * limit, and the sine values of a known 1000 Hz wave.
 */
package signalProcessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.DoubleBuffer;

import org.junit.Test;

public class SignalGeneratorTest {

	@Test
	public void rateAndBufferStayWithinTheLimits() {
		assertEquals(100000, SignalGenerator.calcuclateMaxSampleSampleRate(4095, 100000, 1000));
		// At 10 Hz the full rate would need 10000 samples, so the 4095 cap wins: 4095 * 10 = 40950
		// S/s.
		assertEquals(40950, SignalGenerator.calcuclateMaxSampleSampleRate(4095, 100000, 10));
		// These frequencies do not divide the limits evenly; at 7000 Hz, 14 samples per period
		// give 98000 S/s.
		for (double frequency : new double[] { 0.3, 30, 7000 }) {
			int rate = SignalGenerator.calcuclateMaxSampleSampleRate(4095, 100000, frequency);
			DoubleBuffer buffer = SignalGenerator.sinewave(1, 0, frequency, rate, 0);
			assertTrue(frequency + " Hz: " + rate, rate <= 100000);
			assertTrue(frequency + " Hz: " + buffer.capacity(), buffer.capacity() <= 4095);
		}
	}

	@Test
	public void sinewaveHoldsOnePeriod() {
		DoubleBuffer buffer = SignalGenerator.sinewave(2, 1, 1000, 100000, 0);
		assertEquals(100, buffer.capacity());
		assertEquals(100, buffer.position());
		assertEquals(1, buffer.get(0), 1e-9);
		assertEquals(3, buffer.get(25), 1e-9);
		assertEquals(-1, buffer.get(75), 1e-9);
	}
}
