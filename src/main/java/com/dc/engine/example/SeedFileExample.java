/*
 * Loads the seed file named by the first argument, prints its type and record count, then reads
 * each record by index and prints its serial, interval, birth, death and seed in hex. A failed
 * load or record prints DCSHEngine.errorCode; a failed record is skipped, not fatal.
 */
package com.dc.engine.example;

import com.dc.engine.core.DCSHEngine;
import com.dc.engine.core.SeedFileReader;
import com.dc.engine.core.TokenRecord;

import java.util.HexFormat;

// reads every record of a seed file and prints it
// args: the seed file's path, and the password for a type-2 file
public final class SeedFileExample {

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("usage: SeedFileExample SEEDFILE [PASSWORD]");
			return;
		}
		SeedFileReader reader = new SeedFileReader();
		if (!reader.load(args[0])) {
			System.out.println("load failed: errorCode " + DCSHEngine.errorCode);
			reader.release();
			return;
		}
		// Null when only the path is given, and passed to every readSeed call.
		String pass = args.length > 1 ? args[1] : null;
		System.out.println("file type " + reader.fileType + ", " + reader.seedCount + " records");
		for (int i = 0; i < reader.seedCount; i++) {
			TokenRecord token = reader.readSeed(pass, i);
			if (token == null) {
				System.out.println("readSeed " + i + " failed: errorCode " + DCSHEngine.errorCode);
				continue;
			}
			System.out.println("serial " + token.ucSerialNumber + ", interval " + token.ulInterval
				+ ", birth " + token.ulBirth + ", death " + token.ulDeath
				+ ", seed " + HexFormat.of().formatHex(token.tokenSecret.seed));
		}
		reader.release();
	}
}
