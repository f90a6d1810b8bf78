/*
 * Server base addresses; Host_client prefixes the registrant lookup and the after-sales submission
 * requests.
 */
package com.example.churuku;

public class Const {
	static final String Host_client = "http://203.0.113.1/hiwatchclient/";
	public static final String Host_download = "http://203.0.113.1/platform/download.htm";
	static final String Host = "http://203.0.113.1/";
}
