package device.nfc;

import device.nfc.NfcResult;

interface INfcService {
	int nfcGetDetectResult(out NfcResult detectResult);
	int nfcSetDetect(int nMode);
	int nfcReadMifareClassicSetKey(in byte[] szKey, int dwLength);
	int nfcReadMifareClassicAuthenticateBlock(int nKey, int nBlock);
	int nfcReadMifareClassicAuthenticateSector(int sectorAuthType, int nSector);
	int nfcReadMifareClassicReadBlock(out byte[] recvData, int recvDataLength, int nBlock);
	int nfcReadMifareClassicReadSector(out byte[] recvData, int recvDataLength, int nSector);
	int nfcReadMifareUltralightReadPage(out byte[] recvData, int recvDataLength, int nPage);
	int nfcReadTypeADataExchange(out byte[] recvData, int recvDataLength, in byte[] sendData, int sendDataLength);
	int nfcReadTypeBDataExchange(out byte[] recvData, int recvDataLength, in byte[] sendData, int sendDataLength);
	int nfcReadComplete();
	String nfcGetPowerState();
	void nfcSetPowerState(boolean enabled);
	String nfcGetModuleName();
	String nfcGetFWVersion();
	String nfcGetFWDate();
	int nfcSetUpgradeMode();
}
