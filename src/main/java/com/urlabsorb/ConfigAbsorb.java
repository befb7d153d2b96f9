package com.urlabsorb;

/**
 * The server URLs, built from the three hosts that AdChannelConfig sets for the channel: host 1
 * serves the ad config and ad events, host 2 the offer wall's game list and reports, host 3 the
 * package reports.
 */
public class ConfigAbsorb {
    private static ConfigAbsorb instance = null;

    private String URL_HOST_1 = "";
    private String URL_HOST_2 = "";
    private String URL_HOST_3 = "";
    /**
     * Each URL stays as initialized until urlHostManager runs.
     */
    private String URL_AD_CONFIG = "";
    private String URL_AD_EVENT = "";
    private String URL_REQ_IWA_GAME_LIST = "";
    private String URL_REPORT_IWA = "";
    private String URL_SEND_PKG_NAME = "";

    private ConfigAbsorb() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ConfigAbsorb getInstance() {
        if (instance == null) {
            instance = new ConfigAbsorb();
        }
        return instance;
    }

    public void setURL_HOST_1(String host) {
        URL_HOST_1 = host;
    }

    public void setURL_HOST_2(String host) {
        URL_HOST_2 = host;
    }

    public void setURL_HOST_3(String host) {
        URL_HOST_3 = host;
    }

    public void urlHostManager() {
        URL_AD_CONFIG = "http://" + URL_HOST_1 + "/ad/config";
        URL_AD_EVENT = "http://" + URL_HOST_1 + "/ad/event";
        URL_REQ_IWA_GAME_LIST = "http://" + URL_HOST_2 + "/iwa/game_list";
        URL_REPORT_IWA = "http://" + URL_HOST_2 + "/iwa/report";
        URL_SEND_PKG_NAME = "http://" + URL_HOST_3 + "/add/pkg_name";
    }

    public String getURL_AD_CONFIG() {
        return URL_AD_CONFIG;
    }

    public String getURL_AD_EVENT() {
        return URL_AD_EVENT;
    }

    public String getURL_REQ_IWA_GAME_LIST() {
        return URL_REQ_IWA_GAME_LIST;
    }

    public String getURL_REPORT_IWA() {
        return URL_REPORT_IWA;
    }

    public String getURL_SEND_PKG_NAME() {
        return URL_SEND_PKG_NAME;
    }
}
