package com.lanviza;

public class Config {
	public static          String TAG                 = "TESTFAIRYSDK";
	public static 		   String TEST_TAG            = "SDK-TEST";
	public static 		   String DEBUG_TAG           = "SDK-DEBUG";

	public static final String     BUILD               = "20190801-d460c43";                //UPDATE BUILD NUMBER
	/**
	 * Derived from BUILD when the class loads, so updating BUILD also changes this agent string.
	 */
	public static final String     HTTP_USER_AGENT     = "LanviZa-Agent-" + BUILD;
	public static final String     SDK_VERSION         = "1.9.13";

}
