/*
 * Hosts a WebView page as the app's whole interface and carries out its commands natively: login
 * and registration, fetching the server list with ping and download benches, tunnel connect and
 * disconnect, per-app proxy profiles and purchases. Results go back to the page through sendToWeb,
 * which wraps a command name and an object as JSON and evaluates handleCmdJson on the UI thread.
 * On resume a worker thread fetches the welcome config, at most once per configured interval,
 * picks an API root into the global ApiConfig.apiBaseUrl and may reload the page. When the page's
 * setPlatform call returns, preferences, profiles, servers, user and init config are requested in
 * turn. The boolean flags and lastConnCfg are plain fields shared by the worker threads, timers
 * and callbacks behind these flows.
 */
package com.calletro.ocvpnaio;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calletro.arcsurfvpn.free.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * onCreate stores each new activity in the static instance before doing anything else, so the
 * static helpers always act on the most recently created one.
 */
public class EmptyActivity extends ComponentActivity {

    /**
     * Set for the whole of runSpeedTests so that a second bench request returns at once; stop
     * requests clear testRunning, not this flag.
     */
    boolean benching = false;

    /**
     * Read before each server address in runSpeedTest; clearing it, through stopSpeedTest or a
     * connect with stopBenchWhenConnect set, ends the bench after the server being measured.
     */
    boolean testRunning = false;
    /**
     * Guard for connectSmartGuarded: a smart connect asked for while one is running is dropped,
     * not queued.
     */
    boolean smartConnecting = false;
    /**
     * Guard for connectGuarded, cleared once connectServer returns or throws.
     */
    boolean connecting = false;
    boolean aioConnecting = false;
    boolean vpnStopping = false;
    /**
     * Becomes true after the first pingServers round, so uploadBenchResult runs once per activity
     * instance, whatever the number of later refreshes.
     */
    boolean pingDone = false;


    /**
     * Time of the last page reload from applyWelcomeCfg; maintenance mode resets it to 0, so the
     * next config without maintenance reloads the page straight away.
     */
    long webLoadTs;

    /**
     * Compared with welcomeCfg.loadWelcomeCfgDurationMs to throttle fetches; it is set before the
     * fetch, so a failed fetch also waits out the interval.
     */
    long welcomeLoadTs;
    /**
     * Default config until the first fetch; its interval fields decide throttling, and a failed
     * fetch replaces it with a new default.
     */
    CommonModel.WelcomeCfg welcomeCfg = new CommonModel.WelcomeCfg();
    /**
     * Holds the single pending auto-disconnect; scheduleDisconnect cancels the previous timer
     * before it arms a new one.
     */
    Timer disconnectTimer;


    /**
     * Static so that the static sync methods can reach the page; null until the first onCreate.
     */
    static EmptyActivity instance;

    /**
     * State of the tunnel service and its proxy client, as the page is told of it.
     */
    static class AppState {
        /**
         * Only read in this class and sent to the page as quicClientStarted by syncServiceState.
         */
        boolean quicClientStarted;
        boolean vpnServiceRunning;
    }

    /**
     * One shared object for the process, not one per activity, so its values outlive a recreated
     * activity.
     */
    static AppState appState = new AppState();

    /**
     * Reads again whether the tunnel service runs.
     */
    public static void refreshServiceState(Context context) {
        // Read once, so the null check and the service lookup use the same activity.
        EmptyActivity activity = instance;
        // With no activity the service counts as stopped, because the lookup goes through the
        // activity's ActivityManager.
        appState.vpnServiceRunning = activity != null && activity.isVpnServiceRunning();
    }

    /**
     * Hands the app's state of the tunnel service to the page, read again first (the service
     * hands it over as it starts, before it reads it).
     */
    public static void syncServiceState(Context context) {
        EmptyActivity activity = instance;
        // No activity means no page to update.
        if (activity == null) {
            return;
        }
        // Refreshed just before sending, so the page gets the current running state rather than
        // the one from the last call.
        refreshServiceState(context);
        activity.updateClientState("quicClientStarted", appState.quicClientStarted);
        activity.updateClientState("vpnServiceRunning", appState.vpnServiceRunning);
    }

    /**
     * Request code for the VPN consent screen; prepareVpn also passes it when it calls
     * onActivityResult itself, so both paths land in the same branch.
     */
    private static int vpnRequestCode = 110;


    /**
     * Two back presses within 1500 ms exit; see onBackPressed.
     */
    private long lastBackPressTs;

    /**
     * Last config built by connectServer, benches included; onActivityResult falls back to it when
     * the consent result carries no data.
     */
    private CommonModel.LocalConnCfg lastConnCfg;


    /**
     * Returns the package list written by saveAppProxyInfos, or an empty AppProxyInfos when
     * nothing is saved, so callers can iterate without a null check.
     */
    public static CommonModel.AppProxyInfos readAppProxyInfos(Context context) {
        String v = Utils.readDataFile(context, "AppProxyInfos");

        if (Utils.isNotEmpty(v)) {
            return JsonUtils.fromJson(v, CommonModel.AppProxyInfos.class);
        }
        return new CommonModel.AppProxyInfos();
    }

    /**
     * Queries the package manager when QUERY_ALL_PACKAGES is granted or requestPermission is true,
     * and otherwise returns an empty list without asking. No permission dialog is shown; with the
     * flag set the query is made anyway and the platform decides which packages are visible.
     */
    public static List<ApplicationInfo> listInstalledApps(Context context, boolean requestPermission) {
        List<ApplicationInfo> list = new ArrayList<>();

        int permission = ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.QUERY_ALL_PACKAGES");

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (requestPermission) {
                Log.d("AiongActivity", "getInstalledApplications requestPermission");
                list = context.getApplicationContext().getPackageManager().getInstalledApplications(0);
            } else {
                Log.d("AiongActivity", "getInstalledApplications return empty");
            }
        } else {
            Log.d("AiongActivity", "getInstalledApplications PERMISSION_GRANTED");
            list = context.getApplicationContext().getPackageManager().getInstalledApplications(0);
        }

