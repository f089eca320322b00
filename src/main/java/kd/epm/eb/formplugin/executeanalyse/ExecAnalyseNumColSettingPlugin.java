/*
 * Backs a dialog that defines one analysis column as a fixed column name plus a set of
 * dimension-to-member pairs. On open it loads a saved definition from eb_execcolentity by the pkId
 * parameter, or falls back to the opener's colName and members parameters. It then fills one grid
 * row per pair. The dimension picker narrows choices to the dataset's control dimensions not
 * already in the grid. Its close callback swaps the first selected row for one row per picked
 * dimension, and the member picker is built per row from that row's dimension. On confirm the
 * column name and a dimension-number-to-member-number map are returned to the parent.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 执行记录分析-列设置
 */
public class ExecAnalyseNumColSettingPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers route through beforeF7Select, and the confirm button routes through click.
        addF7SelectListener(this, "dimension", "dimmember");
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without pkId the grid stays empty and the column name is not filled or locked.
        Object pkId = getView().getFormShowParameter().getCustomParam("pkId");
        if (pkId == null) {
            return;
        }
        Long modelId = ExecuteAnalyseUtil.getInstance().getModelId(getView());
        Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId(getView());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Maps each dimension number to the view id used by this business model, so members below
        // are resolved within the view the business model uses.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        // A saved record takes priority; only when no row matches pkId are the opener's custom
        // parameters used instead.
        DynamicObject execCol = QueryServiceHelper.queryOne("eb_execcolentity", "name,jsondata", new QFilter("id", "=", pkId).toArray());
        String colName;
        String jsonData;
        if (execCol == null) {
            colName = (String) getView().getFormShowParameter().getCustomParam("colName");
            jsonData = (String) getView().getFormShowParameter().getCustomParam("members");
        } else {
            colName = execCol.getString("name");
            jsonData = execCol.getString("jsondata");
        }
        getView().setEnable(false, "colname");
        getModel().setValue("colname", colName);
        if (StringUtils.isEmpty(jsonData)) {
            return;
        }
        // jsonData is a JSON object keyed by dimension number with member numbers as values, e.g.
        // {"Entity":"E01","Metric":"M1"} gives two rows.
        Map<String, String> dataMap = SerializationUtils.fromJsonString(jsonData, Map.class);
        // All rows are created first and then filled by index i in the map's iteration order, so
        // row count always equals map size.
        getModel().batchCreateNewEntryRow("entryentity", dataMap.size());
        int i = 0;
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            String dimNumber = entry.getKey();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            getModel().setValue("dimension", dimension.getId(), i);
            // dimtype is derived from the dimension number, the same way the dimension close
            // callback sets it.
            getModel().setValue("dimtype", ExecuteAnalyseUtil.getInstance().getDimTypeId(dimNumber), i);
            Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), entry.getValue());
            getModel().setValue("dimmember", member.getId(), i);
            i++;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        List<QFilter> qFilters = evt.getCustomQFilters();
        Long modelId = ExecuteAnalyseUtil.getInstance().getModelId(getView());
        // The model filter is added before the switch, so it applies to both pickers and is also
        // passed into the member picker's custom filters.
        qFilters.add(new QFilter("model", "=", modelId));
        switch (name) {
            case "dimension":
                List<Long> controlDimIds = ExecuteAnalyseUtil.getInstance().getControlDimsByDataset(modelId, getView());
                qFilters.add(new QFilter("id", "in", controlDimIds));
                // Excluding dimensions already in the grid keeps each dimension to at most one
                // row.
                qFilters.add(new QFilter("id", "not in", getSelectedDimIds()));
                FormShowParameter formShowParameter = evt.getFormShowParameter();
                // The addDimBack action tells closedCallBack to replace the selected row with the
                // picked dimensions.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "addDimBack"));
                break;
            case "dimmember":
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", evt.getRow());
                // The member picker depends on the dimension already chosen in the same row.
                String dimNumber = rowObj.getString("dimension.number");
                if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    Set<String> metricMemNums = new HashSet<>(3);
                    metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
                    metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
                    metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
                    // For the Metric dimension only members whose datatype is currency,
                    // non-monetary or rate are offered.
                    qFilters.add(new QFilter("datatype", "in", metricMemNums));
                }
                // Opens a single-select member picker with read permission. Root cannot be picked,
                // and view switching by selected member is off. It uses the default view of this
                // dimension for the business model.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                        NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                f7Param.setDatasetId(ExecuteAnalyseUtil.getInstance().getDatasetId(getView()));
                f7Param.setPermType(DimMembPermType.READ);
                f7Param.addCustomFilter(qFilters);
                f7Param.setCanSelectRoot(false);
                f7Param.setSwitchViewBySelMem(false);
                f7Param.setViewId(AdjustHelper.getDimDefaultViewId(modelId, ExecuteAnalyseUtil.getInstance().getBizModelId(getView()), dimNumber));
                NewF7Utils.openF7(evt, f7Param);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A null return means nothing was picked, so the grid is left unchanged.
        if (returnData == null) {
            return;
        }
        if ("addDimBack".equals(actionId)) {
            // 删除当前行
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            getModel().deleteEntryRow("entryentity", selectRows[0]);
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            int[] rows = getModel().batchCreateNewEntryRow("entryentity", listSelectedRows.size());
            for (int i = 0; i < rows.length; i++) {
                ListSelectedRow row = listSelectedRows.get(i);
                getModel().setValue("dimension", row.getPrimaryKeyValue(), rows[i]);
                getModel().setValue("dimtype", ExecuteAnalyseUtil.getInstance().getDimTypeId(row.getNumber()), rows[i]);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            String colName = (String) getModel().getValue("colname");
            // The name is normally prefilled and locked, but an empty value still blocks
            // confirmation.
            if (StringUtils.isEmpty(colName)) {
                getView().showTipNotification(ResManager.loadKDString("请输入列名称。", "ExecAnalyseNumColSettingPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // 行
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Rows without a member are skipped, and a later row with the same dimension number
            // overwrites an earlier one.
            Map<String, String> dimMemberMap = new HashMap<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String dimNumber = dynamicObject.getString("dimension.number");
                String memNumber = dynamicObject.getString("dimmember.number");
                if (StringUtils.isNotEmpty(memNumber)) {
                    dimMemberMap.put(dimNumber, memNumber);
                }
            }
            // At least one dimension must have a member before anything is returned.
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                getView().showTipNotification(ResManager.loadKDString("请至少选择1个维度成员。",
                        "ExecAnalyseNumColSettingPlugin_2", "epm-eb-formplugin"));
                return;
            }
            Map<String, Object> dataMap = new HashMap<>(2);
            dataMap.put("colname", colName);
            // members holds the same dimension-number-to-member-number shape that
            // afterCreateNewData parses when the dialog is reopened.
            dataMap.put("members", dimMemberMap);
            getView().returnDataToParent(dataMap);
            getView().close();
        }
    }

    /**
     * 获取已经选择的维度ID
     */
    private Set<Long> getSelectedDimIds() {
        // Gathers the dimension ids already present in the grid for the dimension picker's
        // exclusion filter; rows whose dimension id IDUtils.isNull treats as empty are skipped.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        Set<Long> selectedDimIds = new HashSet<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            Long selectDimId = dynamicObject.getLong("dimension.id");
            if (IDUtils.isNull(selectDimId)) {
                continue;
            }
            selectedDimIds.add(selectDimId);
        }
        return selectedDimIds;
    }
}
