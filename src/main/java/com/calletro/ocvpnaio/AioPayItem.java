/*
 * Holds one item's price per currency code and turns it into display prices once init runs. init
 * reads the prices map, so that map must be filled first. From it, init derives the discounted
 * local price text, the undiscounted price text shown beside it, and discounted USD and CNY
 * amounts. BuyRes and AiongBuyData are plain holders for a purchase reply's code, description and
 * encoded charge.
 */
package com.calletro.ocvpnaio;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AioPayItem implements Serializable {

    private static final long serialVersionUID = 123987264222L;
    String priceOrg;
    String displayPrice;
    String currencyCode;
    String sku;
    String desc;
    float myPrice;
    float paypalPrice;
    float wapsPrice;
    String paypalCurrency;
    String pricesString;
    Set<String> paypalSupportCurrencies = 
            new HashSet<String>(Arrays.asList(
                "AUD,BRL,CAD,CZK,DKK,EUR,HKD,HUF,ILS,JPY,MYR,MXN,TWD,NZD,NOK,PHP,PLN,GBP,SGD,SEK,CHF,THB,TRY,USD"
                .split(",")));
    /**
     * Keyed by currency code; init reads the local currency's entry, plus the USD and CNY entries.
     */
    Map<String, Float> prices = new HashMap<>();
    
    /**
     * Applies the ratio, then rounds to one decimal by scaling by ten. For example, 12.34 at ratio
     * 0.5 gives 6.17, 61.7 rounds to 62, and the result is 6.2.
     */
    private float calPrice(float price, float r) {
        float np = price * r;
        return Math.round(np * 10) / 10f;
    }

    public String getPriceForDisplay() {
        return displayPrice;
    }

    public String getPriceOrg() {
        return priceOrg;
    }

    public float getWapsPrice() {
        return wapsPrice;
    }
    
    public void init(String desc, float discountRatio) {
        Locale locale = Locale.getDefault();
        Currency currency = Currency.getInstance(locale);
        // Falls back to USD when the map has no entry for the default locale's currency. A USD
        // entry is therefore required, and so is CNY below, because the Float values are unboxed
        // into floats.
        if (!prices.containsKey(currency.getCurrencyCode())) {
            currency = Currency.getInstance("USD");
        }
        currencyCode = currency.getCurrencyCode();
        myPrice = prices.get(currencyCode);
        displayPrice = String.format("%s %s%.1f",
                currency.getDisplayName(),
                currency.getSymbol(),
                calPrice(myPrice, discountRatio));
        // The undiscounted price is shown only when a real discount applies; a ratio of 1 or more
        // leaves it empty.
        if (discountRatio < 1) {
            priceOrg = String.format("%s%.1f", currency.getSymbol(), myPrice);
        } else {
            priceOrg = "";
        }

        this.desc = desc;
        paypalCurrency = "USD";
        paypalPrice = calPrice(prices.get("USD"), discountRatio);
        wapsPrice = calPrice(prices.get("CNY"), discountRatio);
    }

    public static class BuyRes {
        public int code;
        public String desc;
        public String pingppChargeEncoded;
    }

    public static class AiongBuyData {
        public BuyRes buyRes;
    }

}
