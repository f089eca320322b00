/*
 * Holds a file's name and URL strings. Both setters return this, so one chain can build it, e.g.
 * new UploadFilePojo().setNameString(n).setUrlString(u).
 */
package kd.epm.eb.common.pojo;

public class UploadFilePojo {
    private String nameString;
    private String urlString;

    public String getNameString() {
        return nameString;
    }

    public String getUrlString() {
        return urlString;
    }

    public UploadFilePojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public UploadFilePojo setUrlString(String urlString) {
        this.urlString = urlString;
        return this;
    }
}
