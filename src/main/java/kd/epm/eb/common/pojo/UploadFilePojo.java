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

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }
}
