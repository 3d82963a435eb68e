package SPI;

import java.util.List;

/**
 * Writer specification for a SPI Communication: a port that sends words to a SPI device.
 *
 */
public interface Port {

	/**
	 * Sends a list of bytes over the port.
	 * @param data the bytes to send, in order
	 */
	void sendData(List<Byte> data);
}
