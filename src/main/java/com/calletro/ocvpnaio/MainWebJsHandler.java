/*
 * Receives JSON messages from JavaScript in a WebView and turns each into a call on the app.
 * handleMsg, the method exposed to JavaScript, hands every message to a new thread, where
 * handleMsgProxy reads its "cmd" and the command's payload keys, converts payloads into model
 * classes through JsonUtils, and calls the matching method on the shared EmptyActivity.instance or
 * a static helper. Commands therefore run off the main thread, and two messages may run at the
 * same time or in either order. Unrecognized commands are only logged.
 */
package com.calletro.ocvpnaio;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MainWebJsHandler {
    static final String TAG = "MainWebJsHandler";
    //used by javascript handler
    Gson gson = new Gson();
    @JavascriptInterface
    public void handleMsg(String msg){
        // Each message gets its own thread, so the JavaScript call returns at once and the work a
        // command triggers does not hold up the JavaScript side.
        new Thread(){
            @Override
            public void run() {
                handleMsgProxy(msg);
            };
        }.start();
    }

    public void handleMsgProxy(String msgJson){
        Log.d(TAG, "MainWebJsHandler handleMsg "+msgJson);
        JsonObject obj = gson.fromJson(msgJson, JsonObject.class);
        // Matching is case-insensitive, so "Disconnect" and "disconnect" reach the same branch;
        // the message must carry cmd as a string.
        String cmd = obj.get("cmd").getAsString();
        if(cmd.equalsIgnoreCase("webCreated")){
            EmptyActivity.instance.setPlatform();
        } else if (cmd.equalsIgnoreCase("startLogin")){
            CommonModel.WebForm form = JsonUtils.fromJson(obj.get("form").getAsJsonObject(), CommonModel.WebForm.class);
            EmptyActivity.instance.loginUser(form);
        } else if (cmd.equalsIgnoreCase("registerUser")){
            CommonModel.WebForm form = JsonUtils.fromJson(obj.get("form").getAsJsonObject(), CommonModel.WebForm.class);
            EmptyActivity.instance.registerUser(form);
        } else if (cmd.equalsIgnoreCase("connectServer")){
            // A single server is wrapped in a one-item list so it takes the same connectGuarded
            // path as a chain; here the protocol comes from the message, while the chain branch
            // below always passes AIONG.
            ShadowSocksServer server = JsonUtils.fromJson(obj.get("server").getAsJsonObject(), ShadowSocksServer.class);
            List<ShadowSocksServer> servers = new ArrayList<>();
            servers.add(server);
            String protocol = obj.get("protocol").getAsString();
            EmptyActivity.instance.connectGuarded(servers, false, protocol, null);
        } else if (cmd.equalsIgnoreCase("connectServerChain")){
            JsonArray serverArr = obj.get("chainServers").getAsJsonArray();
            List<ShadowSocksServer> servers = new ArrayList<>();
            for(JsonElement ele: serverArr){
                servers.add(JsonUtils.fromJson(ele.getAsJsonObject(), ShadowSocksServer.class));
            }
            EmptyActivity.instance.connectGuarded(servers, false, CommonModel.CommonPref.AIONG, null);

        } else if (cmd.equalsIgnoreCase("disconnect")){
            // The VPN is stopped first, and only then is "allDisconnected" reported through
            // notifyKey.
            EmptyActivity.instance.stopVpn(true);
            EmptyActivity.instance.notifyKey("allDisconnected");
        } else if (cmd.equalsIgnoreCase("requestResetPass")){
            CommonModel.WebForm form = JsonUtils.fromJson(obj.get("form").getAsJsonObject(), CommonModel.WebForm.class);
            EmptyActivity.instance.sendResetPassMail(form);
        } else if (cmd.equalsIgnoreCase("requestChangePass")){
            CommonModel.WebForm form = JsonUtils.fromJson(obj.get("form").getAsJsonObject(), CommonModel.WebForm.class);
            EmptyActivity.instance.changePassword(form);
        } else if (cmd.equalsIgnoreCase("setMailAndPassword")){
            CommonModel.WebForm form = JsonUtils.fromJson(obj.get("form").getAsJsonObject(), CommonModel.WebForm.class);
            EmptyActivity.instance.updateMailAndPassword(form);
        } else if (cmd.equalsIgnoreCase("proceedBuy")){
            // Two buy paths: proceedBuy converts buyData into AioPayItem.AiongBuyData first, while
            // proceedBuyPaygate passes the raw JSON object through unchanged.
            AioPayItem.AiongBuyData buyData = JsonUtils.fromJson(obj.get("buyData").getAsJsonObject(), AioPayItem.AiongBuyData.class);
            EmptyActivity.instance.startPingppPay(buyData);
        } else if (cmd.equalsIgnoreCase("proceedBuyPaygate")){
            EmptyActivity.instance.proceedBuy(obj.get("buyData").getAsJsonObject());
        } else if (cmd.equalsIgnoreCase("requestAndAppSet")){
            EmptyActivity.instance.requestAppList();
        } else if (cmd.equalsIgnoreCase("syncAndroidProxyProfile")){
            // The two proxy-settings commands differ: this one reads the "data" key and saves
            // through the static savePerProxySettingsKeepUser with the shared instance, while
            // saveAndAppSet reads "perProxySettings" and calls the instance method.
            CommonModel.PerProxySettings perProxySettings = JsonUtils.fromJson(obj.get("data").getAsJsonObject(), CommonModel.PerProxySettings.class);
            EmptyActivity.savePerProxySettingsKeepUser(EmptyActivity.instance, perProxySettings);
        } else if (cmd.equalsIgnoreCase("saveAndAppSet")){
            CommonModel.PerProxySettings perProxySettings = JsonUtils.fromJson(obj.get("perProxySettings").getAsJsonObject(), CommonModel.PerProxySettings.class);
            EmptyActivity.instance.savePerAppProxy(perProxySettings);
        } else if (cmd.equalsIgnoreCase("doTest")){
            String protocol = obj.get("protocol").getAsString();
            List<String> addresses = new ArrayList<>();
            // A "server" object wins over a "servers" array when both are present, and only its
            // address is used. Example: {"cmd":"doTest","protocol":"aiong","servers":["a","b"]}
            // gives the address list [a, b], while adding "server":{"address":"c"} gives [c].
            if(obj.has("server")){
                ShadowSocksServer server = JsonUtils.fromJson(obj.get("server").getAsJsonObject(), ShadowSocksServer.class);
                addresses.add(server.address);
            } else {
                JsonArray serverArr = obj.get("servers").getAsJsonArray();
                for(JsonElement ele: serverArr){
                    addresses.add(ele.getAsString());
                }
            }
            EmptyActivity.instance.startSpeedTestAsync(protocol, addresses);
        } else if (cmd.equalsIgnoreCase("stopTest")){
            EmptyActivity.instance.stopSpeedTest();
        } else if (cmd.equalsIgnoreCase("savePref")){
            // Keys missing from "pref" keep CommonPref's field defaults, such as socksPort 27007,
            // because Gson builds the object through its no-argument constructor before filling in
            // fields.
            CommonModel.CommonPref commonPref = JsonUtils.fromJson(obj.get("pref").getAsJsonObject(), CommonModel.CommonPref.class);
            EmptyActivity.instance.saveSettings(commonPref);
        } else if (cmd.equalsIgnoreCase("smartConnect")){
            String protocol = obj.get("protocol").getAsString();
            EmptyActivity.instance.connectSmartGuarded(protocol);
        } else if (cmd.equalsIgnoreCase("gotoReview")){
            EmptyActivity.instance.openMarket();
        } else if (cmd.equalsIgnoreCase("handleWebCfgToClient")){
            CommonModel.WebCfgToClient cfg = JsonUtils.fromJson(obj.get("webCfgToClient").getAsJsonObject(), CommonModel.WebCfgToClient.class);
            Utils.saveWebCfgToClient(cfg);
        } else if (cmd.equalsIgnoreCase("logout")){
            EmptyActivity.instance.logout();
        } else {
            // Unknown commands do nothing beyond this error log.
            Log.e(TAG, "unimplemented js cmd "+cmd);
        }
    }
}
