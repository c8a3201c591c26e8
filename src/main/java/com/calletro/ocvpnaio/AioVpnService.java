/*
 * Runs the VPN as an Android VpnService. onStartCommand decodes a JSON connection config from the
 * intent, and setupAndStart registers a close receiver and calls startVpn. On a background task,
 * startVpn launches the tunnel client and the DNS daemon as native processes, then builds the tun
 * interface. establishVpn routes public IPv4 space into the tunnel while keeping the server's
 * address out, applies per-app rules and starts tun2socks, to which sendFd passes the tun
 * descriptor. stopVpn unregisters the receiver and closes the tun interface; the close broadcast
 * and onDestroy both lead there.
 */
package com.calletro.ocvpnaio;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.calletro.arcsurfvpn.free.R;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AioVpnService extends VpnService {
    /**
     * The established tun interface. It is null before establish succeeds and after stopVpn, and
     * sendFd checks it before stopping the service.
     */
    ParcelFileDescriptor tunInterface;
    String returnRule = " -t nat -A OUTPUT -p tcp -d 0.0.0.0 -j RETURN\n";
    String redirectRule = " -t nat -A OUTPUT -p tcp -j REDIRECT --to 8123\n";
    String dnatRule = " -t nat -A OUTPUT -p tcp -j DNAT --to-destination 127.0.0.1:8123\n";
    int defaultPort = 8153;

    /**
     * Files directory with a trailing slash, set in setupAndStart. sendFd looks for the npvfd
     * socket here, the same name passed to tun2socks as --sock-path.
     */
    static String dataDir;
    /**
     * Raw number of the current tun descriptor, written after each establish and not reset in
     * stopVpn.
     */
    public static int tunFd = 0;
    CommonModel.LocalConnCfg localConnCfg;
    Gson gson;
    /**
     * Non-null while a tunnel session is set up; setupAndStart uses this to tell that one is
     * already running.
     */
    BroadcastReceiver closeReceiver;

    /**
     * Logs a rejected prefix instead of throwing, so one bad route does not abort building the
     * rest of the table.
     */
    private void addRouteQuietly(Builder builder, String address, int port) {
        try {
            builder.addRoute(address, port);
        } catch (Exception e) {
            Log.e("AioVpnService", "Add route error " + address + " , " + port);
        }
    }

    static String vpnAddress = "10.100.0.1";
    static String dnsAddress = "10.100.0.2";

    // Hands the tun descriptor to tun2socks over its unix socket, retrying until it is listening.
    private void sendFd(final FileDescriptor fd) {
        // At most 20 tries 50 ms apart, about one second; if tun2socks never listens while the
        // tunnel is still up, the service stops rather than leave the tunnel without a reader.
        int c = 0;
        while (c < 20) {
            try {
                // Waiting before each try gives the just-started tun2socks time to create its
                // socket.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("AioVpnService", "sendFd c=" + c);
            LocalSocket localSocket = new LocalSocket();
            try {
                File path = new File(dataDir, "npvfd");
                localSocket.connect(new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                // The descriptor is sent as ancillary data with the next write, so at least one
                // real byte must follow; the single byte 42 carries it.
                localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd});
                localSocket.getOutputStream().write(42);
                // Success leaves c below 20, so the stop check after the loop does nothing.
                break;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    localSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            c += 1;
        }
        // c reaches 20 only when every try failed. A null tunInterface means stopVpn already ran,
        // so there is nothing left to stop.
        if (c == 20 && tunInterface != null) {
            stopSelf();
        }

    }


    /**
     * In allow-list mode, only the listed apps use the tunnel, and this app's own package is
     * skipped so that its traffic and its helper processes stay outside. In deny-list mode, the
     * listed apps and always this app are excluded. The modes never mix, because the builder
     * rejects mixing allowed and disallowed calls. An unknown package is only logged.
     */
    private void applyAppRules(Builder builder) {
        CommonModel.AndroidRuleProfile appRules = EmptyActivity.readCurrentProfile(this);

        String ownPkgName = this.getPackageName();
        if (appRules.isWhiteListMode) {
            for (String appPkg : appRules.whiteList) {
                try {
                    if (appPkg.equalsIgnoreCase(ownPkgName)) continue;
                    builder.addAllowedApplication(appPkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (String appPkg : appRules.blackList) {
                try {
                    builder.addDisallowedApplication(appPkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                builder.addDisallowedApplication(ownPkgName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("AioVpnService", "addDisallowedApplication error");
                e.printStackTrace();
            }
        }

    }

    private void establishVpn() throws UnknownHostException {

        Builder builder = new Builder();

        builder.setSession(getString(R.string.app_name));
        // Matches the --tunmtu 1500 passed to tun2socks below.
        builder.setMtu(1500);

        builder.addAddress(vpnAddress, 30);
        builder.addDnsServer(dnsAddress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        String serverAddress = localConnCfg.server.address;
        // getByName may resolve a host name and throw UnknownHostException, which startVpn catches
        // before stopping. An IPv6 server cannot fall inside any IPv4 prefix, so one IPv4 default
        // route is used.
        if (InetAddress.getByName(serverAddress) instanceof Inet6Address) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            // Route every public /8; the /8 holding the server is split into /16s so the server stays outside the tunnel.
            for (int i = 1; i <= 223; ++i) {
                // 10/8 is private and 127/8 is loopback, so neither is routed.
                if (i == 10 || i == 127) {
                    continue;
                }
                String network = "" + i + ".0.0.0";
                String cidr = network + "/8";

                SubnetUtils cidrNetwork = new SubnetUtils(cidr);
                boolean notRoute = cidrNetwork.getInfo().isInRange(serverAddress);
                // 172/8 and 192/8 hold the site-local 172.16/12 and 192.168/16, so they are split too.
                if (notRoute || i == 172 || i == 192) {
                    for (int j = 0; j <= 255; ++j) {
                        network = "" + i + "." + j + ".0.0";
                        cidr = network + "/16";
                        cidrNetwork = new SubnetUtils(cidr);
                        notRoute = cidrNetwork.getInfo().isInRange(serverAddress);
                        if (notRoute) {
                            continue;
                        }
                        // Drops 172.16 through 172.31 and 192.168, which isSiteLocalAddress
                        // reports as site-local.
                        if (InetAddress.getByName(network).isSiteLocalAddress()) {
                            continue;
                        }
                        addRouteQuietly(builder, network, 16);
                    }
                    continue;
                }
                if (InetAddress.getByName(network).isSiteLocalAddress()) {
                    continue;
                }
                addRouteQuietly(builder, network, 8);
            }
        }

        // Host routes for these two DNS addresses, so they go through the tunnel even if their /16
        // was left out for the server.
        builder.addRoute("8.8.8.8", 32);
        builder.addRoute("1.1.1.1", 32);

        // Per-app rules are available only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyAppRules(builder);
        }
        try {
            // establish returns null when the app is not, or no longer, the prepared VPN. Both
            // that case and an exception stop the service.
            tunInterface = builder.establish();
        } catch (Exception e) {
            Log.e("AioVpnService", "establish vpn error");
            e.printStackTrace();
            stopSelf();
            return;
        }

        if (tunInterface == null) {
            stopSelf();
            Log.w("AioVpnService", "establish fd is null");
            return;
        }
        tunFd = tunInterface.getFd();

        // tun2socks relays tun traffic, including UDP through --enable-udprelay, to the local
        // SOCKS port opened by the tunnel client. It receives the tun descriptor over the npvfd
        // socket, not on its command line.
        final String tunCommand = TextUtils.join(" ", new String[]{
                new File(getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath(),
                String.format("--netif-ipaddr %s", dnsAddress),
                String.format("--dnsgw %s", "127.0.0.1:1053"),
                String.format("--socks-server-addr 127.0.0.1:%d", localConnCfg.socksPort),
                String.format("--tunmtu %d", 1500),
                "--loglevel 2",
                String.format("--sock-path %s", "npvfd"),
                "--enable-udprelay",
                "--logger syslog"
        });
        // runScript runs on its own thread, so this thread can go on to sendFd while tun2socks
        // starts.
        new Thread() {
            @Override
            public void run() {
                Utils.runScript(AioVpnService.this, tunCommand);
            }
        }.start();
        // Must come after the thread start, because sendFd waits for tun2socks to listen on npvfd.
        sendFd(tunInterface.getFileDescriptor());
    }

    /**
     * Can run more than once, for example from the close receiver and then onDestroy: each
     * resource is released only while non-null and is nulled afterward.
     */
    public void stopVpn() {
        EmptyActivity.refreshServiceState(this);
        EmptyActivity.syncServiceState(this);

        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tunInterface = null;
        }

    }

    /**
     * Runs on an AsyncTask because establishVpn may resolve a host name and sendFd sleeps. The
     * helper processes each start on their own thread, so this task does not wait for them to be
     * ready before building the tun.
     */
    public void startVpn() {

        if (gson == null) gson = new Gson();
        (new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {

                Log.w("AioVpnService", "==== startQuicClient");
                startQuicClient(AioVpnService.this, localConnCfg);

                Log.w("AioVpnService", "==== startDnsDaemon");
                startDnsDaemon();

                Log.w("AioVpnService", "==== startVPN");
                try {
                    establishVpn();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    stopSelf();
                    return false;
                }

                return true;
            }
        }).execute(new String[]{""});
    }

    public void setupAndStart() {
        // A start while the tunnel runs replaces it: its receiver, tunnel and helpers go first.
        if (closeReceiver != null) {
            stopVpn();
            EmptyActivity.killNodeClients(this);
            EmptyActivity.killTunnelProcesses(this);
        }
        // Set before startVpn, because sendFd builds the npvfd path from it.
        dataDir = ConfigFiles.getFilesDirPath(this) + "/";
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction("ocvpnaio.close");
        // A device shutdown closes the VPN in the same way as the app's own close broadcast.
        closeFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopVpn();
                stopSelf();
            }
        };

        // The receiver is not exported (before API 33 through a signature permission that only
        // this app holds), so only broadcasts from this app and the system can close the VPN.
        ContextCompat.registerReceiver(this, closeReceiver, closeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        EmptyActivity.syncServiceState(this);
        EmptyActivity.refreshServiceState(this);
        startVpn();
    }

    /**
     * Needs only a Context and the config. It marks the client as started in shared app state and
     * launches libttngclient.so with the user credentials, the server address and the local SOCKS
     * port used by tun2socks and the DNS daemon. connExtra is passed as Base64-encoded JSON.
     */
    public static void startQuicClient(Context context, CommonModel.LocalConnCfg localConnCfg) {
        EmptyActivity.appState.quicClientStarted = true;
        File ocFile = new File(context.getApplicationInfo().nativeLibraryDir, "libttngclient.so");
        String ocPath = ocFile.getAbsolutePath();

        Log.d("AioVpnService", "startQuicClient path=" + ocPath + ", exist=" + ocFile.exists());

        String cmd[] = new String[]
                {
                        ocPath,
                        "--username",
                        localConnCfg.user.userName,
                        "--userpass",
                        localConnCfg.user.userPass,
                        "--useradd",
                        localConnCfg.aiongConnCfg.sec,
                        "--userextra",
                        Utils.encodeBase64(JsonUtils.toJson(localConnCfg.connExtra)),
                        "-s",
                        localConnCfg.server.address,
                        "-l",
                        "" + localConnCfg.socksPort,
                        "--log",
                        "info",
                        "-u",
                        "" + localConnCfg.enableUdp,
                        "--enablehttp",
                        "" + localConnCfg.enableHttp,
                        "--httpport",
                        "" + localConnCfg.httpPort,
                        "--ignorecert",
                        "" + localConnCfg.aiongConnCfg.ignoreCert,
                        "--deviceid",
                        localConnCfg.deviceId,
                };

        List<String> list = new ArrayList<String>();
        for (String s : cmd) list.add(s);
        // --servername is appended, trimmed, only when a non-empty name is configured.
        if (!StringUtil.isNullOrEmpty(localConnCfg.aiongConnCfg.serverName)) {
            list.add("--servername");
            list.add(localConnCfg.aiongConnCfg.serverName.trim());
        }
        new Thread() {
            @Override
            public void run() {
                Utils.runScript(context, list.toArray(new String[list.size()]));
            }
        }.start();
    }

    /**
     * Fills the empty SOCKS5Address in the bundled config with the local SOCKS port by exact text
     * replacement. The asset must contain that key with exactly that spacing, or the address stays
     * empty. It also copies the sample rule files into the files directory, then launches
     * liboverture.so with the written config.
     */
    public void startDnsDaemon() {
        String ocConfigContent = ConfigFiles.readAssetToString(this, "ov-config.json");
        ocConfigContent = ocConfigContent.replace("\"SOCKS5Address\": \"\"", "\"SOCKS5Address\": \"127.0.0.1:" + localConnCfg.socksPort + "\"");
        final String ocConfigPath = ConfigFiles.writeStringToFile(ocConfigContent, this, "ov-config.json");
        ConfigFiles.copyAssetToFile(this, "domain_alternative_sample");
        ConfigFiles.copyAssetToFile(this, "domain_primary_sample");
        ConfigFiles.copyAssetToFile(this, "domain_ttl_sample");
        ConfigFiles.copyAssetToFile(this, "hosts_sample");
        ConfigFiles.copyAssetToFile(this, "ip_network_alternative_sample");
        ConfigFiles.copyAssetToFile(this, "ip_network_primary_sample");

        final String cmd[] = new String[]{
                new File(getApplicationInfo().nativeLibraryDir, "liboverture.so").getAbsolutePath(),
                "-c", ocConfigPath,
        };

        new Thread() {
            @Override
            public void run() {
                Utils.runScript(AioVpnService.this, cmd);
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Closing the tun and unregistering the receiver here covers stops that bypass the close
        // receiver, such as onRevoke's stopSelf.
        stopVpn();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d("AioVpnService", "============= onLowMemory");
    }

    @Override
    public void onRevoke() {
        Log.d("AioVpnService", "onRevoke");
        // Revoking the VPN ends the helpers and stops the service, whose onDestroy tears the tunnel
        // down.
        EmptyActivity.killNodeClients(this);
        EmptyActivity.killTunnelProcesses(this);
        stopSelf();
    }

    boolean enabled = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent extra, such as after a sticky restart, the previous localConnCfg is kept;
        // if there was none, there is nothing to connect and the service stops.
        if (intent != null && intent.getExtras() != null && intent.hasExtra("localConnCfg"))
            localConnCfg = JsonUtils.fromJson(intent.getStringExtra("localConnCfg"), CommonModel.LocalConnCfg.class);
        if (localConnCfg == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        setupAndStart();

        // Apps targeting below API 5 get the compatibility variant, which does not promise a new
        // onStartCommand call after the process is killed.
        return getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR ? START_STICKY_COMPATIBILITY : START_STICKY;
    }


}
