/*
 * Constants for an NFC API in one class with no methods or state: the version number, error codes,
 * tag-type bit flags, and codes that identify a tag's exact family and variant.
 */
package device.nfc;

public class NfcIndex {
	
	/**
	 * The version is split into three parts, here reading as 1.1.0.
	 */
	public final static int NFCAPI_VERSION_MAJOR	= 1;
	public final static int NFCAPI_VERSION_MINOR	= 1;
	public final static int NFCAPI_VERSION_BUGFIX	= 0;
	
	// NFC Errors
	public final static int NFC_ERR_SUCCESS = 0;
	public final static int NFC_ERR_FAIL = 1;
	public final static int NFC_ERR_NOT_READY = 19;
	public final static int NFC_ERR_LRC = 20;
	public final static int NFC_ERR_UNKNOWN_COMMAND = 21;
	
	// Tag types
	public final static int NFC_TAG_TYPE_UNKNOWN	= 0x0;
	/**
	 * Each tag type is a separate bit (1, 2, 4, 8), so types can be combined with bitwise OR and
	 * tested with a mask.
	 */
	public final static int NFC_TAG_TYPE_MIFARE	= 0x1;
	public final static int NFC_TAG_TYPE_ISO15693	= 0x2;
	public final static int NFC_TAG_TYPE_FELICA		= 0x4;
	public final static int NFC_TAG_TYPE_TYPEB	= 0x8;
	/**
	 * The four type bits OR-ed together: 0x1 | 0x2 | 0x4 | 0x8 = 0xF.
	 */
	public final static int NFC_TAG_TYPE_ALL	= 0xF;
	
	// Tag identification
	// Mifare types
	public final static int NFC_TAG_Mifare_ultralight		= 0x1;
	/**
	 * Identification codes are plain sequential numbers, not bits, so compare them for equality
	 * rather than masking; 0xE is not assigned.
	 */
	public final static int NFC_TAG_Mifare_ultralight_c		= 0x2;
	public final static int NFC_TAG_Mifare_classic			= 0x3;
	public final static int NFC_TAG_Mifare_classic_1k		= 0x4;
	public final static int NFC_TAG_Mifare_classic_4k		= 0x5;
	public final static int NFC_TAG_Mifare_plus				= 0x6;
	public final static int NFC_TAG_Mifare_plus_2k_sl1		= 0x7;
	public final static int NFC_TAG_Mifare_plus_4k_sl1		= 0x8;
	public final static int NFC_TAG_Mifare_plus_2k_sl2		= 0x9;
	public final static int NFC_TAG_Mifare_plus_4k_sl2		= 0xA;
	public final static int NFC_TAG_Mifare_plus_2k_sl3		= 0xB;
	public final static int NFC_TAG_Mifare_plus_4k_sl3		= 0xC;
	public final static int NFC_TAG_Mifare_desfire			= 0xD;
	public final static int NFC_TAG_Mifare_jcop				= 0xF;
	public final static int NFC_TAG_Mifare_mini				= 0x10;
	public final static int NFC_TAG_Mifare_nPA				= 0x11;
	/**
	 * Non-Mifare tags use separate values (0xA0, 0xB0, 0xC0), well above every Mifare code.
	 */
	public final static int NFC_TAG_ISO15693				= 0xA0;
	public final static int NFC_TAG_FELICA					= 0xB0;
	public final static int NFC_TAG_TYPE_B					= 0xC0;
	
}
