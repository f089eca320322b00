// Stand-in for the host platform: the event before a form opens; its source is the form's show parameter.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
