package com.syrerio.xtela.core.util;

import java.util.UUID;

/**
 * Gives the UUIDs that tag each uploaded record.
 */
public class CommonUUID {

	public CommonUUID() {
	}

	/**
	 * @return a new random UUID as a string
	 */
	public static String newUUID() {
		return UUID.randomUUID().toString();
	}
}
