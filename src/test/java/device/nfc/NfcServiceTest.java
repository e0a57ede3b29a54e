package device.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import pm663.Pm663Module;

/** Each test binds the service as Android does, against the PM663 stand-in on a pty. */
@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {

	private Pm663Module module;
	private INfcService nfc;

	@Before
	public void bind() throws Exception {
		module = new Pm663Module("V1.02", "20260801");
		NfcService.NFC_TTY = module.servicePath();
		NfcHostService host = Robolectric.buildService(NfcHostService.class).create().get();
		nfc = INfcService.Stub.asInterface(host.onBind(new Intent("device.nfc.INfcService")));
	}

	@After
	public void unbind() throws Exception {
		nfc.nfcSetUpgradeMode();
		Field running = NfcService.class.getDeclaredField("receiverRunning");
		running.setAccessible(true);
		await(() -> !getBoolean(running));
		module.close();
	}

	private void boot() throws Exception {
		module.start();
		await(() -> ((NfcService) nfc).bNfcReady);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean getBoolean(Field field) {
		try {
			return field.getBoolean(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}



	@Test
	public void startsReadyOnBootNotification() throws Exception {
		assertEquals(-1, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ALL));
		boot();
		assertEquals("V1.02", nfc.nfcGetFWVersion().replace("\0", ""));
		assertEquals("20260801", nfc.nfcGetFWDate().replace("\0", ""));
	}

	@Test
	public void powerStateIsReadAndWrittenInTheFile() throws Exception {
		File power = File.createTempFile("pm663_power", null);
		Files.writeString(power.toPath(), "off\n");
		NfcService.FILENAME_NFC_POWER = power.getPath();
		nfc.nfcSetPowerState(true);
		assertEquals("on", Files.readString(power.toPath()));
		assertEquals("on", nfc.nfcGetPowerState());
		power.delete();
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
		Field running = NfcService.class.getDeclaredField("receiverRunning");
		running.setAccessible(true);
		await(() -> !getBoolean(running));
		assertEquals(-1, nfc.nfcSetDetect(NfcIndex.NFC_TAG_TYPE_ALL));
	}
}
