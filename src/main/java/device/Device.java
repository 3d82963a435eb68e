package device;

import java.nio.DoubleBuffer;

import nicaiu.NicaiuLibrary;

import org.bridj.Pointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import signalProcessing.SignalGenerator;

public class Device {
	static Logger logger = LoggerFactory.getLogger(Device.class);

	public final static int AO0_LOOP_ON_BUFFER = 0x01; // set this bit if channel 0 loops on the buffer (AC mode) and channel 1 is in DC mode
	public final static int AO1_LOOP_ON_BUFFER = 0x02; // set this bit if channel 1 loops on the buffer (AC mode) and channel 0 is in DC mode

	String name; // the name of device example -> Dev1(PCIe6353)

	public static String[] getDeviceNames() {
		// Asked with a buffer size of 0, the driver answers the size that the name list needs.
		int stringSize = NicaiuLibrary.DAQmxGetSysDevNames(null, 0);
		Pointer<Byte> stringData = Pointer.allocateBytes(stringSize);
		CheckForError(NicaiuLibrary.DAQmxGetSysDevNames(stringData, stringSize));
		// An empty name list gives a single empty string, which the constructor rejects.
		return stringData.getCString().split(",");
	}

	Pointer<Byte> pointerToName = null;

	public Device(String name) throws DAQmxException {
		if (name.isEmpty())
			throw new DAQmxException("invalid Device Name! (No device connected?)");
		this.name = name;
		pointerToName = Pointer.pointerToCString(name);
	}
	
	/*************************************************************************
	 * 
	 * Management for Analog Output 0 and 1
	 * 
	 ********************************************************/

	public boolean taskStarted = false;
	
	DoubleBuffer[] buffer = new DoubleBuffer[2];  // The data of the buffer, if AOisAC is false it should be null.
	boolean[] AOisAC  = new boolean[2];				// this array is true if ac is defined and false if channel DC mode
	Double[]  dcValues = { 0.0, 0.0 };				// Values for DC Mode (AOisAC == false), 0 V until AOSine sets one
	Integer[] samplerate = new Integer[2];				// Sample rate of an ac signal

	/**
	 * This method is used to set a AC Signal.  
	 * @param channel Channel 0 or 1 to be configured
	 * @param amplitude the amplitude of the signal in V. If this value is equal 0, the signal is set to a DC signal.
	 * @param offset the offset of the signal in V, or the DC value
	 * @param frequency the frequency of the signal in Hz.
	 */
	public void AOSine(int channel, double amplitude, double offset, double frequency){
		if(amplitude != 0){
			AOisAC[channel] = true;
			// The sample rate is derived from the frequency with at most 4095 samples per buffer
			// and 100000 as the upper rate. The buffer built next matches that rate.
			samplerate[channel] = SignalGenerator.calcuclateMaxSampleSampleRate(4095, 100000, frequency);
			buffer[channel] = SignalGenerator.sinewave(amplitude,offset,frequency,samplerate[channel],0);
			dcValues[channel] = null;
		}else{ // automatically detect a DC Signal
			AOisAC[channel] = false;
			buffer[channel] = null;
			samplerate[channel] = null;
			dcValues[channel] = offset;
		}
	}
	
