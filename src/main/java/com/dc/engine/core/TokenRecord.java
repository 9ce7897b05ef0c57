package com.dc.engine.core;

// a token's record, as read from a seed file
public class TokenRecord {

	public long ulSerialNumber;   // serial number
	public String ucSerialNumber; // serial number as text
	public long ulPRNLen;         // PRN length
	public long ulInterval;       // interval in seconds
	public long ulBirth, ulDeath;
	public long ulLastlogin;
	public char cTokenType, cIsHardwareToken, cAlgorithmSData, cAlgorithmToken;
	public char cEnabled, cAssigned, cNextPRNMode, cPINDisabled;
	public int iState;
	public int iMaxBadPins, iNextTokencodeModeThreshold, iMaxRepeateds, iMaxBadNextTokencodes;
	public int iPrecision;
	public int iLargeWindowSeconds, iMediumWindowSeconds, iSmallWindowSeconds;
	public int iSeedLen;          // seed length in bytes
	/**
	 * setReservedData copies at most 8 bytes; a longer length makes arraycopy throw.
	 */
	public byte[] reservedData = new byte[8];
	/**
	 * There is a single 16-byte slot, so setSlotData takes only slot 0 and at most 16 bytes.
	 */
	public byte[][] slotData = new byte[1][16];
	public TokenSecret tokenSecret; // the secret checked in with this token

	public void setReservedData(byte[] src, int offset, int length) {
		System.arraycopy(src, offset, reservedData, 0, length);
	}

	public void setSlotData(int slot, byte[] src, int offset, int length) {
		System.arraycopy(src, offset, slotData[slot], 0, length);
	}
}
