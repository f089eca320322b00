/*
 * Lists the applications by code ("1" to "7") and app number, and resolves a constant from either
 * one. Lookup by code returns null when nothing matches, while lookup by app number falls back to
 * EB.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;

public enum ApplicationTypeEnum {
    EB("1", "eb", "eb"),
    BGMD("2", "bgmd", "bgmd"),
    BGM("3", "bgm", "bgm"),
    BG("4", "bg", "bg"),
    BGRP("5", "bgrp", "bgrp"),
    BGC("6", "bgc", "bgc"),
    BGBD("7", "bgbd", "bgbd");

    private final String code;
    private final String name;
    private final String appnum;

    ApplicationTypeEnum(String code, String name, String appnum) {
        this.code = code;
        this.name = name;
        this.appnum = appnum;
    }

    public String getIndex() {
        return code;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * A linear scan over values(); an unknown or null code gives null.
     */
    static ApplicationTypeEnum of(String code) {
        for (ApplicationTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static ApplicationTypeEnum getEnumByIndex(String index) {
        return of(index);
    }

    /** The application of the number; when there is none, the one of the view's app. */
    public static ApplicationTypeEnum getEnumByNumber(String appnum, IFormView view) {
        // When no app number is given, the app id of the view's show parameter is used instead;
        // the null checks leave number empty or null when there is no view or parameter.
        String number = appnum;
        if ((number == null || number.isEmpty()) && view != null && view.getFormShowParameter() != null) {
            number = view.getFormShowParameter().getAppId();
        }
        for (ApplicationTypeEnum e : values()) {
            // The match ignores case, so "BGM" finds BGM; equalsIgnoreCase(null) is false, so a
            // null number matches nothing.
            if (e.appnum.equalsIgnoreCase(number)) {
                return e;
            }
        }
        // The default for an unknown or missing number, so this method never returns null.
        return EB;
    }

    /**
     * The constant's code is the receiver, so a null index gives false rather than an exception.
     */
    public static boolean isBGMD(String index) {
        return BGMD.code.equals(index);
    }

    public static boolean isEB(String index) {
        return EB.code.equals(index);
    }

    /**
     * Builds a new list on each call, in declaration order from "eb" to "bgbd", so callers may
     * change it freely.
     */
    public static List<String> getAllAppnum() {
        List<String> list = new ArrayList<>();
        for (ApplicationTypeEnum e : values()) {
            list.add(e.appnum);
        }
        return list;
    }
}