	/***
	 * Start the analog outputs
	 */
	public void AOStart(){
		// A running task is stopped and cleared first, because AOconfigure always creates new
		// tasks and overwrites the stored handles.
		if(taskStarted) // stop the output if it is running
			AOStop();
		// Only one channel can loop on a buffer here. Both in AC mode is rejected even though
		// AOconfigure has a case for 0x03.
		if(AOisAC[0] && AOisAC[1])
			throw new RuntimeException("Configuration not supported");	

		// A DC channel that AOSine never set is written with 0 V.
		try {
			if(!AOisAC[0] && !AOisAC[1]){ //-> Handle the case that both channels are in DC mode
				CheckForError(AOconfigure(0,0,100000));
				CheckForError(AOStartTask());
				CheckForError(AOset(0,dcValues[0]));
				CheckForError(AOset(1,dcValues[1]));
			}
			if((!AOisAC[0] && AOisAC[1] )){	// channel 0 DC, channel 1 AC
				// position() is checked against the 4095-sample limit, while capacity() is what gets
				// configured and written.
				if(buffer[1].position() > 4095) 	// check if this buffer size can be transferred to the board
					throw new RuntimeException("Buffer for analog output are too Big!");	
				// The sample clock buffer size must match the number of samples written next. Both use
				// the buffer capacity.
				CheckForError(AOconfigure(AO1_LOOP_ON_BUFFER, buffer[1].capacity(),samplerate[1]));
				CheckForError(AOsetBufferData(Pointer.pointerToDoubles(buffer[1]),buffer[1].capacity()));
				CheckForError(AOStartTask());
				// In this path the DC channel is written only after the tasks have started.
				CheckForError(AOset(0,dcValues[0]));
			}
			if( AOisAC[0] && !AOisAC[1] ) {	// channel 0 AC, channel 1 DC
				if(buffer[0].position() > 4095) 	// check if this buffer size can be transferred to the board
					throw new RuntimeException("Buffer for analog output are too Big!");
				CheckForError(AOconfigure(AO0_LOOP_ON_BUFFER, buffer[0].capacity(), samplerate[0]));
				CheckForError(AOsetBufferData(Pointer.pointerToDoubles(buffer[0]),buffer[0].capacity()));
				CheckForError(AOStartTask());
				CheckForError(AOset(1,dcValues[1])); 
			}
		} catch (RuntimeException e) {
			// A failed step leaves the tasks that AOconfigure made, so they are stopped and cleared.
			AOstopTask();
			throw e;
		}
		// This is set only if every step succeeded. Any CheckForError failure clears the tasks and
		// throws before it is reached, so it stays false.
		taskStarted = true;
	}
	/***
	 * Stop the analog outputs
	 */
	public void AOStop(){
		CheckForError(AOstopTask());
		taskStarted = false;
	}
	
	/**
	 * Any nonzero DAQmx status, including positive warnings, is turned into an unchecked
	 * RuntimeException that carries the extended error text.
	 */
	private static void CheckForError(int status) {
		if (status != 0) {
			int stringSize = 1024;
			Pointer<Byte> errorString = Pointer.allocateBytes(stringSize);

			NicaiuLibrary.DAQmxGetExtendedErrorInfo(errorString, stringSize);
			
			throw new RuntimeException(errorString.getCString());
		}

	}

	public class DAQmxException extends Exception {

		private static final long serialVersionUID = -1478526516709356744L;

		public DAQmxException() {
		}

		public DAQmxException(String message) {
			super(message);

		}

		public DAQmxException(Throwable cause) {
			super(cause);

		}

		public DAQmxException(String message, Throwable cause) {
			super(message, cause);

		}

