/*
 * Asks the BOS form service to run a batch of actions against another page, identified by pageId.
 * The resulting client actions are then forwarded to that page through the invoking view.
 * Instances are created per call through getInstance and keep only the invoking view.
 */
package kd.epm.eb.formplugin.regularreport.cellmapping;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.DispatchServiceHelper;

public class EbActionInvoker {

    private static final Log logger = LogFactory.getLog(EbActionInvoker.class);

    /**
     * The view that owns the target page. The sub view is looked up through it, and the actions
     * are sent through it.
     */
    private IFormView invokeView;

    /**
     * A new instance is returned on each call. Nothing is cached or shared between invocations.
     */
    public static EbActionInvoker getInstance(IFormView invokeView) {
        return new EbActionInvoker(invokeView);
    }

    private EbActionInvoker(IFormView invokeView) {
        this.invokeView = invokeView;
    }

    /**
     * @param invokePageId 被调用的pageId
     * @param params       被调用action的参数
     * @throws KDBizException kd业务异常
     */

    public void innerBatInvoke(String invokePageId, String params) throws KDBizException {
        // A blank pageId is rejected before any service call is made.
        if (StringUtils.isBlank(invokePageId)) {
            String msg = String.format("invoke inner bat check, pageId is blank. pageId: %s",
                    invokePageId);
            logger.error(msg);
            throw new KDBizException(msg);
        }
        try {


            logger.info("invoke inner bat, params：{}", params);
            // The service returns a JSON string, which is parsed below as a list of action maps.
            String result = (String) DispatchServiceHelper.invokeBOSService(
                    "FormService", "batchInvokeAction",
                    new Object[]{invokePageId, params});
            logger.info("invoke inner bat, result：{}", result);

            // Null when the invoking view cannot find a view for invokePageId. In that case the
            // service call has still run, but nothing is forwarded.
            AbstractFormView subView = (AbstractFormView) invokeView.getView(invokePageId);

            // 子页面的 action
            List<Map<String, Object>> acts =
                    JSONObject
                            .parseObject(result, new TypeReference<List<Map<String, Object>>>() {
                            });

            // The sendDynamicFormAction wrapper is only built when there is at least one action
            // and the target view exists.
            if (!acts.isEmpty() && subView != null) {
                Map<String, Object> arg = new HashMap<>(3);
                arg.put("pageId", invokePageId);
                arg.put("actions", acts);
                subView.getClientProxy().addAction("sendDynamicFormAction", arg);
                // The actions are queued on the sub view's client proxy, and the invoking view
                // then sends that sub view's form actions.
                invokeView.sendFormAction(subView);
            }
        } catch (Exception e) {
            // Any failure in the call, the parsing or the dispatch is logged with its params and
            // rethrown as a KDBizException with a generic localized message. The original
            // exception is not attached to it.
            String errMsg = ResManager.loadKDString("操作失败，请联系管理员。",
                    "DiffAnalyzePlugin_47",
                    "epm-eb-formplugin",
                    new Object[0]);
            logger.error(String.format("invoke inner bat fail, params:%s, errMsg:%s", params, e));
            throw new KDBizException(errMsg);
        }
    }

}
