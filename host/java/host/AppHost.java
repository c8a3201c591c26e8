package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calletro.ocvpnaio.MainWebJsHandler;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * The start: runs the app in Robolectric the way a phone would. It starts the backend stand-in on
 * 127.0.0.1 and points the app's settings at it, gives the app the native helper stand-ins as its
 * nativeLibraryDir, launches an activity, runs the main looper, plays the web page (hands each
 * message to the object registered as "androidWeb"), starts the activities and services the app
 * starts and hands their results back, and prints what the app shows.
 *
 * Input, one per line: a page message as JSON; "wait TEXT [seconds]" (until a line printed since
 * the last message holds TEXT); "sleep SECONDS"; "tap VIEW_ID"; "back"; "screen";
 * "backend FIELD VALUE" (a setting of the backend stand-in); "# comment". Backend lines (and
 * comments and blank lines) at the top take effect before the activity is launched.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static final List<String> output = new ArrayList<>();
    public static volatile boolean quiet;
    static Thread clock;

    public BackendServer backend;
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<Activity, Activity> callers = new IdentityHashMap<>();
    final Map<Activity, Integer> requestCodes = new IdentityHashMap<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new java.util.LinkedHashMap<>();
    final Map<Long, String> helpers = new java.util.HashMap<>();
    int mark;
    int toasts;
    int ticks;

    /** java host.AppHost [--locale QUALIFIERS] [ACTIVITY] [INPUT_FILE]; stdin without a file. */
    public static void main(String[] args) {
        System.setProperty("host.args", String.join("\u0000", args));
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("host failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String activity = "com.calletro.ocvpnaio.EmptyActivity";
        String input = null;
        String[] args = System.getProperty("host.args", "").split("\u0000");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--locale")) {
                RuntimeEnvironment.setQualifiers(args[++i]);
            } else if (args[i].endsWith("Activity") || args[i].endsWith("Service")) {
                activity = args[i].contains(".") ? args[i] : "com.calletro.ocvpnaio." + args[i];
            } else if (!args[i].isEmpty()) {
                input = args[i];
            }
        }
        try (BufferedReader reader = new BufferedReader(input == null
                ? new InputStreamReader(System.in) : new FileReader(input))) {
            prepare();
            String line;
            while ((line = reader.readLine()) != null && line.trim().matches("(backend\\s.*|#.*)?")) {
                command(line.trim());
            }
            launch(new Intent(RuntimeEnvironment.getApplication(), Class.forName(activity)), null, -1);
            for (; line != null; line = reader.readLine()) {
                command(line.trim());
            }
        }
        pump(1000);
        screen();
        backend.stop();
    }

    public static void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        if (!quiet) {
            System.out.println(line);
        }
    }

    /** Starts the backend and the app, and launches the given activity. */
    public void start(Class<?> activityClass) {
        prepare();
        launch(new Intent(RuntimeEnvironment.getApplication(), activityClass), null, -1);
    }

    /** Starts the backend, points the app's settings at it and sets the phone's part up. */
    public void prepare() {
        backend = BackendServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Bundle settings = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        settings.putString("RootInit", backend.baseUrl());
        settings.putString("planB", backend.baseUrl());
        settings.putString("welcomeUrl", backend.welcomeUrl());
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        shadowOf(app).checkActivities(true);
        // a phone's clock shows the date; Robolectric's starts at zero
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        startClock();
        // a fresh install: the first VpnService.prepare asks for the user's consent
        ComponentName consent = new ComponentName(VPN_DIALOGS, VPN_DIALOGS + ".ConfirmDialog");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(consent);
        ShadowVpnService.setPrepareResult(new Intent().setComponent(consent));
        synchronized (output) {
            mark = output.size();
            toasts = ShadowToast.shownToastCount();
        }
    }

    static final String VPN_DIALOGS = "com.android.vpndialogs";

    /**
     * Robolectric's clock moves only when told to; a phone's moves by itself. This keeps it moving
     * with real time, so what the app times on its own threads takes its real time. It stops when
     * Robolectric resets the clock at the end of a test.
     */
    static void startClock() {
        if (clock != null) {
            clock.interrupt();
        }
        clock = new Thread(() -> {
            long last = System.nanoTime();
            long seen = SystemClock.uptimeMillis();
            while (SystemClock.uptimeMillis() >= seen) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
                seen = SystemClock.uptimeMillis();
                long ms = (System.nanoTime() - last) / 1_000_000L;
                if (ms > 0) {
                    last += ms * 1_000_000L;
                    seen += ms;
                    SystemClock.setCurrentTimeMillis(seen);
                }
            }
        }, "host clock");
        clock.setDaemon(true);
        clock.start();
    }

    public void launch(Intent intent, Activity caller, int requestCode) {
        Class<?> cls = componentClass(intent, false);
        if (cls == null) {
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && cls.isInstance(top())) {
            // as Android does: the top activity gets the intent
            print("new intent to " + cls.getSimpleName());
            activities.get(activities.size() - 1).newIntent(intent);
            return;
        }
        print("start activity " + cls.getSimpleName());
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        activities.add(controller);
        if (caller != null && requestCode >= 0) {
            callers.put(controller.get(), caller);
            requestCodes.put(controller.get(), requestCode);
        }
        controller.setup();
    }

    Class<?> componentClass(Intent intent, boolean service) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = service ? app.getPackageManager().resolveService(intent, 0)
                    : app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(app, service ? info.serviceInfo.name : info.activityInfo.name);
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T> T activity(Class<T> cls) {
        for (ActivityController<? extends Activity> c : activities) {
            if (cls.isInstance(c.get())) {
                return (T) c.get();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : (T) c.get();
    }

    /** Runs the main looper for about the given time, doing the system's part meanwhile. */
    public void pump(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            system();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.nanoTime() < end);
    }

    void system() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        while (ShadowToast.shownToastCount() > toasts) {
            toasts++;
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Map<Intent, Integer> forResult = new IdentityHashMap<>();
        ShadowActivity.IntentForResult ifr;
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            // also those started while an activity launched here was created
            while ((ifr = shadowApp.getNextStartedActivityForResult()) != null) {
                forResult.put(ifr.intent, ifr.requestCode);
            }
            print("intent: " + intent.toUri(0));
            Integer requestCode = forResult.get(intent);
            if (intent.getComponent() != null && VPN_DIALOGS.equals(intent.getComponent().getPackageName())) {
                // the system's VPN consent dialog: the user allows it, and is not asked again
                print("vpn consent asked: allowed");
                ShadowVpnService.setPrepareResult(null);
                shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
                continue;
            }
            launch(intent, top(), requestCode == null ? -1 : requestCode);
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            print("service intent: " + intent.toUri(0));
            startService(intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stopService(componentClass(intent, true));
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                stopService(cls);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                finish(c);
            }
        }
        if (ticks++ % 5 == 0) {
            helpers();
        }
    }

    /** Prints the helper programs the app starts from its nativeLibraryDir, and their end. */
    void helpers() {
        String dir = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir + "/";
        Map<Long, String> alive = new java.util.HashMap<>();
        ProcessHandle.current().children().forEach(p -> p.info().commandLine()
                .filter(cmd -> cmd.startsWith(dir)).ifPresent(cmd -> alive.put(p.pid(), cmd.substring(dir.length()))));
        for (Map.Entry<Long, String> e : alive.entrySet()) {
            if (helpers.put(e.getKey(), e.getValue()) == null) {
                print("process started: " + e.getValue());
            }
        }
        for (Long pid : new ArrayList<>(helpers.keySet())) {
            if (!alive.containsKey(pid)) {
                print("process ended: " + helpers.remove(pid).split(" ")[0]);
            }
        }
    }

    public void startService(Intent intent) {
        Class<?> cls = componentClass(intent, true);
        if (cls == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> created =
                    Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            controller = created;
            services.put(cls, controller);
            runningServices();
            print("service started " + cls.getSimpleName());
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, 1);
    }

    void stopService(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            // as on a phone: a stopped service is no longer listed when its onDestroy runs
            runningServices();
            controller.destroy();
            print("service stopped " + cls.getSimpleName());
        }
    }

    void runningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> c : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(c.get(), c.get().getClass());
            running.add(info);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        activities.remove(controller);
        ShadowActivity shadow = shadowOf(activity);
        print("finished " + activity.getClass().getSimpleName() + " result " + shadow.getResultCode()
                + (shadow.getResultIntent() == null ? "" : " " + extras(shadow.getResultIntent())));
        Activity caller = callers.remove(activity);
        Integer requestCode = requestCodes.remove(activity);
        controller.pause().stop().destroy();
        if (caller != null && !caller.isDestroyed()) {
            // by the request code the caller used: Robolectric's own lookup keys intents by
            // component alone, so a later start of the same activity would take its place
            shadowOf(caller).internalCallDispatchActivityResult(null, requestCode, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        if (requestCode == null && activities.isEmpty()) {
            print("app left");
        }
    }

    static String extras(Intent intent) {
        Bundle bundle = intent.getExtras();
        StringBuilder sb = new StringBuilder("{");
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
            }
        }
        return sb.append('}').toString();
    }

    /** Hands a message to the page's "androidWeb" object, as the page's script does. */
    public void send(String json) {
        synchronized (output) {
            mark = output.size();
        }
        print("page -> " + json);
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            WebView webView = activity.findViewById(com.calletro.arcsurfvpn.free.R.id.mainWebView);
            if (webView != null) {
                ((MainWebJsHandler) shadowOf(webView).getJavascriptInterface("androidWeb")).handleMsg(json);
                return;
            }
        }
        print("no page to take it");
    }

    /** Runs until a line printed since the last message holds the text; false after the time. */
    public boolean waitFor(String text, long seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            synchronized (output) {
                for (int i = mark; i < output.size(); i++) {
                    if (output.get(i).contains(text)) {
                        return true;
                    }
                }
            }
            pump(50);
        }
        print("waited in vain for " + text);
        return false;
    }

    public void tap(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        synchronized (output) {
            mark = output.size();
        }
        print("tap " + idName + (view == null ? ": no such view" : ""));
        if (view != null) {
            view.performClick();
        }
        pump(200);
    }

    public void back() {
        synchronized (output) {
            mark = output.size();
        }
        print("back");
        top().onBackPressed();
        pump(200);
    }

    public void command(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        } else if (line.startsWith("{")) {
            send(line);
            pump(100);
        } else if (words[0].equals("wait")) {
            waitFor(words[1], words.length > 2 ? Long.parseLong(words[2]) : 30);
        } else if (words[0].equals("sleep")) {
            pump((long) (Double.parseDouble(words[1]) * 1000));
        } else if (words[0].equals("tap")) {
            tap(words[1]);
        } else if (words[0].equals("back")) {
            back();
        } else if (words[0].equals("screen")) {
            screen();
        } else if (words[0].equals("backend")) {
            java.lang.reflect.Field field = BackendServer.class.getField(words[1]);
            Class<?> type = field.getType();
            field.set(backend, type == boolean.class ? (Object) Boolean.parseBoolean(words[2])
                    : type == int.class ? (Object) Integer.parseInt(words[2])
                    : type == long.class ? (Object) Long.parseLong(words[2]) : line.split("\\s+", 3)[2]);
        } else {
            print("unknown host command: " + line);
        }
    }

    /** Prints the top activity's views (class, id, text, font from a file, image, shown or not) and bars. */
    public void screen() {
        Activity activity = top();
        if (activity == null) {
            print("screen: none");
            return;
        }
        print("screen " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            print("  ActionBar " + (((AppCompatActivity) activity).getSupportActionBar().isShowing() ? "shown" : "hidden"));
        }
        android.view.WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            print("  system bars " + (insets.isVisible(android.view.WindowInsets.Type.statusBars()
                    | android.view.WindowInsets.Type.navigationBars()) ? "shown" : "hidden"));
        }
        view(activity.findViewById(android.R.id.content), "  ");
    }

    void view(View view, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
            android.graphics.Typeface font = ((TextView) view).getTypeface();
            String family = font == null ? null : shadowOf(font).getFontDescription().getFamilyName();
            if (family != null && family.contains(".")) {
                sb.append(" font ").append(family);
            }
        }
        if (view instanceof android.widget.ImageView) {
            android.graphics.drawable.Drawable image = view.getBackground() != null ? view.getBackground()
                    : ((android.widget.ImageView) view).getDrawable();
            int res = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            sb.append(res == 0 ? "" : " image " + view.getResources().getResourceEntryName(res));
        }
        if (view instanceof WebView) {
            sb.append(" ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        sb.append(view.isShown() ? " shown" : " not shown");
        print(sb.toString());
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                view(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
