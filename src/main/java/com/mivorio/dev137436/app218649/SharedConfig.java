/*
 * Holds one SharedConfig, created when the nested Holder is first used.
 */
package com.mivorio.dev137436.app218649;

public final class SharedConfig {
	private SharedConfig() {}
	
	static final class Holder {
		public static final SharedConfig instance = new SharedConfig();
	}
}
