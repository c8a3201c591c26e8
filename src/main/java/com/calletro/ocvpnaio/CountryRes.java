package com.calletro.ocvpnaio;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized strings of one country: its code and locale-to-text values.
 */
public class CountryRes {
    /**
     * Country code. localeValues maps a locale name such as "zh_CN" to its text.
     */
    public String cn;
    public Map<String, String> localeValues = new HashMap<>();
}
