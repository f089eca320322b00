/*
 * Shows a JSON snapshot of this server instance and of the distributed task service in the form's
 * taskinfo field. The snapshot is built when the form's data is created and again on each
 * btn_refresh click.
 */
package kd.epm.eb.formplugin.taskdistributed;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.instance.Instance;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class MasterTaskInfoPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        getInfo();
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btn_refresh");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_refresh".equals(key)) {
            getInfo();
        }
    }

    private void getInfo() {
        Map<String, Object> status = TaskService.getInstance().getStatus();
        Map<String, Object> taskinfo = new LinkedHashMap<>(16);
        taskinfo.put("InstanceId", Instance.getInstanceId());
        taskinfo.put("ClusterName", Instance.getClusterName());
        taskinfo.put("AppIds", Instance.getAppIds());
        taskinfo.put("DeployedAppIds", Instance.getDeployedAppIds());
        // putAll runs last, so a status key equal to one of the four instance keys overwrites it.
        // LinkedHashMap keeps insertion order, so the JSON lists the instance fields first, and
        // the true argument asks fastjson for pretty-formatted output.
        taskinfo.putAll(status);
        this.getModel().setValue("taskinfo", JSON.toJSONString(taskinfo, true));
    }
}
