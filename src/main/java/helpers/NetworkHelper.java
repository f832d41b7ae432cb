package helpers;

import android.content.Context;
import android.net.wifi.WifiManager;

/** This phone's Wi-Fi state and address, as the browser on the same network reaches it. */
public final class NetworkHelper {
    private NetworkHelper() {
    }

    public static boolean isWifiConnected(Context context) {
        return wifi(context).isWifiEnabled();
    }

    /** The Wi-Fi access point the phone is on has given it an address. */
    public static boolean isHotspotActive(Context context) {
        return wifi(context).getConnectionInfo().getIpAddress() != 0;
    }

    public static String getIpAddress(Context context) {
        int ip = wifi(context).getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
