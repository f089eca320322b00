package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Central approval of bills: the outcome of an operation on several bills. */
public class CentralAppBillService {

    private static final CentralAppBillService INSTANCE = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the outcome of the operation: what succeeded (by kind, e.g. "已撤销") and what failed
     * (the reports -> why). Without failures a success tip; else the result page
     * eb_operationresult, whose closing comes back to the plug-in pluginName as "operationresult".
     */
    public void showOperationResult(String opName, Map<String, Set<String>> successInfos, Map<String, String> errMessages, IFormView view,
            String pluginName) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Set<String>> success : successInfos.entrySet()) {
            lines.add(success.getKey() + "：" + String.join("、", success.getValue()));
        }
        if (errMessages.isEmpty()) {
            view.showSuccessNotification(lines.isEmpty() ? ResManager.loadResFormat("%1成功。", "CentralAppBillService_0", "epm-eb-business", opName)
                    : String.join("\n", lines));
            return;
        }
        for (Map.Entry<String, String> error : errMessages.entrySet()) {
            lines.add(error.getKey() + "：" + error.getValue());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", ResManager.loadResFormat("%1结果", "CentralAppBillService_1", "epm-eb-business", opName));
        parameter.setCustomParam("success", successInfos.size());
        parameter.setCustomParam("failed", errMessages.size());
        parameter.setCustomParam("details", String.join("\n", lines));
        if (pluginName != null) {
            parameter.setCloseCallBack(new CloseCallBack(pluginName, "operationresult"));
        }
        view.showForm(parameter);
    }
}
