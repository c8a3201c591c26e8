/*
 * Runs one in-app purchase through the Play Billing library and then closes itself. onCreate
 * builds the BillingClient with a purchase listener, arms a 20-second timeout and opens the
 * billing connection; once setup reports OK, the product id is read from the metaData inside the
 * buyData extra, its details are queried, and the details callback launches the billing flow and
 * sets purchaseDone. The purchase result arrives in onPurchasesUpdated, which toasts on success
 * and closes the screen either way. The backPressed and purchaseDone flags are shared by the UI,
 * the billing callbacks and the timer thread, and decide whether the timeout toast appears and
 * whether closing still needs to happen.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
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
    BillingClient billingClient;

    boolean purchaseDone;

    /**
     * Shows the success toast, then closes through finishIfNotBackPressed, which skips closing if
     * the user already went back.
     */
    private void onPaySuccess(){
        Toast.makeText(getApplicationContext(), R.string.pay_success, Toast.LENGTH_LONG).show();
        finishIfNotBackPressed();

    }

    /**
     * Creates the setup listener once and reuses it; startConnection runs only when the client is
     * not yet ready, and because the purchase is launched from the setup callback, a call on an
     * already-ready client starts nothing.
     */
    public void startBillingConnection(){
        if(setupListener==null){
            setupListener = new BillingSetupListener();
        }
        if(!billingClient.isReady()){
            billingClient.startConnection(setupListener);
        }
    }

    public JsonObject getBuyDataJson(){
       return JsonUtils.parse(buyData).getAsJsonObject();
    }

    /**
     * metaData is stored as a JSON string inside buyData, so it is parsed a second time: for
     * buyData {"orderNumber":"A1","metaData":"{\"iapSku\":\"p1\"}"} this returns the object
     * {"iapSku":"p1"}. buyData itself is re-parsed on every call.
     */
    public JsonObject getMetaDataJson(){
       return JsonUtils.parse(getBuyDataJson().get("metaData").getAsString()).getAsJsonObject();
    }

    public void initBillingClient() {
        PurchasesUpdatedListener purchaseUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.i(logTag, "onPurchasesUpdated "+billingResult.toString()
                        +" , code "+billingResult.getResponseCode());
                // Only OK counts as paid; every other code, a user cancel included, closes the
                // screen without the success toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onPaySuccess();
                } else {
                    // Handle any other error codes.
                    finishIfNotBackPressed();
                }
            }
        };
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public void launchPurchase(String sku, Activity context){
        Log.i(logTag, "purchase continue after playConnected");
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams queryParam = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        billingClient.queryProductDetailsAsync(queryParam, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                     List<ProductDetails> productDetailsList) {
                        Log.i(logTag, "onProductDetailsResponse 1");
                        // Only the first returned product is used, matching the single product id
                        // put in the query.
                        BillingFlowParams.ProductDetailsParams productDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder().
                                        setProductDetails(productDetailsList.get(0)).build();
                        String orderNum = getBuyDataJson().get("orderNumber").getAsString();
                        // The flow carries userName passed through Utils.encodeBase64 as the
                        // account id and the orderNumber from buyData as the profile id; the
                        // library returns both on the resulting Purchase, tying it to the order.
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                                .setObfuscatedAccountId(Utils.encodeBase64(userName))
                                .setObfuscatedProfileId(orderNum)
                                .build();
                        BillingResult launchResult = billingClient.launchBillingFlow(context, billingFlowParams);
                        // Set right after launching, whatever launchResult says, so from here on
                        // the timeout neither shows its error nor closes the screen.
                        purchaseDone = true;
                        Log.i(logTag, "purchase onProductDetailsResponse result "+launchResult.toString());
                    }
                }
        );
    }

    class BillingSetupListener implements BillingClientStateListener {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.i(logTag, "onBillingSetupFinished");
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return; // no store: the pay timeout tells the user
            }
            String sku = getMetaDataJson().get("iapSku").getAsString();
            Log.i(logTag, "onBillingSetupFinished sku"+sku);

            launchPurchase(sku, GoogleIapService.this);
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.i(logTag, "onBillingServiceDisconnected");
        }
    }

    /**
     * Closing goes through onBackPressed, which sets backPressed, so a second call, for instance
     * from the timer after the purchase callback already closed the screen, does nothing.
     */
    public void finishIfNotBackPressed(){
        if(backPressed){

        } else {
            onBackPressed();
        }
    }

    /**
     * A new one-shot Timer fires after 20 000 ms on its own thread; the toast and closing are
     * posted with runOnUiThread because they must run on the main thread. If a flow was launched
     * or the user went back, the task does nothing.
     */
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
        // The flag is set before the activity finishes, so callbacks and the timer that arrive
        // later see it and skip their own close.
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_proxy);
        ((TextView)findViewById(R.id.buy_title)).setTypeface(TypefaceLoader.load(this));
        ((TextView)findViewById(R.id.prepareText)).setTypeface(TypefaceLoader.load(this));
        ((ProgressWheel)findViewById(R.id.progressWheelBuy)).spin();

        // Order matters: the client must exist before startBillingConnection checks isReady, and
        // the timer starts first so it also covers a setup that never reports OK.
        initBillingClient();
        startPayTimeout();
        startBillingConnection();

        buyData = getIntent().getStringExtra("buyData");
        userName = getIntent().getStringExtra("userName");
    }
}
