// Stand-in for the host platform: a language enabled in the system.
package kd.bos.inte.api;

import java.io.Serializable;

public class EnabledLang implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final boolean isDefault;

    public EnabledLang(String number, String name, boolean isDefault) {
        this.number = number;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }
}
