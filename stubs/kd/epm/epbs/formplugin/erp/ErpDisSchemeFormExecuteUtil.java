// Stand-in for the suite's shared services: runs the distribution of schemes from a form and shows its result.
package kd.epm.epbs.formplugin.erp;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.erp.task.McSchemeExecuteTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class ErpDisSchemeFormExecuteUtil {
    /** Starts the distribution job of the schemes; its close goes to the callback. */
    public static void execute(List<Long> schemeIds, IFormView view, CloseCallBack closeCallBack) {
        new RealTimeJobBuilder().setShowClose(true)
                .setJobTitle("Distribute")
                .setTaskClassName(McSchemeExecuteTask.class.getName())
                .addCustomParams("schemeList", schemeIds)
                .showForm(view, closeCallBack);
    }

    /**
     * Shows the result the distribution job closed with: its "taskinfo" (JSON) holds the task's
     * data (JSON) with "success" and "message".
     */
    public static void executeCloseCallback(IFormView view, Map<String, Object> returnData) {
        if (returnData == null || returnData.get("taskinfo") == null) {
            return;
        }
        JSONObject taskInfo = JSON.parseObject(String.valueOf(returnData.get("taskinfo")));
        Object data = taskInfo.get("data");
        if (data == null) {
            return;
        }
        JSONObject result = data instanceof JSONObject ? (JSONObject) data : JSON.parseObject(data.toString());
        if (result.getBooleanValue("success")) {
            view.showSuccessNotification(ResManager.loadKDString("分发成功。", "ErpDisSchemeFormExecuteUtil_0", "epm-epbs-formplugin"));
        } else {
            view.showErrorNotification(result.getString("message"));
        }
    }
}
