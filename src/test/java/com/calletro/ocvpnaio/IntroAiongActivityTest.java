/*
 * Checks the intro screen's image, font and start button, and the timed hiding of the full-screen
 * activity's controls and system bars. The activities are built with Robolectric, and the main
 * looper is moved forward by hand with idleFor, so each delayed step in the activity runs only
 * when idle moves the clock past it.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import com.calletro.arcsurfvpn.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroAiongActivityTest {

    @Test
    public void introShowsImageAndFontAndStartNowOpensAiong() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View icon = intro.findViewById(R.id.appIntroIcon);
        assertEquals(R.drawable.intro_img, shadowOf(icon.getBackground()).getCreatedFromResId());
        for (int id : new int[]{R.id.introAppDesc, R.id.introSignup, R.id.startNowButton}) {
            TextView text = intro.findViewById(id);
            // The family the shadow reports is the asset path TypefaceLoader loads, so all three
            // views use that font.
            assertEquals("fonts/Ubuntu-Regular.ttf",
                    shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        }
        TextView start = intro.findViewById(R.id.startNowButton);
        assertEquals("START NOW", start.getText().toString());
        start.performClick();
        // Start now finishes the intro and starts AiongActivity.
        assertTrue(intro.isFinishing());
        assertEquals(AiongActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aiongHidesControlsAfter100msAndTapsToggleThem() {
        AiongActivity aiong = Robolectric.buildActivity(AiongActivity.class).setup().get();
        assertShown(aiong, true, true);
        // After 100 ms the controls are hidden but the bars still show; 300 ms later the bars are
        // gone too.
        idle(100);
        assertShown(aiong, false, true);
        idle(300);
        assertShown(aiong, false, false);
        View content = aiong.findViewById(R.id.contentView);
        // One tap shows both again within 300 ms, and the next tap hides both.
        content.performClick();
        idle(300);
        assertShown(aiong, true, true);
        content.performClick();
        idle(300);
        assertShown(aiong, false, false);
        // a second tap before the controls show cancels the pending show
        content.performClick();
        content.performClick();
        // A full second without them showing shows that the cancelled show never runs.
        idle(1000);
        assertShown(aiong, false, false);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void assertShown(AiongActivity aiong, boolean controls, boolean bars) {
        // controls covers both the action bar and the panel; bars checks the status and navigation
        // bars together through the window insets.
        assertEquals(controls, aiong.getSupportActionBar().isShowing());
        assertEquals(controls, aiong.findViewById(R.id.controlsPanel).getVisibility() == View.VISIBLE);
        assertEquals(bars, aiong.getWindow().getDecorView().getRootWindowInsets()
                .isVisible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }
}
