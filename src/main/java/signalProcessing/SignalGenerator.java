package signalProcessing;

import java.nio.DoubleBuffer;

/**
 * Builds the sample buffers that the analog outputs loop on.
 *
 */
public class SignalGenerator {

	/**
	 * Calculates the sample rate for a buffer that holds one whole period of a signal, with as many
	 * samples per period as fit in maxSamples without passing maxSampleRate.
	 * @param maxSamples the most samples a buffer may hold
	 * @param maxSampleRate the highest sample rate in S/s
	 * @param frequency the frequency of the signal in Hz
	 * @return the sample rate in S/s, rounded down
	 */
	public static int calcuclateMaxSampleSampleRate(int maxSamples, int maxSampleRate, double frequency) {
		// Whole samples per period, capped by the buffer. For example, at 10 Hz, 100000 / 10 gives
		// 10000 samples, which is capped to 4095.
		double samplesPerPeriod = Math.min(maxSamples, Math.floor(maxSampleRate / frequency));
		// Rounding down keeps round(rate / frequency) at most samplesPerPeriod. For example, at
		// 0.3 Hz, 4095 * 0.3 = 1228.5 becomes 1228, and sinewave then makes 4093 samples.
		return (int) (samplesPerPeriod * frequency);
	}

	/**
	 * Builds one period of a sine wave. The buffer is filled with put() and left at its end, so
	 * position() and capacity() both give the sample count.
	 * @param amplitude the amplitude of the signal in V
	 * @param offset the offset of the signal in V
	 * @param frequency the frequency of the signal in Hz
	 * @param samplerate the sample rate in S/s
	 * @param phase the phase of the first sample in radians
	 * @return a buffer with round(samplerate / frequency) samples
	 */
	public static DoubleBuffer sinewave(double amplitude, double offset, double frequency, int samplerate, double phase) {
		// With frequency 0 and rate 0, the division gives NaN, which Math.round turns into 0, so
		// the buffer is empty.
		int samples = (int) Math.round(samplerate / frequency);
		DoubleBuffer buffer = DoubleBuffer.allocate(samples);
		// i runs to samples - 1, so a looped buffer doesn't repeat the first sample of the period.
		for (int i = 0; i < samples; i++)
			buffer.put(offset + amplitude * Math.sin(2 * Math.PI * frequency * i / samplerate + phase));
		return buffer;
	}
}
