/*
 * Contract for handling a report message through dealMsg. Its factory always builds a
 * DispatchReportMsgEvt from the command name, view, parent plugin and parameter list.
 */
package kd.epm.eb.formplugin.workbench.event;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.workbench.event.msg.DispatchReportMsgEvt;

public interface IReportMsgEvt {

    Log log = LogFactory.getLog(IReportMsgEvt.class);

    static DispatchReportMsgEvt dispatchEvent(String cmd, IFormView formView, IFormPlugin parentPlugin , List<Object> params) {
        try {
            return new DispatchReportMsgEvt(cmd, formView, parentPlugin, params);

        } catch (Exception e) {
            // Any constructor failure, even a KDBizException, is logged and rewrapped with the
            // fixed prefix.
            log.error(e.getMessage(), e);
            throw new KDBizException("Init operate command fail." + e.getMessage());
        }
    }

    void dealMsg();
}
