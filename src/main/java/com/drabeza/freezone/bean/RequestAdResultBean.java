/*
 * Reply to request_ad, holding the request id, banner and click URLs and a no_ads flag. It also
 * carries the app UUID and secret key that requestAnAd copies in after parsing. registerShownAd
 * and registerClickAd send only request_id from it.
 */
package com.drabeza.freezone.bean;

public class RequestAdResultBean extends CommonBean{

    private String publisher_app_uuid;
    private String request_id;
    private String url_banner;
    private String url_for_click;
    private Boolean no_ads;

    /**
     * Set by requestAnAd after parsing, overwriting anything Gson filled from the reply.
     */
    private String appUUID;
    private String secretKey;

    public String getPublisher_app_uuid() {
        return publisher_app_uuid;
    }

    public String getUrl_for_click() {
        return url_for_click;
    }

    public String getUrl_banner() {
        return url_banner;
    }

    public String getRequest_id() {
        return request_id;
    }

    public Boolean getNo_ads() {
        return no_ads;
    }

    public void setAppUUID(String appUUID) {
        this.appUUID = appUUID;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getAppUUID() {
        return appUUID;
    }

    /**
     * Leaves out appUUID, secretKey and the inherited CommonBean fields.
     */
    @Override
    public String toString() {
        return "RequestAdResultBean{" +
                "no_ads=" + no_ads +
                ", publisher_app_uuid='" + publisher_app_uuid + '\'' +
                ", request_id='" + request_id + '\'' +
                ", url_banner='" + url_banner + '\'' +
                ", url_for_click='" + url_for_click + '\'' +
                '}';
    }
}
