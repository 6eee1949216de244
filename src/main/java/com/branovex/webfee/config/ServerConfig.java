package com.branovex.webfee.config;

public final class ServerConfig {

	/** The account server that LoginTask and RegisterTask call. */
	public static String accountServer = "http://203.0.113.10:8084";

}
