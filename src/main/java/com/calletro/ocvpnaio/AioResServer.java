/*
 * Holds localized strings per country, a flag mapping and two URLs, in a shape that Gson writes to
 * JSON and reads back. main1 builds a sample, converts it to JSON and back, and prints both
 * strings so they can be compared. main prints the JSON of a default welcome configuration.
 */
package com.calletro.ocvpnaio;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class AioResServer {


    /**
     * Keyed by each CountryRes's cn value, as main1 shows.
     */
    public Map<String, CountryRes> countryValues = new HashMap<>();
    public Map<String, String> flags = new HashMap<String, String>();

    public String defaultUrl;
    public String cdnUrl;

    public static void main1(String[] args) {
        AioResServer o1 = new AioResServer();

        o1.flags.put("cn", "cn");
        o1.flags.put("de", "sw");
        o1.flags.put("mn", "ss");
        o1.flags.put("sk", "dd");
        o1.flags.put("qw", "qq");

        CountryRes countryRes = new CountryRes();
        countryRes.cn = "cn";
        countryRes.localeValues.put("zh_CN", "Nihao");
        countryRes.localeValues.put("en_US", "Hello");

        o1.countryValues.put(countryRes.cn, countryRes);

        String jstring = new Gson().toJson(o1);
        System.out.println(jstring);
        AioResServer o2 = new Gson().fromJson(jstring, AioResServer.class);
        System.out.println(new Gson().toJson(o2));
    }

    public static void main(String[] args) {
        System.out.println(JsonUtils.toJson(new CommonModel.WelcomeCfg()));
    }
}
