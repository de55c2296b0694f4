package com.dramelix.rebotaremix;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {
    /**
     * True when some network interface is up. The loopback interface counts, so a server on this
     * machine can be reached with no other network.
     */
    public static boolean isAvailable() {
        try {
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if(networkInterface.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }

        return false;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
