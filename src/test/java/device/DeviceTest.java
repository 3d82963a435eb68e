/*
 * Drives Device against the NicaiuLibrary board with Dev1 and Dev2 connected, then reads back its
 * tasks, logged analog samples and line words to check board listing, looping analog output,
 * digital output and how driver errors surface.
 */
package device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import nicaiu.NicaiuLibrary;

import org.junit.Before;
import org.junit.Test;

public class DeviceTest {

	@Before
	public void connectBoards() {
		// Set before each test because a test below empties the list of connected boards.
		System.setProperty("nicaiu.devices", "Dev1,Dev2");
	}

	@Test
	public void listsTheBoardsAndRejectsAnEmptyName() {
		assertArrayEquals(new String[] { "Dev1", "Dev2" }, Device.getDeviceNames());
		System.setProperty("nicaiu.devices", "");
		assertThrows(Device.DAQmxException.class, () -> new Device(Device.getDeviceNames()[0]));
	}

	@Test
	public void analogOutputLoopsASineBesideADcLevel() throws Exception {
		Device device = new Device("Dev1");
		device.AOSine(0, 2, 1, 1000);
		device.AOSine(1, 0, 3.3, 0);
		NicaiuLibrary.analogWritten.clear();
		device.AOStart();

		NicaiuLibrary.Task sine = NicaiuLibrary.taskOf("Dev1/ao0");
		// At 1000 Hz the sample clock runs at 100000 S/s, so one period fills 100 samples.
		assertEquals(100000, sine.rate, 0);
		assertEquals(100, sine.samplesPerChannel);
		assertTrue(sine.running && NicaiuLibrary.taskOf("Dev1/ao1").running);
		List<Double> samples = NicaiuLibrary.analogWritten.get("Dev1/ao0");
		assertEquals(100, samples.size());
		// Amplitude 2 about offset 1: sample 0 sits at the offset, sample 25 (a quarter period)
		// peaks at 3, sample 75 bottoms at -1.
		assertEquals(1, samples.get(0), 1e-9);
		assertEquals(3, samples.get(25), 1e-9);
		assertEquals(-1, samples.get(75), 1e-9);
		// Amplitude 0 at 0 Hz makes AO1 a single written value, the 3.3 V offset.
		assertEquals(Arrays.asList(3.3), NicaiuLibrary.analogWritten.get("Dev1/ao1"));

		device.AOStart(); // stops and clears the running tasks first
		device.AOStop();
		// AOStop clears both tasks, so no task holds either channel any more.
		assertNull(NicaiuLibrary.taskOf("Dev1/ao0"));
		assertNull(NicaiuLibrary.taskOf("Dev1/ao1"));

		Device fresh = new Device("Dev2");
		fresh.AOSine(0, 2, 1, 1000);
		fresh.AOStart(); // AO1 was never set, so it is put at 0 V
		assertEquals(Arrays.asList(0.0), NicaiuLibrary.analogWritten.get("Dev2/ao1"));
		fresh.AOStop();

		// Replacing AO1's DC level with a 10 Hz sine makes AOStart throw.
		device.AOSine(1, 1, 0, 10);
		assertEquals("Configuration not supported", assertThrows(RuntimeException.class, device::AOStart).getMessage());
	}

	@Test
	public void digitalOutputPutsTheLowBitsOnTheLines() {
		Device.DIOconfigure(0, 0xFF);
		Device.DIOset(0, 0xFF, 0x105);
		List<byte[]> words = NicaiuLibrary.linesWritten.get("Dev1/port0/line0:7");
		assertArrayEquals(new byte[] { 1, 0, 1, 0, 0, 0, 0, 0 }, words.get(words.size() - 1));
	}

	@Test
	public void driverErrorsCarryTheDriversMessage() throws Exception {
		Device device = new Device("Dev2");
		device.AOSine(0, 0, 1, 0);
		// 12 V lies outside AO1's channel range, so the board answers with a negative status; its
		// message ends up in the exception and the task is not marked started.
		device.AOSine(1, 0, 12, 0);
		String message = assertThrows(RuntimeException.class, device::AOStart).getMessage();
		assertTrue(message, message.contains("12.0 V for Dev2/ao1"));
		assertFalse(device.taskStarted);

		// Dev9 is not among the connected boards, so creating its AO0 channel fails.
		Device absent = new Device("Dev9");
		absent.AOSine(0, 0, 0, 0);
		absent.AOSine(1, 0, 0, 0);
		message = assertThrows(RuntimeException.class, absent::AOStart).getMessage();
		assertTrue(message, message.contains("'Dev9/ao0' is not on a connected device"));
	}
}
