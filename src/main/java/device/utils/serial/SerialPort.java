package device.utils.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device (tty), set to raw mode at the given speed and opened for reading and writing.
 */
public class SerialPort {

	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * Open the serial device.
	 * @param device Path of the tty.
	 * @param baudrate Line speed, as stty takes it.
	 * @param flags Extra open flags; none are used.
	 * @throws IOException when the device can't be set up or opened.
	 */
	public SerialPort(File device, int baudrate, int flags) throws IOException, InterruptedException {
		// The tty is set raw and without echo before the streams open, so bytes pass through
		// unaltered. stty's error output is merged into its standard output, so a failure message
		// carries stty's own text.
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), Integer.toString(baudrate), "raw", "-echo")
				.redirectErrorStream(true).start();
		// On a nonzero exit nothing is opened and the streams stay null.
		if (stty.waitFor() != 0) {
			throw new IOException("stty failed on " + device + ": " + new String(stty.getInputStream().readAllBytes()));
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	/**
	 * Close the device's streams.
	 */
	public void closePort() throws IOException {
		mFileInputStream.close();
		mFileOutputStream.close();
	}

	/**
	 * Release the device; the same as closePort(), and safe to call after it.
	 */
	public void close() throws IOException {
		closePort();
	}
}
