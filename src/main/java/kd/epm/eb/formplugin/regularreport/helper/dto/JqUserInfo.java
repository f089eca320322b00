/*
 * Serializable bean for one user's id, number, names, language, data center id and avatar url,
 * each stored as given. Only id is primitive, so it reads 0 when unset while every string field
 * reads null.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;

/**
 * The current user as the reporting client sees it.
 */
public class JqUserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String userName;
    private String language;
    /**
     * Kept as a String while id is a long, so no parsing or range check happens here.
     */
    private String dataCenterId;
    private String avatarUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The url is stored without any check, including null or an empty string.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
