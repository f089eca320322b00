// Stand-in for the host platform: the editor of an attachment field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.BindingContext;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;

public class AttachmentEdit extends FieldEdit {
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    /** The attachments the field holds in the bound data entity: a list of maps. */
    public Object getBindingValue(BindingContext context) {
        Object value = context.getDataEntity() == null ? null : context.getDataEntity().get(getFieldKey());
        return value instanceof List ? value : new ArrayList<Map<String, Object>>();
    }
}
