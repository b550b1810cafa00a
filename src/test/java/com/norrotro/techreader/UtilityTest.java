/*
 * Checks Utility's saved source lists and its network rules against Robolectric's shadows. network
 * sets the active NetworkInfo that ConnectivityManager reports, and setting commits a boolean
 * preference under a key taken from resources. toastFor joins the two to capture the toast that
 * netWorkStateNotification shows for a connected network of a given type.
 */
package com.norrotro.techreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/** The saved lists and the network rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Context mContext = TestSupport.app();

    private void network(int type, NetworkInfo.DetailedState state) {
        // A negative type means no active network. Otherwise the info is available, and counts as
        // connected only in the CONNECTED state.
        TestSupport.setNetwork(type < 0 ? null
                : ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
    }

    private void setting(int keyId, boolean value) {
        // commit writes at once, so Utility's next read sees the value.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(keyId), value).commit();
    }

    private String toastFor(int type) {
        network(type, NetworkInfo.DetailedState.CONNECTED);
        Utility.netWorkStateNotification(mContext, false);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sourcesAreWrittenAsAJsonArrayAndReadBackInOrder() throws Exception {
        // A missing file reads as null, not as an empty list.
        assertNull(Utility.readSources(mContext, "in.json"));

        Utility.writeSources(mContext, new ArrayList<>(Arrays.asList("虎嗅", "36氪")), "in.json");
        // The file holds one compact UTF-8 JSON array line, in list order.
        String text = new BufferedReader(new InputStreamReader(mContext.openFileInput("in.json"), "UTF-8")).readLine();
        assertEquals("[\"虎嗅\",\"36氪\"]", text);
        assertEquals(Arrays.asList("虎嗅", "36氪"), Utility.readSources(mContext, "in.json"));

        // Writing null leaves a file that reads back as an empty list.
        Utility.writeSources(mContext, null, "in.json");
        assertEquals(new ArrayList<String>(), Utility.readSources(mContext, "in.json"));
    }

    @Test
    public void networkIsUsableWhenConnectedAndOnMobileDataOnlyIfTheSettingAllows() {
        // No network, or a Wi-Fi network that is not connected, cannot be used.
        network(-1, null);
        assertFalse(Utility.availableNetWorkToLoad(mContext));
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse(Utility.availableNetWorkToLoad(mContext));
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        assertTrue(Utility.availableNetWorkToLoad(mContext));

        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);
        assertTrue(Utility.availableNetWorkToLoad(mContext));
        // Setting pref_key_network to true stops loading over mobile data.
        setting(R.string.pref_key_network, true);
        assertFalse(Utility.availableNetWorkToLoad(mContext));
    }

    @Test
    public void notificationTellsTheKindOfNetwork() {
        // Ethernet, being neither Wi-Fi nor mobile, gets the unknown-network message.
        assertEquals(mContext.getString(R.string.toast_no_available_network), toastFor(-1));
        assertEquals(mContext.getString(R.string.toast_wifi), toastFor(ConnectivityManager.TYPE_WIFI));
        assertEquals(mContext.getString(R.string.toast_unknown_network), toastFor(ConnectivityManager.TYPE_ETHERNET));
        // The mobile message follows pref_key_network: unset gives setting_on, and true gives
        // setting_off.
        assertEquals(mContext.getString(R.string.toast_mobile_setting_on), toastFor(ConnectivityManager.TYPE_MOBILE));
        setting(R.string.pref_key_network, true);
        assertEquals(mContext.getString(R.string.toast_mobile_setting_off), toastFor(ConnectivityManager.TYPE_MOBILE));
    }

    @Test
    public void notificationIsSilentWhenTheSettingIsOffUnlessTheCallerAsks() {
        setting(R.string.pref_key_network_notification, false);
        Utility.netWorkStateNotification(mContext, false);
        // With the notification setting off, false shows nothing, while true still shows one
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
        Utility.netWorkStateNotification(mContext, true);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
