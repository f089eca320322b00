// Stand-in for the host platform: a control that hears that a form it opened closed.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
