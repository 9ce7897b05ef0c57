package com.dc.engine.core;

// a token's secret data: its seed, PIN data, IV, checksum and window steps
public class TokenSecret {

	public byte[] seed = new byte[16];
	public byte[] pinData = new byte[20];
	public byte[] ivData = new byte[4];
	public byte[] checksum = new byte[20]; // sha1 of the serial number text and the seed
	public String ucPin;
	public int iNewToken, iBadPins, iBadTokencodes, iRepeateds, iBadNextTokencodes;
	public int iState;
	public char cEnabled, cAssigned, cNextPRNMode, cPINDisabled;
	public long lastTime;
	/**
	 * For example, a 300-second medium window at a 60-second interval gives a step of 5.
	 */
	public int ulSmallWndStep, ulMediumWndStep, ulLargeWndStep; // window seconds / interval
	public int ulOffsetValue;

	/**
	 * The setters fill their fixed buffers from index 0; too long a length throws, and a shorter
	 * one keeps the old tail.
	 */
	public void setSeed(byte[] src, int offset, int length) {
		System.arraycopy(src, offset, seed, 0, length);
	}

	public void setPinData(byte[] src, int offset, int length) {
		System.arraycopy(src, offset, pinData, 0, length);
	}

	public void setIvData(byte[] src, int offset, int length) {
		System.arraycopy(src, offset, ivData, 0, length);
	}

	public void setChecksum(byte[] src, int offset, int length) {
		System.arraycopy(src, offset, checksum, 0, length);
	}
}
