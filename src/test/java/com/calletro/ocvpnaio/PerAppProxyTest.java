/*
 * Robolectric tests of per-app proxy settings. The first two tests launch through HostTest and use
 * page commands: one asks for the app list, the other syncs system profiles and saves the user's
 * own. The last test calls EmptyActivity's static load and save helpers directly, to check how the
 * system and user copies merge and what stands in when nothing is saved.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerAppProxyTest extends HostTest {
    @Test
    public void appListIsSentWithLabelsAndSaved() {
        launch();
        expect("{'cmd':'requestAndAppSet'}", "perAppProxyLoaded");
        // loadPerProxySettings is already sent by the time perAppProxyLoaded is, so a short wait
        // is enough.
        assertTrue(host.waitFor("loadPerProxySettings", 1));
        assertTrue(host.waitFor("\"cmd\":\"loadAndroidAppInfos\"", 10));
        // The test app's own label must appear, which shows labels are resolved and not just
        // package names sent.
        assertTrue(host.waitFor("\"appName\":\"Aiong VPN\"", 10));
        // The app list is also written to the "AppProxyInfos" data file, keyed by package name.
        assertTrue(Utils.readDataFile(app, "AppProxyInfos").contains(app.getPackageName()));
    }

    @Test
    public void syncedAndSavedProfilesKeepTheUsersChoice() {
        launch();
        expect("{'cmd':'syncAndroidProxyProfile','data':{'isSystem':true,'profiles':[{'id':'sys1','blackList':['a.b']}]}}",
                "page ->");
        // The save names sys1 as uneditable, plus u1 and one app. The asserts below show the user
        // copy keeps only the user's profile and no app list.
        expect("{'cmd':'saveAndAppSet','perProxySettings':{'isSystem':false,'currentProfileId':'u1','apps':[{'packageName':'x'}],"
                + "'profiles':[{'id':'sys1','uneditable':true},{'id':'u1','isWhiteListMode':true,'whiteList':['c.d']}]}}",
                "perAppProxySaved");
        // false reads the non-system copy, as the profile count of 1 (only u1) implies.
        CommonModel.PerProxySettings user = EmptyActivity.readPerProxySettings(app, false);
        assertEquals(1, user.profiles.size());
        assertEquals(0, user.apps.size());
        // This sync names u2 as current, but the saved choice u1, with its whitelist, must still
        // be the current profile afterwards.
        expect("{'cmd':'syncAndroidProxyProfile','data':{'isSystem':false,'currentProfileId':'u2',"
                + "'profiles':[{'id':'u1','isWhiteListMode':true,'whiteList':['c.d']},{'id':'u2'}]}}", "page ->");
        // The pump lets the app handle the sync before the current profile is read from storage.
        host.pump(500);
        CommonModel.AndroidRuleProfile current = EmptyActivity.readCurrentProfile(app);
        assertEquals("u1", current.id);
        assertEquals("c.d", current.whiteList.get(0));
    }

    @Test
    public void systemProfilesComeFirstUneditableAndADefaultStandsInForNone() {
        // With nothing saved, a default profile with id "system" is current, and it is marked
        // uneditable.
        CommonModel.PerProxySettings none = EmptyActivity.loadPerProxySettings(app);
        assertEquals("system", none.currentProfile.id);
        assertTrue(none.currentProfile.uneditable);

        CommonModel.PerProxySettings system = new CommonModel.PerProxySettings();
        system.isSystem = true;
        system.profiles.add(profile("sys1"));
        EmptyActivity.savePerProxySettings(app, system);
        CommonModel.PerProxySettings user = new CommonModel.PerProxySettings();
        // "gone" matches no profile, so the merge must fall back to the first profile, sys1, as
        // current.
        user.currentProfileId = "gone";
        user.profiles.add(profile("u1"));
        EmptyActivity.savePerProxySettings(app, user);

        CommonModel.PerProxySettings merged = EmptyActivity.loadPerProxySettings(app);
        assertEquals("sys1", merged.profiles.get(0).id);
        // System profiles are put first and given the titleI18nKey "systemDefault".
        assertEquals("systemDefault", merged.profiles.get(0).titleI18nKey);
        assertEquals("u1", merged.profiles.get(1).id);
        assertEquals("sys1", merged.currentProfileId);
    }

    static CommonModel.AndroidRuleProfile profile(String id) {
        CommonModel.AndroidRuleProfile p = new CommonModel.AndroidRuleProfile();
        p.id = id;
        return p;
    }
}
