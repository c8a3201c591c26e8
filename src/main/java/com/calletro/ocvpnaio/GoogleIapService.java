package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.calletro.arcsurfvpn.free.R;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleIapService extends Activity {
    String logTag = "GoogleIapServiceTag";
    boolean backPressed;
    BillingSetupListener setupListener;
    String buyData;
    String userName;
    com.android.billingclient.api.b_2 billingClient;

    boolean purchaseDone;

    private void onPaySuccess(){
        Toast.makeText(getApplicationContext(), R.string.pay_success, Toast.LENGTH_LONG).show();
        finishIfNotBackPressed();

    }

    public void startBillingConnection(){
        if(setupListener==null){
            setupListener = new BillingSetupListener();
        }
        if(!billingClient.a()){
            billingClient.e(setupListener);
        }
    }

    public JsonObject getBuyDataJson(){
       return JsonUtils.parse(buyData).getAsJsonObject();
    }

    public JsonObject getMetaDataJson(){
       return JsonUtils.parse(getBuyDataJson().get("metaData").getAsString()).getAsJsonObject();
    }

    public void initBillingClient() {
        com.android.billingclient.api.j_2 purchaseUpdatedListener = new com.android.billingclient.api.j_2() {
            @Override
            public void a(com.android.billingclient.api.f_2 billingResult, List purchases) {
                Log.i(logTag, "onPurchasesUpdated "+billingResult.toString()
                        +" , code "+billingResult.b());
                if (billingResult.b() == 0) {
                    onPaySuccess();
                } else {
                    // Handle any other error codes.
                    finishIfNotBackPressed();
                }
            }
        };
        billingClient = com.android.billingclient.api.b_2.c(this)
                .c(purchaseUpdatedListener)
                .b()
                .a();
    }

    public void launchPurchase(String sku, Activity context){
        Log.i(logTag, "purchase continue after playConnected");
        com.android.billingclient.api.k_2.b_2 buildParam = com.android.billingclient.api.k_2.b_2.a()
                .b(sku)
                .c("inapp")
                .a();
        com.android.billingclient.api.k_2 queryParam = com.android.billingclient.api.k_2.a()
                .b(Collections.singletonList(buildParam))
                .a();
        billingClient.d(queryParam, new com.android.billingclient.api.i_2() {
                    @Override
                    public void a(com.android.billingclient.api.f_2 billingResult,
                                     List productDetailsList) {
                        Log.i(logTag, "onProductDetailsResponse 1");
                        com.android.billingclient.api.e_2.b_2 productDetailsParamsList =
                                com.android.billingclient.api.e_2.b_2.a().
                                        b((com.android.billingclient.api.h_2) productDetailsList.get(0)).a();
                        String orderNum = getBuyDataJson().get("orderNumber").getAsString();
                        com.android.billingclient.api.e_2 billingFlowParams = com.android.billingclient.api.e_2.a()
                                .d(Collections.singletonList(productDetailsParamsList))
                                .b(Utils.encodeBase64(userName))
                                .c(orderNum)
                                .a();
                        com.android.billingclient.api.f_2 responseCode = billingClient.b(context, billingFlowParams);
                        purchaseDone = true;
                        Log.i(logTag, "purchase onProductDetailsResponse result "+responseCode.toString());
                    }
                }
        );
    }

    class BillingSetupListener implements com.android.billingclient.api.d_2{
        @Override
        public void b(com.android.billingclient.api.f_2 billingResult) {
            Log.i(logTag, "onBillingSetupFinished");
            String sku = getMetaDataJson().get("iapSku").getAsString();
            Log.i(logTag, "onBillingSetupFinished sku"+sku);

            launchPurchase(sku, GoogleIapService.this);
        }

        @Override
        public void c() {
            Log.i(logTag, "onBillingServiceDisconnected");
        }
    }

    public void finishIfNotBackPressed(){
        if(backPressed){

        } else {
            onBackPressed();
        }
    }

    public void startPayTimeout(){
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.i(logTag, "PayTimer "+purchaseDone+" , "+backPressed);
                if(purchaseDone || backPressed){

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.pay_error_try), Toast.LENGTH_LONG).show();
                            finishIfNotBackPressed();
                        }
                    });
                }
            }
        };
        timer.schedule(task, 20 * 1000L);
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_proxy);
        ((TextView)findViewById(R.id.buy_title)).setTypeface(TypefaceLoader.load(this));
        ((TextView)findViewById(R.id.prepareText)).setTypeface(TypefaceLoader.load(this));
        ((ProgressWheel)findViewById(R.id.progressWheelBuy)).e();

        initBillingClient();
        startPayTimeout();
        startBillingConnection();

        buyData = getIntent().getStringExtra("buyData");
        userName = getIntent().getStringExtra("userName");
    }
}
