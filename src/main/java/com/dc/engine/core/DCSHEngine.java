package com.dc.engine.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// the engine's base: its last error code, its logger and the token check-in
public class DCSHEngine {

	/**
	 * This is static, so every engine and reader shares it; read it right after the call, before
	 * another call overwrites it.
	 */
	public static int errorCode = 0; // the engine's last error code, 0: DCSHEMSUCCESS
	protected static final Logger logger = LoggerFactory.getLogger(DCSHEngine.class);

	// check the token secret in with its token record
	protected void checkInTokenSecretData(TokenRecord ptTokenInfo, TokenSecret ptTokenSecretData) {
		ptTokenInfo.tokenSecret = ptTokenSecretData;
		errorCode = 0; // DCSHEMSUCCESS
		logger.debug("checkInTokenSecretData,DCSHEMSUCCESS success...");
	}
}
