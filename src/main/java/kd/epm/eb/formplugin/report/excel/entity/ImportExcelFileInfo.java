/*
 * Holds an uploaded workbook's name, content stream and size as plain mutable properties; no
 * setter checks its value, so each stays null or zero until it is set.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.io.InputStream;

/**
 * An uploaded workbook to import: its file name, its content and its size.
 */
public class ImportExcelFileInfo {

    private String fileName;
    /**
     * Stored as given and never read here, so every caller of getInputStream shares the same
     * stream and its read position.
     */
    private InputStream inputStream;
    /**
     * Stays 0 until setLength is called; nothing here ties it to the stream's real byte count.
     */
    private long length;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
