/*
 * Shows the rows of a budget-adjustment balance check in a grid. When the form's data is created,
 * it reads a JSON list of check records that the caller passes as a custom show parameter, sorts
 * them and writes one entry row per record. It then shows or hides the metric, internal company
 * and group columns based on those records. Most other event overrides only pass through to the
 * base plugin, while handleData hands fuzzy-search events to a shared helper.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.dao.adjust.AdjustCheckBalancePojo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 调整检查余额结果展示
 **/
public class AdjustCheckPlugin extends AbstractFormPlugin
        implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Keys of the form's controls. Most name columns of the "entryentity" grid, and
     * ADJUST_CHECK_BALANCE names both the custom show parameter carrying the JSON and the balance
     * column.
     */
    private final static String LABEL_AP = "labelap";
    private final static String ENTITY = "entity";
    private final static String ACCOUNT = "account";
    private final static String USER_DEFINED_DIM = "userdefineddim";
    private final static String METRIC = "metric";
    private final static String INTERNALCOMPANY = "internalcompany";
    private final static String CONTROL_TYPE = "controltype";
    private final static String GROUP_NAME = "groupname";
    private final static String BEYOND_FLAG = "beyondflag";
    private final static String PERIOD = "period";
    private final static String ADJUST_CHECK_BUDGET = "adjustcheckbudget";
    private final static String ADJUST_CHECK_OCCUPATION = "adjustcheckoccupation";
    private final static String EXECUTE = "execute";
    private final static String ADJUST_CHECK_BALANCE = "adjustcheckbalance";
    private final static String SEQ_NUMBER = "seqnumber";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        Label label = (Label)this.getView().getControl(LABEL_AP);
        label.setText(ResManager.loadKDString("可用预算余额小于0，请重新调整以下维度成员预算数。", "AdjustCheckPlugin_0", "epm-eb-formplugin", new Object[0]));
        // The caller passes the check records as a JSON array string. When it is absent or blank,
        // the list stays empty, so the grid gets no rows and the internal company column is
        // hidden.
        String adjustCheckPojo = (String)this.getView().getFormShowParameter().getCustomParam(ADJUST_CHECK_BALANCE);
        List<AdjustCheckBalancePojo> pojos = new ArrayList<>(16);
        if (StringUtils.isNotBlank(adjustCheckPojo)) {
            pojos = JSON.parseArray(adjustCheckPojo, AdjustCheckBalancePojo.class);
        }

        // Existing rows are cleared first, so the grid holds exactly the parsed records and
        // nothing left over from before.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(pojos)) {
            // Rows are ordered by entity sequence, then by entity, account, custom dimension,
            // metric, internal company and period numbers. For example, two records with equal
            // entity sequence are ordered by their entity numbers next.
            Comparator<AdjustCheckBalancePojo> comparator = Comparator.comparing(AdjustCheckBalancePojo::getEntitySeq)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getEntityNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getAccountNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getCustomDimsLongNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getMetricNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getICNumberByDefault)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getPeriodNumber);
            List<AdjustCheckBalancePojo> result = pojos.stream().sorted(comparator).collect(Collectors.toList());
            boolean hasIC = false;

            for (AdjustCheckBalancePojo pojo : result) {
                // createNewEntryRow returns the zero-based index of the new row, and every
                // setValue below writes to that index.
                int row = this.getModel().createNewEntryRow("entryentity");
                // A record counts as having an internal company only when its IC number is present
                // and is not "ICNone". One such record is enough to show the column.
                if (pojo.getIcNumber() != null && !"ICNone".equals(pojo.getIcNumber())) {
                    hasIC = true;
                }

                // The displayed sequence is one-based, so the row at index 0 shows 1 and the row
                // at index 4 shows 5.
                dataModel.setValue(SEQ_NUMBER, row + 1, row);
                dataModel.setValue(ENTITY, pojo.getEntityName(), row);
                dataModel.setValue(ACCOUNT, pojo.getAccountName(), row);
                dataModel.setValue(USER_DEFINED_DIM, pojo.getCustomDimsName(), row);
                dataModel.setValue(METRIC, pojo.getMetricName(), row);
                dataModel.setValue(INTERNALCOMPANY, pojo.getIcName(), row);
                dataModel.setValue(CONTROL_TYPE, pojo.getControlType(), row);
                dataModel.setValue(GROUP_NAME, pojo.getGroupName(), row);
                dataModel.setValue(BEYOND_FLAG, pojo.getBeyondFlag(), row);
                dataModel.setValue(PERIOD, pojo.getPeriod(), row);
                dataModel.setValue(ADJUST_CHECK_BUDGET, pojo.getAdjustCheckBudget(), row);
                dataModel.setValue(ADJUST_CHECK_OCCUPATION, pojo.getAdjustCheckOccupation(), row);
                dataModel.setValue(EXECUTE, pojo.getExecute(), row);
                dataModel.setValue(ADJUST_CHECK_BALANCE, pojo.getAdjustCheckBalance(), row);
            }

            // The view is refreshed once, after all rows are filled and before the column
            // visibility is adjusted.
            this.getView().updateView();
            // The metric column's visibility is decided from the first record of the list as
            // parsed, before sorting, and that one flag applies to the whole grid.
            if (pojos.get(0).getEbByModel()) {
                this.getView().setVisible(false, new String[]{METRIC});
            }

            // The internal company column is shown when the loop above found at least one real IC
            // number and hidden otherwise.
            this.getView().setVisible(hasIC, new String[]{INTERNALCOMPANY});
            boolean groupExistFlag = false;

            // The group column is hidden unless at least one record has a non-blank group name.
            // The loop stops at the first such record.
            for (AdjustCheckBalancePojo pojo : result) {
                if (StringUtils.isNotBlank(pojo.getGroupName())) {
                    groupExistFlag = true;
                    break;
                }
            }

            if (!groupExistFlag) {
                this.getView().setVisible(false, new String[]{GROUP_NAME});
            }
        } else {
            this.getView().setVisible(false, new String[]{INTERNALCOMPANY});
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        c.getKey();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    /**
     * Fuzzy searches on base-data fields are handed to the shared ControlModelFuzzySearchCommon
     * instance, which rewrites the data carried by the search event.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
