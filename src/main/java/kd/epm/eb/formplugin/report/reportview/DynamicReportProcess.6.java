package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.IReportDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.MergerIntegrationDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.ReportDataHandleContext;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin behind a dynamic report view. It builds and caches the template model, maps sheet
 * cells to dimension members, handles save-time data fixes, virtual scrolling refresh,
 * drill-through and metric F7 clicks.
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {

    private static Log log = LogFactory.getLog(DynamicReportProcess.class);

    private ITemplateModel templateModel = null;
    private Map<String, Long> defaultDimMember;
    private Map<String, String> cellMember;
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    private Map<String, List<Long>> approveBillDimMembers;
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);
    private String drillthrough_key = null;
    private Map<Integer,Set<Integer>> lockedKeys = new LinkedHashMap<>();

    /**
     * Empty input does nothing. In import mode no handler runs.
     */
    public void handleDataSave(List<SaveRequest> saveRequestList, String reportStatus) {
        if (CollectionUtils.isEmpty(saveRequestList)) {
            return;
        }

        List<IReportDataHandle> handleList = new ArrayList<>(16);
        handleList.add(new MergerIntegrationDataHandle());

        ReportDataHandleContext reportDataHandleContext = new ReportDataHandleContext(this.getSpreadManager(), this.getTemplateModel());
        reportDataHandleContext.setSaveRequestList(saveRequestList);
        reportDataHandleContext.setFormView(getView());
        reportDataHandleContext.setReportStatus(reportStatus);

        //数据导入模式下跳过后续步骤
        if (isImportData()) {
            reportDataHandleContext.getParams().put("isDataImport", "true");
            return;
        }

        //获取当前组织多阶合并 要冲抵的下级 组织
        String entity = null;
        // Only the first cell of the first non-empty request decides the entity. If every request
        // is empty, the entity stays null when offset children are looked up.
        for (SaveRequest saveRequest : saveRequestList) {
            List<BGCell> datas =  saveRequest.getDatas();

            if(CollectionUtils.isNotEmpty(datas)) {
                entity = (String) datas.get(0).getMemberMap().get(SysDimensionEnum.Entity.getNumber());
                break;
            }
        }

        Set<DynamicObject> currentEntityOffsetChildren = this.getCurrentEntityOffsetChildren(entity);
        // The offsetChildren parameter is set only when there are children, so handlers must treat
        // it as optional.
        if(CollectionUtils.isNotEmpty(currentEntityOffsetChildren)) {
            Set<String> number = currentEntityOffsetChildren.stream().map(x-> x.getString("number"))
                    .collect(Collectors.toSet());
            reportDataHandleContext.getParams().put("offsetChildren", number);
        }

        for (IReportDataHandle iReportDataHandle : handleList) {
            iReportDataHandle.handleDataFix(reportDataHandleContext);
        }
    }

    protected boolean isLockedCell(int row, int col) {
        // lockedKeys maps a row to its locked columns. A row with no entry has no locked cells.
        Set<Integer> cols = lockedKeys.get(row);
        if(cols == null) {
            return false;
        }
        if(cols.contains(col)) {
            return true;
        }
        return false;
    }


    protected void getCells(List<BGCell> cells) {

    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {
        // The finally block ends the spread proxy on every path, including the early return for a
        // payload that is not a LinkedHashMap.
        try {
            if (!(dataInfo instanceof LinkedHashMap)) {
                return;
            }
            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap<String, Object>) dataInfo).get("data");

            // The cached value is the start row of the last refreshed area, not the last visible
            // top row. For example, if the cached value is 100 and the new top row is 80, the move
            // counts as upward scrolling.
            String prevTopRow = this.getPageCache().get("prevTopRow");
            Integer topRow = data.get("topRow");

            boolean isUpScore = false;
            if(StringUtils.isNotEmpty(prevTopRow)) {
                int preIndex = Integer.parseInt(prevTopRow);
                isUpScore = topRow < preIndex;
            }

            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"),
                    data.get("leftCol"), data.get("rightCol"));

            // The visible area is cached before the refresh check, so it is recorded even when no
            // refresh follows.
            this.cacheLastViewArea(viewArea);

            OlapQuerySync.ViewArea viewArea1 = viewAreaToRefresh(viewArea, isUpScore);

            // Refresh only when there is an area to load, that area has not been loaded yet and a
            // spread manager exists. The styling steps after the refresh reapply highlights to the
            // newly loaded cells.
            if (viewArea1 != null && !isViewDataRefreshed(viewArea) && getSpreadManager() != null) {
                this.getPageCache().put("prevTopRow", viewArea1.getStartrow() + "");
                this.removeRemarkCol();
                this.refreshCellData(viewArea1);

                this.hideDisableMemberEmptyRowCols(true, true, 0, 0);
                updateCellColorByExamineCheckResult(Collections.emptyList(), Collections.emptyMap());
                setRemarkColStyle("remarkColRel" + getProcessId());
                updateCellColorByVersionConstrast(null, false);
                return;
            }

        } catch (Exception ex) {
            logger.error(ex);
            if (ex instanceof KDBizException) {
                KDBizException _ex = (KDBizException) ex;
                String errorCode = _ex.getErrorCode().getCode();
                // Business errors with an EB04 code show their own message. All other errors go
                // through ThrowableHelper.
                if (errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                } else {
                    this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                }
            } else {
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            }
        } finally {
            this.endSpreadProxy();
        }
    }

    @Override
    public ITemplateModel getTemplateModel() {
        if(templateModel != null) {
            return templateModel;
        }
        // The page cache is checked before the show parameter, so a model saved by
        // cacheTemplateModel wins over the one the form was opened with. If neither has one, an
        // empty model is built.
        String template = this.getPageCache().get("TemplateModel");
        if(StringUtils.isEmpty(template)){
            template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if (StringUtils.isEmpty(template)) {
            this.templateModel = TemplateFactory.buildTemplateModel();
        } else {
            this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
            // The entity view id replaces the template's entity view only when it is positive and
            // Entity is one of the page dimensions.
            if (StringUtils.isNotBlank(getCurrentEntityViewId())) {
                long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
                if (currentEntityViewId > 0L && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }
        }

        // Base info is loaded outside query mode, and in query mode only when the parsed model
        // lacks it. A missing business model is derived from the dataset.
        if(!this.isReportQueryProcess() || (templateModel != null && templateModel.getTemplateBaseInfo() == null)) {
            BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
            if(templateBaseInfo != null) {
                templateModel.setTemplateBaseInfo(templateBaseInfo);
                if(templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
                    Long bizModelId = this.getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
                    templateBaseInfo.setBizModel(bizModelId);
                }
            }
        }
        if(IDUtils.isNotNull(getProcessId())) {
            //单据环节录入时单位发生变更的重新设置
            String changedUnit = getSettingDataUnit();
            if(templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(changedUnit)) {
                templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
            }
        }
        setTemplatePageEntity(templateModel);
        // This removes central-relation dimensions from the model's own filter dimension list, so
        // the change stays on the cached model.
        if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
                log.info("template filterDim:{} ,central dim:{}", templateModel.getFilterDims(), centralRelDimInfo);
                templateModel.getFilterDims().removeAll(centralRelDimInfo);//隐藏集团维度
                log.info("after hidden filter:{}", templateModel.getFilterDims());
            }
        }
        return this.templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    private BgTemplate getTemplateBaseInfo() {
        BgTemplate baseInfo = null;
        String templateinfo = this.getPageCache().get("bgtemplate_info");
        if(StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if(StringUtils.isNotEmpty(templateinfo)){
            baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
        }
        return baseInfo;
    }

    @Override
    public Long getModelId() {
        //优先从缓存取
        Long _modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if(IDUtils.isNull(_modelId)) {
            //再从页面参数读取
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID"));
            if(IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }

        //再从模板取
        if(IDUtils.isNull(_modelId)) {
            BgTemplate bgTemplate = this.getTemplateBaseInfo();
            if(bgTemplate != null) {
                _modelId = bgTemplate.getModelID();
            } else {
                _modelId = this.getTemplateModel().getModelId();
            }
            if(IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }

        return _modelId;
    }

    /**
     * Call this only after templateModel is set. Both entries are read back by getTemplateModel
     * and getTemplateBaseInfo on later requests.
     */
    public void cacheTemplateModel() {
        this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(this.templateModel));
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
    }


    private void checkDimensionNumber() {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        if (ebSpreadManager != null && ebSpreadManager.getModelobj() != null) {
            Long modelId = ebSpreadManager.getModelobj().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dims = modelCacheHelper.getDimensionList(this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
            // Only the counts are compared: the dataset's dimensions against the dimensions placed
            // on the sheet. A null list also fails the check.
            if (dims == null || dims.size() != ebSpreadManager.getAlldimensionWithMembers().size()) {
                throw new KDBizException(ResManager.loadKDString("当前报表的维度数量和实际数量不符，请重新修改模板。", "DynamicReportProcess_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }


    @Override
    public Map<String, Long> getDefaultDimMember() {
        return this.defaultDimMember;
    }

    @Override
    public Map<String, String> getCellMember() {
        return cellMember;
    }

    @Override
    public void setCellMember(Map<String, String> cellMember) {
        this.cellMember = cellMember;
    }

    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        // Only a non-null entity id is cached. A null map or a missing entity leaves any earlier
        // defaultEntityId in the page cache.
        this.defaultDimMember = defaultDimMember;
        if (this.defaultDimMember != null) {
            Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
            if (Objects.nonNull(defaultOrgId)) {
                this.getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
            }
        }
    }

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public Map<String, List<Long>> getApproveBillDimMembers() {
        return approveBillDimMembers;
    }

    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
        this.approveBillDimMembers = approveBillDimMembers;
    }

    public void drillthrough(Object param) {
        try {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "DynamicReportProcess_15_repair", "epm-eb-formplugin", new Object[]{this.getTemplateModel().getTemplateBaseInfo().getName()}));
            formShowParameter.setFormId("eb_reportanalysis");
            formShowParameter.setCustomParam("f7_mapping_key", this.getPageCache().get("f7_mapping_cache"));
            formShowParameter.setCustomParam("current_processid", getTaskProcessId()+"");
            formShowParameter.setCustomParam("processId", this.getProcessId()+"");
            formShowParameter.setCustomParam("processType", getProcessType());

            String reportOrTaskPojoJsonString = CacheUtils.get(this.getPageCache(),ReportOrTaskPojo.class.getName());

            if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
                formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(),reportOrTaskPojoJsonString);
            }

            this.getView().showForm(formShowParameter);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    public String getDrillthrough_key() {
        return this.drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }


    /**
     * 获取所有的维度成员和数据区对应关系
     * @return
     */
    public Map<String, Map<String, Set<String>>> getAllDimMemNumWithArea(boolean needAllFloatMember) {
        IEbSpreadManager spreadManager = this.getSpreadManager();
        if(spreadManager==null) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Set<String>>> resultMap = new LinkedHashMap(16);
        // Only the first sheet is scanned. Both loop bounds include the real maximum row and
        // column.
        ISheet sheet = spreadManager.getEbook().getSheet(0);

        for(int row=sheet.getValueAreaRowStart();row<=sheet.getRealMaxRows();row++ ){
            //通过行获取维度成员
            Map<String, CellDimMember> rowdims = spreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0) {
                continue;
            }
            for(int col=sheet.getValueAreaColStart();col<=sheet.getRealMaxCols();col++) {
                Map<String, CellDimMember> coldims = spreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0) {
                    continue;
                }
                String rowPartition = "";
                String colPartition = "";
                Map<String, String> rowColMem = new HashMap<>(20);
                ///维度成员
                for (Map.Entry<String, CellDimMember> entry : rowdims.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember == null) {
                        continue;
                    }
                    rowColMem.put(entry.getKey(), cellDimMember.getDimMemberNumber());
                    // The partition comes from the last non-null member in iteration order. If no
                    // member is found, it stays an empty string.
                    rowPartition = cellDimMember.getPartition();
                }
                for (Map.Entry<String, CellDimMember> entry : coldims.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember == null) {
                        continue;
                    }
                    rowColMem.put(entry.getKey(), cellDimMember.getDimMemberNumber());
                    colPartition = cellDimMember.getPartition();
                }
                // Cells are grouped by "rowPartition@colPartition". For example, row partition
                // "r1" and column partition "c2" give the key "r1@c2", and no members on either
                // side give "@".
                Map<String, Set<String>> partitionMap = resultMap.computeIfAbsent(rowPartition + "@" + colPartition, k -> new LinkedHashMap<>(20));
                rowColMem.forEach((dimNumber, memNumber) -> {
                    Set<String> memSet = partitionMap.computeIfAbsent(dimNumber, (k) -> new HashSet<>(10));
                    memSet.add(memNumber);
                });
            }
        }
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
        Map<String, Set<String>> pageViewMems = pageViewDims.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey
                        , v -> Sets.newHashSet(v.getValue().getNumber())
                        , (o1, o2) -> o2));
        // Page view members are added to every group and overwrite any row or column entry for the
        // same dimension.
        resultMap.values().forEach(map -> map.putAll(pageViewMems));
        return resultMap;
    }

    /**
     * 获取一个坐标的所有维度的成员
     * @param point
     * @return
     */
    public Map<String, String> getAllDimMembNumByCell(Point point)
    {
        IEbSpreadManager spreadManager = this.getSpreadManager();
        CellDimMember cellDimMember = null;
        Map<String,String> dimNums = new HashMap<>(16);
        if (spreadManager != null) {
            //页签
            for(Map.Entry<String, PageViewDimMember> pvMemb : spreadManager.getPageViewDims().entrySet())
            {
                dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
            }

            //列维度
             Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
            for(String dimNum : spreadManager.getColpartitionDims())
            {
                if(colPartMembs!=null)
                {
                    cellDimMember = colPartMembs.get(dimNum);
                    if(cellDimMember!=null)
                    {
                        dimNums.put(dimNum,cellDimMember.getDimMemberNumber());
                    }else
                    {
                        // A column dimension with no member at this column is kept as a key with a
                        // null value. When the partition map is null, the key is left out instead.
                        dimNums.put(dimNum,null);
                    }

                }
            }
            //行维度
            Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            for(String dimNum : spreadManager.getRowpartitionDims())
            {
                if(rowPartMembs!=null)
                {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if(cellDimMember !=null)
                    {
                        dimNums.put(dimNum,cellDimMember.getDimMemberNumber());
                    }
                    else
                    {
                        dimNums.put(dimNum,null);
                    }
                }
            }
        }
        return dimNums;
    }

    public MetricCellDimMember getMetricCellDimMember(int r, int c) {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        List<CellDimMember> cellDimMembers = null;
        // If Metric is a row dimension, the metric is read from row r. Otherwise it is read from
        // column c.
        if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
            cellDimMembers = (List) ebSpreadManager.getRowpartitionDimMems().get(r);
        }else{
            cellDimMembers = (List) ebSpreadManager.getColpartitionDimMems().get(c);
        }

        if (cellDimMembers != null) {
            for(CellDimMember cellDimMember: cellDimMembers) {
                // This returns the first metric member found. It returns null when the sheet has
                // no metric member at that row or column.
                if ((Object) cellDimMember instanceof MetricCellDimMember) {
                    return (MetricCellDimMember) (Object) cellDimMember;//TODO 假设只有一个指标格式 否则就要求前端传递列
                }
            }
        }

        return null;
    }

    public void spreadF7Click(int row, int col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col, 1,1);
        // The selection is cached before any check, so it is stored even when no F7 opens.
        this.getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));

        MetricCellDimMember metricCellDimMember = getMetricCellDimMember(row, col);
        if (metricCellDimMember == null) {
            return;
        }
        int datatype = metricCellDimMember.getDatatype();
        Member cacheMem = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricCellDimMember.getDimMemberNumber());
        // A metric missing from the model cache still opens the F7 when its data type is enum, in
        // which case the member passed on is null.
        if (cacheMem == null && !MetricDataTypeEnum.ENUM.getIndex().equals(String.valueOf(datatype))) {
            return;
        }

        ECell eCell = this.getSpreadManager().getEbook().getSheet(0).getECell(row, col);
        this.openMetricEnumF7(cacheMem, eCell);
    }

}
