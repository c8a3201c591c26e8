/*
 * Holds the API base URL in a public static field that can be reassigned.
 */
package com.calletro.ocvpnaio;

public abstract class ApiConfig {
	public static String apiBaseUrl = "https://server.vpn-provider.example/aiong";
}
