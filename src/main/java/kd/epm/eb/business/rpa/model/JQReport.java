package kd.epm.eb.business.rpa.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JQ report of the interface definition, with its tables keyed by lower-case table code.
 */
public class JQReport {

    private String code;
    private String name;
    private Map<String, JQTable> tables = new LinkedHashMap<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, JQTable> getTables() {
        return tables;
    }

    public void setTables(Map<String, JQTable> tables) {
        this.tables = tables;
    }
}