        return list;
    }


    /**
     * Stores package names only; a null list saves an empty set and overwrites what was there.
     */
    public static void saveAppProxyInfos(Context context, List<ApplicationInfo> list) {

        CommonModel.AppProxyInfos appProxyInfos = new CommonModel.AppProxyInfos();
        if (list != null) {
            Iterator<ApplicationInfo> it = list.iterator();
            while (it.hasNext()) {
                ApplicationInfo applicationInfo = it.next();
                CommonModel.AppProxyInfo appProxyInfo = new CommonModel.AppProxyInfo();
                appProxyInfo.packageName = applicationInfo.packageName;
                appProxyInfos.apps.add(appProxyInfo);
            }
        }

        String str = JsonUtils.toJson(appProxyInfos);

        Utils.saveDataFile(context, "AppProxyInfos", str);
    }

    /**
     * System and user settings live in separate files chosen by isSystem; the result is null when
     * the file is missing or empty.
     */
    public static CommonModel.PerProxySettings readPerProxySettings(Context context, boolean isSystem) {
        String v = Utils.readDataFile(context, isSystem ? "PROXY_PROFILE_SYSTEM" : "PROXY_PROFILE_USER");
        CommonModel.PerProxySettings vp = null;
        if (Utils.isNotEmpty(v)) {
            vp = JsonUtils.fromJson(v, CommonModel.PerProxySettings.class);
        }
        return vp;
    }

    /**
     * Settings with no profiles are ignored, so an empty reply never overwrites the saved file.
     * For user settings the saved currentProfileId replaces the incoming one, which keeps the
     * user's choice when new profiles arrive; system settings are saved as given.
     */
    public static void savePerProxySettingsKeepUser(Context context, CommonModel.PerProxySettings perProxySettings) {
        if (perProxySettings.profiles == null || perProxySettings.profiles.isEmpty()) {
            return;
        }
        if (!perProxySettings.isSystem) {
            CommonModel.PerProxySettings userPerProxy = readPerProxySettings(context, false);
            if (userPerProxy != null) {
                perProxySettings.currentProfileId = userPerProxy.currentProfileId;
            }
        }
        savePerProxySettings(context, perProxySettings);
    }


    /**
     * The whole object is serialized, including its apps list, into the file chosen by isSystem.
     */
    public static void savePerProxySettings(Context context, CommonModel.PerProxySettings perProxySettings) {

        String v = JsonUtils.toJson(perProxySettings);

        Utils.saveDataFile(context, perProxySettings.isSystem ? "PROXY_PROFILE_SYSTEM" : "PROXY_PROFILE_USER", v);
    }

    /**
     * Builds the list the page edits: system profiles first, marked uneditable, then user
     * profiles. With neither file present it adds one uneditable, non-whitelist profile with id
     * system. When the saved current id matches no profile, the first in the list becomes current,
     * so the result always has a current profile and a matching currentProfileId.
     */
    public static CommonModel.PerProxySettings loadPerProxySettings(Context context) {

        // Created as PerProxySettingsUI and returned as the base type; isSystem is false, so
        // saving this object later writes the user file.
        CommonModel.PerProxySettings perProxySettings = new CommonModel.PerProxySettingsUI();
        perProxySettings.isSystem = false;

        CommonModel.PerProxySettings systemSettings = readPerProxySettings(context, true);

        if (systemSettings != null) {
            for (CommonModel.AndroidRuleProfile p : systemSettings.profiles) {
                // Marked so that savePerAppProxy strips them before saving; they come back from
                // the system file on every load.
                p.uneditable = true;
                perProxySettings.profiles.add(p);
            }
        }


        CommonModel.PerProxySettings userSettings = readPerProxySettings(context, false);

        if (userSettings != null) {
            // Only the user file's current id counts; a currentProfileId in the system file is not
            // read.
            perProxySettings.currentProfileId = userSettings.currentProfileId;
            perProxySettings.profiles.addAll(userSettings.profiles);
        }

        if (perProxySettings.profiles.isEmpty()) {
            CommonModel.AndroidRuleProfile androidRuleProfile = new CommonModel.AndroidRuleProfile();
            androidRuleProfile.id = "system";
            androidRuleProfile.uneditable = true;
            androidRuleProfile.isWhiteListMode = false;
            perProxySettings.profiles.add(androidRuleProfile);
            perProxySettings.currentProfileId = "system";
        }

        if (Utils.isNotEmpty(perProxySettings.currentProfileId)) {

            // The first profile with the id wins; system profiles come first, so a user profile
            // that shares an id with a system one is never selected.
            for (CommonModel.AndroidRuleProfile v : perProxySettings.profiles) {
                if (v.id.equals(perProxySettings.currentProfileId)) {
                    perProxySettings.currentProfile = v;
                    break;
                }
            }

        }
        if (perProxySettings.currentProfile == null) {
            // Fallback when the id is empty or matches nothing; the list cannot be empty here
            // because of the default added above.
            perProxySettings.currentProfile = perProxySettings.profiles.get(0);
        }

        // Rewritten from the chosen profile, so a stale saved id such as one whose profile was
        // deleted is replaced by the first profile's id.
        perProxySettings.currentProfileId = perProxySettings.currentProfile.id;

        // Every uneditable profile, system ones and the generated default, gets the systemDefault
        // title key, replacing whatever title key it had.
        for (CommonModel.AndroidRuleProfile v : perProxySettings.profiles) {
            if (v.uneditable) {
                v.titleI18nKey = "systemDefault";
            }
        }

        return perProxySettings;
    }


    /**
     * Re-reads and merges both files on each call.
     */
    public static CommonModel.AndroidRuleProfile readCurrentProfile(Context context) {

        CommonModel.PerProxySettings perProxySettings = loadPerProxySettings(context);

        return perProxySettings.currentProfile;
    }

    /**
     * Sends only a message key with an empty type; no text is set on this path.
     */
    public void notifyKey(String key) {
        sendMsgPrompt(key, "");
    }

    public void showError(String msg) {
        sendMsg(msg, "error");
    }

    public void showErrorKey(String key) {
        sendMsgPrompt(key, "error");
    }

    /**
     * Carries both language versions and leaves the choice to the page; msg and msgKey stay unset.
     */
    public void sendBilingualMsg(String msgCn, String msgEn,String type) {
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msgCn = msgCn;
        msgPrompt.msgEn = msgEn;
        msgPrompt.type = type;
        sendToWeb("msgPrompt", msgPrompt);
    }


    public void showConnectedDesc(String msg) {
        sendMsg(msg, "");
    }

    public void showInfoKey(String key) {
        sendMsgPrompt(key, "info");
    }

    public void showInfo(String msg) {
        sendMsg(msg, "info");
    }

    /**
     * Sets literal text in msg, while sendMsgPrompt below sets msgKey instead; the type value
     * separates errors, info and plain notices.
     */
    public void sendMsg(String msg, String type) {
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msg = msg;
        msgPrompt.type = type;
        sendToWeb("msgPrompt", msgPrompt);
    }

    public void sendMsgPrompt(String key, String type) {
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msgKey = key;
        msgPrompt.type = type;
        sendToWeb("msgPrompt", msgPrompt);
    }

    /**
     * Calls listInstalledApps with the request flag set, so the package manager is always queried,
     * and hands the list on while the page shows loading and loaded keys around it.
     */
    public void requestAppList() {
        notifyKey("loadingPerAppProxy");

        Log.d("AiongActivity", "RequestAndAppSet getInstalledApplications start");
        List<ApplicationInfo> list = listInstalledApps(this, true);
        Log.d("AiongActivity", "RequestAndAppSet getInstalledApplications done " + (list == null ? "0" : list.size()));

        onAppListReady(list);
    }

    /**
     * The merged settings with bare package names reach the page first; labels follow later in
     * batches from the timer started by readPerProxySettingsForWeb. The list is then saved so that
     * fetchProxyProfile can send these package names.
     */
    public void onAppListReady(List<ApplicationInfo> list) {
        Log.d("AiongActivity", "RequestAndAppSet continueRequestAndAppSet " + (list == null ? "0" : list.size()));
        CommonModel.PerProxySettings perProxySettings = readPerProxySettingsForWeb(this, list);
        sendToWeb("loadPerProxySettings", perProxySettings);

        notifyKey("perAppProxyLoaded");

        if (list != null) {
            saveAppProxyInfos(this, list);
        }

    }

    /**
     * Returns at once with package names and empty app names; a one-shot Timer thread then
     * resolves labels and sends them as loadAndroidAppInfos batches. Example: 120 apps give
     * batches of 50, 50 and 20, the last one from the final flush.
     */
    public CommonModel.PerProxySettings readPerProxySettingsForWeb(Context context, List<ApplicationInfo> apps) {

        CommonModel.PerProxySettings perProxySettings = loadPerProxySettings(context);

        Log.d("AiongActivity", "RequestAndAppSet readPerProxySettingsForWeb info start");

        for (ApplicationInfo applicationInfo : apps) {
            CommonModel.AppProxyInfo appProxyInfo = new CommonModel.AppProxyInfo();
            appProxyInfo.packageName = applicationInfo.packageName;
            appProxyInfo.appName = "";
            perProxySettings.apps.add(appProxyInfo);
        }

        Log.d("AiongActivity", "RequestAndAppSet readPerProxySettingsForWeb info done");

        // A new Timer for each call; the task cancels it when done, which ends the timer's thread.
        Timer t = new Timer();

        // resolve app labels in the background and send them to the web in batches of 50
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // One buffer reused across batches; flushAppInfos clears it after each send, so
                // every batch holds only new entries.
                CommonModel.PerProxySettings tmp = new CommonModel.PerProxySettings();

                int i = 0;

                for (ApplicationInfo applicationInfo : apps) {

                    i++;

                    CommonModel.AppProxyInfo appProxyInfo = new CommonModel.AppProxyInfo();
                    appProxyInfo.packageName = applicationInfo.packageName;
                    appProxyInfo.appName = getApplication().getPackageManager().getApplicationLabel(applicationInfo).toString();
                    tmp.apps.add(appProxyInfo);

                    // i counts every app, so a batch goes out after the 50th, 100th and every
                    // further multiple of 50.
                    if (i % 50 == 0) {
                        flushAppInfos(tmp);
                    }
                }

                // Sends the remainder; with exactly 100 apps the buffer is empty here and
                // flushAppInfos sends nothing.
                flushAppInfos(tmp);
                t.cancel();
            }
        }, 0);


        return perProxySettings;
    }

    /**
     * Empty batches are skipped. sendToWeb turns the object into JSON before it returns, so
     * clearing the list right after does not change what the page receives.
     */
    public void flushAppInfos(CommonModel.PerProxySettings perProxySettings) {
        if (perProxySettings.apps.isEmpty()) return;
        sendToWeb("loadAndroidAppInfos", perProxySettings);
        perProxySettings.apps.clear();
    }

    /**
     * Drops the app list and every uneditable profile, both the system copies and the generated
     * default, so only user profiles reach the file chosen by the incoming isSystem.
     */
    public void savePerAppProxy(CommonModel.PerProxySettings perProxySettings) {
        notifyKey("savingPerAppProxy");

        perProxySettings.apps.clear();
        Iterator<CommonModel.AndroidRuleProfile> iterator = perProxySettings.profiles.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().uneditable) {
                iterator.remove();
            }
        }

        savePerProxySettings(this, perProxySettings);

        notifyKey("perAppProxySaved");
    }


    /**
     * Identity block sent to the page and, base64-encoded, with register and server-list requests:
     * saved device ids, app name, version code and package name.
     */
    public CommonModel.ClientWebCfg buildClientWebCfg() {
        CommonModel.ClientWebCfg clientWebCfg = new CommonModel.ClientWebCfg();

        clientWebCfg.usePayGate = true;

        clientWebCfg.deviceId = Utils.getData(this, "oaid");
        clientWebCfg.androidOaid = Utils.getData(this, "androidOaid");

        clientWebCfg.appName = getString(R.string.app_name);

        // Sent as a string here, while fetchInitCfg sends the same value as a number; both need
        // changing together.
        clientWebCfg.versionCode = "332";

        clientWebCfg.packageName = getPackageName();

        return clientWebCfg;
    }

    /**
     * True once any response arrives, whatever its status code; any exception, timeouts included,
     * gives false. The response is closed so its connection is released.
     */
    private boolean probeUrl(CommonModel.LocalConnCfg localConnCfg, OkHttpClient httpClient, Request request) {
        try {

            Response response = httpClient.newCall(request).execute();
            response.close();

            return true;
        } catch (Exception e) {

            return false;
        }
    }


    /**
     * Matches AioVpnService by class name in the running services list; on recent Android versions
     * getRunningServices lists only the caller's own services, which covers this app's service.
     */
    public boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AioVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Bytes per second: 5,000,000 bytes read between begin 1000 and nowMs 3500 give 5,000,000 ×
     * 1000 / 2500 = 2,000,000. No bytes or no elapsed time return 0, which also avoids dividing by
     * zero.
     */
    double calcSpeed(long bytesSum, long begin, long nowMs) {
        if (bytesSum != 0 && begin != nowMs) {
            return bytesSum * 1000.0 / (nowMs - begin);
        }
        return 0;
    }


    /**
     * Pivots saved stats from protocol, then groupId, into one BenchServerResult per group.
     * Example: AIONG {g1: 3e6} and PING {g1: 80} give g1 with speedAiong 3e6 and speedPing 80.
     * Protocol keys other than these three only create the entry with its groupId.
     */
    public Map<String, CommonModel.BenchServerResult> collectBenchResults() {
        CommonModel.ServerStats serverStats = Utils.getData(this, CommonModel.ServerStats.class);

        Map<String, CommonModel.BenchServerResult> map = new HashMap<>();

        for (Map.Entry<String, CommonModel.ServerStatProtocol> e : serverStats.protocolStats.entrySet()) {
            String protocol = e.getKey();
            for (Map.Entry<String, ShadowSocksServer.ServerStat> e1 : e.getValue().servers.entrySet()) {
                String groupId = e1.getKey();
                ShadowSocksServer.ServerStat serverStat = e1.getValue();

                CommonModel.BenchServerResult benchServerResult = map.get(groupId);
                if (benchServerResult == null) {
                    benchServerResult = new CommonModel.BenchServerResult();
                    map.put(groupId, benchServerResult);
                }
                benchServerResult.groupId = groupId;
                if (protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG)) {
                    benchServerResult.speedAiong = serverStat.downloadSpeedBps;
                } else if (protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG)) {
                    benchServerResult.speedSsng = serverStat.downloadSpeedBps;
                } else if (protocol.equalsIgnoreCase(CommonModel.CommonPref.PING)) {
                    benchServerResult.speedPing = serverStat.ping;
                }
            }
        }

        return map;
    }

    /**
     * Runs on its own thread; credentials go along only when a user is saved, and the reply of the
     * post is not read.
     */
    public void uploadBenchResult() {

        new Thread() {
            @Override
            public void run() {
                CommonModel.CommonPref pref = Utils.getPref();
                CommonModel.BenchResult benchResult = new CommonModel.BenchResult();
                if (pref.user != null) {
                    benchResult.userName = pref.user.userName;
                    benchResult.userPass = pref.user.userPass;
                }

                Map<String, CommonModel.BenchServerResult> map = collectBenchResults();
                for (CommonModel.BenchServerResult r : map.values()) {
                    benchResult.serverResults.add(r);
                }

                // Client IP taken from the web config kept by Utils, not looked up here.
                benchResult.clientIp = Utils.getWebCfgToClient().myIp;

                AiongHttpUtils.PostBuilder b = AiongHttpUtils.newPost(ApiConfig.apiBaseUrl + "/benchResult");
                b.addParam("benchResult", JsonUtils.toJson(benchResult));
                b.execute();

            }
        }.start();

    }


    /**
     * Drops the call while a connect is running; the exception is caught first, so the flag is
     * always cleared afterwards. With stopBenchWhenConnect set, a running bench stops before its
     * next server.
     */
    public void connectGuarded(List<ShadowSocksServer> servers, boolean forSpeedTest, String protocol, CommonModel.AiongConnCfg aiongConnCfg) {
        if (this.connecting)
            return;
        this.connecting = true;
        if (Utils.getPref().stopBenchWhenConnect) {
            this.testRunning = false;
        }
        try {
            connectServer(servers, forSpeedTest, protocol, aiongConnCfg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.connecting = false;
    }


    /**
     * Same guard pattern as connectGuarded, with its own flag, so a smart connect and a plain
     * connect are not blocked by each other.
     */
    public void connectSmartGuarded(String protocol) {
        if (this.smartConnecting)
            return;
        this.smartConnecting = true;
        try {
            if (Utils.getPref().stopBenchWhenConnect) {
                this.testRunning = false;
            }
            smartConnect(protocol);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.smartConnecting = false;
    }


    /**
     * All four timeouts equal downloadTestSeconds, so callTimeout caps a whole download. With 10
     * seconds, a longer download is cut off with an IOException, which measureDownloadSpeed
     * catches; the speed is then taken from the bytes read so far. Traffic goes through the local
     * HTTP proxy on pref.httpPort, with retries and cache off so each bench is one fresh transfer.
     */
    public OkHttpClient buildHttpClient(CommonModel.CommonPref pref) {
        int downloadTestSeconds = pref.downloadTestSeconds;

        return new OkHttpClient.Builder().callTimeout(downloadTestSeconds, TimeUnit.SECONDS).connectTimeout(downloadTestSeconds, TimeUnit.SECONDS).readTimeout(downloadTestSeconds, TimeUnit.SECONDS).writeTimeout(downloadTestSeconds, TimeUnit.SECONDS).retryOnConnectionFailure(false).cache(null).proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", pref.httpPort))).build();
    }

    /**
     * Replaces the server's stat for the protocol with a new one that holds only the speed. The
     * server goes to the page unless this is a smart-connect trial, which would otherwise flood
     * the list with candidates.
     */
    private double recordDownloadSpeed(ShadowSocksServer server, String protocol, long bytesSum, long begin, long nowMs, CommonModel.LocalConnCfg localConnCfg) {
        double ds = calcSpeed(bytesSum, begin, nowMs);

        ShadowSocksServer.ServerStat stat = new ShadowSocksServer.ServerStat();
        stat.downloadSpeedBps = ds;
        server.benchStats.put(protocol, stat);

        Log.i("AiongActivity", "sendDownloadSpeed " + ds);

        if (!localConnCfg.aiongConnCfg.isSmartTest) {
            sendToWeb("loadSingleServer", server);
        }
        return ds;
    }

    /**
     * Starts the client through AioVpnService.startQuicClient, then polls the test URL through a
     * short-timeout probe client until it answers. After that it downloads with client and records
     * the speed at most once a second. Returns the final speed, which is 0 when the status is not
     * 200 or the first read fails.
     */
    private double measureDownloadSpeed(ShadowSocksServer server, CommonModel.LocalConnCfg localConnCfg, CommonModel.ServerStats data, String protocol, OkHttpClient client, int socksPort) {


        AioVpnService.startQuicClient(this, localConnCfg);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Used both as each probe's timeout and as the bound on the total sleep time of the
        // polling loop.
        long timeoutSeconds = 5;
        OkHttpClient probeClient = builder.callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .cache(null)
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", localConnCfg.httpPort)))
                .build();


        long ts = 0;

        boolean ok = false;

        String dlUrl = localConnCfg.aiongConnCfg.downloadTestFileUrl;

        Request request = new Request.Builder().url(dlUrl).addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36").get().build();

        // Reset again once the body starts, so proxy start-up and probing are not counted in the
        // speed.
        long begin = System.currentTimeMillis();

        // wait until the local proxy answers, at most 5 seconds
        while (ts <= (timeoutSeconds * 1000)) {
            ts += 200;

            try {
                Thread.sleep(200);

                ok = probeUrl(localConnCfg, probeClient, request);
                if (ok) {
                    Log.i("AiongActivity", "DownloadTest server portReady");
                    break;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }


        // The download is tried even when no probe answered; a failed call then ends in the
        // IOException branch with a speed of 0.
        Log.i("AiongActivity", "DownloadTest server start dlUrl=" + dlUrl);


        byte[] buffer = new byte[8192];

        long bytesSum = 0;
        // Starting at 0 makes the first chunk record a speed at once, because nowMs − 0 is far
        // above 1000.
        long lastRecord = 0;

        // Try-with-resources closes the response and its stream on every exit path, exceptions
        // included.
        try (Response response = client.newCall(request).execute()) {

            if (response.code() == 200) {
                InputStream byteStream = response.body().byteStream();
                // Timing starts at the response headers, so connection setup is left out of the
                // speed.
                begin = System.currentTimeMillis();

                while (true) {
                    int read = byteStream.read(buffer);
                    // read returns −1 at end of stream; 0 is treated as the end too.
                    if (read <= 0) {
                        break;
                    }
                    bytesSum += read;

                    long nowMs = System.currentTimeMillis();

                    // Throttles updates: reads at 0.3 s, 1.1 s and 1.5 s after the first record
                    // give no new record, while a read at 2.0 s does, being more than 1000 ms
                    // after the last.
                    if (nowMs - lastRecord > 1000) {
                        recordDownloadSpeed(server, protocol, bytesSum, begin, nowMs, localConnCfg);
                        lastRecord = nowMs;
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("AiongActivity", "DownloadTest server done");


        // The final record is always made, so a failed download stores and reports a speed of 0.
        return recordDownloadSpeed(server, protocol, bytesSum, begin, System.currentTimeMillis(), localConnCfg);
    }

    /**
     * Any runtime exception from the measurement gives 0, so a bench loop goes on with the next
     * server.
     */
    private double measureSpeed(ShadowSocksServer server, CommonModel.LocalConnCfg localConnCfg, CommonModel.ServerStats data, String protocol, OkHttpClient client, int socksPort) {
        double ds = 0;
        try {
            ds = measureDownloadSpeed(server, localConnCfg, data, protocol, client, socksPort);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ds;
    }


    /**
     * Kills the per-protocol client processes by name with signal 9, without waiting for them to
     * exit.
     */
    public static void killNodeClients(Context context) {
        Utils.runScript(context, "killall -9 libttngclient.so");
        Utils.runScript(context, "killall -9 libssngclient.so");
    }


    /**
     * Kills the tunnel helper processes the same way; only stopVpn(true) calls this.
     */
    public static void killTunnelProcesses(Context context) {
        Utils.runScript(context, "killall -9 libtun2socks.so");
        Utils.runScript(context, "killall -9 liboverture.so");
    }

    /**
     * Always kills the node clients; with stopPing it also kills the tunnel helpers and, when the
     * service is running, broadcasts ocvpnaio.close. Then it sleeps 1 s, so a caller that starts a
     * new client right after does so after the kills.
     */
    public void stopVpn(boolean stopPing) {

        vpnStopping = false;

        killNodeClients(this);

        if (stopPing) {
            killTunnelProcesses(this);

            if (isVpnServiceRunning()) {
                // Sent only when the service is listed as running.
                Intent intent = new Intent("ocvpnaio.close");
                sendBroadcast(intent);
            }
        }


        SystemClock.sleep(1000);
    }

    /**
     * Gets a connection config, from the connaiongcfg endpoint when none is given or else the
     * given one. It then builds the client extra from the server tuples, picks the SOCKS port,
     * stops old clients and stores the result as lastConnCfg. A real connect also asks for VPN
     * consent, arms the expiry timer and tells the page. A non-zero code returns early with only
     * aiongConnCfg set, before stopVpn, so a refused connect leaves the current tunnel running.
     */
    public CommonModel.LocalConnCfg connectServer(List<ShadowSocksServer> servers, boolean is_for_speed_test, String protocol, CommonModel.AiongConnCfg aiongConnCfg) {
        CommonModel.AiongConnCfg connCfg;
        CommonModel.CommonPref pref = Utils.getPref();
        String rootUrl = ApiConfig.apiBaseUrl;


        boolean isSsng = protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG);
        boolean is_aiong_server = protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG);


        ShadowSocksServer connServer = null;
        if (aiongConnCfg == null) {

            // Server indexes start at 1 in list order; three servers get 1, 2 and 3, which the
            // reply's serverTuples carry back.
            int i = 0;

            CommonModel.AiongConnParam connParam = new CommonModel.AiongConnParam();
            for (ShadowSocksServer server : servers) {
                i++;

                CommonModel.AiongConnCfgServerTuple tuple = new CommonModel.AiongConnCfgServerTuple();
                tuple.address = server.address;
                tuple.serverIndex = i;
                connParam.serverTuples.add(tuple);
            }

            // Needs a saved user; callers reach this only after login or auto-registration.
            String userName = pref.user.userName;
            String password = pref.user.userPass;

            AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(rootUrl + "/connaiongcfg");
            b.addParam("userName", userName);
            b.addParam("password", password);
            b.addParam("rootServer", ApiConfig.apiBaseUrl);
            b.addParam("nodeAddr", "");
            b.addParam("forSpeedTest", is_for_speed_test);

            b.addParam("connParam", JsonUtils.toJson(connParam));
            b.addParam("protocol", protocol);
            b.addParam("quicVersion", "2");

            // Waits for the reply, so connectServer has to run off the main thread, where Android
            // forbids network calls.
            String result = b.executeSync();

            connCfg = JsonUtils.fromJson(result, CommonModel.AiongConnCfg.class);
        } else {
            connCfg = aiongConnCfg;
        }

        connServer = connCfg.server;

        // An empty server object stands in, so the later reads of address and city do not throw.
        if (connServer == null) {
            Log.e("AiongActivity", "ConnectServer server from AiongConnCfg should not be null");
            connServer = new ShadowSocksServer();
        }

        CommonModel.LocalConnCfg localConnCfg = new CommonModel.LocalConnCfg();

        // The page gets the server's description and the caller gets a config whose code it can
        // check, as runSpeedTest does.
        if (connCfg.code != 0) {
            localConnCfg.aiongConnCfg = connCfg;
            showInfo(connCfg.desc);
            return localConnCfg;
        }

        CommonModel.ConnExtraToQuicServer connExtra = new CommonModel.ConnExtraToQuicServer();
        connExtra.conn_ts = connCfg.connTs;
        connExtra.root_server = ApiConfig.apiBaseUrl;
        connExtra.node_addr = connServer.address;

        // Copies each tuple from the reply into the client-side shape; the order of the reply is
        // kept.
        for (CommonModel.AiongConnCfgServerTuple t : connCfg.serverTuples) {
            CommonModel.AiongConnCfgServerTupleClient clientTuple = new CommonModel.AiongConnCfgServerTupleClient();
            clientTuple.server_port = t.port;
            clientTuple.server_host = t.address;
            clientTuple.server_index = t.serverIndex;
            clientTuple.quic_port = t.quicPort;
            connExtra.server_tuples.add(clientTuple);
        }
        connExtra.is_for_speed_test = is_for_speed_test;


        // Only benches get the test host the client connects to.
        if (is_for_speed_test) {
            connExtra.speed_test_dst_host = connCfg.downloadTestHostname;
        }

        int socksPort = 0;

        // Bench and real connects use separate ports per protocol; an SSNG bench uses
        // socksPortTestSs, and any other protocol leaves 0.
        if (is_aiong_server) {
            socksPort = is_for_speed_test ? pref.socksPortTest : pref.socksPort;
        } else if (isSsng) {
            socksPort = is_for_speed_test ? pref.socksPortTestSs : pref.socksPortSs;
        }

        // A bench only replaces the node clients, so the live tunnel keeps running; a real connect
        // tears the tunnel down first.
        stopVpn(!is_for_speed_test);


        localConnCfg.server = connServer;
        localConnCfg.forBench = is_for_speed_test;
        localConnCfg.protocol = protocol;
        localConnCfg.aiongConnCfg = connCfg;
        localConnCfg.connExtra = connExtra;
        localConnCfg.socksPort = socksPort;
        localConnCfg.user = pref.user;
        localConnCfg.enableUdp = pref.enableUdp;
        localConnCfg.enableHttp = pref.enableHttp;
        localConnCfg.httpPort = pref.httpPort;
        localConnCfg.deviceId = Utils.getData(getApplicationContext(), "oaid");
        // Overwritten by benches as well, so after a bench it holds the bench config.
        lastConnCfg = localConnCfg;

        String prefix = is_for_speed_test ? "测速: " : "";


        if (!is_for_speed_test) {

            // Either opens the consent screen or starts the service at once through
            // onActivityResult.
            prepareVpn(localConnCfg);

            scheduleDisconnect(connCfg);

            if (Utils.isNotEmpty(connCfg.desc)) {
                showConnectedDesc(connCfg.desc.trim());
            }


            // The English text is derived by replacing the fixed phrases of the Chinese one; the
            // city name is kept in both.
            String msgCn = String.format("%s已连接到%s", prefix, connServer.city);
            String msgEn =msgCn.replace("已连接到", " Connected to ").replace("测速","Speed test");

            sendBilingualMsg(msgCn, msgEn,"");
        }

        return localConnCfg;
    }

    /**
     * True only when the DEV_FLAG setting equals on, ignoring case; a missing setting counts as
     * off.
     */
    public boolean isDevFlag() {

        String v = AppSettings.getSetting(this, "DEV_FLAG");

        return v != null && v.equalsIgnoreCase("on");

    }

    /**
     * Touches the WebView, so it must run on the UI thread; loadWebUrl posts it there. The
     * androidWeb bridge is removed before it is added, so each load has one handler object bound.
     */
    public void loadWebPage(String url) {
        Log.i("AiongActivity", "checkAndLoadWeb now load web " + url);
        WebView webView = findViewById(R.id.mainWebView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);

        if (isDevFlag()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        webView.removeJavascriptInterface("androidWeb");
        webView.addJavascriptInterface(new MainWebJsHandler(), "androidWeb");

        webView.loadUrl(url);

    }

    public String getPortal() {
        return Utils.getData(this, "portal");
    }


    /**
     * Outside a CN (or 156) country locale the base URL is taken from the planB setting without a
     * check. Otherwise candidates are tried in order: saved portal, RootInit, then the welcome
     * config's rootUrls, with duplicates kept at their first place. The first that answers ok is
     * saved and used; when none answers, apiBaseUrl keeps its value.
     */
    public void selectRootUrl(CommonModel.WelcomeCfg welcomeCfg) {


        Locale locale = getResources().getConfiguration().locale;
        if (locale.getCountry().equalsIgnoreCase("CN") || locale.getCountry().equalsIgnoreCase("156")) {
            // let it continue, to check server
        } else {
            ApiConfig.apiBaseUrl = AppSettings.getSetting(this, "planB");
            return;
        }

        LinkedHashSet<String> candidates = new LinkedHashSet<>();

        String v = getPortal();

        if (Utils.isNotEmpty(v)) {
            candidates.add(v);
        }

        String rootInit = AppSettings.getSetting(this, "RootInit");

        candidates.add(rootInit);
        candidates.addAll(welcomeCfg.rootUrls);


        for (String u : candidates) {

            if (isRootUrlOk(u)) {
                Log.d("AiongActivity", "isRootUrlOk " + u);
                savePortal(u);
                ApiConfig.apiBaseUrl = u;
                break;
            }
        }
    }

    /**
     * Calls url/status with a 5-second timeout and the retry settings shown; only a body that
     * trims to ok, ignoring case (for example " OK\n"), counts. Any exception gives false.
     */
    public boolean isRootUrlOk(String url) {
        try {
            AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(url + "/status").setTimeout(5000).configureRetry(2, 1000);
            String response = b.executeSync();
            if (Utils.isEmpty(response)) return false;
            return response.trim().equalsIgnoreCase("ok");
        } catch (Exception e) {
            Log.e("AiongActivity", "isRootUrlOk error", e);
        }
        return false;
    }


    /**
     * Posts the load to the UI thread, so worker threads such as the welcome-config thread can
     * call it.
     */
    public void loadWebUrl(String url) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadWebPage(url);
            }
        });

    }


    public void savePortal(String url) {
        Utils.saveData(this, "portal", url);
    }


    /**
     * Can be called from worker threads: the JSON is built on the caller's thread and only the
     * script evaluation is posted to the UI thread. Backslashes are doubled so that, once the JSON
     * sits inside a JavaScript string literal, the page's parser sees the original escapes again.
     */
    public void sendToWeb(String cmd, Object obj) {

        CommonModel.ToWebObj toWebObj = new CommonModel.ToWebObj();
        toWebObj.cmd = cmd;
        toWebObj.obj = obj;

        WebView webView = findViewById(R.id.mainWebView);
        String js = "handleCmdJson('JSON_STR');".replace("JSON_STR", new Gson().toJson(toWebObj).replace("\\", "\\\\"));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        });

    }

    /**
     * The startup chain runs in the callback, which WebView calls on the UI thread after the
     * page's setPlatform has run. The platform config goes first, so the page knows the root URL
     * before the replies of the later requests arrive.
     */
    public void setPlatform() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((WebView) findViewById(R.id.mainWebView)).evaluateJavascript("setPlatform('android');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d("AiongActivity", "setPlatform callback");
                        CommonModel.PlatformCfg platformCfg = new CommonModel.PlatformCfg();
                        platformCfg.rootUrl = ApiConfig.apiBaseUrl;
                        platformCfg.clientWebCfg = buildClientWebCfg();
                        sendToWeb("loadPlatformCfg", platformCfg);
                        initPref();
                        fetchProxyProfile(true);
                        refreshServers();
                        ensureUser();
                        fetchInitCfg();
                    }
                });
            }
        });
    }

    /**
     * If no app can open the market link, a toast is shown on the UI thread instead.
     */
    public void openMarket() {
        String link = "market://details?id=" + getPackageName();
        Intent mIntent = new Intent("android.intent.action.VIEW");
        mIntent.setData(Uri.parse(link));
        try {
            startActivity(mIntent);
        } catch (Exception e) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(EmptyActivity.this, "无法打开应用市场,或许您没有安装Google Play", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Started by action name, with usePayGate false; a missing handler is only logged.
     */
    public void startPingppPay(AioPayItem.AiongBuyData buyData) {
        Intent intent = new Intent();
        intent.setAction("com.calletro.ocvpnaio.aiong.pay.pingpppay");
        intent.putExtra("buyData", JsonUtils.toJson(buyData));
        intent.putExtra("usePayGate", false);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e("AiongActivity", "ProceedBuy startActivity err", e);
            e.printStackTrace();
        }
    }

    /**
     * Picks the target by paymentPlatformOrg and passes the whole JSON as buyData, together with
     * the saved user name, so a logged-in user is required.
     */
    public void proceedBuy(JsonObject jsonObject) {
        Utils.getPref();

        String payPlatformName = jsonObject.get("paymentPlatformOrg").getAsString();

        Intent intent = null;

        if (payPlatformName.equalsIgnoreCase(CommonModel.PAY_ALIPAY)) {
            intent = new Intent(this, PingppActivity.class);
        } else if (payPlatformName.equalsIgnoreCase(CommonModel.PAY_GOOGLE_IAB)) {
            intent = new Intent(this, GoogleIapService.class);
        }

        intent.putExtra("buyData", JsonUtils.toJson(jsonObject));
        intent.putExtra("usePayGate", true);
        intent.putExtra("userName", Utils.getPref().user.userName);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e("AiongActivity", "ProceedBuy startActivity err", e);
            e.printStackTrace();
        }


    }


    /**
     * Sends saved ping results and the client IP to smartconnaiongcfg and gets candidate configs.
     * Each candidate in turn gets a bench connect and a download test, and the first faster than
     * minSpeedTestBps is connected for real. Example: with a minimum of 500,000, speeds of 300,000
     * then 800,000 connect the second. It blocks through the whole search.
     */
    public void smartConnect(String protocol) {

        notifyKey("startSmartConnect");

        AiongHttpUtils.PostBuilder b = AiongHttpUtils.newPost(ApiConfig.apiBaseUrl + "/smartconnaiongcfg");

        CommonModel.SmartConnParam smartConnParam = new CommonModel.SmartConnParam();
        smartConnParam.sourceIp = Utils.getWebCfgToClient().myIp;

        CommonModel.ServerStats serverStats = Utils.getData(this, CommonModel.ServerStats.class);

        // Only ping stats are sent; download speeds are left out of the request.
        if (serverStats.protocolStats.containsKey(CommonModel.CommonPref.PING)) {
            Map<String, ShadowSocksServer.ServerStat> pingStat = serverStats.protocolStats.get(CommonModel.CommonPref.PING).servers;

            if (pingStat != null) {
                for (Map.Entry<String, ShadowSocksServer.ServerStat> e : pingStat.entrySet()) {

                    CommonModel.BenchServerResult benchServerResult = new CommonModel.BenchServerResult();
                    benchServerResult.groupId = e.getKey();
                    benchServerResult.speedPing = e.getValue().ping;
                    smartConnParam.serverBenches.add(benchServerResult);
                }
            }
        }


        CommonModel.CommonPref pref = Utils.getPref();
        b.addParam("userName", pref.user.userName);
        b.addParam("password", pref.user.userPass);
        b.addParam("rootServer", ApiConfig.apiBaseUrl);
        b.addParam("smartConnParam", JsonUtils.toJson(smartConnParam));

        String v = b.execute();

        CommonModel.SmartConnAiong smartConnAiong = JsonUtils.fromJson(v, CommonModel.SmartConnAiong.class);
        // A refused request shows the server's description and ends the search before any connect.
        if (smartConnAiong.code != 0) {
            showInfo(smartConnAiong.desc);
            return;
        }

        if (smartConnAiong.connCfgs == null || smartConnAiong.connCfgs.isEmpty()) {
            showInfoKey("smartConnectNoFound");
            return;
        }


        OkHttpClient client = buildHttpClient(pref);

        notifyKey("filterNodesDone");


        boolean foundValidServer = false;

        for (CommonModel.AiongConnCfg aiongConnCfg : smartConnAiong.connCfgs) {

            // Copied so that setting isSmartTest leaves the reply's list untouched; the flag stops
            // recordDownloadSpeed from pushing per-second updates for candidates.
            CommonModel.AiongConnCfg smartConnCfg = JsonUtils.copy(aiongConnCfg, CommonModel.AiongConnCfg.class);
            smartConnCfg.isSmartTest = true;

            CommonModel.LocalConnCfg localConnCfg = connectServer(new ArrayList<>(), true, protocol, smartConnCfg);

            notifyKey("testingConn");

            double ds = measureSpeed(aiongConnCfg.server, localConnCfg, serverStats, protocol, client, pref.socksPortTest);

            // Strictly greater: a speed exactly at the minimum is rejected.
            if (ds > smartConnAiong.minSpeedTestBps) {
                connectServer(new ArrayList<>(), false, protocol, smartConnCfg);

                notifyKey("smartConnectDone");

                foundValidServer = true;
                break;
            }

        }

        if (!foundValidServer) {
            showInfoKey("smartConnectNoFoundValid");
        }
    }


    /**
     * The password is trimmed and base64-encoded before it is sent, and kept in that form. Names
     * and email from the reply replace the typed ones; only user-not-found and wrong-password
     * errors show a message, and other failures are silent.
     */
    public void loginUser(CommonModel.WebForm webForm) {
        CommonModel.User user = new CommonModel.User();
        user.userName = webForm.userName.trim();
        user.userPass = Utils.encodeBase64(webForm.password.trim());

        buildRegisterRequest(false, user.userName, user.userPass, "", webForm.email).executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {

                AioResult aioResult = JsonUtils.fromJson(response, AioResult.class);
                if (aioResult == null || !aioResult.isSuccess()) {
                    if (aioResult != null && (aioResult.errCode == AioResult.USER_NOT_EXIST || aioResult.errCode == AioResult.WRONG_PASSWORD)) {
                        showInfoKey("userNotExistOrPassFail");
                    }
                    return;
                }

                if (Utils.isNotEmpty(aioResult.userName)) {
                    user.userName = aioResult.userName;
                }

                if (Utils.isNotEmpty(aioResult.email)) {
                    user.email = aioResult.email;
                }


                onLoginSuccess(user);
            }
        }));

    }


    /**
     * Shared by login, register and auto-login. register goes as the string true or false; invCode
     * and autoGen are sent only when registering, and autoGen is true when both name and email are
     * empty, as in ensureUser's first-run call.
     */
    public AiongHttpUtils.RequestBuilder buildRegisterRequest(boolean register, String userName, String password, String invCode, String email) {
        AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(ApiConfig.apiBaseUrl + "/user/register");
        b.addParam("userName", userName);
        b.addParam("password", password);
        b.addParam("register", "" + register);
        b.addParam("locale", Locale.getDefault().toString());
        b.addParam("packageName", getPackageName());
        if (Utils.isNotEmpty(email)) {
            b.addParam("email", email);
        }
        if (register) {
            b.addParam("invCode", invCode);
            if (Utils.isEmpty(userName) && Utils.isEmpty(email)) {
                b.addParam("autoGen", Boolean.TRUE);

            } else {
                b.addParam("autoGen", Boolean.FALSE);
            }
        }
        b.addParam("clientWebCfgEncoded", Utils.encodeBase64(JsonUtils.toJson(buildClientWebCfg())));

        return b;
    }

    public void registerUser(CommonModel.WebForm webForm) {

        CommonModel.User user = new CommonModel.User();
        user.userName = webForm.userName.trim();
        user.userPass = Utils.encodeBase64(webForm.password.trim());

        buildRegisterRequest(true, user.userName, user.userPass, webForm.invCode, webForm.email).executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {

                AioResult aioResult = JsonUtils.fromJson(response, AioResult.class);
                if (aioResult == null || !aioResult.isSuccess()) {
                    if (aioResult != null) {
                        showErrorKey("userExisted");
                    }
                    return;
                }

                if (Utils.isNotEmpty(aioResult.userName)) {
                    user.userName = aioResult.userName;
                }

                if (Utils.isNotEmpty(aioResult.userPass)) {
                    user.userPass = aioResult.userPass;
                }

                if (Utils.isNotEmpty(aioResult.email)) {
                    user.email = aioResult.email;
                }

                if (Utils.isNotEmpty(aioResult.autoGenedFlag)) {
                    user.autoGened = true;
                }

                onLoginSuccess(user);

                notifyKey("registerSuccess");

            }
        }));


    }


    /**
     * Rechecks the stored credentials; only a definite failure shows the login page, while network
     * errors and unparsable replies keep the current state. Success needs nothing more, because
     * ensureUser already called onLoginSuccess.
     */
    public void autoLogin(CommonModel.User user) {

        buildRegisterRequest(false, user.userName, user.userPass, "", null).executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {

                AioResult aioResult = JsonUtils.fromJson(response, AioResult.class);
                if (response == null || aioResult == null) {
                    return;
                }
                if (!aioResult.isSuccess()) {
                    sendToWeb("showLogin", "");
                    return;
                }


            }
        }, new ResponseCallback.FailureListener() {
            @Override
            public void onFailure() {

            }
        }));

    }


    /**
     * Sends client details to getAiongInitCfg and forwards the parsed reply to the page as
     * clientInitCfg; the version code is the same 332 as in buildClientWebCfg.
     */
    public void fetchInitCfg() {

        CommonModel.CommonPref pref = Utils.getPref();

        CommonModel.ClientInfo clientInfo = new CommonModel.ClientInfo();
        if (pref.user != null) {
            clientInfo.userName = pref.user.userName;
            clientInfo.userPass = pref.user.userPass;
        }
        clientInfo.installTs = pref.installTs;
        clientInfo.locale = Locale.getDefault().toString();
        clientInfo.packageName = getPackageName();

        clientInfo.versionCode = 332;

        AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(ApiConfig.apiBaseUrl + "/getAiongInitCfg");

        b.addParam("clientInfo", JsonUtils.toJson(clientInfo));
        b.executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {

                CommonModel.ServerInitCfg serverInitCfg = JsonUtils.fromJson(response, CommonModel.ServerInitCfg.class);
                sendToWeb("clientInitCfg", serverInitCfg);
            }
        }));

    }

    /**
     * A one-thread executor per call; shutdown lets the queued task finish and then ends the
     * thread.
     */
    public void loadWelcomeCfgAsync() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("AiongActivity", "loadWelcomeCfg start");
                loadWelcomeCfg();
                Log.d("AiongActivity", "loadWelcomeCfg done");
            }
        });
        executor.shutdown();
    }

    /**
     * Throttled by the current config's interval; the fetched config replaces the field, so its
     * own interval applies to the next call.
     */
    public void loadWelcomeCfg() {
        if (System.currentTimeMillis() - welcomeLoadTs < welcomeCfg.loadWelcomeCfgDurationMs) {
            return;
        }
        welcomeLoadTs = System.currentTimeMillis();

        welcomeCfg = fetchWelcomeCfgRemote();
        if (welcomeCfg == null) {
            welcomeCfg = new CommonModel.WelcomeCfg();
        }

        applyWelcomeCfg(welcomeCfg);
    }

    /**
     * Returns null when the reply is empty or any exception occurs, allowing 7 seconds per try
     * with the retry settings shown.
     */
    public CommonModel.WelcomeCfg fetchWelcomeCfgRemote() {
        CommonModel.WelcomeCfg welcomeCfg = null;
        try {
            String welcomeUrl = AppSettings.getSetting(this, "welcomeUrl");
            AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(welcomeUrl).setTimeout(7000).configureRetry(3, 1000);
            String v = b.executeSync();

            Log.d("AiongActivity", "loadWelcomeCfgRemote cfg " + v);

            if (Utils.isEmpty(v)) {
                return null;
            }
            welcomeCfg = JsonUtils.fromJson(v, CommonModel.WelcomeCfg.class);
        } catch (Exception e) {
            Log.e("AiongActivity", "loadWelcomeCfg error", e);
        }

        return welcomeCfg;
    }

    /**
     * In maintenance it may show a toast and a maintenance page, then returns before a root URL is
     * chosen. Otherwise it picks the root and reloads the page only when loadWebRootDurationMs has
     * passed: with 600,000 and a load 5 minutes ago there is no reload.
     */
    public void applyWelcomeCfg(CommonModel.WelcomeCfg welcomeCfg) {

        if (welcomeCfg.inMaintenance) {
            Log.i("AiongActivity", "inMaintenance");
            webLoadTs = 0;
            if (welcomeCfg.showMaintenanceToast) {
                Log.i("AiongActivity", "inMaintenance isMaintenanceToast");
                showToast(welcomeCfg.maintenanceDesc, true);
            }
            if (welcomeCfg.showMaintenanceWeb) {
                Log.i("AiongActivity", "inMaintenance isMaintenanceWeb");
                loadWebUrl(welcomeCfg.maintenanceUrl);

            }
            return;
        }

        selectRootUrl(welcomeCfg);

        if (System.currentTimeMillis() - webLoadTs > welcomeCfg.loadWebRootDurationMs) {
            webLoadTs = System.currentTimeMillis();
            loadWebUrl(buildMsgWebUrl());
        }

    }

    /**
     * Sets the base URL from RootInit before any check, so the intro page and early calls have a
     * base until selectRootUrl runs.
     */
    public void showIntro() {
        ApiConfig.apiBaseUrl = AppSettings.getSetting(this, "RootInit");
        loadWebUrl("file:///android_asset/intro.html");
    }


    /**
     * The timestamp query gives each load a new URL, so a cached page is not reused; with the dev
     * flag a fixed development address is used instead.
     */
    public String buildMsgWebUrl() {
        String ts = Long.toString(System.currentTimeMillis());

        String url = String.format("%s/web/msgref/index.html?t=%s", ApiConfig.apiBaseUrl, ts);
        if (isDevFlag()) {
            url = "http://192.168.3.22:3002";
        }

        return url;
    }


    public void updateClientState(String key, Object val) {
        CommonModel.ClientState clientState = new CommonModel.ClientState();
        clientState.mKey = key;
        clientState.mValue = val;

        sendToWeb("updateClientState", clientState);
    }

    /**
     * Only clears the flag; the bench stops after the server being measured, and speedTestDone
     * comes from runSpeedTests.
     */
    public void stopSpeedTest() {
        testRunning = false;
        notifyKey("testToStop");
    }

    public void requestUserMessages() {
        Log.d("AiongActivity", "requestUserMessages start");
        sendToWeb("requestUserMessages", "");
    }


    /**
     * When consent is granted it starts AioVpnService with the extras of data; prepareVpn's direct
     * call puts localConnCfg there. Without data, lastConnCfg is sent, if any. A refusal shows a
     * retry message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == vpnRequestCode) {
            if (resultCode == RESULT_OK) {

                Intent intent = new Intent(this, AioVpnService.class);

                if (data != null) {
                    intent.putExtras(data.getExtras());
                } else {
                    if (lastConnCfg != null) {
                        intent.putExtra("localConnCfg", JsonUtils.toJson(lastConnCfg));
                    }
                }

                startService(intent);
            } else {
                showError("请重试");
            }

        }
    }


    /**
     * Blocks until every test is done. ALL runs AIONG and then, when enableSsng is set, SSNG.
     * stopVpn(false) replaces only the node clients. The page sees testing 1 during the run and 0
     * after.
     */
    public void runSpeedTests(String protocol, List<String> serverAddrs) {
        if (this.benching) {
            Log.d("AiongActivity", "doTesthandle benching, will return");
            return;
        }

        notifyKey("speedTestStart");
        this.testRunning = true;
        this.benching = true;

        stopVpn(false);


        CommonModel.CommonPref pref = Utils.getPref();

        updateClientState("testing", "1");
        if (protocol.equalsIgnoreCase("ALL")) {
            doDownloadTest(CommonModel.CommonPref.AIONG, serverAddrs);
            if (pref.enableSsng) {
                doDownloadTest(CommonModel.CommonPref.SSNG, serverAddrs);
            }
        } else if (protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG)) {
            doDownloadTest(CommonModel.CommonPref.AIONG, serverAddrs);
        } else if (protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG)) {
            doDownloadTest(CommonModel.CommonPref.SSNG, serverAddrs);
        }
        updateClientState("testing", "0");
        this.benching = false;
        notifyKey("speedTestDone");
    }



    /**
     * Runs the benches on a new thread because they block on network and sleeps.
     */
    public void startSpeedTestAsync(String protocol, List<String> serverAddrs ) {


        new Thread() {
            @Override
            public void run() {
                runSpeedTests(protocol, serverAddrs);
            }
        }.start();


    }

    /**
     * Pings one server up to three times with a 999 ms timeout and keeps the first answer below
     * 999; when all three fail the result is 999.
     */
    class PingThread extends Thread {
        ShadowSocksServer server;
        CommonModel.ServerStats data;

        public PingThread(ShadowSocksServer server, CommonModel.ServerStats data) {
            this.server = server;
            this.data = data;
        }

        @Override
        public void run() {

            long beginTs = System.currentTimeMillis();
            long ping = 999;

            int counter = 0;
            while (counter < 3) {

                ping = pingAddress(this.server.address, 999);

                if (ping < 999) {
                    break;
                }
                ++counter;
            }

            long since = System.currentTimeMillis() - beginTs;

            Log.i("AiongActivity", "single ping done " + since + " " + this.server.groupId);

            ShadowSocksServer.ServerStat s = new ShadowSocksServer.ServerStat();
            s.ping = ping;
            // The stat goes to the server object for the page and, below, to the shared stats
            // under the server's groupId.
            this.server.benchStats.put(CommonModel.CommonPref.PING, s);
            sendToWeb("loadSingleServer", this.server);


            CommonModel.ServerStatProtocol pingStats = data.ensureProtocol(CommonModel.CommonPref.PING);
            pingStats.servers.put(this.server.groupId, s);

        }
    }

    /**
     * Starts one PingThread per enabled server and polls every 500 ms. The counter passes 500,
     * 1000 … 3500, so it waits at most 3.5 s before saving whatever results are in, even if some
     * threads are still running.
     */
    private void pingServers(CommonModel.ShadowSocksServers servers, CommonModel.ServerStats data) {

        List<PingThread> threads = new ArrayList<>();

        for (ShadowSocksServer server : servers.servers) {
            if (!server.on) continue;

            PingThread p = new PingThread(server, data);
            threads.add(p);
            p.start();
        }


        long counter = 0;

        while (counter < 3200) {
            try {
                Thread.sleep(500);
                counter += 500;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            boolean allDead = true;
            for (PingThread t : threads) {
                if (t.isAlive()) {
                    allDead = false;
                    break;
                }
            }

            if (allDead) {
                Log.i("AiongActivity", "all ping test done " + counter);
                break;
            }
        }

        Log.i("AiongActivity", "ping done " + counter);

        Utils.saveData(this, data);

        // Only the first round of this activity uploads bench results.
        if (!pingDone) {
            uploadBenchResult();
        }

        pingDone = true;
    }

    /**
     * Walks serverAddrs in order and tests each server whose address matches, ignoring case. For
     * each it runs a bench connect, marks it as benching for the page and measures when the config
     * code is 0. It stores the stat in the server and in the stats, then clears the mark. The
     * stats are saved once at the end, so an exception caught by doDownloadTest loses this run's
     * results.
     */
    private void runSpeedTest(String protocol, List<String> serverAddrs) {
        CommonModel.ShadowSocksServers servers = Utils.getData(this, CommonModel.ShadowSocksServers.class);
        CommonModel.ServerStats data = Utils.getData(this, CommonModel.ServerStats.class);
        restoreAllBenchStats(data, servers);

        CommonModel.CommonPref pref = Utils.getPref();
        // Default for protocols other than the two handled below.
        int socksPort = pref.socksPort;
        boolean isSsng = protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG);
        boolean isAiong = protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG);
        if (isAiong) {
            socksPort = pref.socksPortTest;
        } else if (isSsng) {
            socksPort = pref.socksPortTestSs;
        }

        OkHttpClient client = buildHttpClient(pref);

        for (String addr : serverAddrs) {
            // Checked only between addresses, so a stop takes effect after the current server.
            if (!testRunning) {
                break;
            }
            for (ShadowSocksServer server : servers.servers) {
                // Several servers sharing one address are all tested, one after another.
                if (!server.address.equalsIgnoreCase(addr)) {
                    continue;
                }

                CommonModel.LocalConnCfg localConnCfg = connectServer(Collections.singletonList(server), true, protocol, null);

                if (isAiong) {
                    server.benchingAiong = true;
                } else {
                    server.benchingSsng = true;
                }
                sendToWeb("loadSingleServer", server);

                CommonModel.AiongConnCfg aiongConnCfg = localConnCfg.aiongConnCfg;
                double ds;
                if (aiongConnCfg != null && aiongConnCfg.code == 0) {
                    ds = measureSpeed(server, localConnCfg, data, protocol, client, socksPort);
                } else {
                    ds = 0;
                }

                // Replaces the stat recordDownloadSpeed stored with a speed-only one; a refused
                // connect stores 0.
                ShadowSocksServer.ServerStat stat = new ShadowSocksServer.ServerStat();
                stat.downloadSpeedBps = ds;
                server.benchStats.put(protocol, stat);
                data.ensureProtocol(protocol).servers.put(server.groupId, stat);

                if (isAiong) {
                    server.benchingAiong = false;
                } else {
                    server.benchingSsng = false;
                }
                sendToWeb("loadSingleServer", server);
            }
        }

        Utils.saveData(this, data);
    }

    private void doDownloadTest(String protocol, List<String> serverAddrs) {
        try {
            runSpeedTest(protocol, serverAddrs);
        } catch (Exception e) {
            Log.e("AiongActivity", "doDownloadTest error");
            e.printStackTrace();
        }
    }

    /**
     * Returns the round-trip time in milliseconds, or timeoutMs when the host is unknown,
     * unreachable or an IOException occurs. Example: a reply after 42 ms returns 42, and no reply
     * returns 999 when called with 999. The clock starts after the name lookup, so DNS time is
     * left out.
     */
    public long pingAddress(String ip, int timeoutMs) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            long beginTs = System.currentTimeMillis();
            if (address.isReachable(timeoutMs)) {
                return System.currentTimeMillis() - beginTs;
            }
        } catch (UnknownHostException e) {
            Log.e("AiongActivity", "pingAddr UnknownHostException " + ip);
        } catch (IOException e) {

        }
        return timeoutMs;
    }

    /**
     * Requests the server list from configAiong with the saved credentials, if any. The reply is
     * restored with the saved bench stats, sent to the page and saved, and then every enabled
     * server is pinged.
     */
    public void refreshServers() {
        CommonModel.CommonPref pref = Utils.getPref();
        String userName = "";
        String password = "";
        if (pref.user != null) {
            userName = pref.user.userName;
            password = pref.user.userPass;
        }

        CommonModel.ClientWebCfg clientWebCfg = buildClientWebCfg();

        AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(ApiConfig.apiBaseUrl + "/configAiong");
        b.addParam("packagename", getPackageName());
        b.addParam("showCn", "true");
        b.addParam("platform", "android");
        b.addParam("clientWebCfgEncoded", Utils.encodeBase64(JsonUtils.toJson(clientWebCfg)));
        b.addParam("userName", userName);
        b.addParam("password", password);
        b.executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {
                Log.i("AiongActivity", "RefreshServers onSuccess " + response);
                CommonModel.ConfigAiongClient cfg = JsonUtils.fromJson(response, CommonModel.ConfigAiongClient.class);
                Log.i("AiongActivity", "RefreshServers after onSuccess " + response);


                // The server list comes base64-encoded inside cfg.res.
                CommonModel.ShadowSocksServers servers = JsonUtils.fromJson(Utils.decodeBase64(cfg.res), CommonModel.ShadowSocksServers.class);
                CommonModel.ShadowSocksServers enableServers = new CommonModel.ShadowSocksServers();
                CommonModel.ServerStats data = Utils.getData(EmptyActivity.this, CommonModel.ServerStats.class);


                Set<String> enableGroupIds = new HashSet<>();

                for (ShadowSocksServer server : servers.servers) {
                    // Disabled servers are not restored, sent, saved or pinged.
                    if (!server.on) continue;

                    enableGroupIds.add(server.groupId);

                    restoreBenchStat(data, server, CommonModel.CommonPref.AIONG);
                    restoreBenchStat(data, server, CommonModel.CommonPref.SSNG);
                    restoreBenchStat(data, server, CommonModel.CommonPref.PING);


                    enableServers.servers.add(server);
                }


                for (Map.Entry<String, CommonModel.ServerStatProtocol> e : data.protocolStats.entrySet()) {
                    CommonModel.ServerStatProtocol st = e.getValue();

                    // when the stats grow past twice the server count, drop the first entry if its server is gone
                    if (st.servers.size() > 2 * servers.servers.size()) {

                        Iterator<Map.Entry<String, ShadowSocksServer.ServerStat>> it = st.servers.entrySet().iterator();
                        Map.Entry<String, ShadowSocksServer.ServerStat> item = it.next();
                        if (!enableGroupIds.contains(item.getKey())) {
                            it.remove();
                        }
                    }
                }
                Utils.saveData(EmptyActivity.this, data);


                sendToWeb("loadServers", enableServers);

                // This saved list of enabled servers is the one runSpeedTest reads later.
                Utils.saveData(EmptyActivity.this, enableServers);

                // Blocks this callback for up to about 3.5 s while the pings run.
                pingServers(enableServers, data);
            }
        }));
    }

    /**
     * Gives the server the stored stat object itself, or an empty stat when the protocol or group
     * has no entry, so every server has an entry for all three protocols.
     */
    private void restoreBenchStat(CommonModel.ServerStats data, ShadowSocksServer server, String protocol) {
        CommonModel.ServerStatProtocol p = data.protocolStats.get(protocol);
        if (p == null) {
            server.benchStats.put(protocol, new ShadowSocksServer.ServerStat());
            return;
        }

        ShadowSocksServer.ServerStat serverStat = p.servers.get(server.groupId);
        if (serverStat == null) {
            server.benchStats.put(protocol, new ShadowSocksServer.ServerStat());
            return;
        }

        server.benchStats.put(protocol, serverStat);
    }

    public void restoreAllBenchStats(CommonModel.ServerStats data, CommonModel.ShadowSocksServers servers) {
        for (ShadowSocksServer server : servers.servers) {
            restoreBenchStat(data, server, CommonModel.CommonPref.AIONG);
            restoreBenchStat(data, server, CommonModel.CommonPref.SSNG);
            restoreBenchStat(data, server, CommonModel.CommonPref.PING);
        }
    }

    /**
     * installTs is set only once, on the first start, and saved together with the preferences sent
     * to the page.
     */
    public void initPref() {
        CommonModel.CommonPref pref = Utils.getPref();

        if (pref.installTs == 0) {
            pref.installTs = System.currentTimeMillis();
        }

        sendToWeb("loadPref", pref);
        Utils.savePref(pref);
    }

    /**
     * VpnService.prepare returns null when consent was already given; then onActivityResult is
     * called directly with made-up data carrying the config. Otherwise the system consent screen
     * is opened with the same extra.
     */
    public void prepareVpn(CommonModel.LocalConnCfg localConnCfg) {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {

            intent.putExtra("localConnCfg", JsonUtils.toJson(localConnCfg));
            startActivityForResult(intent, vpnRequestCode);

        } else {
            Intent data = new Intent();
            data.putExtra("localConnCfg", JsonUtils.toJson(localConnCfg));
            onActivityResult(vpnRequestCode, RESULT_OK, data);
        }
    }


    /**
     * expireTs is an absolute time; zero or less means no expiry, and the method returns before
     * cancelling, so an earlier timer stays armed. Example: expireTs one hour ahead fires after
     * 3,600,000 ms, tells the page and stops the tunnel.
     */
    public void scheduleDisconnect(CommonModel.AiongConnCfg cfg) {

        if (cfg.expireTs <= 0) {
            return;
        }

        if (disconnectTimer != null) {
            disconnectTimer.cancel();
        }

        disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifyKey("disconnecting");
                stopVpn(true);
            }
        }, cfg.expireTs - System.currentTimeMillis());


    }


    /**
     * A new password is trimmed and base64-encoded before it is sent; after success the email and,
     * if given, the new password are saved locally and the page is told the user is logged in.
     */
    public void updateMailAndPassword(CommonModel.WebForm webForm) {
        if (Utils.isNotEmpty(webForm.newPass)) {
            webForm.newPass = Utils.encodeBase64(webForm.newPass.trim());
        }

        AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(ApiConfig.apiBaseUrl + "/setMailAndPassword");

        CommonModel.CommonPref pref = Utils.getPref();
        b.addParam("userName", pref.user.userName);
        b.addParam("password", pref.user.userPass);
        b.addParam("newPassword", webForm.newPass);
        b.addParam("email", webForm.email);
        b.executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {
                AioResult aioResult = JsonUtils.fromJson(response, AioResult.class);
                if (aioResult == null || !aioResult.isSuccess()) {
                    if (aioResult != null && aioResult.errCode == AioResult.MAIL_EXISTED) {
                        showInfoKey("mailAddrExisted");
                    }
                    return;
                }
                notifyKey("setMailAddrSuccess");
                CommonModel.CommonPref pref = Utils.getPref();

                pref.user.email = webForm.email;

                if (Utils.isNotEmpty(webForm.newPass)) {
                    pref.user.userPass = webForm.newPass;
                }

                Utils.savePref(pref);


                onLoginSuccess(pref.user);
            }
        }));

    }


    /**
     * Both fields are trimmed before comparing, so " abc" and "abc " match. The new password is
     * base64-encoded and saved locally only after the server accepts it.
     */
    public void changePassword(CommonModel.WebForm webForm) {

        if (webForm.newPass == null || webForm.newPass.trim().equalsIgnoreCase("")) {
            showInfoKey("passwordCantBeEmpty");
            return;
        }

        if (!webForm.newPass.trim().equals(webForm.newPassConfirm.trim())) {
            showInfoKey("passwordsDifferent");
            return;
        }

        webForm.newPass = Utils.encodeBase64(webForm.newPass.trim());

        AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(ApiConfig.apiBaseUrl + "/user/changepwd");

        CommonModel.CommonPref pref = Utils.getPref();
        b.addParam("userName", pref.user.userName);
        b.addParam("password", pref.user.userPass);
        b.addParam("newPassword", webForm.newPass);
        b.addParam("packageName", getPackageName());
        b.executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {
                AioResult aioResult = JsonUtils.fromJson(response, AioResult.class);
                if (aioResult == null || !aioResult.isSuccess()) {
                    return;
                }
                notifyKey("editPassSuccess");
                CommonModel.User user = Utils.getPref().user;
                user.userPass = webForm.newPass;

                onLoginSuccess(user);
            }
        }));


    }


    /**
     * The reply's success only shows a notice; nothing is stored.
     */
    public void sendResetPassMail(CommonModel.WebForm webForm) {

        AiongHttpUtils.RequestBuilder b = AiongHttpUtils.request(ApiConfig.apiBaseUrl + "/sendpwdreset");

        Utils.getPref();
        b.addParam("mailAddr", webForm.resetPassMail);
        b.addParam("rootUrl", ApiConfig.apiBaseUrl);
        b.addParam("locale", Locale.getDefault().toString());
        b.addParam("appName", getString(R.string.app_name));
        b.executeAsync(new ResponseCallback(new ResponseCallback.SuccessListener() {
            @Override
            public void onSuccess(String response) {
                AioResult aioResult = JsonUtils.fromJson(response, AioResult.class);
                if (aioResult == null || !aioResult.isSuccess()) {
                    return;
                }
                notifyKey("sentResetPassMailSuccess");
            }
        }));


    }

    /**
     * The saved user and ignoreVersion are copied onto the settings from the page, so saving
     * settings never logs out or resets that flag.
     */
    public void saveSettings(CommonModel.CommonPref pref) {

        CommonModel.CommonPref savedPref = Utils.getPref();

        pref.user = savedPref.user;
        pref.ignoreVersion = savedPref.ignoreVersion;

        Utils.savePref(pref);

        notifyKey("settingsSaved");
    }

    /**
     * Saves the user as current, then tells the page and loads the user's data.
     */
    public void onLoginSuccess(CommonModel.User user) {
        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = user;
        Utils.savePref(pref);
        sendToWeb("successLogin", "");
        onUserLoaded(user);

    }

    /**
     * Asks the page to fetch profiles for the saved package names; startup asks for system
     * profiles, and onUserLoaded for user ones.
     */
    public void fetchProxyProfile(boolean isSystem) {

        CommonModel.AndroidProxyProfileRequest profileRequest = new CommonModel.AndroidProxyProfileRequest();
        profileRequest.isSystem = isSystem;

        CommonModel.AppProxyInfos appProxyInfos = readAppProxyInfos(this);
        for (CommonModel.AppProxyInfo appProxyInfo : appProxyInfos.apps) {
            profileRequest.packageNames.add(appProxyInfo.packageName);
        }
        sendToWeb("fetchAndroidProxyProfile", profileRequest);

    }

    /**
     * Clears only the saved user; the auto-registration flag stays set, so ensureUser later shows
     * the login page.
     */
    public void logout() {

        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = null;
        Utils.savePref(pref);

        sendToWeb("showLogin", "");
    }


    /**
     * On first run with no user, userAutoGened is saved before the register request, so a failed
     * registration is not retried and later starts show the login page. A saved user is treated as
     * logged in at once and then rechecked with autoLogin.
     */
    public void ensureUser() {

        CommonModel.CommonPref pref = Utils.getPref();
        if (pref.user == null) {

            if (!pref.userAutoGened) {
                pref.userAutoGened = true;
                Utils.savePref(pref);
                CommonModel.WebForm webForm = new CommonModel.WebForm();
                webForm.userName = "";
                webForm.password = "";
                registerUser(webForm);
            } else {
                sendToWeb("showLogin", "");
            }


        } else {
            onLoginSuccess(pref.user);

            autoLogin(pref.user);
        }

    }

    public void onUserLoaded(CommonModel.User user) {
        sendToWeb("loadUser", user);
        fetchProxyProfile(false);
    }


    /**
     * Posted to the UI thread, so worker threads such as the welcome-config thread can call it.
     */
    public void showToast(String s, boolean longDuration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EmptyActivity.this, s, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The first press goes to the page; a second within 1500 ms goes to the system. Presses at 0
     * and 1.2 s exit, while presses at 0 and 2 s both go to the page.
     */
    @Override
    public void onBackPressed() {

        long ts = System.currentTimeMillis();

        long backPressDuration = ts - lastBackPressTs;
        if (backPressDuration < 1500) {
            super.onBackPressed();
            return;
        }

        sendToWeb("androidBackPressed", "");

        lastBackPressTs = ts;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so static calls made during creation already find this
        // activity.
        instance = this;
        Log.d("AiongActivity", "EmptyActivity onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        EdgeToEdge.enable(this);


        // keep the web view clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainWebView), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    p.topMargin = bars.top;
                    p.leftMargin = bars.left;
                    p.bottomMargin = bars.bottom;
                    p.rightMargin = bars.right;
                    view.setLayoutParams(p);
                }
                // Consumed, so the insets are applied once as margins and are not passed on to
                // child views.
                return WindowInsetsCompat.CONSUMED;
            }
        });

        // Only the bundled intro page loads here; the remote page follows from onResume's
        // welcome-config load.
        showIntro();

        Log.d("AiongActivity", "EmptyActivity onCreate done");

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, throttled by loadWelcomeCfg, so returning to the app can switch
        // the root URL or reload the page.
        loadWelcomeCfgAsync();
    }


}
