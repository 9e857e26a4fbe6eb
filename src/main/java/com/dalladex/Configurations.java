package com.dalladex;

public class Configurations {
	
	/**
	 * Not final, so it can change at runtime; DallaDexApplication.onCreate reads it once to pick the
	 * log level and appenders.
	 */
	public static boolean DEVELOPMENT = false;
}
