package com.dordarix.jefactorymp3;

/**
 * Whether the cache may download now.
 */
final class NetworkState {
    private NetworkState() {
    }

    /**
     * Downloads need a connection.
     */
    static boolean isDownloadAllowed() {
        return Connectivity.isConnected();
    }
}
