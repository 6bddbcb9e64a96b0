/*
 * Builds request path strings for the chat API by filling String.format templates with
 * caller-supplied segments, and returns three fixed paths unchanged. Every method is static and
 * keeps no state. Each one-%s template takes one segment, each two-%s template takes two, and the
 * live-connection template takes three.
 */
package com.MIVEVEX.chatapp.services;

public class NetURL {
    /**
     * Templates fill their %s slots in argument order. For example, getStats("GET","7") yields
     * "/get_stats/GET/7/json".
     */
    private static final String BASE_ANNOUNCEMENT = "/a/%s/%s/json";
    private static final String BASE_BLOCK = "/ablock/POST/%s/json";
    private static final String BASE_BUDDY = "/avm/POST/%s/json";
    private static final String BASE_GET_USER_DATA = "/get_user_data/%s/%s/json";
    /**
     * Unlike the other templates, this one has no leading slash or fixed word, so the caller
     * supplies the root as well. For example, ("live_conn","1","2") gives "live_conn/1/2/json".
     */
    private static final String BASE_LIVE_CONNECTION_URL = "%s/%s/%s/json";
    private static final String BASE_MISC = "/misc/%s/%s/json";
    private static final String BASE_ONLINE_TOTALS = "/signout/%s/%s/json";
    /**
     * This is the only template without a trailing /json segment.
     */
    private static final String BASE_POST_MEDIA = "/media/%s/%s";
    private static final String BASE_PRIVATE_PHOTO_AUTH = "/auth/%s/%s/json";
    private static final String BASE_START = "/start/POST/%s/json";
    private static final String BASE_STATS = "/get_stats/%s/%s/json";
    private static final String BASE_UPDATE_MY_INFO = "/update_my_info/%s/%s/json";
    /**
     * These prefixes end in a slash and have no placeholder, so callers append to them directly.
     */
    private static final String FP_POST = "/fp/POST/";
    private static final String LOGIN_00 = "/login/0/0/json";
    private static final String SNA_POST = "/sna/POST/";

    /**
     * String.format renders a null argument as the text "null", so getStart(null) returns
     * "/start/POST/null/json" rather than throwing.
     */
    public static String getStart(String first) {
        return String.format(BASE_START, first);
    }

    public static String getUserData(String first, String second) {
        return String.format(BASE_GET_USER_DATA, first, second);
    }

    public static String block(String first) {
        return String.format(BASE_BLOCK, first);
    }

    public static String liveConnectUrl(String first, String second, String third) {
        return String.format(BASE_LIVE_CONNECTION_URL, first, second, third);
    }

    public static String privatePhotoPostAuth(String first, String tp_auth) {
        return String.format(BASE_PRIVATE_PHOTO_AUTH, first, tp_auth);
    }

    public static String updateMyInfo(String first, String second) {
        return String.format(BASE_UPDATE_MY_INFO, first, second);
    }

    public static String postMedia(String first, String second) {
        return String.format(BASE_POST_MEDIA, first, second);
    }

    public static String getSnaPost() {
        return SNA_POST;
    }

    public static String getFpPost() {
        return FP_POST;
    }

    public static String buddy(String first) {
        return String.format(BASE_BUDDY, first);
    }

    public static String getStats(String first, String second) {
        return String.format(BASE_STATS, first, second);
    }

    public static String misc(String first, String second) {
        return String.format(BASE_MISC, first, second);
    }

    /**
     * This fills the /signout template.
     */
    public static String getOnlineTotals(String first, String second) {
        return String.format(BASE_ONLINE_TOTALS, first, second);
    }

    public static String getOnlineAnnouncements(String first, String second) {
        return String.format(BASE_ANNOUNCEMENT, first, second);
    }

    public static String getLogin00() {
        return LOGIN_00;
    }
}
