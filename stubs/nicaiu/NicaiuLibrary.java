/*
 * Stand-in for the NI-DAQmx driver library (nicaiu) and its board, which can't be had here.
 * It is a plain simulated board, not the driver: it keeps tasks, channels, sample clocks and
 * everything written, answers a bad task handle, a board that isn't connected or a value out of
 * range with a negative status and a message, and logs what the board puts out.
 * The connected boards are named by the system property nicaiu.devices, e.g. Dev1,Dev2.
 */
package nicaiu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bridj.Pointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NicaiuLibrary {
	static Logger logger = LoggerFactory.getLogger(NicaiuLibrary.class);

	private final static int INVALID_TASK = -1;
	private final static int UNKNOWN_CHANNEL = -2;
	private final static int OUT_OF_RANGE = -3;
	private final static int BUFFER_TOO_SMALL = -4;

	private final static int LINES_OF_PORT0 = 8; // port0/line0:7

	/**
	 * A task of the simulated board: its channels, sample clock and state.
	 */
	public static class Task {
		final List<String> channels = new ArrayList<>();
		final List<double[]> ranges = new ArrayList<>(); // min and max of each analog channel
		/** Sample clock rate in S/s, 0 while the task is untimed. */
		public double rate;
		/** Samples per channel of the sample clock's buffer. */
		public long samplesPerChannel;
		/** True from start to stop. */
		public boolean running;
	}

	/** Every value written to each analog output, by physical channel, in order. */
	public final static Map<String, List<Double>> analogWritten = new HashMap<>();
	/** Every sample written to each digital line channel: one byte per line, 0 or 1, line 0 first. */
	public final static Map<String, List<byte[]>> linesWritten = new HashMap<>();

	private final static Map<Long, Task> tasks = new HashMap<>();
	private static long nextHandle = 1;
	private static String lastError = "";

	/**
	 * @param channel a physical channel, e.g. Dev1/ao0
	 * @return the task that holds the channel and is not cleared, or null
	 */
	public static Task taskOf(String channel) {
		for (Task task : tasks.values())
			if (task.channels.contains(channel))
				return task;
		return null;
	}

	public static int DAQmxGetSysDevNames(Pointer<Byte> data, int bufferSize) {
		String names = deviceNames();
		if (bufferSize == 0)
			return names.length() + 1; // the size the names need, with the terminating zero
		if (names.length() >= bufferSize)
			return error(BUFFER_TOO_SMALL, "The device names '" + names + "' need " + (names.length() + 1)
					+ " bytes, the buffer holds " + bufferSize);
		data.setCString(names);
		return 0;
	}

	public static int DAQmxGetExtendedErrorInfo(Pointer<Byte> errorString, int bufferSize) {
		// Here a bufferSize of 0 makes substring throw, unlike the real DAQmxGetExtendedErrorInfo,
		// which returns the size the message needs.
		errorString.setCString(lastError.substring(0, Math.min(lastError.length(), bufferSize - 1)));
		return 0;
	}

	public static int DAQmxCreateTask(Pointer<Byte> taskName, Pointer<Pointer<?>> taskHandle) {
		long handle = nextHandle++;
		tasks.put(handle, new Task());
		taskHandle.setPointer(Pointer.pointerToAddress(handle));
		return 0;
	}

	public static int DAQmxCreateAOVoltageChan(Pointer<?> taskHandle, Pointer<Byte> physicalChannel,
			Pointer<Byte> nameToAssignToChannel, double minVal, double maxVal, int units, Pointer<?> customScaleName) {
		Task task = task(taskHandle);
		String channel = physicalChannel.getCString();
		if (task == null)
			return invalidTask(taskHandle);
		if (!connected(channel, "ao0", "ao1"))
			return unknownChannel(channel);
		task.channels.add(channel);
		task.ranges.add(new double[] { minVal, maxVal });
		return 0;
	}

	public static int DAQmxCfgSampClkTiming(Pointer<?> taskHandle, Pointer<Byte> source, double rate, int activeEdge,
			int sampleMode, long sampsPerChan) {
		Task task = task(taskHandle);
		if (task == null)
			return invalidTask(taskHandle);
		// The rate is stored unchecked; the real driver reports an error for a rate the board
		// can't reach.
		task.rate = rate;
		task.samplesPerChannel = sampsPerChan;
		return 0;
	}

	public static int DAQmxWriteAnalogF64(Pointer<?> taskHandle, int numSampsPerChan, int autoStart, double timeout,
			int dataLayout, Pointer<Double> writeArray, Pointer<?> sampsPerChanWritten, Pointer<?> reserved) {
		Task task = task(taskHandle);
		if (task == null)
			return invalidTask(taskHandle);
		// Values are always read as grouped by channel, whatever dataLayout says; the real
		// DAQmxWriteAnalogF64 also accepts grouping by scan number.
		int status = writeAnalog(task, autoStart, writeArray.getDoubles(numSampsPerChan * task.channels.size()),
				numSampsPerChan);
		if (status == 0)
			sampsPerChanWritten.setInt(numSampsPerChan);
		return status;
	}

	public static int DAQmxWriteAnalogScalarF64(Pointer<?> taskHandle, int autoStart, double timeout, double value,
			Pointer<?> reserved) {
		Task task = task(taskHandle);
		if (task == null)
			return invalidTask(taskHandle);
		return writeAnalog(task, autoStart, new double[] { value }, 1);
	}

	public static int DAQmxStartTask(Pointer<?> taskHandle) {
		return setRunning(taskHandle, true);
	}

	public static int DAQmxStopTask(Pointer<?> taskHandle) {
		return setRunning(taskHandle, false);
	}

	public static int DAQmxClearTask(Pointer<?> taskHandle) {
		if (task(taskHandle) == null)
			return invalidTask(taskHandle);
		tasks.remove(taskHandle.getPeer());
		return 0;
	}

	public static int DAQmxCreateDOChan(Pointer<?> taskHandle, Pointer<Byte> lines, Pointer<Byte> nameToAssignToLines,
			int lineGrouping) {
		Task task = task(taskHandle);
		String channel = lines.getCString();
		if (task == null)
			return invalidTask(taskHandle);
		if (!connected(channel, "port0/line0:7"))
			return unknownChannel(channel);
		task.channels.add(channel);
		return 0;
	}

	public static int DAQmxWriteDigitalLines(Pointer<?> taskHandle, int numSampsPerChan, int autoStart, double timeout,
			int dataLayout, Pointer<Byte> writeArray, Pointer<?> sampsPerChanWritten, Pointer<?> reserved) {
		Task task = task(taskHandle);
		if (task == null)
			return invalidTask(taskHandle);
		String channel = task.channels.get(0);
		byte[] data = writeArray.getBytes(numSampsPerChan * LINES_OF_PORT0);
		for (int sample = 0; sample < numSampsPerChan; sample++) {
			byte[] lines = Arrays.copyOfRange(data, sample * LINES_OF_PORT0, (sample + 1) * LINES_OF_PORT0);
			linesWritten.computeIfAbsent(channel, c -> new ArrayList<>()).add(lines);
			logger.info("board: " + channel + " <- lines 0..7 = " + Arrays.toString(lines));
		}
		task.running |= autoStart != 0;
		if (sampsPerChanWritten != null)
			sampsPerChanWritten.setInt(numSampsPerChan);
		return 0;
	}

	/**
	 * Checks and records the values of a write, grouped by channel, then logs what each channel puts out.
	 */
	private static int writeAnalog(Task task, int autoStart, double[] values, int samples) {
		for (int i = 0; i < values.length; i++) {
			double[] range = task.ranges.get(i / samples);
			if (values[i] < range[0] || values[i] > range[1])
				return error(OUT_OF_RANGE, "Value " + values[i] + " V for " + task.channels.get(i / samples)
						+ " is outside its range " + range[0] + " .. " + range[1] + " V");
		}
		for (int c = 0; c < values.length / samples; c++) {
			String channel = task.channels.get(c);
			double[] written = Arrays.copyOfRange(values, c * samples, (c + 1) * samples);
			List<Double> out = analogWritten.computeIfAbsent(channel, k -> new ArrayList<>());
			for (double value : written)
				out.add(value);
			if (samples == 1)
				logger.info("board: " + channel + " <- " + written[0] + " V");
			else
				logger.info("board: " + channel + " <- " + samples + " samples at " + task.rate + " S/s, "
						+ Arrays.stream(written).min().getAsDouble() + " .. " + Arrays.stream(written).max().getAsDouble()
						+ " V");
		}
		task.running |= autoStart != 0;
		return 0;
	}

	private static int setRunning(Pointer<?> taskHandle, boolean running) {
		Task task = task(taskHandle);
		if (task == null)
			return invalidTask(taskHandle);
		task.running = running;
		return 0;
	}

	private static Task task(Pointer<?> taskHandle) {
		return taskHandle == null ? null : tasks.get(taskHandle.getPeer());
	}

	/**
	 * @return true if the channel's board is connected and the board has that channel
	 */
	private static boolean connected(String channel, String... channelsOfBoard) {
		int slash = channel.indexOf('/');
		return slash > 0 && Arrays.asList(deviceNames().split(",")).contains(channel.substring(0, slash))
				&& Arrays.asList(channelsOfBoard).contains(channel.substring(slash + 1));
	}

	private static String deviceNames() {
		return System.getProperty("nicaiu.devices", "");
	}

	private static int invalidTask(Pointer<?> taskHandle) {
		return error(INVALID_TASK, "Task handle " + (taskHandle == null ? "null" : taskHandle.getPeer())
				+ " was never created or is already cleared");
	}

	private static int unknownChannel(String channel) {
		return error(UNKNOWN_CHANNEL, "Physical channel '" + channel + "' is not on a connected device (connected: '"
				+ deviceNames() + "')");
	}

	private static int error(int status, String message) {
		lastError = message;
		return status;
	}
}
