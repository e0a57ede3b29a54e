package device.nfc;

import android.os.Parcel;
import android.os.Parcelable;

public class NfcResult implements Parcelable {

	public int mTagType;
	/**
	 * Stored separately from mTagUID and not checked against it; nothing here keeps the two
	 * consistent.
	 */
	public int mUidLen;
	public String mTagUID;
	
	/**
	 * Required by Parcelable so an NfcResult can be rebuilt from a Parcel, for example when
	 * carried in an Intent extra.
	 */
	public final static Creator<NfcResult> CREATOR = new Creator<NfcResult>() {

		@Override
		public NfcResult createFromParcel(Parcel in) {
			return new NfcResult(in);
		}

		@Override
		public NfcResult[] newArray(int size) {
			return new NfcResult[size];
		}
	}; 
	
	public final static String INTENT_USERMSG = "device.nfc.USERMSG";
	public final static String INTENT_NFCMSG = "EXTRA_NFCMSG";
	
	/**
	 * Create an empty NFC Result.
	 */
	public NfcResult () {
		
	}
	
	/**
	 * Create a new NFC Result from the given Parcel.
	 * @param in Parcel with an NFC result.
	 */
	private NfcResult(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Read values from parcel into member variables.
	 * @param in Parcel containing NFC result values.
	 */
	public void readFromParcel(Parcel in) {
		// Read values from parcel into members.
		mTagType = in.readInt();
		mUidLen = in.readInt();
		// Fields must be read in the same order writeToParcel writes them: type, UID length, then
		// UID.
		mTagUID = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel exactly, or fields will be read into the wrong
		// members.
		dest.writeInt(mTagType);
		dest.writeInt(mUidLen);
		dest.writeString(mTagUID);
	}
	
	/**
	 * Get NFC Tag Type.
	 * @return NFC Tag Type by ID.
	 */
	public int getTagType() {
		return mTagType;
	}
	
	/**
	 * Set NFC Tag Type.
	 * @param tagType NFC Tag TYpe.
	 */
	public void setTagType(int tagType) {
		mTagType = tagType;
	}
	
	/**
	 * Get Tag UID.
	 * @return Tag UID.
	 */
	public String getTagID () {
		return mTagUID;
	}
	
	/**
	 * Set Tag UID.
	 * @param tagUID Set NFC Tag UID.
	 */
	public void setTagID(String tagUID) {
		mTagUID = tagUID;
	}
	
	/**
	 * Get Tag UID length.
	 * @return Tag UID length.
	 */
	public int getTagUidLen() {
		return mUidLen;
	}
	
	/**
	 * Set NFC UID length.
	 * @param tagUidLength Length of the UID.
	 */
	public void setTagUidLen(int tagUidLength) {
		mUidLen = tagUidLength;
	}
}
