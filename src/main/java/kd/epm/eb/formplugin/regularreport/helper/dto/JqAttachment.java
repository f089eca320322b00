package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;

/**
 * An attachment of a report: its file name and its download url.
 */
public class JqAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public JqAttachment(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
