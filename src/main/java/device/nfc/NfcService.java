/*
 * Drives an NFC reader module over a serial port as an AIDL binder service: public calls build a
 * framed command in pTxBuf, send it, then poll a shared flag until the receiver thread has parsed
 * the reply. A single ReceiverThread reads bytes and cuts them into frames of STX, a little-endian
 * length, payload, ETX and an XOR checksum. It hands replies (MT 'R') to parsingResponse and
 * unsolicited frames (MT 'N') to parsingNotification. Those parsers leave results in shared fields
 * (dwLastError, ReadResult, FwVersion, FwDate, mDetectResult) that the waiting caller reads
 * afterwards. Tag detections also go out as sticky broadcasts. Commands are refused until
 * bNfcReady is set, either by nfcSetPowerState or by the module's boot notification.
 */
package device.nfc;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import device.utils.serial.SerialPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class NfcService extends INfcService.Stub {

    public static final String TAG = "NfcService";

    /**
     * Offsets into a frame. Byte 0 is STX, then a 16-bit length with its low byte first. The
     * length counts the bytes from MT up to the byte before ETX, so a whole frame is length + 5
     * bytes: for example, a length of 3 gives an 8-byte frame.
     */
    static final int P_LL = 1;			// Packet - Length LSB
    static final int P_HL = 2;			// Packet - Length MSB
    static final int P_MT = 3;			// Packet - Message Type
    static final int P_CMD = 4;			// Packet - Command Type
    static final int P_PAM = 5;   		// Packet - Command detail
    static final int P_DataR = 7;		// Packet - Result Data
    /**
     * Notifications carry no response code, so their data starts right after the command byte, one
     * position earlier than in a response.
     */
    static final int P_DataN = 5;		// Packet - Result Data on Notification
    static final int P_RC = 6;			// Packet - Respone code

    static final int NFC_PM663 = 1;		// PM663

    // Constant value definitions
    static final int NONE = 0x00;		// None
    /* Packet Layer */
    static final int V_STX = 0x02;		// Start of Transmission
    static final int V_ETX = 0x03;		// End of Transmission
    static final int V_LL_D = V_ETX;	// Data length
    static final int V_LL_R_M_K = V_ETX; // Length - Mifare Read Key
    static final int V_LL_R_M_A = (V_ETX + 1); // Length - Mifare Read Auth
    static final int V_LL_R_M_D = (V_ETX + 1); // Length - Mifare Read Data
    static final int V_LL_R_I_D = (V_ETX + 1); // Length - Type : ISO
    static final int V_LL_R_F_D = (V_ETX + 1); // Length - Type : Felica
    static final int V_LL_R_T_A = (V_ETX + 6); // Length - Type : A
    static final int V_LL_R_T_D = (V_ETX + 1); // Length - Type : B
    static final int V_HL = NONE;		// Data length
    static final int V_MT_Q = 'Q';		// Message Type - Query(send)
    static final int V_MT_S = 'R';		// Message Type - Reponse
    static final int V_MT_N	= 'N';		// Message Type - Notification

    /* Command Layer */
    static final int V_CMD_RESET = 0x12;	// CMD - Reset
    static final int V_CMD_D = 0x21;		// CMD - Detect Tag
    static final int V_CMD_AD = 0x22;		// CMD - Auto Detect
    static final int V_CMD_R_M_C = 0x31;	// CMD - Read Mifare Classic
    static final int V_CMD_R_M_U = 0x32;	// CMD - Read Mifare Ultralight
    static final int V_CMD_R_T_A = 0x40;	// CMD - Read Tech Type A
    static final int V_CMD_R_T_B = 0x41;	// CMD - Read Tech Type B
    static final int V_CMD_N_B = 0x13;		// CMD - Notification Boot

    /* information layer */
    static final int V_CMD_VERSION = 0x62; // CMD - info

    /* Parameter Layer */
    static final int V_PAM_D_A = 0x0F;	// PARAM - Tag Detect Type : All
    static final int V_PAM_D_M = 0x01;	// PARAM - Mifare
    static final int V_PAM_D_I = 0x02;	// PARAM - ISO14443
    static final int V_PAM_D_F = 0x04;	// PARAM - Felica
    static final int V_PAM_D_T = 0x08;	// PARAM - Tech Type A, B

    static final int V_PAM_AD_E = 0x01;	// PARAM - Auto Detect Enable
    static final int V_PAM_AD_D = 0x02;	// PARAM - Auto Detect Disable
    static final int V_PAM_AD_S = 0x03;	// PARAM - Auto Detect Setting

    static final int V_PAM_R_M_K = 0x01;	// PARAM - Key Setting
    static final int V_PAM_R_M_A_B = 0x02;	// PARAM - Auth Block Mode

    static final int V_PAM_R_M_A_S = 0x03;	// PARAM - Auth Sector Mode
    static final int V_PAM_R_M_R_B = 0x04;	// PARAM - Read Block Mode
    static final int V_PAM_R_M_R_S = 0x05;	// PARAM - Read Sector Mode

    static final int V_PAM_R_I_D = 0x01;	// PARAM - CMD (Data Exchange)
    static final int V_PAM_R_F_D = 0x01;	// PARAM - CMD (Data Exchange)
    static final int V_PAM_R_T_A = 0x01;	// PARAM - CMD (Data Exchange)
    static final int V_PAM_R_T_D = 0x02;	// PARAM - CMD (Data Exchange)

    /**
     * parsingNotification compares this literal byte for byte at P_PAM; BOOT_COMPLETE_LEN matches
     * its 13 characters.
     */
    static final String BOOT_COMPLETE = "BOOT_COMPLATE";
    static final int BOOT_COMPLETE_LEN = 13;

    /* Command definition (a 0xFF length byte is filled in per request) */
    static byte[] CMD_Reset = { V_STX, 0x03,0x00, V_MT_Q, V_CMD_RESET, NONE };
    /**
     * The PAM byte here is overwritten with the caller's mode in TagDetect.
     */
    static byte[] CMD_DetectTag 				= { V_STX, 0x03, 0x00, V_MT_Q, V_CMD_D, V_PAM_D_A };
    static byte[] CMD_DetectTagEnable 			= { V_STX, 0x04, 0x00, V_MT_Q, V_CMD_AD, V_PAM_AD_E  };
    static byte[] CMD_DetectTagDisable 			= { V_STX, 0x04, 0x00, V_MT_Q, V_CMD_AD, V_PAM_AD_D, NONE };
    static byte[] CMD_ReadMifareClassicKey 		= { V_STX, (byte) 0xFF, 0x00, V_MT_Q, V_CMD_R_M_C, V_PAM_R_M_K  };
    static byte[] CMD_ReadMifareClassicAuthBlock= { V_STX, 0x05, 0x00, V_MT_Q, V_CMD_R_M_C, V_PAM_R_M_A_B };
    static byte[] CMD_ReadMifareClassicAuthSector={V_STX,0x05,0x00,V_MT_Q,V_CMD_R_M_C,V_PAM_R_M_A_S };
    static byte[] CMD_ReadMifareClassicReadBlock= { V_STX, V_LL_R_M_D, 0x00, V_MT_Q, V_CMD_R_M_C, V_PAM_R_M_R_B };
    static byte[] CMD_ReadMifareClassicReadSector={V_STX,V_LL_R_M_D,0x00,V_MT_Q,V_CMD_R_M_C,V_PAM_R_M_R_S };
    static byte[] CMD_ReadMifareUltralightReadPage={V_STX,V_LL_R_M_D,0x00,V_MT_Q,V_CMD_R_M_U,0x01 };
    static byte[] CMD_ReadTypeADataExchange 	= { V_STX, (byte) 0xFF, 0x00, V_MT_Q, V_CMD_R_T_A, V_PAM_R_T_A };
    static byte[] CMD_ReadTypeBDataExchange 	= { V_STX, (byte) 0xFF, 0x00, V_MT_Q, V_CMD_R_T_B, V_PAM_R_T_A };

    // information API
    static byte[] CMD_InfoGetFWVersion   		= { V_STX, 0x03, 0x00, V_MT_Q, V_CMD_VERSION, 0x01 };
    static byte[] CMD_InfoGetFWDate   			= { V_STX, 0x03, 0x00, V_MT_Q, V_CMD_VERSION, 0x02 };
    static byte[] CMD_InfoGetBLVersion   		= { V_STX, 0x03, 0x00, V_MT_Q, V_CMD_VERSION, 0x03 };
    static byte[] CMD_InfoGetBLDate   			= { V_STX, 0x03, 0x00, V_MT_Q, V_CMD_VERSION, 0x04 };

    /* Time-out definition */
    static final int TIMEOUT_POWER_UP 			= (3000);   // 3sec.
    static final int TIMEOUT_AUTODETECT_ENABLE 	= (1000);  	// 1sec.
    static final int TIMEOUT_AUTODETECT_SETTING = (500);   	// 0.5sec.
    static final int TIMEOUT_READ_KEY 			= (500);  	// 0.5sec.
    static final int TIMEOUT_READ_AUTH 			= (500);   	// 0.5sec.
    static final int TIMEOUT_READ_DATA 			= (1000);   // 1sec.

    static final int NFC_DETECT_MODE_ONESHOT 	= (1);
    static final int NFC_DETECT_MODE_TIMEOUT 	= (2);
    static final int NFC_DETECT_MODE_AUTO 		= (3);

    /**
     * Opened at 115200 baud in startReceiver and held open until nfcSetUpgradeMode closes it.
     */
    static String NFC_TTY = "/dev/ttyXR1";
	// define context
	private final Context mContext;
	/**
	 * One static intent is reused for every broadcast; each putExtra replaces the previous result
	 * under the same key.
	 */
	private static Intent mUserMsgIntent = new Intent(NfcResult.INTENT_USERMSG);
	/**
	 * Static, so it covers every instance in the process: a second NfcService reuses the running
	 * thread rather than opening the port again.
	 */
	private static boolean receiverRunning = false;

	/**
	 * Handshake flag: waitObjResponse sets it and polls it, and the parser or the boot
	 * notification clears it to end the wait early.
	 */
	boolean bObjResponse 	= false;
	boolean bObjAutoDetect 	= false;
	boolean bObjDetectAction = false;

	private SerialPort 	mSerialPort     = null; 	// Serial port object.
	private InputStream mReader 		= null;
	NfcResult mDetectResult	= new NfcResult();
	/**
	 * The receiver's inner loop runs only while this is above zero; setting it to 0 makes the
	 * thread finish its current frame and exit.
	 */
	int 	dwOpenCount;
	/**
	 * Gate checked by writeCommand. It is set by nfcSetPowerState or the boot notification and
	 * cleared by nfcSetUpgradeMode.
	 */
	boolean 	bNfcReady;
	/**
	 * A received frame is capped at 128 bytes; the receiver cuts a frame off when the buffer
	 * fills.
	 */
	byte[] 	pRxBuf 	 = new byte[128];
	int 	dwRxLen;
	byte[] 	pTxBuf 	 = new byte[128];
	int 	dwTxLen;

	/**
	 * writeCommand sets this to NFC_ERR_FAIL before each send; only a parsed reply overwrites it
	 * with the module's response code. A timed-out command therefore reads as failed.
	 */
	int 	dwLastError;
	/**
	 * Filled by parsingResponse with the data part of the last read reply. dwResultLen holds its
	 * length, and the read methods copy from here.
	 */
	byte[]	ReadResult	= new byte[1024];
    int		dwResultLen;
    /**
     * Ten-byte buffers receive at most nine bytes of text, so a zero byte always follows the
     * stored text.
     */
    byte[]	FwVersion 	= new byte[10];
    byte[]	FwDate		= new byte[10];

    private Thread 	receiverThread;

    /**
     * Registers as the instance and starts the shared receiver thread. The serial port is opened
     * only if no receiver is already running.
     */
    public NfcService(Context mcontext) {
        Log.d(TAG, "[NfcService]");

        mContext = mcontext;

        if (dwOpenCount > 0) {
            Log.e(TAG, "[NfcService] Somebody created another instance of "+this.getClass()+"!");
        } else {
            // This must happen before startReceiver: with dwOpenCount still 0, the new thread's
            // inner loop would not run and the thread would exit at once.
            dwOpenCount ++;
        }

        startReceiver();
    }

    private void initParameters() {
        dwOpenCount 	= 0;
        bNfcReady 		= false;
    }

    private void startReceiver() {
		if (!receiverRunning) {
            Log.i(TAG, "[NfcService] starting receiver thread");
			try {
				try {
					// 115200 baud with flags 0. Failures are only logged, which leaves mSerialPort
					// null.
					mSerialPort = new SerialPort(new File(NFC_TTY), 115200, 0);
					mReader = mSerialPort.getInputStream();
				} catch (SecurityException e) {
					e.printStackTrace();
					Log.d(TAG, "[NfcService] COM Port open failed");
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "[NfcService] COM Port open failed");
				}

				// The thread starts even when the open failed; run() then sees a null mSerialPort
				// and exits, setting receiverRunning back to false.
				receiverRunning = true;
				receiverThread = new ReceiverThread();
				receiverThread.start();
				Thread.yield();
            } catch (Exception e) {
				Log.e(TAG, "[NfcService] thread start exception: ");
			}
		} else {
			Log.i(TAG, "[NfcService] thread is already running");
		}
	}

    /**
     * Assembles frames byte by byte from the serial input and dispatches each one by message type.
     * It exits when dwOpenCount reaches 0 or the port is missing.
     */
    private class ReceiverThread extends Thread {

        @Override
        public void run() {

        	boolean bready 	= true;
            byte ch = 0;
            int index = 0;
            boolean bChkSTX = false;

            setName("ReceiverThread");
            Log.d(TAG, "[NfcService] ReceiverThread starting...");

            while (bready) {
                // Also ends the thread after nfcSetUpgradeMode has nulled the port.
                if (mSerialPort == null) break;
                index 		= 0;
                bChkSTX 	= false;
                dwRxLen = 0;

                // available() is polled rather than blocking on read(), so the thread checks its
                // interrupt flag and dwOpenCount at least every 100 ms.
                while (!isInterrupted() && dwOpenCount > 0) { // operation loop
                    int nread;

                    try {
                        nread = mReader.available();
                        if (nread > 0) {

                            ch = (byte) mReader.read();

                            // Bytes that arrive before an STX are dropped, which resynchronises on
                            // the next frame start.
                            if (!bChkSTX && ch == V_STX) {
				bChkSTX =true;
                                pRxBuf[index++] = ch;
                            } else if (bChkSTX) {
                                pRxBuf[index++] = ch;
                                if (index > 2) {
                                    // A frame ends once the byte just before the last one is ETX
                                    // and the byte count equals length + 5. For example, LL=4 and
                                    // HL=0 end at the 9th byte, which is the LRC.
                                    if ((pRxBuf[index - 2] == V_ETX) && (index == pRxBuf[P_LL] + (pRxBuf[P_HL] << 8) + 5)) {
                                        dwRxLen = index;
                                        break;
                                    }
                                }
                            }
                            if (index > 2) {
                                // Fallback when the ETX test never matches: stop as soon as more
                                // bytes than the header's length implies have been read, and pass
                                // on what arrived.
                                if (index > (pRxBuf[P_LL] + (pRxBuf[P_HL] << 8) + 5)) {
                                    dwRxLen = index;
                                    break;
                                }
                            }
                            // Stops at 128 bytes so the next write cannot overrun pRxBuf.
                            if (index >= pRxBuf.length) {
                                dwRxLen = index;
                                break;
                            }
                        } else {
                            // A pause with no bytes waiting ends a partial frame, so a short or
                            // broken frame is still dispatched rather than merged with the next
                            // one.
                            if (index > 0) {
                                dwRxLen = index;
                                break;
                            }
                            Thread.sleep(100);
                        }
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                        // Clearing the count ends both loops after this pass. Any partial frame
                        // collected so far is still dispatched below.
                        dwOpenCount = 0;	// the port failed, or upgrade mode ends the receiver
                    }
                }

                if (dwRxLen > 0) {
                    // The MT byte decides the parser. Frames of other types are logged and
                    // discarded.
                    if (pRxBuf[P_MT] == V_MT_S) {
                        parsingResponse();
                    } else if (pRxBuf[P_MT] == V_MT_N) {
                        parsingNotification();
                    } else {
                        Log.d(TAG, "[NfcService] Unknown MT");
                    }
                    // Reset so the next outer pass starts a new frame. The parsers have already
                    // used dwRxLen by this point.
                    dwRxLen = 0;
                }

                if (dwOpenCount ==0)
                    bready = false;
            }

            Log.d(TAG, "[NfcService] ReceiverThread ending, state " + getState());
            receiverRunning = false;
        }
    }

    /**
     * Sets bObjResponse and sleeps in 100 ms steps until another thread clears it or the elapsed
     * count reaches nTimeout. For nTimeout=500 the count goes 0,100,…,500, so the call sleeps up
     * to six times (about 600 ms). The flag is cleared on exit either way. nfcSetUpgradeMode also
     * uses it as a plain delay.
     */
    private void waitObjResponse(int nTimeout) {
		int time = 0;
		try {
			bObjResponse = true;
			while (bObjResponse) { // wait loop
				Thread.sleep(100);
				if (time >= nTimeout) {
					break;
				}
				time += 100;
			}
			bObjResponse = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the last detection result field by field into the caller's object and always returns
	 * 0. Not synchronized, so it can read a result the receiver is in the middle of updating.
	 */
	public int nfcGetDetectResult(NfcResult detectResult) throws android.os.RemoteException {
		detectResult.setTagType(mDetectResult.getTagType());
		detectResult.setTagUidLen(mDetectResult.getTagUidLen());
		detectResult.setTagID(mDetectResult.getTagID());
		return 0;
	}

	/**
	 * Builds an 8-byte detect frame, STX 03 00 'Q' 21 mode ETX LRC, and returns the send status
	 * without waiting. The reply arrives later through parsingResponse, which stores it in
	 * mDetectResult and broadcasts it.
	 */
	private int TagDetect(int nMode) {

		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] TagDetect");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_DetectTag.length;
		System.arraycopy(CMD_DetectTag, 0, pTxBuf, 0, dwLen);
		pTxBuf[P_PAM] 	= (byte)nMode;
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;
		return writeCommand();
	}	

	/**
	 * Public methods that send commands are synchronized because they all share pTxBuf,
	 * dwLastError and the bObjResponse handshake; two overlapping commands would overwrite each
	 * other's frame and result.
	 */
	public synchronized int nfcSetDetect(int nMode) throws android.os.RemoteException {

		return TagDetect(nMode);
	}
 
	public synchronized int nfcReadMifareClassicSetKey(byte[] szKey, int dwLength)  throws android.os.RemoteException {

		int retval 	= -1;
		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] nfcReadMifareClassicSetKey");

		Arrays.fill(pTxBuf, (byte) 0);

		dwLen = CMD_ReadMifareClassicKey.length;
		// The check keeps the copy inside szKey and leaves room in pTxBuf for ETX and LRC. With a
		// 6-byte header the key may be at most 120 bytes.
		if (szKey == null || dwLength < 0 || dwLength > szKey.length
				|| dwLen + dwLength + 2 > pTxBuf.length) {
			return retval;
		}
		System.arraycopy(CMD_ReadMifareClassicKey, 0, pTxBuf, 0, dwLen);
		// The length byte counts MT, CMD, PAM and the key. A 6-byte key gives 9, and the frame is
		// 6+6+2 = 14 bytes, which is 9 + 5.
		pTxBuf[P_LL] 	= (byte)(dwLength + 3);
		
		for (int i=0; i<dwLength; i++) {
			pTxBuf[dwLen++] = szKey[i];
		}
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		// The send status is not checked here: a refused or failed send leaves dwLastError
		// non-zero, so the result below still reports -1.
		writeCommand();
		waitObjResponse(TIMEOUT_READ_KEY);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			retval = 0; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Sends STX 05 00 'Q' 31 02 key block ETX LRC, a 10-byte frame, and returns 0 only if the
	 * reply's response code is 0 within TIMEOUT_READ_AUTH.
	 */
	public synchronized int nfcReadMifareClassicAuthenticateBlock(int nKey, int nBlock)
			throws android.os.RemoteException {

		int	retval 	= -1;
		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] nfcReadMifareClassicAuthenticateBlock");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_ReadMifareClassicAuthBlock.length;
		System.arraycopy(CMD_ReadMifareClassicAuthBlock, 0, pTxBuf, 0, dwLen);

		// Both values are cut to their low byte; the template's fixed length of 5 assumes exactly
		// these two parameter bytes.
		pTxBuf[dwLen++] = (byte)nKey;
		pTxBuf[dwLen++] = (byte)nBlock;
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_AUTH);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			retval = 0; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Same frame as block authentication but with PAM 03, carrying the auth type and sector number
	 * instead of the key and block.
	 */
	public synchronized int nfcReadMifareClassicAuthenticateSector(int sectorAuthType, int nSector)
			throws android.os.RemoteException {

		int	retval 	= -1;
		int	dwLen	= 0;

		Log.d(TAG, "[NfcService] nfcReadMifareClassicAuthenticateSector");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_ReadMifareClassicAuthSector.length;
		System.arraycopy(CMD_ReadMifareClassicAuthSector, 0, pTxBuf, 0, dwLen);

		pTxBuf[dwLen++] = (byte)sectorAuthType;
		pTxBuf[dwLen++] = (byte)nSector;
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();

		waitObjResponse(TIMEOUT_READ_AUTH);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			retval = 0; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Sends a 9-byte read-block frame, then copies min(dwResultLen, recvDataLength) bytes of
	 * ReadResult into recvData and returns that count, or -1 on error or timeout.
	 */
	public synchronized int nfcReadMifareClassicReadBlock(byte[] recvData, int recvDataLength, int nBlock)
			throws android.os.RemoteException {
		int	retval 	= -1;
		int	dwLen 	= 0;
		
		Log.d(TAG, "[NfcService] nfcReadMifareClassicReadBlock");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_ReadMifareClassicReadBlock.length;
		System.arraycopy(CMD_ReadMifareClassicReadBlock, 0, pTxBuf, 0, dwLen);

		pTxBuf[dwLen++] = (byte)nBlock;
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			// For example, a 16-byte block read into a 10-byte recvDataLength copies and returns
			// 10. recvData must hold at least recvDataLength bytes.
			dwLen = (dwResultLen > recvDataLength) ? recvDataLength : dwResultLen;
			System.arraycopy(ReadResult, 0, recvData, 0, dwLen);
			retval = dwLen; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Same as the block read, but with PAM 05 and a sector number, and the result length taken
	 * from the reply's header.
	 */
	public synchronized int nfcReadMifareClassicReadSector(byte[] recvData, int recvDataLength, int nSector)
			throws android.os.RemoteException {
		int	retval 	= -1;
		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] nfcReadMifareClassicReadSector");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_ReadMifareClassicReadSector.length;
		System.arraycopy(CMD_ReadMifareClassicReadSector, 0, pTxBuf, 0, dwLen);

		pTxBuf[dwLen++] = (byte)nSector;
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			dwLen = (dwResultLen > recvDataLength) ? recvDataLength : dwResultLen;
			System.arraycopy(ReadResult, 0, recvData, 0, dwLen);
			retval = dwLen; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Ultralight page read with PAM 01. parsingResponse accepts its reply only when the echoed PAM
	 * is 0x01.
	 */
	public synchronized int nfcReadMifareUltralightReadPage(byte[] recvData, int recvDataLength, int nPage)
			throws android.os.RemoteException {
		int	retval 	= -1;
		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] nfcReadMifareUltralightReadPage");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_ReadMifareUltralightReadPage.length;
		System.arraycopy(CMD_ReadMifareUltralightReadPage, 0, pTxBuf, 0, dwLen);

		pTxBuf[dwLen++] = (byte)nPage;
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			dwLen = (dwResultLen > recvDataLength) ? recvDataLength : dwResultLen;
			System.arraycopy(ReadResult, 0, recvData, 0, dwLen);
			retval = dwLen; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Sends raw bytes to a Type A tag and returns the reply's data. The length byte is
	 * sendDataLength + 3, so 5 payload bytes give LL=8 and a 13-byte frame.
	 */
	public synchronized int nfcReadTypeADataExchange(byte[] recvData, int recvDataLength, byte[] sendData, int sendDataLength)
			throws android.os.RemoteException {
		int	retval 	= -1;
		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] nfcReadTypeADataExchange");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_ReadTypeADataExchange.length;
		if (sendData == null || sendDataLength < 0 || sendDataLength > sendData.length
				|| dwLen + sendDataLength + 2 > pTxBuf.length) {
			return retval;
		}
		System.arraycopy(CMD_ReadTypeADataExchange, 0, pTxBuf, 0, dwLen);

		pTxBuf[P_LL] 	= (byte)(sendDataLength + 3);
		for (int i=0; i<sendDataLength; i++) {
			pTxBuf[dwLen++] = sendData[i];
		}
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			dwLen = (dwResultLen > recvDataLength) ? recvDataLength : dwResultLen;
			System.arraycopy(ReadResult, 0, recvData, 0, dwLen);
			retval = dwLen; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Type B sends the same PAM as Type A; parsingResponse handles both commands in one branch
	 * that expects that PAM in the reply.
	 */
	public synchronized int nfcReadTypeBDataExchange(byte[] recvData, int recvDataLength, byte[] sendData, int sendDataLength)
			throws android.os.RemoteException {
		int	retval 	= -1;
		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] nfcReadTypeBDataExchange");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_ReadTypeBDataExchange.length;
		if (sendData == null || sendDataLength < 0 || sendDataLength > sendData.length
				|| dwLen + sendDataLength + 2 > pTxBuf.length) {
			return retval;
		}
		System.arraycopy(CMD_ReadTypeBDataExchange, 0, pTxBuf, 0, dwLen);

		pTxBuf[P_LL] 	= (byte)(sendDataLength + 3);
		for (int i=0; i<sendDataLength; i++) {
			pTxBuf[dwLen++] = sendData[i];
		}
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		if (dwLastError != 0) {
			retval = -1;
		} else {
			dwLen = (dwResultLen > recvDataLength) ? recvDataLength : dwResultLen;
			System.arraycopy(ReadResult, 0, recvData, 0, dwLen);
			retval = dwLen; 			
		}
		bObjDetectAction = false;
		return retval;
	}

	/**
	 * Sends the reset frame STX 03 00 'Q' 12 00 ETX LRC. Its LRC is the XOR of
	 * 02,03,00,51,12,00,03, which is 0x41. parsingResponse does not clear bObjResponse for a reset
	 * reply, so the wait lasts the full TIMEOUT_READ_DATA unless another reply clears the flag.
	 * The method returns 0 whatever the outcome.
	 */
	public synchronized int nfcReadComplete() throws android.os.RemoteException {
		int	dwLen 	= 0;

		Log.d(TAG, "[NfcService] nfcReadComplete");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_Reset.length;
		System.arraycopy(CMD_Reset, 0, pTxBuf, 0, dwLen);
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		bObjDetectAction = false;
		return 0;
	}

	/**
	 * A sysfs attribute holding "on" or "off". It is read before every write so that only a change
	 * is written.
	 */
	static String FILENAME_NFC_POWER = "/sys/class/nfc/nfc/pm663_power";

	/**
	 * Returns the first line of the power file. readLine gives null for an empty file, and an
	 * IOException leaves the empty string.
	 */
	public String nfcGetPowerState() throws android.os.RemoteException {
		BufferedReader mReader = null;
		String str_mode = "";
		try {
			mReader = new BufferedReader(new FileReader(FILENAME_NFC_POWER), 256);
			str_mode = mReader.readLine();
			mReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str_mode;
	}

	public synchronized void nfcSetPowerState(boolean enabled) throws android.os.RemoteException {
		BufferedReader mReader = null;
		BufferedWriter mWriter = null;
		String str_mode = "";
		String str_mode_check = "";

		if(enabled)
			str_mode = "on";
		else
			str_mode = "off";

		try {
			mReader = new BufferedReader(new FileReader(FILENAME_NFC_POWER));
			str_mode_check = mReader.readLine();
			mReader.close();

			// Writes only on a change, so calling with the current state does not toggle the
			// module.
			if(!str_mode.equals(str_mode_check)) {
				mWriter = new BufferedWriter(new FileWriter(FILENAME_NFC_POWER));
				mWriter.write(str_mode);
				mWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// PM663 Power Control Timeout
		if("on".equals(str_mode) && "off".equals(str_mode_check))
			waitObjResponse(TIMEOUT_POWER_UP);
		else
			bNfcReady = "on".equals(str_mode);

		try {
			if (mWriter != null)
				mWriter.close();
 		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Module Name
	public String nfcGetModuleName() throws android.os.RemoteException {
		// Read from the system property, with "Unknown" as the default when it is unset.
		return SystemProperties.get("ro.boot.device.nfc", "Unknown");
	}

	// Firmware Version.
	public synchronized String nfcGetFWVersion() throws android.os.RemoteException {

		int	dwLen = 0;
		String retval = "";

		Log.d(TAG, "[NfcService] nfcGetFWVersion");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_InfoGetFWVersion.length;
		System.arraycopy(CMD_InfoGetFWVersion, 0, pTxBuf, 0, dwLen);
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		if (dwLastError != 0) {
			retval = "";
		} else {
			String str = new String(FwVersion);
			Log.d(TAG, "Result version = " + str);
			retval = str;
		}

		return retval;
	}

	// Firmware Date.
	public synchronized String nfcGetFWDate() throws android.os.RemoteException {

		int	dwLen = 0;
		String retval = "";

		Log.d(TAG, "[NfcService] nfcGetFWDate");

		Arrays.fill(pTxBuf, (byte) 0);
		dwLen = CMD_InfoGetFWDate.length;
		System.arraycopy(CMD_InfoGetFWDate, 0, pTxBuf, 0, dwLen);
		pTxBuf[dwLen++] = V_ETX;
		pTxBuf[dwLen] 	= makeLRC(pTxBuf, dwLen);
		dwLen++;
		dwTxLen 		= dwLen;

		writeCommand();
		waitObjResponse(TIMEOUT_READ_DATA);

		if (dwLastError != 0) {
			retval = "";
		} else {
			String str = new String(FwDate);
			Log.d(TAG, "Result Date = " + str);
			retval = str;
		}

		return retval;
	}

	// Turn to Firmware Upgrade Mode
	public synchronized int nfcSetUpgradeMode() throws android.os.RemoteException {

		Log.d(TAG, "[NfcService] nfcSetUpgradeMode");
		if (mSerialPort == null)
			return -1;

		try {
			bNfcReady = false;
			// Zeroing the count first makes the receiver leave its loop on its next poll; the
			// interrupt then cuts short any 100 ms sleep.
			dwOpenCount = 0;
			// Used as a 500 ms delay: no reply clears the flag here.
			waitObjResponse(500);
			receiverThread.interrupt();
			waitObjResponse(500);
			mReader.close();
			mSerialPort.closePort();
			mSerialPort.close();
			mSerialPort = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * XOR of the first dwCmdLen bytes, STX and ETX included. Builders pass the index just after
	 * ETX, so the checksum covers the whole frame before the LRC byte.
	 */
	private byte makeLRC(byte[] pCmd, int dwCmdLen) {

		byte LRC = 0;
	
		for (int i = 0; i < dwCmdLen; i++) {
			LRC ^= pCmd[i];
		}

		return LRC;
	}

	private int writeCommand() {

		int retval = -1;

		// Set before any early return, so a refused send is recorded as NFC_ERR_NOT_READY rather
		// than a leftover success from an earlier reply.
		dwLastError = NfcIndex.NFC_ERR_FAIL;	// failed until the module's response says otherwise
		if(!bNfcReady) {
			dwLastError = NfcIndex.NFC_ERR_NOT_READY;
			Log.d(TAG, "[NfcService] NFC Module not ready.");
			return retval;
		}
		else if (mSerialPort != null) {
			try {
				mSerialPort.getOutputStream().write(pTxBuf, 0, dwTxLen);
				Log.i(TAG, "[NfcService] SendCommand Success");
				retval = 0;
			} catch (IOException e) {
				e.printStackTrace();
				Log.i(TAG, "[NfcService] SendCommand FAILED");
			}
		} else {
			Log.i(TAG, "[NfcService] SendCommand Error");
		}

		return retval;
	}

	/**
	 * Handles replies by command byte. Each branch copies the response code into dwLastError and
	 * stores any data. Only the read and information branches clear bObjResponse, which is what
	 * releases a waiting caller early.
	 */
	private void parsingResponse() {
		int length 			= 0;

		// MT response
		if(pRxBuf[P_CMD] == V_CMD_RESET) {
			// RF Reset response
			dwLastError = pRxBuf[P_RC];
			if(dwLastError == 0) {
				Log.i(TAG, "[NfcService] parsingResponse() | RF Reset success");
			} else {
				Log.i(TAG, "[NfcService] parsingResponse() | RF Reset failed");
			}
			bObjAutoDetect = false;
		} else if(pRxBuf[P_CMD] == V_CMD_D) {
			// Tag Detect response
			dwLastError = pRxBuf[P_RC];
			if(dwLastError == 0) {

				// A detect reply is laid out as STX LL HL MT CMD PAM RC type UID… ETX LRC, so the
				// tag type is at index 7 and the UID starts at index 8.
				int TagType = pRxBuf[P_RC + 1];
				mDetectResult.setTagType(TagType);

				byte[] tagID = new byte[64];
                String TagID_str = "";
				// Subtracts 8 header bytes plus ETX and LRC. A 14-byte frame yields a 4-byte UID.
				int dwUIDLen = dwRxLen - 8 - 2;			// UID length
				if (dwUIDLen > tagID.length) {
					dwUIDLen = tagID.length;
				}
				Arrays.fill(tagID, (byte) 0);
				if (dwUIDLen > 0) {

					System.arraycopy(pRxBuf, P_RC + 2, tagID, 0, dwUIDLen);

					for (int s = 0; s < dwUIDLen; s++) {
						// Two lowercase hex digits per byte, so the bytes 04 A1 become "04a1".
						TagID_str += String.format("%02x", tagID[s]);
					}

					mDetectResult.setTagUidLen(dwUIDLen);
					mDetectResult.setTagID(TagID_str);
				}
			} else {
				mDetectResult.setTagType(0);
				mDetectResult.setTagID("");
				mDetectResult.setTagUidLen(0);
			}
			mUserMsgIntent.putExtra(NfcResult.INTENT_NFCMSG, mDetectResult);
			// A sticky broadcast keeps the last result available to receivers that register later.
			mContext.sendStickyBroadcast(mUserMsgIntent);
		} else if(pRxBuf[P_CMD] == V_CMD_AD) {

			// Auto Detect Setting response
			dwLastError = pRxBuf[P_RC];
			bObjAutoDetect = false;
		} else if(pRxBuf[P_CMD] == V_CMD_R_M_C) {
			
			// Read Mifare Classic
			dwLastError = pRxBuf[P_RC];
			if(pRxBuf[P_PAM] == V_PAM_R_M_K ||
				pRxBuf[P_PAM] == V_PAM_R_M_A_B ||
				pRxBuf[P_PAM] == V_PAM_R_M_A_S) {
					// set Key : Key Type, Authenticate : block/sector
					if(dwLastError != 0) {
						Log.e(TAG, "[NfcService] Mifare read fail.");
					}
			} else if(pRxBuf[P_PAM] == V_PAM_R_M_R_B ||
					pRxBuf[P_PAM] == V_PAM_R_M_R_S) {

				Arrays.fill(ReadResult, (byte) 0);
				if(dwLastError == 0) {
					// getdata success
					length = pRxBuf[P_LL] + (pRxBuf[P_HL] << 8) - 4;	// ex) 10 + (00<<8)	
					// dwRxLen - 7 also counts ETX and LRC, so for a complete frame the header
					// length wins. A truncated frame is limited to what actually arrived.
					if((dwRxLen - 7) >= length) {
						dwResultLen = length;
					} else {
						dwResultLen = dwRxLen - 7;
					}

					if(dwResultLen > 0) {

						Log.d("NFCService", "Mifare length = " + Integer.toString(dwResultLen));

						if(dwResultLen >= ReadResult.length) {
							dwResultLen = ReadResult.length - 1;
						}
						// Data starts at P_DataR, right after the response code.
						System.arraycopy(pRxBuf, P_DataR, ReadResult, 0, dwResultLen);
					}
				} else {
					Log.e(TAG, "[NfcService] Mifare read fail.(Get Data)");
				}
			} else {
				Log.e(TAG, "[NfcService] Unknown PAM.(Mifare Read)");
				dwLastError = NfcIndex.NFC_ERR_UNKNOWN_COMMAND;
			}
			bObjResponse = false;
		} else if(pRxBuf[P_CMD] == V_CMD_R_M_U) {
			// Read Mifare Ultralight
			dwLastError = pRxBuf[P_RC];
			if(pRxBuf[P_PAM] == 0x01) {

				Arrays.fill(ReadResult, (byte) 0);
				if(dwLastError == 0) {
					// getdata success
                    length = pRxBuf[P_LL] + (pRxBuf[P_HL] << 8) - 4;	// ex) 10 + (00<<8)	
					if((dwRxLen - 7) >= length) {
						dwResultLen = length;
					} else {
						dwResultLen = dwRxLen - 7;
					}
					if(dwResultLen > 0) {

						if(dwResultLen >= ReadResult.length) {
							dwResultLen = ReadResult.length - 1;
						}
						System.arraycopy(pRxBuf, P_DataR, ReadResult, 0, dwResultLen);
					}
				} else {
					Log.e(TAG, "[NfcService] Mifare ultralight read fail.(Get Data)");
				}
			} else {
				Log.e(TAG, "[NfcService] Unknown PARAM.(Mifare ultralight Read)");
				dwLastError = NfcIndex.NFC_ERR_UNKNOWN_COMMAND;
			}
			bObjResponse = false;
		} else if( (pRxBuf[P_CMD] == V_CMD_R_T_A) || (pRxBuf[P_CMD] == V_CMD_R_T_B) ) {
			// Read Type A/B
			dwLastError = pRxBuf[P_RC];
			if(pRxBuf[P_PAM] == V_PAM_R_T_A) {

				Arrays.fill(ReadResult, (byte) 0);
				if(dwLastError == 0) {
					// getdata success
                    length = pRxBuf[P_LL] + (pRxBuf[P_HL] << 8) - 4;	// ex) 10 + (00<<8)
					if((dwRxLen - 7) >= length) {
						dwResultLen = length;
					} else {
						dwResultLen = dwRxLen - 7;
					}
					if(dwResultLen > 0) {

						if(dwResultLen >= ReadResult.length) {
							dwResultLen = ReadResult.length - 1;
						}
						System.arraycopy(pRxBuf, P_DataR, ReadResult, 0, dwResultLen);
					}
				} else {
					Log.e(TAG, "[NfcService] Type A or B read fail.(Get Data)");
				}
			} else {
				Log.e(TAG, "[NfcService] Unknown PARAM.(Type A or B)");
				dwLastError = NfcIndex.NFC_ERR_UNKNOWN_COMMAND;
			}
			bObjResponse = false;
		} else if(pRxBuf[P_CMD] == V_CMD_VERSION) {

			dwLastError = pRxBuf[P_RC];
			if(pRxBuf[P_PAM] == 0x01 || pRxBuf[P_PAM] == 0x02) {

                length = pRxBuf[P_LL] + (pRxBuf[P_HL] << 8) - 4;	// ex) 10 + (00<<8)
                if((dwRxLen - 7) >= length) {
                    dwResultLen = length;
                } else {
                    dwResultLen = dwRxLen - 7;
                }
                if(dwResultLen > 0) {

                    // Results of 10 bytes or more are cut to 8. Otherwise at most 9 bytes are
                    // copied, so the 10-byte buffers always end in a zero.
                    if(dwResultLen >= 10) {
                        dwResultLen = 8;
                    }
                    if (pRxBuf[P_PAM] == 0x01) {
                        Arrays.fill(FwVersion, (byte) 0);
                        System.arraycopy(pRxBuf, P_DataR, FwVersion, 0, dwResultLen);
                    }
                    else {
                        if (pRxBuf[P_PAM] == 0x02) {
                            Arrays.fill(FwDate, (byte) 0);
                            System.arraycopy(pRxBuf, P_DataR, FwDate, 0, dwResultLen);
                        }
                    }
                }
			} else {
				Log.e(TAG, "[NfcService] Unknown PARAM.(Get Information.)");
				dwLastError = NfcIndex.NFC_ERR_UNKNOWN_COMMAND;
			}
			bObjResponse = false;
		} else {
			Log.e(TAG, "[NfcService] CMD unknown");
			dwLastError = NfcIndex.NFC_ERR_UNKNOWN_COMMAND;
		}
	}

	/**
	 * Returns the difference of the first pair of signed bytes that differ, or 0 when all nCount
	 * bytes match. Neither array is bounds-checked against nCount.
	 */
	private int memcmp(byte[] pBuf1, int nOf1, byte[] pBuf2, int nOf2, int nCount)
	{
		int rtn = 0;
		int i;
		for(i=0; i<nCount; i++) {
            rtn = (pBuf1[nOf1+i]-pBuf2[nOf2+i]);
		    if(rtn != 0)
                break;
		}
		return rtn;
	}

	private void parsingNotification() {
		// Checks the frame's last byte against the XOR of all bytes before it; a mismatch drops
		// the notification with NFC_ERR_LRC.
		byte LRC = makeLRC(pRxBuf, dwRxLen - 1);

		if(pRxBuf[dwRxLen - 1] != LRC) {
			Log.e(TAG, "[NfcService] LRC Error. LRC : " + Byte.toString(LRC) + ", Response LRC : " + Byte.toString(pRxBuf[dwRxLen - 1]));
			dwLastError = NfcIndex.NFC_ERR_LRC;
			return;
		}

		if(pRxBuf[P_CMD] == V_CMD_AD) {

			int TagType = NONE;
			// Clears the previous result first, so a notification with no UID does not carry over
			// an old tag ID.
			mDetectResult.setTagType(0);
			mDetectResult.setTagUidLen(0);
			mDetectResult.setTagID("");

			// Auto Detect notification
			dwLastError = 0;

			TagType = pRxBuf[P_DataN];
			mDetectResult.setTagType(TagType);

			byte[] strUID = new byte[64];
			// A notification has 6 header bytes (no response code) plus ETX and LRC. A 12-byte
			// frame yields a 4-byte UID, and the value is clamped to 0..64.
			int dwUIDLen = dwRxLen - 6 - 2;			// UID length
			if (dwUIDLen < 0) {
				dwUIDLen = 0;
			} else if (dwUIDLen > strUID.length) {
				dwUIDLen = strUID.length;
			}
			System.arraycopy(pRxBuf, P_DataN + 1, strUID, 0, dwUIDLen);

			String TagID_str = "";
			for (int s = 0; s < dwUIDLen; s++) {
				TagID_str += String.format("%02x", strUID[s]);
			}

			mDetectResult.setTagUidLen(dwUIDLen);
			mDetectResult.setTagID(TagID_str);

			mUserMsgIntent.putExtra(NfcResult.INTENT_NFCMSG, mDetectResult);
			mContext.sendStickyBroadcast(mUserMsgIntent);

			dwLastError = 0;
		}
		else if(pRxBuf[P_CMD] == V_CMD_N_B) {
			// Reads 13 bytes from index 5 of pRxBuf. pRxBuf is 128 bytes long, so this stays in
			// bounds even for a shorter frame.
			if(memcmp(pRxBuf, P_PAM, BOOT_COMPLETE.getBytes(), 0, BOOT_COMPLETE_LEN) == 0) {
				bNfcReady = true;
				// Ends the power-up wait in nfcSetPowerState early, once the firmware reports that
				// it has booted.
				bObjResponse = false;
				Log.d(TAG, "[NfcService] NFC Firmware Boot Complete.");
				dwLastError = 0;
			} else {
				Log.d(TAG, "[NfcService] Boot complete notification error. Data mismatch.");
			}
		}
		else {
			Log.e(TAG, "[NfcService] CMD unknown");
			dwLastError = NfcIndex.NFC_ERR_UNKNOWN_COMMAND;
		}
	}
}
