package com.midarex;

/**
 * MidaRexLog treats a missing config as every flag being enabled and the tag prefix being empty.
 */
interface LogConfig {
	
	String getTagPrefix();
	
	boolean isVerboseEnabled();

	boolean isMessageLoggingEnabled();
	
	boolean isDebugEnabled();

}
