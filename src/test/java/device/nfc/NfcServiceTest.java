/*
 * Drives NfcService through its INfcService binder, taken from NfcHostService.onBind as Android
 * would, against a Pm663Module that speaks the module's frame protocol on a pty pair. bind()
 * points NfcService.NFC_TTY at the service end before building the host, and most tests call
 * boot() to start the module and wait for bNfcReady. Results are read from return codes, the
 * sticky broadcast and nfcGetDetectResult. unbind() puts the service in upgrade mode and waits for
 * the static receiverRunning flag to clear before closing the module, so the next test's service
 * can start its own receiver.
 */
package device.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import pm663.Pm663Module;

/** Each test binds the service as Android does, against the PM663 stand-in on a pty. */
@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {

	/**
	 * Reported by getTagID as the lowercase hex "04a1225b", which assertResult counts as 8 / 2 = 4
	 * bytes.
	 */
	static final byte[] UID = { 0x04, (byte) 0xA1, 0x22, 0x5B };
	/**
	 * The tag's key in the module; authentication succeeds only when the key set through the
	 * service equals it byte for byte.
	 */
	static final byte[] KEY = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	/**
	 * The module answers Type A and Type B exchanges by echoing the data, so the expected answer
	 * is these same 4 bytes.
	 */
	static final byte[] APDU = { 0x00, (byte) 0xA4, 0x04, 0x00 };
	static final byte[] MEMORY = new byte[128];
	static {
		for (int i = 0; i < MEMORY.length; i++) {
			// Gives each offset its own value, so a slice at the wrong offset fails: block 5 is
			// bytes 80 to 96 (5 * 16), sector 1 is 64 to 128, Ultralight page 3 is 12 to 28 (3 *
			// 4, 16 bytes). Reads past byte 128 get an error answer.
			MEMORY[i] = (byte) (i * 7 + 1);
		}
	}

	private Pm663Module module;
	private INfcService nfc;

	@Before
	public void bind() throws Exception {
		module = new Pm663Module("V1.02", "20260801");
		// Set before the host service is built, since its onCreate constructs the NfcService.
		NfcService.NFC_TTY = module.servicePath();
		NfcHostService host = Robolectric.buildService(NfcHostService.class).create().get();
		// Within one process asInterface hands back the local binder, which is why boot() can cast
		// nfc to NfcService.
		nfc = INfcService.Stub.asInterface(host.onBind(new Intent("device.nfc.INfcService")));
	}

	@After
	public void unbind() throws Exception {
		// Upgrade mode stops the receiver, as upgradeModeStopsTheReceiver shows; the module is
		// closed only after that.
		nfc.nfcSetUpgradeMode();
		awaitReceiverStopped();
		module.close();
	}

	private void boot() throws Exception {
		module.start();
		await(() -> ((NfcService) nfc).bNfcReady);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 100 * 50 ms = 5 s, then asserts once more so a condition that never
		// holds fails instead of hanging.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The receiver is static: the next service gets one only after this one has stopped. */
	private static void awaitReceiverStopped() throws Exception {
		Field running = NfcService.class.getDeclaredField("receiverRunning");
		running.setAccessible(true);
		await(() -> {
			try {
				// The field is static, so it is read with a null instance.
				return !running.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The result in the sticky broadcast, or null before any was sent. */
	private static NfcResult broadcast() {
		// With a null receiver, registerReceiver only returns the current sticky intent for the
		// action.
		Intent sticky = RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter(NfcResult.INTENT_USERMSG));
		return sticky == null ? null : sticky.getParcelableExtra(NfcResult.INTENT_NFCMSG);
	}

	private static void assertResult(int type, String uid, NfcResult result) {
		assertEquals(type, result.getTagType());
		assertEquals(uid.length() / 2, result.getTagUidLen());
		assertEquals(uid, result.getTagID());
	}

	@Test
	public void startsReadyOnBootNotification() throws Exception {
		// Before the boot notification the service refuses detection.
		assertEquals(-1, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ALL));
		boot();
		// NUL characters are removed so padding in the firmware fields does not affect the
		// comparison.
		assertEquals("V1.02", nfc.nfcGetFWVersion().replace("\0", ""));
		assertEquals("20260801", nfc.nfcGetFWDate().replace("\0", ""));
		// Zero means every byte the service wrote arrived inside a frame.
		assertEquals(0, module.strayBytes());
	}

	@Test
	public void powerStateIsReadAndWrittenInTheFile() throws Exception {
		File power = File.createTempFile("pm663_power", null);
		Files.writeString(power.toPath(), "on\n");
		NfcService.FILENAME_NFC_POWER = power.getPath();
		boot();
		nfc.nfcSetPowerState(false);
		assertEquals("off", Files.readString(power.toPath()));
		assertEquals(-1, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ALL));

		AtomicBoolean booted = new AtomicBoolean();
		new Thread(() -> {
			try {
				Thread.sleep(300);
				booted.set(true);
				module.boot();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		// The module boots 300 ms later; booted is set before boot() sends, so it is already true
		// when this call returns.
		nfc.nfcSetPowerState(true); // returns once the module has booted
		assertTrue(booted.get());
		assertEquals(0, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ALL));
		assertEquals("on", nfc.nfcGetPowerState());
		power.delete();
		// Once the file is gone the power state reads as an empty string.
		assertEquals("", nfc.nfcGetPowerState());
	}

	@Test
	public void moduleNameComesFromTheSystemProperty() throws Exception {
		assertEquals("Unknown", nfc.nfcGetModuleName());
		ShadowSystemProperties.override("ro.boot.device.nfc", "PM663");
		assertEquals("PM663", nfc.nfcGetModuleName());
	}

	@Test
	public void upgradeModeStopsTheReceiver() throws Exception {
		boot();
		assertEquals(0, nfc.nfcSetUpgradeMode());
		awaitReceiverStopped();
		assertEquals(-1, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ALL));
	}

	@Test
	public void detectBroadcastsTheTagAndKeepsTheResult() throws Exception {
		boot();
		module.setTag(NfcIndex.NFC_TAG_TYPE_MIFARE, UID, KEY, MEMORY);
		// The mask leaves out the Mifare bit, so the module answers with RC 1 and no data, and the
		// broadcast carries type 0 and an empty UID.
		assertEquals(0, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ISO15693 | NfcIndex.NFC_TAG_TYPE_TYPEB));
		await(() -> broadcast() != null && "".equals(broadcast().getTagID()));
		assertResult(0, "", broadcast());

		assertEquals(0, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ALL));
		// The first broadcast stays sticky, so the wait is on the type changing rather than on any
		// broadcast.
		await(() -> broadcast().getTagType() == NfcIndex.NFC_TAG_TYPE_MIFARE);
		assertResult(NfcIndex.NFC_TAG_TYPE_MIFARE, "04a1225b", broadcast());
		NfcResult result = new NfcResult();
		assertEquals(0, nfc.nfcGetDetectResult(result));
		assertResult(NfcIndex.NFC_TAG_TYPE_MIFARE, "04a1225b", result);
	}

	@Test
	public void autoDetectNotificationBroadcastsAndBadLrcIsIgnored() throws Exception {
		boot();
		module.setTag(NfcIndex.NFC_TAG_TYPE_FELICA, UID, null, null);
		module.present();
		await(() -> broadcast() != null);
		assertResult(NfcIndex.NFC_TAG_TYPE_FELICA, "04a1225b", broadcast());

		byte[] bad = Pm663Module.frame('N', 0x22, new byte[] { NfcIndex.NFC_TAG_TYPE_TYPEB, 0x11, 0x22 });
		// Flipping one bit of the LRC breaks the checksum; after a second the kept result must
		// still be the FeliCa tag.
		bad[bad.length - 1] ^= 0x40;
		module.send(bad);
		Thread.sleep(1000);
		NfcResult result = new NfcResult();
		nfc.nfcGetDetectResult(result);
		assertResult(NfcIndex.NFC_TAG_TYPE_FELICA, "04a1225b", result);
	}

	@Test
	public void mifareClassicAuthenticatesAndReadsBlockAndSector() throws Exception {
		boot();
		module.setTag(NfcIndex.NFC_TAG_TYPE_MIFARE, UID, KEY, MEMORY);
		assertEquals(0, nfc.nfcReadMifareClassicSetKey(KEY, KEY.length));
		assertEquals(0, nfc.nfcReadMifareClassicAuthenticateBlock(0, 5));
		byte[] block = new byte[16];
		long start = System.nanoTime();
		assertEquals(16, nfc.nfcReadMifareClassicReadBlock(block, block.length, 5));
		// A bound below a 900 ms timeout shows the read returns when the answer arrives.
		assertTrue(System.nanoTime() - start < 900_000_000L); // the wait ends on the answer, not at the timeout
		assertArrayEquals(Arrays.copyOfRange(MEMORY, 80, 96), block);

		assertEquals(0, nfc.nfcReadMifareClassicAuthenticateSector(0, 1));
		byte[] sector = new byte[64];
		assertEquals(64, nfc.nfcReadMifareClassicReadSector(sector, sector.length, 1));
		assertArrayEquals(Arrays.copyOfRange(MEMORY, 64, 128), sector);
	}

	@Test
	public void mifareClassicRefusesWrongOrBadKey() throws Exception {
		boot();
		module.setTag(NfcIndex.NFC_TAG_TYPE_MIFARE, UID, KEY, MEMORY);
		// SetKey accepts any 6-byte key; only authentication against the tag fails.
		assertEquals(0, nfc.nfcReadMifareClassicSetKey(new byte[6], 6));
		assertEquals(-1, nfc.nfcReadMifareClassicAuthenticateBlock(0, 5));
		// A null key or a length other than 6 is refused before anything is sent.
		assertEquals(-1, nfc.nfcReadMifareClassicSetKey(null, 6));
		assertEquals(-1, nfc.nfcReadMifareClassicSetKey(KEY, KEY.length + 1));
	}

	@Test
	public void ultralightReadsAPage() throws Exception {
		boot();
		// No key: Ultralight pages are read without authentication.
		module.setTag(NfcIndex.NFC_TAG_TYPE_MIFARE, UID, null, MEMORY);
		byte[] page = new byte[16];
		assertEquals(16, nfc.nfcReadMifareUltralightReadPage(page, page.length, 3));
		assertArrayEquals(Arrays.copyOfRange(MEMORY, 12, 28), page);

		module.close(); // the module is gone: no stale page
		// With the pty gone the read fails instead of returning the page read before.
		assertEquals(-1, nfc.nfcReadMifareUltralightReadPage(page, page.length, 3));
	}

	@Test
	public void typeAAndTypeBExchangeData() throws Exception {
		boot();
		module.setTag(NfcIndex.NFC_TAG_TYPE_TYPEB, UID, null, null);
		byte[] answer = new byte[16];
		// The tag is Type B, but the module answers both exchanges whenever any UID is set.
		assertEquals(APDU.length, nfc.nfcReadTypeADataExchange(answer, answer.length, APDU, APDU.length));
		assertArrayEquals(APDU, Arrays.copyOf(answer, APDU.length));
		answer = new byte[16];
		assertEquals(APDU.length, nfc.nfcReadTypeBDataExchange(answer, answer.length, APDU, APDU.length));
		assertArrayEquals(APDU, Arrays.copyOf(answer, APDU.length));
	}

	@Test
	public void twoClientsAtOnceEachGetTheirOwnAnswer() throws Exception {
		boot();
		module.setTag(NfcIndex.NFC_TAG_TYPE_MIFARE, UID, null, MEMORY);
		byte[] page = new byte[16];
		int[] pageLength = { 0 };
		// Runs a page read on another thread while this one exchanges data, so both answers cross
		// the one serial line and each caller must get the answer to its own query.
		Thread other = new Thread(() -> {
			try {
				pageLength[0] = nfc.nfcReadMifareUltralightReadPage(page, page.length, 3);
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
		});
		other.start();
		byte[] answer = new byte[16];
		assertEquals(APDU.length, nfc.nfcReadTypeADataExchange(answer, answer.length, APDU, APDU.length));
		other.join();
		assertArrayEquals(APDU, Arrays.copyOf(answer, APDU.length));
		assertEquals(16, pageLength[0]);
		assertArrayEquals(Arrays.copyOfRange(MEMORY, 12, 28), page);
	}

	@Test
	public void readCompleteDropsTheAuthentication() throws Exception {
		boot();
		module.setTag(NfcIndex.NFC_TAG_TYPE_MIFARE, UID, KEY, MEMORY);
		assertEquals(0, nfc.nfcReadMifareClassicSetKey(KEY, KEY.length));
		assertEquals(0, nfc.nfcReadMifareClassicAuthenticateBlock(0, 1));
		assertEquals(0, nfc.nfcReadComplete());
		// After nfcReadComplete the block read fails, so the earlier authentication no longer
		// holds.
		assertEquals(-1, nfc.nfcReadMifareClassicReadBlock(new byte[16], 16, 1));
	}
}
