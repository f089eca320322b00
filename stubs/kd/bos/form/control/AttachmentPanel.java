// Stand-in for the host platform: a panel of attachments.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentDownloadListener> downloadListeners = new ArrayList<>();

    /** The panel's attachments, as a list of the caller's own. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachmentData);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        attachmentData.clear();
        attachmentData.addAll(attachments);
    }

    /**
     * Adds attachments as if the user uploaded them: upload, then, unless cancelled, afterUpload. The
     * event's urls are the attachments themselves ({"name", "url", ...}), as listeners read them.
     */
    public void upload(List<Map<String, Object>> attachments) {
        UploadEvent event = new UploadEvent(this, attachments.toArray());
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
            if (event.isCancel()) {
                state(getKey() + ".uploadCancelled", event.getCancelMsg());
                return;
            }
        }
        attachmentData.addAll(attachments);
        new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(event));
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addDownloadListener(AttachmentDownloadListener listener) {
        downloadListeners.add(listener);
    }
}
