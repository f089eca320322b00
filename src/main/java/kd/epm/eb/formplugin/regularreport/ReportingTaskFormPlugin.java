/*
 * Drives the edit form of a periodic reporting task. It narrows each lookup picker to the task's
 * model and business model. It fills the report entry from the chosen submission scheme and
 * supports opening as a copy of an existing task. After a successful save it tells the parent list
 * to refresh. On open, beforeBindData stores the model id and loads any copy source. The
 * "importtpl" operation fills the entry, either directly or after a Yes in confirmCallBack.
 * afterDoOperation writes a page-cache flag that beforeClosed hands back to the parent.
 */
package kd.epm.eb.formplugin.regularreport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.regularreport.dao.EbReportingTaskDao;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 定期报送单据插件
 *
 */
public class ReportingTaskFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call for the form's messages.
     */
    private static final String EPM_EB_FORMPLUGIN = "epm-eb-formplugin";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All five pickers send their selection event to beforeF7Select, which branches on the
        // property name.
        BasedataEdit dataType = (BasedataEdit)getView().getControl("datatype");
        dataType.addBeforeF7SelectListener(this);

        BasedataEdit version = (BasedataEdit)getView().getControl("version");
        version.addBeforeF7SelectListener(this);

        BasedataEdit bizmodel = (BasedataEdit)getView().getControl("bizmodel");
        bizmodel.addBeforeF7SelectListener(this);

        BasedataEdit scheme = (BasedataEdit)getView().getControl("scheme");
        scheme.addBeforeF7SelectListener(this);

        BasedataEdit template = (BasedataEdit)getView().getControl("basedatafield");
        template.addBeforeF7SelectListener(this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The refill runs only on a Yes to the "importtpl" confirm; No leaves the existing entry
        // rows as they are.
        if ("importtpl".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            batchCreateNewEntry();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        long modelId = getModelId();

        // This model filter is applied only in the else branch at the end; the datatype and
        // version pickers open a member picker instead and never use it.
        QFilter qFilter = new QFilter("model", "=", modelId);

        String dimNumber = null;

        Map<Long, Integer> dimMemRangeMap = new HashMap(16);

        String key = evt.getProperty().getName();
        // Schemes are limited to enabled ones of the selected business model whose datasource is
        // "regularreport"; with no business model the picker is cancelled after a tip.
        if ("scheme".equals(key)) { //方案
            DynamicObject bizModel = (DynamicObject) getModel().getValue("bizmodel");
            if (null == bizModel) {
                getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "RpaSchemeEditPlugin_3", EPM_EB_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilter.and("status", "=", RpaConstants.Status.ENABLE.getValue());
            qFilter.and("bizmodel", "=", bizModel.getLong("id"));
            qFilter.and("datasource", "=", "regularreport");
        } else if ("basedatafield".equals(key)) { //模板
            DynamicObject bizModel = (DynamicObject) getModel().getValue("bizmodel");
            if (null == bizModel) {
                getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "RpaSchemeEditPlugin_3", EPM_EB_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Templates are limited to the datasets of the selected business model and to the
            // EBFIX template type.
            List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModel.getLong("id"));
            qFilter.and(new QFilter("dataset", "in", dataSetIds));
            qFilter.and("templatetype", "=", BgTemplateTypeEnum.EBFIX.getNumber());

            // Hands the model id to the picker form as a custom parameter.
            evt.getFormShowParameter().setCustomParam("analysis.modelId", modelId);

            //排除分录中已添加的模板
            DynamicObjectCollection reportEntry = getModel().getEntryEntity("reportentry");
            // Ids of templates already in the entry are excluded, so one template cannot be picked
            // twice; with an empty entry no "not in" filter is added.
            List<Long> listRowIds = reportEntry.stream().map(r -> r.getLong("basedatafield.id")).collect(Collectors.toList());
            List<Long> noPermIds = new ArrayList<>(8);
            noPermIds.addAll(listRowIds);
            if (!CollectionUtils.isEmpty(noPermIds)) {
                qFilter.and(new QFilter("id", "not in", noPermIds));
            }
        } else if ("datatype".equals(key)) {
            // For datatype and version the picker shows members of the matching system dimension
            // rather than filtered base data.
            dimNumber = SysDimensionEnum.DataType.getNumber();
        } else if ("version".equals(key)) {
            dimNumber = SysDimensionEnum.Version.getNumber();
        }

        // dimNumber is set only for datatype and version; scheme and template get their filters
        // above, and bizmodel gets only the model filter.
        if (dimNumber != null) {
            Object bizModelObj = getModel().getValue("bizmodel");

            if (bizModelObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "RpaSchemeEditPlugin_3", EPM_EB_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            long bizModelId = ((DynamicObject)bizModelObj).getLong("id");
            // Opens a single-select member picker on the dimension of this model, scoped to the
            // selected business model, with views enabled.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setEnableView(true);
            f7Param.addSelectRange(dimMemRangeMap);
            NewF7Utils.openF7(evt, f7Param);
        } else {
            evt.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The number is locked when the form opens for edit, so an existing task keeps its code.
        if (OperationStatus.EDIT.equals(formShowParameter.getStatus())) {
            getView().setEnable(false, new String[] {"number"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The model id arrives as a String custom parameter. It is cached under "model" and
        // written to the data model before any copy is applied.
        String modelId = (String)formShowParameter.getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("model", modelId);
        model.setValue("model", modelId);

        Object operation = formShowParameter.getCustomParam("operation");
        // For a copy, the selected task is loaded and cloned, and the clone becomes the new data.
        // For example, a source numbered "RT001" gives a copy numbered "COPY_RT001" with enable
        // set to '0'.
        if ("copy".equals( operation )){
            Object selectedRowId = formShowParameter.getCustomParam("selectedRowId");
            if(selectedRowId == null){
                return;
            }

            DynamicObject dynamicObject = EbReportingTaskDao.getInstance().loadSingle((Long)selectedRowId);
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject clone = (DynamicObject)cloneUtils.clone(dynamicObject);// 克隆对象

            clone.set("number", "COPY_"+ dynamicObject.getString("number"));//数据编码
            clone.set("enable", '0');//新增取消启用
            model.createNewData(clone);
        }

        // Resets the change flag, so values set while binding, including a copy, do not count as
        // user edits.
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Scheme, data type, version and entry templates are all filtered by the business model,
        // so changing it clears them.
        if ("bizmodel".equals(e.getProperty().getName())) {
            this.getModel().setValue("scheme", "");
            this.getModel().setValue("datatype", "");
            this.getModel().setValue("version", "");
            this.getModel().deleteEntryData("reportentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("importtpl".equals(operateKey)) {
            // With existing rows the user is asked first and the fill is deferred to
            // confirmCallBack; with an empty entry it runs at once.
            if (getModel().getEntryRowCount("reportentry") > 0) {
                getView().showConfirm(ResManager.loadKDString("是否清空报表并根据报送方案自动填充？", "BGMD-C-264821", EPM_EB_FORMPLUGIN),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("importtpl", this));
                return;
            }
            this.batchCreateNewEntry();
        }
    }

    /**
     * 批量新增
     */
    private void batchCreateNewEntry() {
        // Needs a scheme. The scheme is checked before the entry is cleared, so with no scheme
        // selected the existing rows survive and only a tip is shown.
        IDataModel model = this.getModel();
        DynamicObject scheme =  (DynamicObject) this.getModel().getValue("scheme");
        if (scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择报送方案。", "ReportingTaskFormPlugin_0", EPM_EB_FORMPLUGIN, new Object[0]));
            return;
        }
        model.deleteEntryData("reportentry");
        Long id = (Long) scheme.getPkValue();
        // Integration sheets of the scheme are read in ascending order, and that order becomes the
        // row order of the entry.
        DynamicObjectCollection collection = RpaIntegrationSheetDao.getInstance().queryByIdAndAsc(id);
        if (!collection.isEmpty()) {
            // Rows are created on a cleared entry, so row i matches sheet i. For example, three
            // sheets give rows 0, 1 and 2, each holding that sheet's template.
            this.getModel().batchCreateNewEntryRow("reportentry", collection.size());
            for (int i = 0; i < collection.size(); i++) {
                this.getModel().setValue("basedatafield", collection.get(i).get("template"), i);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a Save whose validation succeeded locks the number and sets the refresh flag;
        // failed saves and other operations leave both as they were.
        if (args.getOperationResult() != null) {
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if (args.getSource() instanceof Save && isSuccess) {
                getView().setEnable(Boolean.FALSE, new String[] {"number"});
                getPageCache().put("NEED_REFRESHLIST", "true");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns "true" when a save succeeded during this session; otherwise the flag was never
        // put and the cache gives back its missing-key value.
        this.getView().returnDataToParent(getPageCache().get("NEED_REFRESHLIST"));
    }

}
