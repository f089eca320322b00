package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/** A column of an import template: the field it fills, its title and its note. */
public class Header implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String columnNum;
    private final String header;
    private final String comment;

    public Header(String header, String comment) {
        this(null, header, comment);
    }

    public Header(String columnNum, String header, String comment) {
        this.columnNum = columnNum;
        this.header = header;
        this.comment = comment;
    }

    /** The field the column fills. */
    public String getColumnNum() {
        return columnNum;
    }

    public String getHeader() {
        return header;
    }

    public String getComment() {
        return comment;
    }
}
