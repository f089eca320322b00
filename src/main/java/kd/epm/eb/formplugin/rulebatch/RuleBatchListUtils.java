/*
 * Opens the rule batch plan list (form eb_rulebatch) as a main tab of the given view, with the
 * caller's close callback. The page context goes along as JSON under its class name, which
 * RuleBatchListPlugin.afterCreateNewData reads back.
 */
package kd.epm.eb.formplugin.rulebatch;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.xk.XKMerge;

/**
 * <p>打开规则方案列表</p>
 **/
public class RuleBatchListUtils {



    public static void open(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo, CloseCallBack closeCallBack) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("eb_rulebatch");
        // The page id joins form id, model id, an underscore and the parent page id; for example,
        // model 100 and page p1 give eb_rulebatch100_p1.
        listShowParameter.setPageId(listShowParameter.getBillFormId() + ruleBatchListPageContextPojo.getModelIdLong() + "_" +  formView.getPageId());
        // 设置主页面选项卡
        XKMerge.setMainNewTabPage(formView, listShowParameter, formView.getFormShowParameter().getAppId());
        listShowParameter.setCloseCallBack(closeCallBack);

        listShowParameter.setCustomParam(RuleBatchListPageContextPojo.class.getName(), JsonUtils.getJsonString(ruleBatchListPageContextPojo));

        formView.showForm(listShowParameter);
    }




}
