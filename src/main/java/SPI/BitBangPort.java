package SPI;

import device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Writer specification for a SPI Communication implemented by the bitbang Port.
 * This Port is used to write words via an port. The intial steps are not thread save!
 *
 */
public class BitBangPort implements Port {
	

	private int port = 0;
	private int CS_bit = 0x01;
	private int CLK_bit = 0x02;
	private int DATA_bit = 0x04;

	private static boolean configured = false;

	public BitBangPort(){
	}

	@Override
	public void sendData(List<Byte> data) {
		// The flag is static, so the port is configured once per JVM no matter how many
		// BitBangPort objects exist.
		if(!configured)
			configure();
		try {
			sendSequence(buildOutputSequence(data));
		} catch (InterruptedException e) {
			// The cut-off frame is ended with chip select high, and the interrupt is kept and reported.
			Device.DIOset(port, CS_bit | CLK_bit | DATA_bit, CS_bit);
			Thread.currentThread().interrupt();
			throw new RuntimeException("SPI send interrupted", e);
		}
	}
	
	/***
	 * Builds a list of Bytes which represents a digital signal which represent the data for the SPIT4.
	 * @param data the data to stream out
	 * @return a list which consists of Bytes, each byte correspond to a data bit or a control bit.
	 */
	private List<Byte> buildOutputSequence( List<Byte> data){
		List<Byte> sequence = new ArrayList<>();
		// Chip select is held high for one step before any data so that the first falling edge of
		// chip select marks the start of the frame.
		sequence.add((byte)(CS_bit));		// start after a reset
		// Dropping every line to zero pulls chip select low, which selects the device for the rest
		// of the frame.
		sequence.add((byte)0x00);			// send all other bits 
		for (Byte b : data) {					// -> for each byte in list
			// Bits go out MSB first, so the byte 0xA0 is sent as 1,0,1,0,0,0,0,0.
			for(int i = 7; i >= 0 ; i--) {			//     -> Send each bit of the byte
				int bit = (b >> i) & 0x01;			//        -> get bit, starting with the MSB
				// Data is put on the line with the clock low, then the clock rises with the same
				// data, then both drop. That gives three output words per bit, so one data byte
				// becomes 24 words.
				sequence.add((byte)(bit == 1 ? DATA_bit : 0x00));								//	send bit
				sequence.add((byte)(( bit == 1 ? DATA_bit : 0x00) |CLK_bit)); 	// clock data	 
				sequence.add((byte)0x00);						// clk back to zero
				}			
		}
		// Chip select goes high again to end the frame. A list of n data bytes yields 24n + 3
		// output words.
		sequence.add((byte)CS_bit);
		return sequence;
	}
	
	/**
	 * Sends a list bytes over a port. Note a List of integer can not be used as all integer are coded by the same DIO lines.
	 * @param data line representations, each one an 8 bit word
	 * @throws InterruptedException
	 */
	private void sendSequence( List<Byte> data) throws InterruptedException {
		for(Byte b : data){
			// Every word is written to all three lines at once. The mask is ignored by DIOset, so
			// bits outside CS, CLK and DATA are written too.
			Device.DIOset(port, CS_bit | CLK_bit |	DATA_bit, b);
			// The 1 ms pause per word limits the bit rate to about 333 bits per second. A 10-byte
			// list therefore takes at least 243 ms.
			Thread.sleep(1);
		}
	
	}
	
	private void configure(){
		Device.DIOconfigure(port, CS_bit | CLK_bit | DATA_bit);
		// Chip select must idle high before the first transfer, so the first low going edge is
		// seen as a frame start.
		Device.DIOset(port, CS_bit |CLK_bit |DATA_bit, CS_bit); // chip select needs to be set on startup!
		configured = true;
	}
		
}
