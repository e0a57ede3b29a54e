package device.nfc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Android creates this service and binds it, and it hands out the NfcService binder.
 */
public class NfcHostService extends Service {

	private NfcService mNfcService;

	@Override
	public void onCreate() {
		super.onCreate();
		// One NfcService per service instance; every bind returns this same binder.
		mNfcService = new NfcService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mNfcService;
	}
}
