package com.dc.engine.core.util;

import com.dc.engine.core.DCSHEngine;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

// the seed files' codecs: their numbers, SHA-1 and the records' encryption
public final class SeedCodec {

	private static final Logger logger = LoggerFactory.getLogger(SeedCodec.class);

	// 4 bytes little-endian as an unsigned number (the record fields, the type-2 record count)
	public static long getLong(byte[] buf, int offset) {
		// The read is unsigned, so a serial past 2^31 stays positive: bytes 01 5E D0 B2 give
		// 3000000001.
		return Integer.toUnsignedLong(ByteBuffer.wrap(buf, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	// 4 bytes big-endian as an unsigned number (the type-1 data length)
	public static long getLength(byte[] buf, int offset) {
		// ByteBuffer's default order is big-endian, unlike getLong.
		return Integer.toUnsignedLong(ByteBuffer.wrap(buf, offset, 4).getInt());
	}

	@SneakyThrows
	public static byte[] sha1(byte[] data) {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	// decrypt a 112-byte type-1 record: AES-128, ECB, no padding, under the file's key
	@SneakyThrows
	public static byte[] decryptRecord(byte[] record, byte[] key) {
		// ECB without padding needs whole 16-byte blocks; 112 bytes is seven blocks.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(record);
	}

	// check a 256-byte type-2 record's signature (bytes 128-255, SHA1withRSA of bytes 0-127) under the
	// root certificate, then decrypt bytes 0-127 (AES-128, CBC, PKCS#5) under the password's key and IV
	// @param certName: the root certificate's file; a backslash separates folders
	// return: the 112-byte record with DCSHEngine.errorCode 0, or null with the errorCode set
	public static byte[] parseEvpSigRecord(String certName, String pass, byte[] record) {
		Certificate rootCert;
		boolean signed;
		byte[] recordBuffer = null;

		// Backslashes become the platform's separator, so a Windows-style path also opens
		// elsewhere.
		try (InputStream in = new FileInputStream(certName.replace('\\', File.separatorChar))) {
			rootCert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (Exception ex) {
			// A missing file and an unparsable certificate both end here.
			DCSHEngine.errorCode = 23; // DCSHEMBADINPUT
			logger.error("parseEvpSigRecord,DCSHEMBADINPUT,error!!!" + ex);
			return null;
		}

		// The signature is checked before decryption, so a wrongly signed record gives
		// DCSHEMBADSIG whatever the password.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(rootCert);
			sig.update(record, 0, 128);
			signed = sig.verify(record, 128, 128);
		} catch (GeneralSecurityException ex) {
			// A failure while setting up the check counts the same as a bad signature.
			signed = false;
		}
		if (!signed) {
			DCSHEngine.errorCode = 26; // DCSHEMBADSIG
			logger.error("parseEvpSigRecord,DCSHEMBADSIG,error!!!");
			return null;
		}

		// key and IV as EVP_BytesToKey with MD5, one round, no salt
		try {
			byte[] password = pass.getBytes(StandardCharsets.UTF_8);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] key = md5.digest(password);
			// digest reset md5, so the IV is MD5 of the key followed by the password.
			md5.update(key);
			byte[] iv = md5.digest(password);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			recordBuffer = cipher.doFinal(record, 0, 128);
		} catch (GeneralSecurityException ex) {
			logger.error("parseEvpSigRecord,decrypt error!!!" + ex);
		}
		// 112 plain bytes pad to 128 with a full 16-byte block; a wrong password fails here or in
		// decryption, giving DCSHEMBADARG.
		if ((recordBuffer == null) || (recordBuffer.length != 112)) {
			DCSHEngine.errorCode = 2; // DCSHEMBADARG
			logger.error("parseEvpSigRecord,DCSHEMBADARG,error!!!");
			return null;
		}

		DCSHEngine.errorCode = 0; // DCSHEMSUCCESS
		logger.debug("parseEvpSigRecord,DCSHEMSUCCESS success...");
		return recordBuffer;
	}
}
