/*
 * Serializable settings for the golf service client: a channel id, an application name, separate
 * username and password pairs for development and production, and facility tags. Every field is
 * stored as given, with no validation.
 */
package com.dalredex.lib.model;

import java.io.Serializable;
import java.util.Collection;

/** Channel, application name, service logins and facility tags for the golf service client. */
public class ServiceConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String channelId;
    private String appName;
    /**
     * Both credential pairs are kept side by side; the caller chooses which pair to use.
     */
    private String devUsername;
    private String devPassword;
    private String prodUsername;
    private String prodPassword;
    /**
     * There is no setter for facilityTags, so within this class it starts null, and
     * getFacilityTags returns the field itself rather than a copy.
     */
    private Collection<String> facilityTags;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDevUsername() {
        return devUsername;
    }

    public void setDevUsername(String devUsername) {
        this.devUsername = devUsername;
    }

    public String getDevPassword() {
        return devPassword;
    }

    public void setDevPassword(String devPassword) {
        this.devPassword = devPassword;
    }

    public String getProdUsername() {
        return prodUsername;
    }

    public void setProdUsername(String prodUsername) {
        this.prodUsername = prodUsername;
    }

    public String getProdPassword() {
        return prodPassword;
    }

    public void setProdPassword(String prodPassword) {
        this.prodPassword = prodPassword;
    }

    public Collection<String> getFacilityTags() {
        return facilityTags;
    }
}
