/*
 * Builds the launcher activity through onCreate only and checks, through Robolectric's WebView
 * shadow, that its main web view last loaded the intro page from the app's assets.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.calletro.arcsurfvpn.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {

    @Test
    public void launcherOpensTheIntroPage() {
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class).create().get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        assertEquals("file:///android_asset/intro.html", shadowOf(webView).getLastLoadedUrl());
    }
}
