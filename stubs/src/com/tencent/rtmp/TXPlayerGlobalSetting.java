// Stand-in for com.tencent.rtmp.TXPlayerGlobalSetting of the Tencent LiteAV player SDK
// (com.tencent.liteav:LiteAVSDK_Player, not served here): the folder downloads are kept in.
package com.tencent.rtmp;

public class TXPlayerGlobalSetting {
    private static volatile String cacheFolderPath;

    public static void setCacheFolderPath(String path) {
        cacheFolderPath = path;
    }

    public static String getCacheFolderPath() {
        return cacheFolderPath;
    }
}
