// A plain stand-in for the PM663 NFC module, which is a device this machine lacks. It is not the
// module: it speaks the module's frame protocol on one end of a pty pair made by socat, answers
// each query from its own settings and the one tag presented to it, and sends the module's
// notifications. The service opens the other end of the pair (servicePath()).
package pm663;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class Pm663Module implements AutoCloseable {

	static final int STX = 0x02, ETX = 0x03;

	private final byte[] fwVersion, fwDate;
	private final Path dir;
	private final Process socat;
	private final DataInputStream in;
	private final OutputStream out;

	// The presented tag, and the state of the reader's session with it.
	private int tagType;
	private byte[] tagUid, tagKey, tagMemory;
	private byte[] key;
	private boolean authenticated;
	private volatile int strayBytes;

	public Pm663Module(String fwVersion, String fwDate) throws IOException, InterruptedException {
		this.fwVersion = fwVersion.getBytes(StandardCharsets.US_ASCII);
		this.fwDate = fwDate.getBytes(StandardCharsets.US_ASCII);
		dir = Files.createTempDirectory("pm663");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("module"),
				"pty,raw,echo=0,link=" + dir.resolve("service")).inheritIO().start();
		for (int i = 0; i < 100 && !Files.exists(dir.resolve("service")); i++) {
			Thread.sleep(20);
		}
		in = new DataInputStream(new FileInputStream(dir.resolve("module").toFile()));
		out = new FileOutputStream(dir.resolve("module").toFile());
	}

	/** Bytes received outside any frame. */
	public int strayBytes() {
		return strayBytes;
	}

	/** The pty that the service opens. */
	public String servicePath() {
		return dir.resolve("service").toString();
	}

	/** Powers the module up: it sends the boot notification, then answers queries. */
	public void start() throws IOException {
		Thread reader = new Thread(this::serve, "Pm663Module");
		reader.setDaemon(true);
		reader.start();
		boot();
	}

	/** Sends the boot notification, as the module does each time it powers up. */
	public void boot() throws IOException {
		send(frame('N', 0x13, "BOOT_COMPLATE".getBytes(StandardCharsets.US_ASCII)));
	}

	/** Lays a tag on the reader: a type bit, its UID, its 6-byte key and its memory. */
	public synchronized void setTag(int type, byte[] uid, byte[] key, byte[] memory) {
		tagType = type;
		tagUid = uid;
		tagKey = key;
		tagMemory = memory;
		authenticated = false;
	}

	/** Presents the tag: the module sends the auto-detect notification. */
	public synchronized void present() throws IOException {
		send(frame('N', 0x22, concat(new byte[] { (byte) tagType }, tagUid)));
	}

	/** STX, LL, HL, MT, CMD, rest, ETX, LRC. */
	public static byte[] frame(int mt, int cmd, byte[] rest) {
		int length = 2 + rest.length;
		byte[] frame = new byte[length + 5];
		frame[0] = STX;
		frame[1] = (byte) length;
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) mt;
		frame[4] = (byte) cmd;
		System.arraycopy(rest, 0, frame, 5, rest.length);
		frame[length + 3] = ETX;
		frame[length + 4] = lrc(frame, length + 4);
		return frame;
	}

	public synchronized void send(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	private static byte lrc(byte[] bytes, int count) {
		byte lrc = 0;
		for (int i = 0; i < count; i++) {
			lrc ^= bytes[i];
		}
		return lrc;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	private void serve() {
		try {
			while (true) {
				if (in.readUnsignedByte() != STX) {
					strayBytes++; // noise between frames: skipped
					continue;
				}
				int ll = in.readUnsignedByte(), hl = in.readUnsignedByte();
				byte[] frame = new byte[(ll | hl << 8) + 5];
				frame[0] = STX;
				frame[1] = (byte) ll;
				frame[2] = (byte) hl;
				in.readFully(frame, 3, frame.length - 3);
				if (frame[frame.length - 2] == ETX && frame[frame.length - 1] == lrc(frame, frame.length - 1)
						&& frame[3] == 'Q') {
					send(answer(frame[4], frame[5], Arrays.copyOfRange(frame, 6, frame.length - 2)));
				}
			}
		} catch (IOException e) {
			// the pty is gone: the module is closed
		}
	}

	/** The response frame to a query: PAM echoed, then RC and the data. */
	private synchronized byte[] answer(int cmd, int pam, byte[] data) {
		byte[] result = null;
		switch (cmd) {
			case 0x62: // firmware information
				result = pam == 1 ? fwVersion : pam == 2 ? fwDate : null;
				break;
			case 0x12: // RF reset
				authenticated = false;
				result = new byte[0];
				break;
			case 0x21: // detect, PAM is the mask of tag types
				if (tagUid != null && (pam & tagType) != 0) {
					result = concat(new byte[] { (byte) tagType }, tagUid);
				}
				break;
			case 0x31: // Mifare Classic
				if (pam == 1) {
					key = data;
					result = new byte[0];
				} else if (pam == 2 || pam == 3) {
					authenticated = tagKey != null && Arrays.equals(key, tagKey);
					result = authenticated ? new byte[0] : null;
				} else if (authenticated && pam == 4) {
					result = memory(data[0] * 16, 16);
				} else if (authenticated && pam == 5) {
					result = memory(data[0] * 64, 64);
				}
				break;
			case 0x32: // Mifare Ultralight read page, 4 bytes a page
				result = pam == 1 ? memory(data[0] * 4, 16) : null;
				break;
			case 0x40: // Type A data exchange
			case 0x41: // Type B data exchange
				result = tagUid != null ? data : null;
				break;
		}
		byte[] head = { (byte) pam, (byte) (result == null ? 1 : 0) };
		return frame('R', cmd, result == null ? head : concat(head, result));
	}

	private byte[] memory(int from, int count) {
		return tagMemory != null && from + count <= tagMemory.length
				? Arrays.copyOfRange(tagMemory, from, from + count) : null;
	}

	@Override
	public void close() throws IOException, InterruptedException {
		socat.destroy();
		socat.waitFor();
		in.close();
		out.close();
		Files.deleteIfExists(dir);
	}
}
