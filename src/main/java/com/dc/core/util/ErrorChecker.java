package com.dc.core.util;

// checks the engine's error codes
public final class ErrorChecker {

	// return: true when the code is 0 (DCSHEMSUCCESS)
	public static boolean isSuccess(int code) {
		// Any other code, negative ones included, counts as a failure.
		return code == 0; // DCSHEMSUCCESS
	}
}
