/*
 * On save in edit status, stamps the current user and time into the modifier fields. After a save
 * succeeds, it returns the first saved primary key to the parent view and closes the form.
 */
package kd.epm.eb.formplugin.template;

import java.util.Date;
import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgTemplatePartEditPlugin extends AbstractFormPlugin  {



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof FormOperate){
            FormOperate formOperate = (FormOperate)args.getSource();
            String operation = formOperate.getOperateKey();
            // The stamp is applied only to the save operation while the form is in edit status.
            if("save".equals(operation) && isEditStatus()){
                Date now = new Date();
                Long userId = UserUtils.getUserId();
                getModel().setValue("modifier",userId);
                getModel().setValue("modifytime",now);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operation = formOperate.getOperateKey();
        List<Object> ids = args.getOperationResult().getSuccessPkIds();
        if("save".equals(operation)){
            if(args.getOperationResult().isSuccess()){
                // Only the first successful primary key is returned to the parent.
                getView().returnDataToParent(ids.get(0));
                getView().close();
            }
        }

    }
}
