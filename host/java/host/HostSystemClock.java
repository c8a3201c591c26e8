package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock: Robolectric's sleep only moves its clock; a phone's sleep waits. This one
 * waits for real (the host keeps the clock moving with real time meanwhile).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early without an exception; the flag is set again so the
            // sleeping thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
