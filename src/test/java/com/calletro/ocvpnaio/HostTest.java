package com.calletro.ocvpnaio;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

/** Runs the app in its host with the backend stand-in, as the start command does. */
abstract class HostTest {
    final AppHost host = new AppHost();
    Context app;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    void launch() {
        AppHost.quiet = true;
        // A test may call prepare() itself and change the backend before launching; then the
        // backend is not prepared again here.
        if (host.backend == null) {
            host.prepare();
        }
        host.launch(new Intent(RuntimeEnvironment.getApplication(), EmptyActivity.class), null, -1);
        // Launch fails unless the main page path is printed within the limit.
        assertTrue(host.waitFor("msgref/index.html", 30));
    }

    /** Sends a page message (single quotes stand for double ones) and waits for a printed text. */
    void expect(String message, String text) {
        host.send(message.replace('\'', '"'));
        assertTrue(text, host.waitFor(text, 30));
    }

    static void saveUser(String name, String pass, String mail) {
        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = new CommonModel.User();
        pref.user.userName = name;
        pref.user.userPass = Utils.encodeBase64(pass);
        pref.user.email = mail;
        Utils.savePref(pref);
    }

    @After
    public void stop() {
        // A test that failed before the backend existed leaves it null.
        if (host.backend != null) {
            host.backend.stop();
        }
    }
}
