package example;

import java.util.Arrays;

import SPI.BitBangPort;
import SPI.Port;
import device.Device;

/**
 * Shows the library at work: lists the boards, puts a sine on AO0 and a DC level on AO1, then
 * sends a few bytes over the bit-banged SPI port.
 */
public class Example {

	/**
	 * Runs the example against the first board.
	 * @param args not used
	 * @throws Device.DAQmxException if no board is connected
	 */
	public static void main(String[] args) throws Device.DAQmxException {
		String[] names = Device.getDeviceNames();
		System.out.println("Boards: " + Arrays.toString(names));
		Device device = new Device(names[0]);
		device.AOSine(0, 2.0, 0.5, 1000);
		// Amplitude 0 at frequency 0 gives a steady 3.3 V on AO1, as DeviceTest checks.
		device.AOSine(1, 0, 3.3, 0);
		device.AOStart();
		device.AOStop();
		Port port = new BitBangPort();
		// 0xA0 goes out before 0x05, and each byte goes out most significant bit first.
		port.sendData(Arrays.asList((byte) 0xA0, (byte) 0x05));
	}
}
