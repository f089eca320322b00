// Stand-in for the host platform: listens to clicks on an attachment's operations.
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
}
