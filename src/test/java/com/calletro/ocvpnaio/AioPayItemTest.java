/*
 * Checks the prices that AioPayItem.init derives from a USD and a CNY price under a given default
 * locale and discount ratio. item() changes the JVM-wide default locale, so the @After method
 * restores the one captured when the test object was made.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class AioPayItemTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    static AioPayItem item(Locale locale, float ratio) {
        Locale.setDefault(locale);
        AioPayItem item = new AioPayItem();
        item.prices.put("USD", 9.99f);
        item.prices.put("CNY", 68f);
        item.init("month", ratio);
        return item;
    }

    @Test
    public void discountedPricesRoundToOneDecimal() {
        // 9.99 × 0.8 = 7.992 shows as 8.0, and 68 × 0.8 = 54.4. priceOrg is the undiscounted 9.99
        // rounded to one decimal, 10.0.
        AioPayItem item = item(Locale.US, 0.8f);
        assertEquals("US Dollar $8.0", item.displayPrice);
        assertEquals("$10.0", item.priceOrg);
        assertEquals(8.0f, item.paypalPrice, 0f);
        assertEquals(54.4f, item.wapsPrice, 0f);
    }

    @Test
    public void originalPriceOnlyBelowRatioOne() {
        AioPayItem item = item(Locale.US, 1f);
        assertEquals("US Dollar $10.0", item.displayPrice);
        assertEquals("", item.priceOrg);
        assertEquals(68f, item.wapsPrice, 0f);
    }

    @Test
    public void localeCurrencyWithoutPriceFallsBackToUsd() {
        assertEquals("CNY", item(Locale.CHINA, 0.5f).currencyCode);
        // JAPAN's currency has no price in the map, so USD is used: myPrice stays 9.99, and 9.99 ×
        // 0.5 = 4.995 rounds to 5.0.
        AioPayItem item = item(Locale.JAPAN, 0.5f);
        assertEquals("USD", item.currencyCode);
        assertEquals(9.99f, item.myPrice, 0f);
        assertEquals(5.0f, item.paypalPrice, 0f);
    }
}
