/*
 * Runs an index upgrade through EpmIndexUpgradeService when the form's new data is created, and
 * reports the outcome as a notification. upgrade() is a separate protected step, so a subclass can
 * replace the service call and keep the reporting.
 */
package kd.epm.eb.formplugin.upgrade;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.upgrade.EpmIndexUpgradeService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class EpmIndexUpgradeFormPlugin extends AbstractFormPlugin {

    /**
     * 在表单面板加载完成之前调用该方法
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        upgradeIndex();
    }


    /**
     * 执行升级
     */
    protected void upgradeIndex(){
        // The map is read by the keys "fail" and "success". If any failure is present, all
        // failures are shown as one error joined by CRLF and success messages are not shown. A
        // null map or empty lists show nothing.
        Map<String, List<String>> result = this.upgrade();
        if(result != null){
            List<String> fails = result.get("fail");
            if(CollectionUtils.isNotEmpty(fails)){
                getView().showErrorNotification(StringUtils.join(fails,"\r\n"));
            }else {
                List<String> success = result.get("success");
                if(CollectionUtils.isNotEmpty(success)){
                    getView().showSuccessNotification(StringUtils.join(success,"\r\n"));
                }
            }
        }
    }

    /**
     * 调用服务升级
     */
    protected Map<String, List<String> > upgrade() {
        return EpmIndexUpgradeService.get().upgrade();
    }
}
