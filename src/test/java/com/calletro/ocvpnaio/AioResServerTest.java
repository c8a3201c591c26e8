/*
 * Runs AioResServer's two entry points with System.out captured and splits what they print into
 * lines. The finally block puts the real stream back even if main throws, so later tests still
 * print normally.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class AioResServerTest {

    static String[] run(boolean main1) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            if (main1) {
                AioResServer.main1(new String[0]);
            } else {
                AioResServer.main(new String[0]);
            }
        } finally {
            System.setOut(out);
        }
        return bytes.toString().split("\n");
    }

    @Test
    public void mainPrintsDefaultWelcomeConfig() {
        String json = run(false)[0];
        assertTrue(json, json.startsWith("{\"rootUrls\":[],\"loadWebRootDurationMs\":2592000000,"));
        assertTrue(json, json.contains("\"inMaintenance\":false"));
    }

    @Test
    public void main1RoundTripKeepsCountryRes() {
        String[] lines = run(true);
        // main1 prints two lines. Equal lines mean the config came through being written out and
        // read back, including a country's locale text.
        assertEquals(lines[0], lines[1]);
        assertTrue(lines[0], lines[0].contains("\"zh_CN\":\"Nihao\""));
    }
}
