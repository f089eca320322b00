// Stand-in for the host platform: listens to the downloads of an attachment panel.
package kd.bos.form.control.events;

public interface AttachmentDownloadListener {
    default void attachmentAfterDownload(AttachmentDownLoadEvent e) {
    }
}
