/*
 * Opens, shows, hides and refreshes a period distribution form that sits either in the parent
 * report's "perioddistributionpanel" container or floats beside it, keyed by process id. open
 * builds the show parameters and stores the resulting page id in the parent's page cache under
 * "perioddistribution_page_id", which tabSelected later reads to find the child view. Per-process
 * sign markers, page contexts and the "CURRENT_PROCESS_ID" entry live in the child view's page
 * cache; closeTab removes them, while tabSelected and changeUnit read them to decide whether to
 * show, hide or refresh the panel. changeUnit rescales the cached context through resetValue and
 * then setUnitValue before handing it to switchProcess, which invokes the child's "switchprocess"
 * operation and pushes the result to the client.
 */
package kd.epm.eb.formplugin.perioddistribution.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisScaleAndUnitUtils;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.perioddistribution.domain.v2.MetricScaleUnitPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisOpenPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PeriodDistributionHelper {

    /**
     * A process id on the pojo's page context, when there is one, wins over the pojo's own id, and
     * the page id is built from that id. Floating mode adds a "_float" suffix, so a floating page
     * and an in-panel page for the same process get different ids. The whole pojo goes into the
     * custom params. The close callback routes to BgTaskExecutePlugin with the key
     * "perioddistribution". The parameter is returned after showForm, so the caller sees the final
     * page id.
     */
    public static FormShowParameter open(IFormView formView,  PeriodDisOpenPojo periodDisOpenPojo) {
        Long processIdLong = periodDisOpenPojo.getProcessIdLong();
        PeriodDisPageContext periodDisPageContext = periodDisOpenPojo.getPeriodDisPageContext();
        if (periodDisPageContext != null) {
            processIdLong = periodDisPageContext.getProcessIdLong();
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_perioddistribution2");
        formShowParameter.setParentPageId(formView.getPageId());

        // A null flag counts as false, so the in-container branch is the default. The floating
        // branch hides the right panel because the form is shown as a 700x600 floating window
        // anchored right-center.
        if (Boolean.TRUE.equals(periodDisOpenPojo.getFloatBoolean())) {
            formShowParameter.setPageId(PeriodDisUtils.getCacheIdString(processIdLong) + "_float");
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("700px");
            styleCss.setHeight("600px");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
            formShowParameter.getOpenStyle().setNoSwitchFocus(true);
            formView.setVisible(false, "perioddistributionpanel");
        } else {
            formShowParameter.setPageId(PeriodDisUtils.getCacheIdString(processIdLong));
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("perioddistributionpanel");
            formView.setVisible(true, "perioddistributionpanel");
            formShowParameter.setShowTitle(false);
            formShowParameter.setShowClose(false);
            formView.setVisible(true, "perioddistributionpanel");
        }

        KdUtils.setSerializeCustomParam(formShowParameter, periodDisOpenPojo);
        formShowParameter.setCloseCallBack(new CloseCallBack(new BgTaskExecutePlugin(), "perioddistribution"));
        // Recorded before showing, so tabSelected can later resolve this child view by page id
        // from the parent's page cache.
        formView.getPageCache().put("perioddistribution_page_id", formShowParameter.getPageId());
        formView.showForm(formShowParameter);
        return formShowParameter;
    }

    /**
     * Nothing happens when the parent view is null, when the id collection is null or empty, or
     * when no right-panel view exists. Cached state is dropped for each listed id. The panel is
     * hidden only if the process currently shown is one of the closed ids.
     */
    public static void closeTab(IFormView parentFormView, Collection<String> processIdStringCollection) {
        if (parentFormView == null) {
            return;
        }
        if (CollectionUtils.isEmpty(processIdStringCollection)) {
            return;
        }
        IFormView periodDistributionFormView = PeriodDisUtils.getRightPanelFormView(parentFormView);
        if (periodDistributionFormView == null) {
            return;
        }
        IPageCache pageCache = periodDistributionFormView.getPageCache();
        for (String processIdString : processIdStringCollection) {
            // A blank id or "0" is skipped, so "0" never counts as a real process here.
            if (StringUtils.isBlank(processIdString) || "0".equals(processIdString)) {
                continue;
            }
            PeriodDisUtils.removeProcessIdSign(pageCache, processIdString);
            PeriodDisUtils.removePeriodDisPageContext(pageCache, processIdString);
        }

        // With no current process recorded, the panel's visibility is left unchanged.
        String currentProcessIdString = CacheUtils.get(pageCache, "CURRENT_PROCESS_ID");
        if (StringUtils.isBlank(currentProcessIdString)) {
            return;
        }
        if (!processIdStringCollection.contains(currentProcessIdString)) {
            return;
        }
        // Clearing the current id and "click_sign" means a later tabSelected for this process will
        // not take the "same process" shortcut and will check the sign and context again.
        CacheUtils.remove(pageCache, "CURRENT_PROCESS_ID");
        CacheUtils.remove(pageCache, "click_sign");
        parentFormView.setVisible(false, "perioddistributionpanel");
    }

    /**
     * The child view is found through the page id that open cached, not through
     * getRightPanelFormView as in closeTab and changeUnit. If the report's process is already the
     * current one, the panel is only made visible, with no switch. If the process has no sign or
     * no cached context, the panel is hidden. Otherwise the panel is shown and the child switches
     * to that context.
     */
    public static void tabSelected(AbstractFormPlugin abstractFormPlugin, AbstractReportPlugin reportProcessPlugin) {
        String currentShowPageIdString = abstractFormPlugin.getPageCache().get("perioddistribution_page_id");
        IFormView periodDistributionFormView = PeriodDisUtils.getByPageIdFormView(abstractFormPlugin.getView(), currentShowPageIdString);
        if (periodDistributionFormView == null) {
            return;
        }

        String processIdString = ObjUtils.getString(reportProcessPlugin.getProcessId());
        if (StringUtils.isBlank(processIdString)) {
            return;
        }
        String currentProcessIdString = CacheUtils.get(periodDistributionFormView.getPageCache(), "CURRENT_PROCESS_ID");
        if (processIdString.equals(currentProcessIdString)) {
            abstractFormPlugin.getView().setVisible(true, "perioddistributionpanel");
            return;
        }
        if (!PeriodDisUtils.containProcessIdSign(periodDistributionFormView.getPageCache(), processIdString)) {
            abstractFormPlugin.getView().setVisible(false, "perioddistributionpanel");
            return;
        }
        PeriodDisPageContext periodDisPageContext =
                PeriodDisUtils.getPeriodDisPageContext(periodDistributionFormView.getPageCache(), processIdString);
        if (periodDisPageContext == null) {
            abstractFormPlugin.getView().setVisible(false, "perioddistributionpanel");
            return;
        }
        abstractFormPlugin.getView().setVisible(true, "perioddistributionpanel");
        switchProcess(abstractFormPlugin.getView(), periodDistributionFormView, periodDisPageContext);
    }

    /**
     * Acts only when the parent is an AbstractFormPlugin with a view, the unit string is not
     * blank, a right-panel view exists, and the report's process is both the current process and
     * signed in the child's cache with a context. A null unit on the context counts as 0. An
     * unchanged unit is a no-op, which avoids a needless round trip and log entry.
     */
    public static void changeUnit(IFormPlugin parentPlugin, AbstractReportPlugin abstractReportPlugin, String unitString) {
        if (!(parentPlugin instanceof AbstractFormPlugin)) {
            return;
        }
        IFormView parentFormView = ((AbstractFormPlugin) parentPlugin).getView();
        if (parentFormView == null) {
            return;
        }

        if (StringUtils.isBlank(unitString)) {
            return;
        }
        IFormView periodDistributionFormView = PeriodDisUtils.getRightPanelFormView(parentFormView);
        if (periodDistributionFormView == null) {
            return;
        }
        String processIdString = ObjUtils.getString(abstractReportPlugin.getProcessId());
        if (StringUtils.isBlank(processIdString)) {
            return;
        }
        String currentProcessIdString = CacheUtils.get(periodDistributionFormView.getPageCache(), "CURRENT_PROCESS_ID");
        if (StringUtils.isBlank(currentProcessIdString)) {
            return;
        }

        if (!processIdString.equals(currentProcessIdString)) {
            return;
        }
        if (!PeriodDisUtils.containProcessIdSign(periodDistributionFormView.getPageCache(),  processIdString)) {
            return;
        }
        PeriodDisPageContext periodDisPageContext =
                PeriodDisUtils.getPeriodDisPageContext(periodDistributionFormView.getPageCache(), processIdString);
        if (periodDisPageContext == null) {
            return;
        }
        int unitInt = Convert.toInt(unitString);
        Integer unitInteger = periodDisPageContext.getUnitInteger();
        if (unitInteger == null) {
            unitInteger = 0;
        }
        if (unitInt == unitInteger) {
            return;
        }

        // Order matters: resetValue must run while the context still holds the old unit, so values
        // are first scaled back by the old exponent and then divided by the new one. If
        // getCurrentUnitInt gives 4 for the old unit and 3 for the new one, a shown 1.5 becomes
        // 15000 and then 15.000000000000000.
        resetValue(periodDisPageContext);
        periodDisPageContext.setUnitInteger(unitInt);
        setUnitValue(periodDisPageContext);

        switchProcess(parentFormView, periodDistributionFormView, periodDisPageContext);
    }

    /**
     * Applies the two-argument overload to each non-leaf pojo, using the context's unit and metric
     * scale map. The unit is unboxed here, so the context must already hold a unit.
     */
    public static void setUnitValue(PeriodDisPageContext periodDisPageContext) {
        int unitInt = periodDisPageContext.getUnitInteger();
        for (PeriodDisNotLeafPojo periodDisNotLeafPojo : periodDisPageContext.getPeriodDisNotLeafPojoList()) {
            setUnitValue(unitInt, periodDisPageContext.getMetricScaleUnitPojoMap(), periodDisNotLeafPojo);
        }
    }

    /**
     * The exponent comes from PeriodDisScaleAndUnitUtils.getCurrentUnitInt for this pojo, and 0
     * leaves every value untouched. The non-leaf value, each leaf's origin value and each leaf's
     * value are divided by 10^exponent at scale 15 with HALF_UP. Null and zero values are skipped.
     * For example, 12345 with exponent 4 becomes 1.234500000000000.
     */
    public static void setUnitValue(int unitInt, Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap,
                                    PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        BigDecimal notLeafValueBigDecimal = periodDisNotLeafPojo.getValueBigDecimal();
        int currentUnitInt = PeriodDisScaleAndUnitUtils.getCurrentUnitInt(metricScaleUnitPojoMap,
                unitInt, periodDisNotLeafPojo);
        if (currentUnitInt == 0) {
            return;
        }
        // BigDecimal.pow throws ArithmeticException for a negative exponent, so getCurrentUnitInt
        // must return zero or more whenever it is nonzero.
        BigDecimal powBigDecimal =  BigDecimal.TEN.pow(currentUnitInt);
        if (notLeafValueBigDecimal != null && notLeafValueBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
            periodDisNotLeafPojo.setValueBigDecimal(notLeafValueBigDecimal.divide(powBigDecimal, 15, RoundingMode.HALF_UP));
        }

        for (PeriodDisLeafPojo periodDisLeafPojo : periodDisNotLeafPojo.getPeriodDisLeafPojoList()) {
            BigDecimal leafOriginValueBigDecimal = periodDisLeafPojo.getOriginValueBigDecimal();
            if (leafOriginValueBigDecimal != null && leafOriginValueBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                periodDisLeafPojo.setOriginValueBigDecimal(leafOriginValueBigDecimal.divide(powBigDecimal, 15, RoundingMode.HALF_UP));
            }
            BigDecimal leafValueBigDecimal = periodDisLeafPojo.getValueBigDecimal();
            if (leafValueBigDecimal != null && leafValueBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                periodDisLeafPojo.setValueBigDecimal(leafValueBigDecimal.divide(powBigDecimal, 15, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Undoes setUnitValue for the context's current unit by multiplying the same three kinds of
     * value by 10^exponent. Pojos whose exponent is 0, and null or zero values, are skipped.
     * Multiplication is exact, so a value comes back to within the 15-place rounding of the
     * earlier division.
     */
    public static void resetValue(PeriodDisPageContext periodDisPageContext) {
        // an unset unit counts as 0, as in changeUnit
        int unitInteger = periodDisPageContext.getUnitInteger() == null ? 0 : periodDisPageContext.getUnitInteger();
        for (PeriodDisNotLeafPojo periodDisNotLeafPojo : periodDisPageContext.getPeriodDisNotLeafPojoList()) {
            int currentUnitInt = PeriodDisScaleAndUnitUtils.getCurrentUnitInt(periodDisPageContext.getMetricScaleUnitPojoMap(),
                    unitInteger, periodDisNotLeafPojo);
            if (currentUnitInt == 0) {
                continue;
            }
            BigDecimal powBigDecimal = BigDecimal.TEN.pow(currentUnitInt);

            BigDecimal notLeafValueBigDecimal = periodDisNotLeafPojo.getValueBigDecimal();
            if (notLeafValueBigDecimal != null && BigDecimal.ZERO.compareTo(notLeafValueBigDecimal) != 0) {
                periodDisNotLeafPojo.setValueBigDecimal(notLeafValueBigDecimal.multiply(powBigDecimal));
            }

            for (PeriodDisLeafPojo periodDisLeafPojo : periodDisNotLeafPojo.getPeriodDisLeafPojoList()) {
                BigDecimal originValueBigDecimal = periodDisLeafPojo.getOriginValueBigDecimal();
                if (originValueBigDecimal != null && BigDecimal.ZERO.compareTo(originValueBigDecimal) != 0) {
                    periodDisLeafPojo.setOriginValueBigDecimal(originValueBigDecimal.multiply(powBigDecimal));
                }

                BigDecimal leafValueBigDecimal = periodDisLeafPojo.getValueBigDecimal();
                if (leafValueBigDecimal != null && BigDecimal.ZERO.compareTo(leafValueBigDecimal) != 0) {
                    periodDisLeafPojo.setValueBigDecimal(leafValueBigDecimal.multiply(powBigDecimal));
                }
            }
        }
    }

    /**
     * Wraps the context in a fresh open pojo that has only the context set, and byte-serializes it
     * into an OperateOption variable keyed by the pojo's class name. It then runs the child's
     * "switchprocess" operation and sends the child's form actions through the parent so the
     * client refreshes. Each call also writes a log entry through PeriodDisUtils.writeLog.
     */
    public static void switchProcess(IFormView parentFormView, IFormView panelFormView, PeriodDisPageContext periodDisPageContext) {
        PeriodDisOpenPojo periodDisOpenPojo = new PeriodDisOpenPojo();
        periodDisOpenPojo.setPeriodDisPageContext(periodDisPageContext);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(periodDisOpenPojo.getClass().getName(), ObjectSerialUtil.toByteSerialized(periodDisOpenPojo));
        panelFormView.invokeOperation("switchprocess", operateOption);
        parentFormView.sendFormAction(panelFormView);

        PeriodDisUtils.writeLog("perioddistribution",
                new MultiLangEnumBridge("期间变动", "PeriodDistributionCommand_1", "epm-eb-formplugin"),
                parentFormView);
    }

    /**
     * Non-floating right-panel views are delegated to switchProcessInRight, which also makes the
     * panel visible. A floating view is switched without touching the panel, which open hid for
     * floating mode. The caller's pojo is passed as is, and no log entry is written, unlike
     * switchProcess.
     */
    public static void switchProcessInCurrent(IFormView parentView,  PeriodDisOpenPojo periodDisOpenPojo) {
        IFormView currentPeriodDistributionFormView = PeriodDisUtils.getRightPanelFormView(parentView);
        if (currentPeriodDistributionFormView == null) {
            return;
        }
        if (!PeriodDisUtils.isFloatBoolean(currentPeriodDistributionFormView)) {
            switchProcessInRight(parentView, periodDisOpenPojo);
            return;
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(periodDisOpenPojo.getClass().getName(), ObjectSerialUtil.toByteSerialized(periodDisOpenPojo));
        currentPeriodDistributionFormView.invokeOperation("switchprocess", operateOption);
        parentView.sendFormAction(currentPeriodDistributionFormView);
    }

    /**
     * Makes the panel visible first, then invokes "switchprocess" on the right-panel view with the
     * serialized pojo and sends its actions through the parent. Nothing happens when no
     * right-panel view exists.
     */
    public static void switchProcessInRight(IFormView parentView, PeriodDisOpenPojo periodDisOpenPojo) {
        IFormView currentPeriodDistributionFormView = PeriodDisUtils.getRightPanelFormView(parentView);
        if (currentPeriodDistributionFormView == null) {
            return;
        }
        parentView.setVisible(true, "perioddistributionpanel");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(periodDisOpenPojo.getClass().getName(), ObjectSerialUtil.toByteSerialized(periodDisOpenPojo));
        currentPeriodDistributionFormView.invokeOperation("switchprocess", operateOption);
        parentView.sendFormAction(currentPeriodDistributionFormView);
    }

    /**
     * Starts from a period distribution view, climbs to its parent, and switches that parent's
     * right-panel view to the given pojo. The form actions for both the parent and the right-panel
     * view are sent through the starting view.
     */
    public static void beforeClosedSwitchProcessInRight(IFormView currentPeriodDistributionFormView,  PeriodDisOpenPojo periodDisOpenPojo) {
        IFormView parentView = currentPeriodDistributionFormView.getParentView();
        IFormView rightPeriodDistributionFormView = PeriodDisUtils.getRightPanelFormView(parentView);
        if (rightPeriodDistributionFormView == null) {
            return;
        }
        parentView.setVisible(true, "perioddistributionpanel");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(periodDisOpenPojo.getClass().getName(), ObjectSerialUtil.toByteSerialized(periodDisOpenPojo));
        rightPeriodDistributionFormView.invokeOperation("switchprocess", operateOption);
        currentPeriodDistributionFormView.sendFormAction(parentView);
        currentPeriodDistributionFormView.sendFormAction(rightPeriodDistributionFormView);
    }
}
