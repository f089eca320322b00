// Stand-in for the host platform: listens before an attachment uploads.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent e);
}
