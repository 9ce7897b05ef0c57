/*
 * Builds seed files in a temporary directory, then checks SeedFileReader's load, readSeed and
 * release and the codes each leaves in DCSHEngine.errorCode. Each file is written by write from a
 * type byte and parts made by type1 or type2, over the plain records from record. All tests share
 * the static directory, the root key and the root certificate file made once before them.
 * readSeedType2Errors moves that certificate away and puts it back in a finally block, so later
 * tests still find it.
 */
package com.dc.engine.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SeedFileReaderTest {

	static final String PASS = "secret";
	static final Path CERT = Path.of("Root", "DCSHROOTCERT.cer"); // where readSeed looks, under target/
	/**
	 * 3_000_000_001 does not fit a signed int: record keeps only its low 32 bits, so the reader
	 * must read them unsigned to give back 3000000001.
	 */
	static final byte[] R1 = record(3_000_000_001L), R2 = record(42); // serials past 2^31 and below
	@TempDir
	static Path dir;
	static PrivateKey rootKey;

	// keytool makes the root certificate and its key
	@BeforeAll
	static void makeRootCertificate() throws Exception {
		Path store = dir.resolve("root.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "root", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=Root",
			"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASS).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, PASS.toCharArray());
		}
		rootKey = (PrivateKey)keys.getKey("root", PASS.toCharArray());
		// CERT is relative, so it resolves against the working directory; its DER bytes are what
		// the X.509 CertificateFactory reads back.
		Files.createDirectories(CERT.getParent());
		Files.write(CERT, keys.getCertificate("root").getEncoded());
	}

	// a plain 112-byte record: seed, serial, interval, birth, death, windows
	static byte[] record(long serial) {
		ByteBuffer b = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 16; i++) {
			// Byte i is the serial plus i, low 8 bits kept, so each record's seed differs and
			// assertToken can match it.
			b.put((byte)(serial + i));
		}
		// All little-endian: serial at 16, interval at 24, birth at 28, death at 32, then large,
		// medium and small window seconds at 60, 64 and 68; all other bytes stay zero.
		return b.putInt(16, (int)serial).putInt(24, 60).putInt(28, 1_700_000_000).putInt(32, 1_900_000_000)
			.putInt(60, 600).putInt(64, 300).putInt(68, 120).array();
	}

	// type byte, SHA-1 of the hashed part, the unhashed head, the hashed part
	static Path write(int type, byte[] head, byte[] hashed) throws Exception {
		Path file = Files.createTempFile(dir, "seed", ".bin");
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(hashed);
		// 21 is the type byte plus 20 SHA-1 bytes; the head lies outside the hashed part.
		Files.write(file, ByteBuffer.allocate(21 + head.length + hashed.length)
			.put((byte)type).put(sha1).put(head).put(hashed).array());
		return file;
	}

	static String type1(int dataLength, byte[]... records) throws Exception {
		byte[] key = "0123456789abcdef".getBytes();
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// 16-byte key, data length in 4 big-endian bytes (ByteBuffer's default order), then each
		// record encrypted; 112 bytes is 7 AES blocks, so NoPadding keeps each at 112.
		ByteBuffer body = ByteBuffer.allocate(20 + records.length * 112).put(key).putInt(dataLength);
		for (byte[] r : records) {
			body.put(aes.doFinal(r));
		}
		return write(1, new byte[0], body.array()).toString();
	}

	static String type2(PrivateKey signer, byte[]... records) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] key = md5.digest(PASS.getBytes());
		md5.update(key);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Key is MD5(password) and the IV is MD5(key followed by password), the same derivation
		// parseEvpSigRecord uses.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(md5.digest(PASS.getBytes())));
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(signer);
		ByteBuffer body = ByteBuffer.allocate(records.length * 256);
		for (byte[] r : records) {
			// 112 bytes is whole blocks, so PKCS5 adds a full block: 128 sealed bytes, plus a
			// 128-byte 1024-bit RSA signature, gives 256 per record.
			byte[] sealed = aes.doFinal(r);
			sig.update(sealed);
			// sign() resets sig, so each signature covers only its own record's sealed bytes.
			body.put(sealed).put(sig.sign());
		}
		// Record count little-endian at offset 4; the first four bytes stay zero.
		byte[] head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4, records.length).array();
		return write(2, head, body.array()).toString();
	}

	static void assertToken(byte[] expected, TokenRecord token) {
		long serial = Integer.toUnsignedLong(ByteBuffer.wrap(expected, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertEquals(serial, token.ulSerialNumber);
		assertEquals(Long.toString(serial), token.ucSerialNumber);
		assertArrayEquals(Arrays.copyOf(expected, 16), token.tokenSecret.seed);
	}

	static void assertFails(int code, Object result) {
		// load's boolean is autoboxed, so one helper serves both load and readSeed.
		assertTrue(result == null || Boolean.FALSE.equals(result));
		assertEquals(code, DCSHEngine.errorCode);
	}

	@Test
	void loadType1() throws Exception {
		SeedFileReader reader = new SeedFileReader();
		assertTrue(reader.load(type1(224, R1, R2)));
		assertEquals(1, reader.fileType);
		assertEquals(2, reader.seedCount);
	}

	@Test
	void loadErrors() throws Exception {
		SeedFileReader reader = new SeedFileReader();
		assertFails(2, reader.load(""));
		assertFails(23, reader.load(dir.resolve("missing.bin").toString()));
		assertFails(50, reader.load(write(7, new byte[0], R1).toString()));
		Path changed = Path.of(type1(224, R1, R2));
		byte[] bytes = Files.readAllBytes(changed);
		// Flipping the last byte changes the hashed part, so the stored SHA-1 no longer matches.
		bytes[bytes.length - 1] ^= 1;
		Files.write(changed, bytes);
		// A good load first, so the failed load after it is seen to drop the earlier records.
		assertTrue(reader.load(type1(224, R1, R2)));
		assertFails(26, reader.load(changed.toString()));
		assertFails(201, reader.readSeed(null, 0)); // nothing of the file loaded before stays
		// A data length of 336 claims three records where two are stored.
		assertFails(26, reader.load(type1(336, R1, R2)));
	}

	@Test
	void readSeedType1() throws Exception {
		SeedFileReader reader = new SeedFileReader();
		reader.load(type1(224, R1, R2));
		TokenRecord first = reader.readSeed(null, 0);
		assertToken(R1, first);
		assertEquals(60, first.ulInterval);
		assertEquals(1_700_000_000, first.ulBirth);
		assertEquals(1_900_000_000, first.ulDeath);
		assertEquals(600, first.iLargeWindowSeconds);
		assertEquals(300, first.iMediumWindowSeconds);
		assertEquals(120, first.iSmallWindowSeconds);
		assertToken(R2, reader.readSeed(null, 1));
		// Index 2 equals seedCount.
		assertFails(202, reader.readSeed(null, 2));
	}

	@Test
	void readSeedNeedsLoadedRecords() throws Exception {
		SeedFileReader reader = new SeedFileReader();
		assertFails(201, reader.readSeed(null, 0));
		assertTrue(reader.load(write(0, new byte[0], new byte[0]).toString())); // type 0 holds no records
		assertFails(201, reader.readSeed(null, 0));
	}

	@Test
	void releaseThenLoadAgain() throws Exception {
		SeedFileReader reader = new SeedFileReader();
		String file = type1(224, R1, R2);
		reader.load(file);
		reader.release();
		// release itself reports success.
		assertEquals(0, DCSHEngine.errorCode);
		assertFails(201, reader.readSeed(null, 0));
		assertTrue(reader.load(file));
		assertToken(R2, reader.readSeed(null, 1));
	}

	@Test
	void readSeedType2() throws Exception {
		SeedFileReader reader = new SeedFileReader();
		assertTrue(reader.load(type2(rootKey, R1, R2)));
		assertEquals(2, reader.seedCount);
		assertToken(R1, reader.readSeed(PASS, 0));
		assertToken(R2, reader.readSeed(PASS, 1));
	}

	@Test
	void readSeedType2Errors() throws Exception {
		SeedFileReader reader = new SeedFileReader();
		reader.load(type2(rootKey, R1));
		// An empty or wrong password gives a key under which decryption fails or does not yield
		// 112 bytes.
		assertFails(2, reader.readSeed("", 0));
		assertFails(2, reader.readSeed("wrong", 0));
		assertToken(R1, reader.readSeed(PASS, 0)); // the right password after a wrong one
		Path moved = dir.resolve("moved.cer");
		Files.move(CERT, moved);
		try {
			// The certificate is opened on each readSeed, so moving it after load still fails the
			// read.
			assertFails(23, reader.readSeed(PASS, 0));
		} finally {
			Files.move(moved, CERT);
		}
		KeyPairGenerator other = KeyPairGenerator.getInstance("RSA");
		other.initialize(1024);
		// load accepts a file signed by another key, since signatures are only checked per record
		// in readSeed.
		assertTrue(reader.load(type2(other.generateKeyPair().getPrivate(), R1)));
		assertFails(26, reader.readSeed(PASS, 0));
	}
}
