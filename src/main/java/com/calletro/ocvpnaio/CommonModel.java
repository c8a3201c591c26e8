/*
 * Plain public-field data classes, nested as static classes, that carry settings, connection
 * configs, server stats, proxy rules and web messages between the app's screens, its web layer and
 * stored preferences. Several are built from JSON through JsonUtils, whose Gson maps each public
 * field by its exact name, so renaming a field changes the JSON key it reads and writes. When Gson
 * builds one of these classes it uses the no-argument constructor, so field initializers act as
 * defaults for keys absent from the JSON. Gson skips static fields, so the constants here are
 * never written to or read from JSON.
 */
package com.calletro.ocvpnaio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonModel {
    public static class AiongConnParam {
        public List<AiongConnCfgServerTuple> serverTuples = new ArrayList<>();
    }

    public static class AiongConnCfgServerTuple {
        public String address;
        public int port; //ss port
        public int serverIndex;
        public int quicPort;
    }

    /**
     * Mirrors the fields of AiongConnCfgServerTuple under snake_case names; with Gson's default
     * naming these names are the JSON keys themselves, so changing the spelling of server_host,
     * server_index, server_port or quic_port changes the keys produced and read.
     */
    public static class AiongConnCfgServerTupleClient {
        public String server_host;
        public int server_index;
        public int server_port;
        public int quic_port;
    }

    /**
     * Its snake_case fields likewise become JSON keys verbatim; server_tuples starts as an empty
     * list, so JSON without that key still yields a non-null list.
     */
    public static class ConnExtraToQuicServer {
        public String root_server;
        public String node_addr;
        public List<AiongConnCfgServerTupleClient> server_tuples = new ArrayList<>();
        public long conn_ts;
        public boolean is_for_speed_test; //indicate this connection is used for speed test
        public boolean enable_udp;
        public String speed_test_dst_host;
    }

    /**
     * enableHttp, httpPort 28080 and enableUdp true repeat the CommonPref defaults; deviceId
     * starts as an empty string rather than null unless assigned otherwise.
     */
    public static class LocalConnCfg{
        public ConnExtraToQuicServer connExtra;
        public AiongConnCfg aiongConnCfg;
        public ShadowSocksServer server;
        public int socksPort;
        public String protocol;
        public User user;
        public boolean forBench;
        public boolean enableHttp = false;
        public int httpPort = 28080;
        public boolean enableUdp = true;
        public String deviceId = "";
    }

    public static class AiongConnCfg {
        public long expireTs;
        public String sec;
        public int code;
        public ShadowSocksServer server;
        public long connTs;
        public List<AiongConnCfgServerTuple> serverTuples = new ArrayList<>();
        public String desc;
        public long downloadTestMaxBs;
        public String downloadTestFileUrl;
        public String serverName;
        public boolean ignoreCert = true;
        public boolean udpValid;
        public String downloadTestHostname;

        public boolean isSmartTest;
        public SsConnConfig ssConnCfg;
    }

    public static class PlatformCfg {
        public String rootUrl;
        public ClientWebCfg clientWebCfg;
    }

    /**
     * mValue is declared Object, so Gson writes it by its runtime type; read back from JSON it
     * becomes a generic map, list, string, number or boolean, not its original class.
     */
    public static class ClientState {

        public String mKey;
        public Object mValue;
    }
    public static class ShadowSocksServers {
        public List<ShadowSocksServer> servers = new ArrayList<>();
    }

    public static class ClientInfo {
        public String packageName;
        public int versionCode;
        public long installTs;
        public String locale;
        public String userName;
        public String userPass;
        public String platform = "android";
    }

    public static class ServerInitCfg {
        public boolean showPayment = true;
    }

    public static class WebForm{
        public String resetPassMail;
        public String userName;
        public String password;
        public String passwordConfirm;
        public String invCode;
        public String newPass;
        public String newPassConfirm;
        public String email;
        public int extendBandwidthGB;
        public String extendTime;
        public int subLevel;
        public int durationDays;
        public int durationBandwidthGB;
        public int addtionalBandwidthGB;
        public long extendTimeTs;
    }

    public static class ClientWebCfg {
        public String deviceId;
        public String alipayScene = "app";
        public String os = "android";
        public String platform = "android";
        public boolean usePayGate;
        public String androidOaid;
        public String versionCode;
        public String appName;
        public String packageName;
    }

    public static class BenchServerResult{
        public String address;
        public long speedPing;
        public double speedSsng;
        public double speedAiong;

        public String groupId;
    }

    public static class BenchResult{
        public String userName;
        public String userPass;
        public String clientIp;
        public List<BenchServerResult> serverResults = new ArrayList<>();

        @Override
        public String toString() {
            return "BenchResult [userName=" + userName + ", userPass=" + userPass + ", clientIp=" + clientIp
                    + ", serverResults=" + serverResults + "]";
        }
    }

    /**
     * Holds zero or more AiongConnCfg entries with a code and desc; connCfgs starts empty and
     * minSpeedTestBps at 0 when the JSON omits them.
     */
    public static class SmartConnAiong{
        public int code;
        public String desc;
        public List<AiongConnCfg> connCfgs = new ArrayList<>();
        public int minSpeedTestBps =0;
    }

    public static class ConfigAiongClient{
        public String res;
    }

    public static class SmartConnParam{
        public int maxPingExpect = 220;
        public String sourceIp;
        public List<BenchServerResult> serverBenches = new ArrayList<>();
    }

    public static class CommonPref{
        /**
         * These seven strings are static, so they act as shared names, not preferences: Gson
         * leaves them out when a CommonPref is saved or loaded, and MainWebJsHandler uses AIONG
         * for chain connections.
         */
        public static String SSNG = "ssng";
        public static String AIONG = "aiong";
        public static String CLIENT_AIONG = "ttngclient";
        public static String CLIENT_SSNG = "ssngclient";
        public static String CLIENT_UPX = "uproxy";
        public static String HTTP = "http";
        public static String PING = "ping";
        /**
         * socksPort and socksPortSs both default to 27007, while the two test ports default to
         * different values, 15195 and 15185.
         */
        public int socksPort = 27007;
        public int socksPortTest = 15195;
        public int downloadTestSeconds = 5;
        public String ignoreVersion;

        public String language;
        public String rootUrl;
        public String appName =  "YunSurf";
        public String homePageUrl = "https://www.google.com/webhp?hl=zh-CN";


        public int socksPortSs = 27007;
        public int socksPortTestSs = 15185;
        public int lastPidClient;
        public int lastPidClientTest;

        /**
         * protocol and lastConnProtocol default to the same text as AIONG but as separate
         * literals, so changing AIONG does not change these defaults.
         */
        public String protocol = "aiong";
        public boolean showClientConsole = false;
        public boolean showPayloads;
        public String lastConnProtocol = "aiong";

        public boolean stopBenchWhenConnect = true;
        public boolean autoCheckUpdate = true;
        public boolean enableHttp = true;
        public int httpPort = 28080;

        public int serverListSize = 35;

        public boolean userAutoGened;
        public User user;

        public boolean enableUdp = true;
        public boolean hideStreamUnlockColumn = true;
        public boolean enableSsng = false;
        public long installTs;
    }

    public static class User{
        public String email;
        public String userName;
        public String userPass;
        public boolean autoGened;
    }

    public static class WebCfgToClient {
        public String myIp;
    }


    public static class ServerStatProtocol {
        public Map<String, ShadowSocksServer.ServerStat> servers = new HashMap<>();
    }

    public static class ServerStats{
        public Map<String, ServerStatProtocol> protocolStats = new HashMap<>();

        /**
         * Get-or-create: the first call for a protocol such as "aiong" inserts an empty
         * ServerStatProtocol and returns it, and later calls return that same object, so callers
         * can write into its servers map and the change stays in protocolStats. A null protocol is
         * accepted as a key, since HashMap allows one.
         */
        public ServerStatProtocol ensureProtocol(String protocol){
            ServerStatProtocol ret = protocolStats.get(protocol);
            if(ret==null){
                ret = new ServerStatProtocol();
                protocolStats.put(protocol, ret);
            }
            return ret;
        }
    }

    public static class AppProxySet {
        public boolean globalProxyEnabled = false;
        public boolean whitelistEnabled = false;
        public List<AppProxyInfo> whitelistApps = new ArrayList<AppProxyInfo>();
        public List<AppProxyInfo> blacklistApps = new ArrayList<AppProxyInfo>();
    }

    public static class AppProxyInfos {
        public List<AppProxyInfo> apps = new ArrayList<AppProxyInfo>();
    }

    public static class AppProxyInfo {
        public String packageName;
        public String appName;
    }

    public static class PerProxySettings {
        public boolean isSystem;
        public String currentProfileId;
        public List<AndroidRuleProfile> profiles = new ArrayList<>();
        public List<AppProxyInfo> apps = new ArrayList<>();

        public AndroidRuleProfile currentProfile = null;

    }

    /**
     * Adds no fields, so it has exactly the JSON shape of PerProxySettings.
     */
    public static class PerProxySettingsUI extends PerProxySettings{

    }

    public static class AndroidRuleProfile{
        public String id;
        public String title;
        public String titleI18nKey;
        public long lastModifyTs;
        public long lastUpdateTs;
        public boolean isWhiteListMode;
        public List<String> whiteList = new ArrayList<String>();
        public List<String> blackList = new ArrayList<String>();
        public boolean uneditable;
    }

    public static class AndroidApp{
        public String pn;
    }


    public static class AndroidProxyProfileRequest {
        public boolean isSystem;
        public List<String> packageNames = new ArrayList<>();
    }

    public static class WelcomeCfg {
        public List<String> rootUrls = new ArrayList<>();
        public long loadWebRootDurationMs = 2592000000L; // 30 days
        public long loadWelcomeCfgDurationMs = 600000L; // 10 minutes
        public boolean inMaintenance;
        public String maintenanceDesc;
        public String maintenanceUrl;
        public boolean showMaintenanceToast;
        public boolean showMaintenanceWeb;
    }

    /**
     * obj is declared Object, so Gson serializes it by its runtime type, letting one command
     * wrapper carry any payload.
     */
    public static class ToWebObj {
        public String cmd;
        public Object obj;
    }

    public static class MsgPrompt {
        public String msg;
        public String type;
        public String msgKey;

        public String msgEn;
        public String msgCn;
    }

    public static String PAY_GOOGLE_IAB = "googleIab";
    public static String PAY_ALIPAY = "alipay";
}
