// Stand-in for com.tencent.rtmp.TXLiveBase of the Tencent LiteAV player SDK
// (com.tencent.liteav:LiteAVSDK_Player, not served here): the two global settings the app calls.
package com.tencent.rtmp;

public class TXLiveBase {
    private static volatile String globalEnv = "";
    private static volatile int logLevel = 0;

    public static int setGlobalEnv(String env) {
        globalEnv = env == null ? "" : env;
        return 0;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static String getGlobalEnv() {
        return globalEnv;
    }

    public static int getLogLevel() {
        return logLevel;
    }
}
