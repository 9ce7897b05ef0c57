package com.dc.engine.core;

import com.dc.core.util.ErrorChecker;
import com.dc.engine.core.util.SeedCodec;
import lombok.SneakyThrows;

import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SeedFileReader extends DCSHEngine {

	public byte fileType = 0;  // seed file type
	public long seedCount = 0; // seeds count in the seed file

	private RandomAccessFile seedFile = null; // the external seed file reader
	private byte[] cryptKey = null;

	// check the bin seed file's signature
	// @param OffSet: the data offset to check
	// @param Length: not used; the data is hashed in 64-byte blocks
	// @param f_SeedFileSha1Hash: 20 signature bytes
	// return: true or false
	@SneakyThrows
	private boolean verifySha1(int OffSet,
								int Length,
										byte[] f_SeedFileSha1Hash){
		long filelen;
		int iPos;
		byte[] tempbt = new byte[64];
		byte[] tempbuf = null;
		MessageDigest cSha1 = null;

		try {
			cSha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException ex) {
			errorCode = 204; // DCSHEMHASHERROR
			logger.error("checkBinFileSha1Hash,DCSHEMHASHERROR,error!!!" + ex);
			return false;
		}

		// fill the buffer
		for( iPos = 0; (seedFile.length() - 1 - OffSet - (iPos << 6)) >= 64; iPos += 1 ){
			seedFile.seek( OffSet + 1 + (iPos << 6));
			seedFile.read(tempbt);
			cSha1.update(tempbt);
		}
		// The tail left after the full blocks is 0 to 63 bytes. A tail of 0 adds nothing to the
		// digest.
		filelen = (seedFile.length() - 1 - OffSet - (iPos << 6));
		if(filelen > 0) {
			tempbuf = new byte[(int)filelen];
			seedFile.seek( OffSet + 1 + (iPos << 6));
			seedFile.read(tempbuf);
			cSha1.update(tempbuf);
		}

		// output the calculated sha1 hash
		tempbt = cSha1.digest();

		// compare the previous/current sha1 hash
		for (int k = 0; k < 20; k++) {
			if ( f_SeedFileSha1Hash[k] != tempbt[k]) {
				errorCode = 26; // DCSHEMBADSIG
				logger.error("checkBinFileSha1Hash,DCSHEMBADSIG,error!!!");
				return false;
			}
		}

		return true;
	}

	// Obtain the bin seed record in the bin seed file
	@SneakyThrows
	public final boolean load(String seedFName) {
		byte[] sha1Hash = null;
		long dataLength;

		// check for invalid arguments
		if (seedFName.length() == 0) {
			errorCode = 2; // DCSHEMBADARG
			logger.error("load,DCSHEMBADARG,error!!!");
			return false;
		}

		// open and load the binary seed file, closing the one loaded before
		release();
		try {
			seedFile = new RandomAccessFile(seedFName, "r");
			fileType = seedFile.readByte();
		} catch (Exception ex) {
			// Closes the file if it opened but its first byte could not be read.
			release();
			errorCode = 23; // DCSHEMBADINPUT
			logger.error("load,DCSHEMBADINPUT,error!!!" + ex);
			return false;
		}

		if ((fileType != 0)
			&& (fileType != 1)
			&& (fileType != 2)) { // check the invalid seed input file type
			release();
			errorCode = 50; // DCSHEMBADFILETYPE
			logger.error("load,DCSHEMBADFILETYPE,error!!!");
			return false;
		}

		// Obtain the binary file content
		// First check the bin file checksum
		// type 1 (DCMEM seed file)
		//   HEADER_LEN = 41 / RECORD_LEN = 112
		// type 2 (EVP seed file)
		//   HEADER_LEN = 29 / RECORD_LEN = 256
		// check the bin seed file's signature
		sha1Hash = new byte[20]; // 20: sha1 hash string length
		dataLength = 0;
		byte[] tempbt = new byte[4];
		// For every type, bytes 1 to 20 hold the stored SHA-1. Type 0 reads them too but never
		// checks them.
		seedFile.seek(1);
		seedFile.read(sha1Hash);
		switch(fileType) {
			// Type 0 loads with seedCount still 0 from release(), so readSeed always rejects it
			// with 201.
			case 0:
				break;
			case 1:
				// OffSet 20 starts the hash at byte 21, so the crypt key, length field and all
				// records are covered.
				if (!verifySha1(20, 64, sha1Hash)) { // OFFSET = HEADER_LEN - (SHA1_LENGTH + FILETYPE_LENGTH), Length = 64
					release();
					errorCode = 26; // Indicates a Dcseedman error condition, bad signature seed file.
					logger.error("load,DCSHEMBADSIG,error!!!");
					return false; // File was invalid, bail out
				}
				this.cryptKey = new byte[16];
				// Layout is type (1), hash (20), key (16 at byte 21), then data length (4 at byte
				// 37). The header is 41 bytes.
				seedFile.seek(21); // the crypt key follows the file type and the hash
				seedFile.read(this.cryptKey);

				seedFile.seek(37);
				seedFile.read(tempbt);
				dataLength = SeedCodec.getLength(tempbt, 0);

				// The data length must equal the file length minus the 41-byte header. Example: a
				// 265-byte file must declare 224, which gives 2 records.
				if (seedFile.length() - 1 - 20 - 16 - 4 != dataLength) {
					release();
					errorCode = 26; // DCSHEMBADSIG
					logger.error("load,DCSHEMBADSIG,error!!!");
					return false; // File was invalid, bail out
				}

				// A partial trailing record is dropped by the integer division.
				this.seedCount = dataLength / 112;
				break;
			case 2:
				// OffSet 28 starts the hash at byte 29, the first record. Header bytes 21 to 28,
				// including the seed count, are not covered.
				if ( !verifySha1(28, 64, sha1Hash)) {
					release();
					errorCode = 26; // Indicates a Dcseedman error condition, bad signature seed file.
					logger.error("load,DCSHEMBADSIG,error!!!");
					return false; // File was invalid, bail out
				}
				seedFile.seek(25);
				seedFile.read(tempbt);
				this.seedCount = SeedCodec.getLong(tempbt, 0);
				break;
			default: // check the invalid seed input file type
				errorCode = 50; // DCSHEMBADFILETYPE
				logger.error("load,DCSHEMBADFILETYPE,error!!!");
				return false;
		}

		errorCode = 0; // DCSHEMSUCCESS
		logger.debug("load,DCSHEMSUCCESS success...");
		return true;
	}

	// read a record in the file
	// index: seed index in the load file
	@SneakyThrows
	public final TokenRecord readSeed(String pass, int index) {
		byte[] seedRecord = null;
		byte[] recordBuffer = new byte[112]; // seed record
		TokenRecord ptTokenInfo = null;
		TokenSecret ptTokenSecretData = new TokenSecret();
		int len = 0;
		long interval = 0;

		// check for existing file load state
		if ( (seedFile == null) || (0 == seedCount)) { // not initialized or empty file
			errorCode = 201; // DCSHEMINPFILEFIRSTLOAD
			logger.error("readSeed,DCSHEMINPFILEFIRSTLOAD error, error!!!");
			return null;
		}

		// check for supported file types
		if ((fileType != 0)
			&& (fileType != 1)
			&& (fileType != 2)) { // check the invalid seed input file type
			errorCode = 50; // DCSHEMBADFILETYPE
			logger.error("readSeed,DCSHEMBADFILETYPE error, error!!!");
			return null;
		}

		// check for the seed request in range
		if ( index >= seedCount) {
			errorCode = 202; // DCSHEMINDEXERROR
			logger.error("readSeed,DCSHEMINDEXERROR error, error!!!");
			return null;
		}

		// read the requested seed record
		switch(fileType) {
			case 0:
				break;
			case 1:
				if (cryptKey == null) {
					errorCode = 2; // DCSHEMBADARG
					logger.error("readSeed,DCSHEMBADARG error, error!!!");
					return null;
				}
				seedRecord = new byte[112];
				// Type 1 record i starts at 41 + i*112. Example: index 2 gives 265.
				seedFile.seek(41 + index * 112);
				seedFile.read(seedRecord);
				recordBuffer = SeedCodec.decryptRecord(seedRecord, this.cryptKey);
				break;
			case 2:
				if ( (pass==null) || (pass.length()==0)) {
					errorCode = 2; // DCSHEMBADARG
					logger.error("readSeed,DCSHEMBADARG error, error!!!");
					return null;
				}
				seedRecord = new byte[256];
				// index << 8 is index*256, so index 2 starts at 29 + 512 = 541.
				seedFile.seek(29 + (index << 8));
				seedFile.read(seedRecord);
				recordBuffer = SeedCodec.parseEvpSigRecord("Root\\DCSHROOTCERT.cer", pass, seedRecord);
				if ( !ErrorChecker.isSuccess(errorCode)) {
					logger.error("readSeed,parseEvpSigRecord error, error!!!");
					return null;
				}
				break;
			default:
				errorCode = 50; // DCSHEMBADFILETYPE
				logger.error("readSeed,DCSHEMBADFILETYPE error, error!!!");
				return null;
		}

		// read token secret data
		ptTokenSecretData.setSeed(recordBuffer, 0, 16);
		ptTokenSecretData.ucPin = "888888";
		ptTokenSecretData.setPinData(recordBuffer, 72, 20);
		ptTokenSecretData.iNewToken = 1;
		ptTokenSecretData.iBadPins = 0;
		ptTokenSecretData.iBadTokencodes = 0;
		ptTokenSecretData.iRepeateds = 0;
		ptTokenSecretData.iBadNextTokencodes = 0;
		ptTokenSecretData.iState = 1;
		ptTokenSecretData.cEnabled = 0;
		ptTokenSecretData.cAssigned = 0;
		ptTokenSecretData.cNextPRNMode = 0;
		ptTokenSecretData.cPINDisabled = 0;
		ptTokenSecretData.lastTime = 0;
		// Window steps are window seconds over the interval, truncated. Example: interval 60 and
		// small window 180 give a step of 3.
		interval = SeedCodec.getLong(recordBuffer, 24);
		ptTokenSecretData.ulSmallWndStep = (int)(SeedCodec.getLong(recordBuffer, 68) / interval);
		ptTokenSecretData.ulMediumWndStep = (int)(SeedCodec.getLong(recordBuffer, 64) / interval);
		ptTokenSecretData.ulLargeWndStep = (int)(SeedCodec.getLong(recordBuffer, 60) / interval);
		ptTokenSecretData.ulOffsetValue = 0;

		// read token record data
		ptTokenInfo = new TokenRecord();
		ptTokenInfo.ulSerialNumber = SeedCodec.getLong(recordBuffer, 16);
		ptTokenInfo.ucSerialNumber = Long.toString(ptTokenInfo.ulSerialNumber);
		ptTokenInfo.ulPRNLen = SeedCodec.getLong(recordBuffer, 20);
		ptTokenInfo.ulInterval = SeedCodec.getLong(recordBuffer, 24);
		ptTokenInfo.ulBirth =  SeedCodec.getLong(recordBuffer, 28);
		ptTokenInfo.ulDeath = SeedCodec.getLong(recordBuffer, 32);
		ptTokenInfo.cTokenType = (char)recordBuffer[36];
		ptTokenInfo.cIsHardwareToken = (char)recordBuffer[37];
		ptTokenInfo.cAlgorithmSData = (char)recordBuffer[38];
		ptTokenInfo.cAlgorithmToken = (char)recordBuffer[39];
		ptTokenInfo.iState = 1;
		ptTokenInfo.cEnabled = 0;
		ptTokenInfo.cAssigned = 0;
		ptTokenInfo.cNextPRNMode = 0;
		ptTokenInfo.cPINDisabled = 0;
		ptTokenInfo.ulLastlogin = 0;
		ptTokenInfo.iMaxBadPins = (int)(SeedCodec.getLong(recordBuffer, 40));
		ptTokenInfo.iNextTokencodeModeThreshold = (int)(SeedCodec.getLong(recordBuffer, 44));
		ptTokenInfo.iMaxRepeateds = (int)(SeedCodec.getLong(recordBuffer, 48));
		ptTokenInfo.iMaxBadNextTokencodes = (int)(SeedCodec.getLong(recordBuffer, 52));
		ptTokenInfo.iPrecision = (int)(SeedCodec.getLong(recordBuffer, 56));
		ptTokenInfo.iLargeWindowSeconds = (int)(SeedCodec.getLong(recordBuffer, 60));
		ptTokenInfo.iMediumWindowSeconds = (int)(SeedCodec.getLong(recordBuffer, 64));
		ptTokenInfo.iSmallWindowSeconds = (int)(SeedCodec.getLong(recordBuffer, 68));
		ptTokenInfo.setReservedData(recordBuffer, 92, 8);
		// A stored seed length of 0 means the default of 16.
		if(0 == (len = (int)SeedCodec.getLong(recordBuffer, 100))) {
			ptTokenInfo.iSeedLen = 16;
		} else {
			ptTokenInfo.iSeedLen = len;
		}
		ptTokenSecretData.setIvData(recordBuffer, 104, 4);

		// repeat the 4 serial number bytes to fill 16 bytes
		byte[] slotData = new byte[16];

		// Slot data is the 4 serial-number bytes repeated four times.
		System.arraycopy(recordBuffer, 16, slotData, 0, 4);
		System.arraycopy(recordBuffer, 16, slotData, 4, 4 );
		System.arraycopy(recordBuffer, 16, slotData, 8, 4);
		System.arraycopy(recordBuffer, 16, slotData, 12, 4 );

		ptTokenInfo.setSlotData(0, slotData, 0, 16);

		// check data integrity
		byte[] checksumData = new byte[ptTokenInfo.ucSerialNumber.length() + 16];
		len = ptTokenInfo.ucSerialNumber.length();
		System.arraycopy(ptTokenInfo.ucSerialNumber.getBytes(), 0, checksumData, 0, len);
		System.arraycopy( ptTokenSecretData.seed, 0, checksumData, len, 16);
		ptTokenSecretData.setChecksum(SeedCodec.sha1(checksumData), 0, 20);
		checkInTokenSecretData(ptTokenInfo, ptTokenSecretData);
		if ( !ErrorChecker.isSuccess(errorCode)) {
			logger.error("readSeed,checkInTokenSecretData error, error!!!");
			return null;
		}

		errorCode = 0; // DCSHEMSUCCESS
		logger.debug("readSeed,DCSHEMSUCCESS success...");
		return ptTokenInfo;
	}

	// release the bin external file resources and state
	public final void release() {
		if ( this.seedFile != null) {
			try {
				seedFile.close();
				// The reference is cleared only after a successful close. If close fails, the
				// method returns early and type, count and key are kept.
				seedFile = null;
			} catch (Exception ex) {
				errorCode = 200; // DCSHEMINPFILECLOSERROR
				logger.error("release,DCSHEMINPFILECLOSERROR error, error!!!" + ex);
				return;
			}
		}
		this.fileType = 0;
		this.seedCount = 0;
		cryptKey = null;
		errorCode = 0; // DCSHEMSUCCESS
		logger.debug("release,DCSHEMSUCCESS success...");
		return;
	}
}