		public DAQmxException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);

		}

	}

	private Pointer<?> AO0taskHandle = null;
	private Pointer<?> AO1taskHandle = null;

	private int configuration = 0; // configuration of the Board // 0 used if both channels in Constant DC Mode,
	// 1 used if Channel 0 in Loop mode, 2 used if Channel 1 in Loop mode

	/**
	 * Configure the analog output tasks 0 and 1 for the given configuration.
	 * 
	 * @return 0
	 */
	private int AOconfigure(int newConfiguration, int bufferSize, int clk) {
		logger.info("DAQmx Dll : AOconfigure : Configuration=" + newConfiguration + "; bufferSize = " + bufferSize);
		logger.info("Device = " + name);
		// The configuration is stored before the tasks are made. AOsetBufferData, AOStartTask,
		// AOstopTask and AOset all branch on it later.
		configuration = newConfiguration;
		String ao0String;
		String ao1String;
		Pointer<?> AOtaskHandle = null;

		ao0String = name + "/ao0";
		ao1String = name + "/ao1";

		switch (configuration) {
		case (0x00): // 0x00 means both in DC mode
		
			// channel 0 => ao0 in here
			Pointer<Pointer<?>> ao0TaskPtr = Pointer.allocatePointer();
			CheckForError(NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("Ao0 Task"), ao0TaskPtr));
			AO0taskHandle = ao0TaskPtr.getPointer();
			// V -10..10 V
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AO0taskHandle, Pointer.pointerToCString(ao0String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));

			// channel output 1 => ao 1
			Pointer<Pointer<?>> ao1TaskPtr = Pointer.allocatePointer();		
			CheckForError(NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("Ao1 Task"), ao1TaskPtr));
			AO1taskHandle = ao1TaskPtr.getPointer();
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AO1taskHandle, Pointer.pointerToCString(ao1String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));
			break;
			
		case (Device.AO0_LOOP_ON_BUFFER):  // 0x01 means channel 0 in loop mode and channel 1 in DC mode.
			
			// channel output 0 => ao0
			Pointer<Pointer<?>> ao0TaskPtr2 = Pointer.allocatePointer();
			CheckForError(NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("Ao0 Task"), ao0TaskPtr2));
			AO0taskHandle = ao0TaskPtr2.getPointer();
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AO0taskHandle, Pointer.pointerToCString(ao0String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));
			// Only the looping channel gets a sample clock. Its buffer size must equal the number
			// of samples written by AOsetBufferData.
			CheckForError(NicaiuLibrary.DAQmxCfgSampClkTiming(AO0taskHandle, Pointer.pointerToCString(""), clk,
					10280, 10123, bufferSize));
			
			// channel output 1 => ao 1
			Pointer<Pointer<?>> ao1TaskPtr2 = Pointer.allocatePointer();		
			CheckForError(NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("Ao1 Task"), ao1TaskPtr2));
			AO1taskHandle = ao1TaskPtr2.getPointer();
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AO1taskHandle, Pointer.pointerToCString(ao1String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));
			break;

		case (Device.AO1_LOOP_ON_BUFFER):  // 0x02 means channel 0 in DC mode and channel 1 in loop mode.
			
			// channel output 0 => ao0
			Pointer<Pointer<?>> ao0TaskPtr3 = Pointer.allocatePointer();
			CheckForError(NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("Ao0 Task"), ao0TaskPtr3));
			AO0taskHandle = ao0TaskPtr3.getPointer();
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AO0taskHandle, Pointer.pointerToCString(ao0String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));
			
			// channel output 1 => ao 1
			Pointer<Pointer<?>> ao1TaskPtr3 = Pointer.allocatePointer();		
			CheckForError(NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("Ao1 Task"), ao1TaskPtr3));
			AO1taskHandle = ao1TaskPtr3.getPointer();
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AO1taskHandle, Pointer.pointerToCString(ao1String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));
			CheckForError(NicaiuLibrary.DAQmxCfgSampClkTiming(AO1taskHandle, Pointer.pointerToCString(""), clk,
					10280, 10123, bufferSize));
			break;
		// Both channels share one task, and both handles point to it. For that reason start and
		// stop act on one handle only in case 0x03.
		case (Device.AO0_LOOP_ON_BUFFER | Device.AO1_LOOP_ON_BUFFER): // 0x3  means both in AC mode
			Pointer<Pointer<?>> analogTaskPtr = Pointer.allocatePointer();
			CheckForError(
					NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("AnalogTask"), analogTaskPtr));
			AOtaskHandle = analogTaskPtr.getPointer();
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AOtaskHandle, Pointer.pointerToCString(ao0String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));
			CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(AOtaskHandle, Pointer.pointerToCString(ao1String),
					Pointer.pointerToCString(""), -10.0, 10.0, 10348, Pointer.NULL));

			// Configure timing -> match timing and bufferside
			CheckForError(NicaiuLibrary.DAQmxCfgSampClkTiming(AOtaskHandle, Pointer.pointerToCString(""), clk,
					10280, 10123, bufferSize));
			AO0taskHandle = AOtaskHandle; // both handles refer to the same task
			AO1taskHandle = AOtaskHandle;
			break;
		// Any other value creates no task and leaves the old handles as they were.
		default:
			break;
		}

		return 0;
	}

	/**
	 * Load Data on analog output 0 and 1 it will be started with the task
	 * 
	 * @param data,
	 *            data values
	 * @return
	 */
	private int AOsetBufferData(Pointer<Double> data, int size) {
		logger.info("DAQmx Dll : AOsetBufferData :Size =" + size);
		Pointer<Integer> ptrWritten = Pointer.allocateInt();

		switch (configuration) {
		case (0x00):
			logger.error("DAQmx Dll : AOsetBufferData : Nothing done because both channels in DC ");
			break;
		case(Device.AO0_LOOP_ON_BUFFER):
		case (0x03):
			// In case 0x03 a single interleaved write goes to the shared task through the channel
			// 0 handle.
			CheckForError(NicaiuLibrary.DAQmxWriteAnalogF64(AO0taskHandle, size, 0, 10.0, 0, data, ptrWritten, Pointer.NULL));
			break;
		case (Device.AO1_LOOP_ON_BUFFER):
			CheckForError(NicaiuLibrary.DAQmxWriteAnalogF64(AO1taskHandle, size, 0, 10.0, 0, data, ptrWritten, Pointer.NULL));
			break;
		default:
			break;

		}
		logger.info("Bytest written :" + ptrWritten.getInt());
		return 0;
	}

	/**
	 * Start the Task for the output 0 and 1
	 * 
	 * @return
	 */
	private int AOStartTask() {
		logger.info("DAQmx Dll : AOStartTask!");
		switch (configuration) {
		case (0x00):
		case (Device.AO0_LOOP_ON_BUFFER):
		case (Device.AO1_LOOP_ON_BUFFER):
			// Separate tasks each need their own start call. In DC mode both tasks run untimed, so
			// single scalar writes take effect at once.
			CheckForError(NicaiuLibrary.DAQmxStartTask(AO0taskHandle));
			CheckForError(NicaiuLibrary.DAQmxStartTask(AO1taskHandle));
			break;
		case (0x03):
			CheckForError(NicaiuLibrary.DAQmxStartTask(AO0taskHandle));
			break;
		default:
			break;
		
		}
		return 0;
	}

	/**
	 * Stop the Task for the output 0 and 1
	 * 
	 * @return
	 */
	private int AOstopTask() {
		logger.info("DAQmx Dll : AOStopTask!");
		switch (configuration) {
		case (0x00):
		case(AO0_LOOP_ON_BUFFER):
		case(AO1_LOOP_ON_BUFFER):
			// Return codes are ignored here so that stopping always reaches the clear calls and
			// AOStop always resets taskStarted.
			NicaiuLibrary.DAQmxStopTask(AO0taskHandle);
			NicaiuLibrary.DAQmxClearTask(AO0taskHandle);
			NicaiuLibrary.DAQmxStopTask(AO1taskHandle);
			NicaiuLibrary.DAQmxClearTask(AO1taskHandle);
			break;
		case (0x03):
			NicaiuLibrary.DAQmxStopTask(AO0taskHandle);
			NicaiuLibrary.DAQmxClearTask(AO0taskHandle);
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Analog Output Set a value of channel 0 or channel 1. this only works when the channel is not looped
	 * @param channel which of the Analog output channels will be set: 0 or 1
	 * @param value of the channel in Volt between -10 and 10 Volts
	 * @return
	 */
	private int AOset(int channel, double value) {
		logger.info("DAQmx Dll : AOset :data[" + channel + "] = " + value);

		switch (channel) {
		case (0):
			// Writing to a looped channel is only logged, not blocked, and the write is still
			// attempted.
			if ((configuration & AO0_LOOP_ON_BUFFER) != 0)
				logger.error("DAQmx Dll : AOset : problem with config-> CH0 in Loop mode");
			CheckForError(
					NicaiuLibrary.DAQmxWriteAnalogScalarF64(AO0taskHandle, 1, 10.0, value, Pointer.NULL));
			break;
		case (1):
			if ((configuration & AO1_LOOP_ON_BUFFER) != 0)
				logger.error("DAQmx Dll : AOset : problem with config-> CH1 in Loop mode");
			CheckForError(
					NicaiuLibrary.DAQmxWriteAnalogScalarF64(AO1taskHandle, 1, 10.0, value, Pointer.NULL));
			break;
		default:
			break;
		}
		return 0;
	}

	/*************************************************************************
	 * 
	 * Management of digital IO
	 * 
	 ********************************************************/

	private static Pointer<?> taskHandlePort0 = null; // only port 0 is supported

	/**
	 * Configure the digital output, hardcoded to port0/line0:7 of the first device.
	 *
	 * @param port
	 *            not used.
	 * @param direction
	 *            not used.
	 * @return 0
	 */
	public static int DIOconfigure(int port, int direction) {
		logger.info("DAQmx Dll : DIOconfigure :port" + port + " , direction" + direction);
		logger.warn("DAQmx Dll : DIOconfigure : Warning! Not properly implemented! Hardcoded to port0/line0:7 ");

		String name;
		String port0String;
		// The first device in the system list is always used, whatever port was passed in. The
		// port and direction arguments only appear in the log.
		name = getDeviceNames()[0];
		port0String = name + "/port0/line0:7";

		// The handle is static and shared. A second call, or one after a failed call, clears the
		// earlier task before it replaces the handle.
		if (taskHandlePort0 != null)
			NicaiuLibrary.DAQmxClearTask(taskHandlePort0);
		Pointer<Pointer<?>> taskPtr = Pointer.allocatePointer();
		CheckForError(NicaiuLibrary.DAQmxCreateTask(Pointer.pointerToCString("DigitalOutputTask"), taskPtr));
		taskHandlePort0 = taskPtr.getPointer();
		CheckForError(NicaiuLibrary.DAQmxCreateDOChan(taskHandlePort0, Pointer.pointerToCString(port0String),
				Pointer.pointerToCString(""), 1));
		CheckForError(NicaiuLibrary.DAQmxStartTask(taskHandlePort0));
		return 0;
	}

	private int DIOstart(int port) {
		return 0;
	}

	private int DIOstop(int port) {
		return 0;
	}

	/**
	 * Writes the lower 8 bits of the value to the lines of port 0.
	 *
	 * @param port
	 *            not used.
	 * @param mask
	 *            not used.
	 * @param value
	 *            Value for each channel
	 * @return 0
	 */
	public static int DIOset(int port, int mask, int value) {
		logger.info("DAQmx Dll : DIOset :port" + port + " , mask " + mask + "  value:" + value);
		// Only the first 8 entries are filled, one per line. The rest of the 20-byte array is left
		// at zero.
		byte[] data = new byte[20];
		
		for (int i = 0; i < 8; i++) {
			// Entry i holds bit i of value, so 0x05 sets line0 and line2 high.
			data[i] = (byte) ((value >> i) & 0x01);
		}

		// One sample is written with autostart on. DIOconfigure must run first, or the task handle
		// is still null.
		CheckForError(NicaiuLibrary.DAQmxWriteDigitalLines(taskHandlePort0, 1, 1, 10.0, 0,
				Pointer.pointerToBytes(data), Pointer.NULL, Pointer.NULL));

		return 0;
	}

	private int DIOget(int port, int mask) {
		return 0;
	}
}
