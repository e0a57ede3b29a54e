package device.nfc;

parcelable NfcResult;
