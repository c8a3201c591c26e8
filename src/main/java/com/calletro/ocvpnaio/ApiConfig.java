package com.calletro.ocvpnaio;

public abstract class ApiConfig {
	public static String defaultServer = "https://server.vpn-provider.example/aiong";
}
