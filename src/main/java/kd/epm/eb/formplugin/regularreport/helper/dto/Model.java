/*
 * A serializable holder of a pickable model's id, number, show number, name and admin flag; it has
 * no logic, and each field keeps Java's default (0, null or false) until its setter runs.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;

/**
 * A model the reporting client can pick.
 */
public class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String showNumber;
    private String name;
    private boolean isAdmin;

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

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Named getIsAdmin rather than isAdmin, so bean-style tools pair it with setIsAdmin as one
     * property called isAdmin.
     */
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
