/*
 * Checks the number EvoNet.state gives for the active network, using Robolectric's
 * ConnectivityManager shadow. active() wipes all networks and installs one connected, active
 * network of a chosen type, subtype and capability set, and each test then reads the code. Wi-Fi
 * gives 1, an LTE mobile network gives 4, and a network that does not qualify gives 0. The boolean
 * argument lets an unvalidated network count, but only when it is also not restricted. generation
 * maps telephony network types to 2, 3, 5 or -1.
 */
package com.mivobex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EvoNetTest {
    private Context context;
    private ConnectivityManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Makes a network of the given type (its net id is the type) the only and active one. */
    private void active(int type, int subtype, int... capabilities) {
        // Clearing first keeps a network from an earlier active() call in the same test from
        // lingering.
        shadowOf(manager).clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED);
        // TYPE_MOBILE is 0 and TYPE_WIFI is 1, so those are also the net ids used here.
        Network network = ShadowNetwork.newInstance(type);
        shadowOf(manager).addNetwork(network, info);
        shadowOf(manager).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Removing the default capabilities means only the ones passed in are present; that is why
        // LTE with just INTERNET yields 0 below.
        shadowOf(caps).clearCapabilities();
        // Any type other than Wi-Fi is given cellular transport.
        shadowOf(caps).addTransportType(type == ConnectivityManager.TYPE_WIFI
                ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        shadowOf(manager).setNetworkCapabilities(network, caps);
    }

    @Test
    public void kindOfTheNetwork() {
        active(ConnectivityManager.TYPE_WIFI, 0, NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(1, EvoNet.state(context, false));

        active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(4, EvoNet.state(context, false));

        // A Wi-Fi that is still connecting beside the active mobile network doesn't count.
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(100), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(4, EvoNet.state(context, false));
    }

    @Test
    public void unvalidatedNetworkCountsOnlyWhenFreeAndUnrestricted() {
        active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE,
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Allowing unvalidated networks is not enough while NOT_RESTRICTED is absent.
        assertEquals(0, EvoNet.state(context, true));

        active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        // Without the flag an unvalidated network gives 0 even when unrestricted; with it the same
        // network gives 4.
        assertEquals(0, EvoNet.state(context, false));
        assertEquals(4, EvoNet.state(context, true));
    }

    @Test
    public void mobileGenerations() {
        assertEquals(5, EvoNet.generation(TelephonyManager.NETWORK_TYPE_NR));
        assertEquals(3, EvoNet.generation(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(2, EvoNet.generation(TelephonyManager.NETWORK_TYPE_EDGE));
        // An unknown type maps to -1 rather than a generation.
        assertEquals(-1, EvoNet.generation(TelephonyManager.NETWORK_TYPE_UNKNOWN));
    }
}
