/*
 * Checks the bit-banged SPI port by rebuilding each eight-line word it writes to
 * Dev1/port0/line0:7 as a bit mask and comparing the sequence with the expected chip-select, bit
 * and clock frame.
 */
package SPI;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nicaiu.NicaiuLibrary;

import org.junit.Test;

public class BitBangPortTest {

	@Test
	public void sendsEachByteMsbFirstBetweenChipSelects() {
		System.setProperty("nicaiu.devices", "Dev1");
		Port port = new BitBangPort();
		port.sendData(Collections.emptyList()); // the port is configured once, here
		List<byte[]> lines = NicaiuLibrary.linesWritten.get("Dev1/port0/line0:7");
		// Emptying the log here leaves only the words of the send below.
		lines.clear();
		port.sendData(Arrays.asList((byte) 0xA0, (byte) 0x05));

		int cs = 0x01, clk = 0x02, data = 0x04;
		List<Integer> expected = new ArrayList<>(Arrays.asList(cs, 0));
		for (int b : new int[] { 0xA0, 0x05 })
			for (int i = 7; i >= 0; i--) {
				// Bits go most significant first, three words each (data, data with clock, all
				// low); bit 7 of 0xA0 gives 4, 6, 0.
				int bit = (b >> i & 1) * data;
				expected.addAll(Arrays.asList(bit, bit | clk, 0));
			}
		expected.add(cs);
		List<Integer> words = new ArrayList<>();
		for (byte[] word : lines) {
			int value = 0;
			for (int line = 0; line < 8; line++)
				value |= word[line] << line;
			words.add(value);
		}
		// Two bytes of eight bits at three words each give 48, plus chip select high, low and high
		// again: 51.
		assertEquals(24 * 2 + 3, words.size());
		assertEquals(expected, words);
	}
}
