package com.calletro.ocvpnaio;

/**
 * Shadowsocks part of a connection config (AiongConnCfg.ssConnCfg); nothing in the app reads it yet.
 */
public class SsConnConfig {
}
