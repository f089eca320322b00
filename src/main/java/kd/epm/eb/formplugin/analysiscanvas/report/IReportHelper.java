/*
 * Opens or refreshes an embedded spread page for each "report" custom item of an analysis canvas,
 * and collects their edited cells before a calculation. build passes each report page the filter
 * values taken from the "select" items. beforeCalc later reads changed cells from those pages'
 * report plugins back into each item's model. Both methods continue past a failing item and show
 * all collected error messages in one message.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasReportPlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class IReportHelper {

    private static final Log log = LogFactory.getLog(IReportHelper.class);

    public static void build(List<CustomItem> itemList, IFormView formView) {
        if (CollectionUtils.isEmpty(itemList)){
            return;
        }

        List<String> errMsgList = new ArrayList<>(16);

        // Filter items are taken once and shared by every report item in the loop below.
        List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        reportItemList.forEach(item -> {
            try {
                loadReport(item, filterItemList, formView);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errMsgList.add(e.getMessage());
            }
        });

        if (CollectionUtils.isNotEmpty(errMsgList)) {
            formView.showMessage(String.join("\n", errMsgList));
        }
    }

    /**
     * The sub-page id is the prefix plus the item id: "designspread" when the page cache's
     * designMode is "true", otherwise "spread". An existing page is reused by overwriting its
     * custom params and reloading its plugin. Otherwise a new eb_analysis_spread page is shown in
     * the customcontrolap container.
     */
    public static void loadReport(CustomItem reportItem,
                                  List<CustomItem> filterItemList,
                                  IFormView formView) {
         String prefix = "spread";
         String designMode = formView.getPageCache().get("designMode");
        if(Boolean.TRUE.toString().equals(designMode)) {
             prefix = "designspread";
        }
        String elementId = prefix + reportItem.getId();
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(reportItem.getId(), filterItemList);
        IFormView subFormView = formView.getView(elementId);
        if (subFormView != null) {
            // 重用子页面时，确保每次切换页面更新参数，以及重新再次打开之前的页面时，可以重新加载
            AnalysisCanvasReportPlugin analysisCanvasReportPlugin = getAnalysisCanvasReportPlugin(subFormView);
            // A reused page without an AnalysisCanvasReportPlugin is left unchanged.
            if (analysisCanvasReportPlugin == null) {
                return;
            }
            subFormView.getFormShowParameter().getCustomParams().put("item", JSON.toJSONString(reportItem));
            subFormView.getFormShowParameter().getCustomParams().put("filterDim", filterDim);
            subFormView.getFormShowParameter().getCustomParams().put("calcType", formView.getPageCache().get("calcType"));
            subFormView.getFormShowParameter().getCustomParams().put("designMode",designMode);
            analysisCanvasReportPlugin.loadReport();
            // Sends the actions produced by the reload to the client for the sub-page.
            formView.sendFormAction(subFormView);
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eb_analysis_spread");
            parameter.setShowTitle(true);
            parameter.setPageId(elementId);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("customcontrolap");
            Map<String, String> customParams = new HashMap<>(8);
            customParams.put("elementId", elementId);
            customParams.put("onlyOne", "false");
            parameter.getOpenStyle().setCustParam(customParams);
            parameter.setCustomParam("item", JSON.toJSONString(reportItem));
            parameter.setCustomParam("filterDim", filterDim);
            // boxId is passed only when the page is first opened; the reuse branch above does not
            // overwrite it.
            parameter.setCustomParam("boxId", formView.getPageCache().get("usedBoxId"));
            parameter.setCustomParam("calcType", formView.getPageCache().get("calcType"));
            parameter.setCustomParam("designMode", designMode);
            formView.showForm(parameter);
        }
     }

    /**
     * Looks up pages only under the "spread" prefix. Items with no such page, or whose page has no
     * analysis report plugin, are skipped without an error.
     */
    public static void beforeCalc(List<CustomItem> itemList, IFormView formView) {
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }

        List<String> errMsgList = new ArrayList<>(16);

        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        reportItemList.forEach(item -> {
            try {
                IFormView subFormView = formView.getView("spread" + item.getId());
                if (subFormView == null) {
                    return;
                }
                AnalysisCanvasReportPlugin analysisCanvasReportPlugin = getAnalysisCanvasReportPlugin(subFormView);
                if (analysisCanvasReportPlugin == null) {
                    return;
                }

                AbstractReportPlugin reportPlugin = analysisCanvasReportPlugin.getReportPlugin();
                // The cast requires the report plugin to implement IAnalysisReportProcess.
                // Otherwise the exception is caught below and its message is shown.
                List<Map<String, Object>> changeCell = ((IAnalysisReportProcess) reportPlugin).getChangeCell();

                ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
                reportModel.setChangeCells(changeCell);

                // Stores the model, now carrying the changed cells, back on the item.
                ModelHelper.updateModel(item, reportModel);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errMsgList.add(e.getMessage());
            }
        });

        if (CollectionUtils.isNotEmpty(errMsgList)) {
            formView.showMessage(String.join("\n", errMsgList));
        }

    }

    /**
     * Returns the first registered plugin that is an AnalysisCanvasReportPlugin, or null when
     * there is none or the plugin list is empty.
     */
    private static AnalysisCanvasReportPlugin getAnalysisCanvasReportPlugin(IFormView subFormView) {
        List<IFormPlugin> plugIns = subFormView.getService(FormViewPluginProxy.class).getPlugIns();

        if (CollectionUtils.isEmpty(plugIns)) {
            return null;
        }

        AnalysisCanvasReportPlugin analysisCanvasReportPlugin = null;
        for (IFormPlugin plugIn : plugIns) {
            if (plugIn instanceof AnalysisCanvasReportPlugin) {
                analysisCanvasReportPlugin = (AnalysisCanvasReportPlugin) plugIn;
                break;
            }
        }
        return analysisCanvasReportPlugin;
    }

    public static Pair<ITemplateModel, String> getTemplateModel(String tempId) {

        return TemplateModelHelper.getTemplateModel(tempId);

    }
}
