package com.mivobex.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind of network the device is on.
 */
public final class EvoNet {
    private EvoNet() {}

    /**
     * 0 without usable internet, 1 on Wi-Fi, otherwise the generation of the connected mobile network,
     * or -1 if it is unknown. With free set, an unvalidated network also counts if it isn't restricted.
     */
    public static int state(Context context, boolean free) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the kind is unknown.
        if (manager == null) return -1;

        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        boolean reachable = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                || free && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED));
        if (!reachable) return 0;

        /* an active Wi-Fi wins; otherwise the last connected mobile network decides. */
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return 1;
        int result = -1;
        // A mobile entry counts only when connected, and a later one overwrites an earlier one.
        for (Network each : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(each);
            if (info == null) continue;
            if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // A connected mobile network with an unknown subtype leaves -1.
                result = generation(info.getSubtype());
            }
        }
        return result;
    }

    /** The mobile generation (2 to 5) of a network subtype, or -1 if unknown. */
    static int generation(int subtype) {
        // Subtypes not listed here, including a 0 subtype, give -1.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_NR:                                                      return 5;
            case TelephonyManager.NETWORK_TYPE_LTE:                                                     return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:    case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:  case TelephonyManager.NETWORK_TYPE_EVDO_B:     case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:   case TelephonyManager.NETWORK_TYPE_HSPA:       case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:   case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_GPRS:    case TelephonyManager.NETWORK_TYPE_EDGE:      case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:   case TelephonyManager.NETWORK_TYPE_IDEN:     case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            default:
                return -1;
        }
    }
}
