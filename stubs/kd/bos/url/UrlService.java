// Stand-in for the host platform: the URLs of the host's pages, images and attachments. The host's
// address is the setting kd.url.domain (this machine by default).
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("kd.url.domain", "http://localhost:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/image/" + path;
    }

    public static String getAttachmentFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentDownloadUrl(String path) {
        return getAttachmentFullUrl(path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return path == null ? null : getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }
}
