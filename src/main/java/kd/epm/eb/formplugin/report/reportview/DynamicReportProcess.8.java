package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport{

        private ITemplateModel templateModel = null;
        private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

        public void openAdjustmementPage(Object param){
            try {
                showAdjustTrialPage(true,false);
            } catch (Exception exp) {
                // Any non-business exception releases the locks that loadTableData has already
                // taken before it is wrapped. Business exceptions are caught inside
                // showAdjustTrialPage and shown as a tip, so they never reach this point.
                ReportAdjustUtils.unlock(dLockList);
                logger.error("DynamicReportProcess.openAdjustmementPage error:", exp);
                throw new KDException(exp, BosErrorCode.systemError);
            }
        }

    public void openAdjuestmementLogPage(Object param) {
        showAdjustTrialPage(true, true);
    }

    public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord){
        try {
            Long modelId = getModelId();
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            //查询是否有上级组织报表审批记录
            if (!isRecord && ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId() : 0L, modelId)) {
                throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin"));
            }

            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                //动态维度
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", getProcessId());
                Long approveBillId = getApproveBillId();
                // When the view carries no approve bill id, it is looked up from the report
                // process id.
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                //加载审批单
                parameter.setCustomParam("approveBillId", approveBillId);
                // The same approve bill id is published under both keys.
                parameter.setCustomParam("taskApproveBill", approveBillId);

                loadTableData(parameter, isRecord);
            }

            // When this plugin runs nested, the page opens against the parent plugin.
            visitNewPage(parameter, isRecord, parentPlugin == null ? this : parentPlugin);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

        private void loadTableData(FormShowParameter parameter, boolean isRecord){
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            Long modelId = getSpreadManager().getModelobj().getId();

            Long bizModelId = 0L;
            Long datasetId = 0L;
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if(templateBaseInfo != null){
                bizModelId = templateBaseInfo.getBizModel();
                datasetId = templateBaseInfo.getDatasetID();
            }

            ISheet sheet = getSpreadManager().getEbook().getSheet(0);
            int startCol = getSpreadSelector().getStartCol();
            int endCol = getSpreadSelector().getEndCol();
            int startRow = getSpreadSelector().getStartRow();
            int endRow = getSpreadSelector().getEndRow();
            List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
            List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
            AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
            List<String> rowpartitionDims = getSpreadManager().getRowpartitionDims();
            int valueAreaRowStart = sheet.getValueAreaRowStart();
            int valueAreaColStart = sheet.getValueAreaColStart();
            for(int i = startRow; i <= endRow; i++){
                for(int j = startCol; j <= endCol; j++){
                    // indexName is a field, not a local. After the loop it still holds the last
                    // visited cell, and that cell's name prefixes the relationship message thrown
                    // after the loop.
                    indexName = BasedataUtil.loadIndexName(j,i) + ":";
                    //值域开始行或列判断
                    if(i < valueAreaRowStart || j < valueAreaColStart){
                        String msg = ResManager.loadKDString("无效数据区域","Fn_19",
                                "epm-eb-formplugin");
                        throw new KDBizException(indexName + msg);
                    }
                    Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);

                    Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                    Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMap(dimemsionViews,
                            dimenData,
                            modelCacheHelper,
                            this.getSpreadManager().getRowpartitionDimMemsByRow(i),
                            this.getSpreadManager().getColpartitionDimMemsByCol(j));

                    // Opening in record mode skips the adjustability check, the relationship check
                    // and locking. The selected cells are only collected.
                    if(!isRecord) {
                        try {
                            ReportAdjustUtils.canAdjust(modelCacheHelper,
                                    bizModelId,
                                    datasetId,
                                    dimViewMap,
                                    dimenData,
                                    adjustParam,
                                    getSpreadManager().getReportProcessId());

                            //交叉点关系检查
                            ReportAdjustUtils.checkDimsRelation(getView(),modelCacheHelper, dimenData, getSpreadManager());
                        } catch (KDBizException e) {
                            // The exception is rethrown with the cell index in front, such as
                            // "B3:", so the user can see which cell failed.
                            throw new KDBizException(indexName+e.getMessage());
                        }
                    }
                    selectedDimensions.add(dimenData);
                    selectedDimViewMap.add(dimViewMap);
                }
            }

            // Cells in a parent-child relationship cannot be adjusted together. This check runs on
            // the whole selection, not per cell.
            if(!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())){
                String msg = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。","Fn_9",
                        "epm-eb-formplugin");
                throw new KDBizException(indexName + msg);
            }

            Map<String, List<String>> rowAndCol = new HashMap<>(16);
            rowAndCol.put("cols", this.getSpreadManager().getColpartitionDims());
            rowAndCol.put("rows", rowpartitionDims);

            //锁定资源
            if (!isRecord && ReportAdjustUtils.trylocks(modelId,
                    selectedDimensions,
                    selectedDimViewMap,
                    this::addLockKey)) {
                ReportAdjustUtils.unlock(dLockList);
                return;
            }

            ReportAdjustUtils.dealAdjustParameter(parameter,
                    selectedDimensions,
                    selectedDimViewMap,
                    rowAndCol,
                    getDataUnit());
        }

        /**
         * 获取相应行或者列的 维度名称与成员编码的Map。维度名称（key）：成员编码（value）
         * <br>使用getMemberMapByCell(int row, int col)的本地缓存方式，缓存key由数据集、页面维度成员及行列号组成
         */
        public Map<String, String> getDimenDataLocalCache(Long datasetId,int i,int j){
            //缓存key
            Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
            String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
            // The cache key is datasetId, then the page member numbers joined with no separator in
            // map order, then row and column. For example, dataset 100, page members P1 and E01,
            // row 5, column 3 give "100_P1E01_5_3". datasetId must not be null because toString is
            // called on it.
            String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
            Map<String, String> dimenData = (Map) cacheDimenData.get(join);
            // An empty cached map counts as a miss, so cells with no dimension data are looked up
            // again on every call.
            if(dimenData == null || dimenData.size() == 0){
                dimenData = getMemberMapByCell(i, j);
                cacheDimenData.put(join, dimenData);
            }
            return dimenData;
        }

    /**
         * 替换公式单元格的值
         */
        protected void replaceFormulaCellValue(int displayTypeIndex) {
            ITemplateModel templateModel = getTemplateModel();
            // Without formulas there is nothing to replace.
            if (templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty()) {
                return;
            }

            //构建数据源参数
            String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
            Long modelId = templateModel.getModelId();
            Long entityViewId = 0L;
            String currentEntityViewId = this.getCurrentEntityViewId();
            // A blank current entity view id leaves the view id at 0.
            if (StringUtils.isNotBlank(currentEntityViewId)) {
                entityViewId = IDUtils.toLong(currentEntityViewId);
            }

            String entityPageView = null;
            // 行列维度中没有组织时，从维度成员中获取组织及视图信息
            if(!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())){
                Set<String> numbers = this.getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
                if(numbers!=null&& !numbers.isEmpty()){
                    //取第一个组织成员
                    String entityNumberPageView = numbers.iterator().next();
                    Long viewId = (Long)templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                    Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                    // If the member is not found, entityPageView stays null.
                    if(member!=null){
                        entityPageView = member.getName();
                    }
                }
            }

            Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(), getTaskProcessId(), getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId,entityPageView);

            //构建维度成员数据
            Map<String, String> dimMemMap = new HashMap<>(16);
            IEbSpreadManager spreadManager = this.getSpreadManager();
            if (spreadManager != null) {
                Map<String, Long> dimensionViewMap = spreadManager.getDimemsionViews();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                Map<String, PageViewDimMember> pageDimMemMap = spreadManager.getPageViewDims();
                for (Map.Entry<String, PageViewDimMember> entry : pageDimMemMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    // A page dimension with no view mapping is looked up with view 0.
                    Long dimViewId = dimensionViewMap.get(dimNumber) == null ? 0L : dimensionViewMap.get(dimNumber);

                    Member member = modelCacheHelper.getMember(dimNumber, dimViewId, entry.getValue().getNumber());
                    // Every page member must resolve in the model cache, because its name is read
                    // without a null check.
                    dimMemMap.put(dimNumber, member.getName());
                }
            }

            TemplateFormulaUtil.getInstance().replaceFormulaCellValue(this.getSpreadContainer(), templateModel.getFormulaMap(), datasMap, dimMemMap);
        }

        public void dataDetailsItem(Object param){
            FormShowParameter showParameter = new FormShowParameter();
            List<String> rowAndColDims = new ArrayList<>(10);

            //将行列维度合并
            addDims(rowAndColDims,getSpreadManager().getRowpartitionDims());
            addDims(rowAndColDims,getSpreadManager().getColpartitionDims());

            getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));

            getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension ->{
                // dimenCnName is a field, so the dimension names accumulate across calls. Existing
                // numbers are overwritten.
                dimenCnName.put(dimension.getNumber(),dimension.getName());
            });

            getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));

            Long datasetId = 0L;
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if(templateBaseInfo != null){
                datasetId = templateBaseInfo.getDatasetID();
            }

            //key：单元格索引（如"A1"），value：该单元格的维度与成员编码Map
            Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
            int startCol = getSpreadSelector().getStartCol();
            int endCol = getSpreadSelector().getEndCol();
            int startRow = getSpreadSelector().getStartRow();
            int endRow = getSpreadSelector().getEndRow();
            for(int i = startRow; i <= endRow; i++){
                for(int j = startCol; j <= endCol; j++){
                    indexName = BasedataUtil.loadIndexName(j,i);
                    Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                    // Cells without dimension data are left out. The LinkedHashMap keeps them in
                    // row-major selection order.
                    if(dimenData != null && dimenData.size() != 0){
                        dimensionData.put(indexName, dimenData);
                    }
                }
            }

            // When no selected cell has dimension data, this cache key is not written, so any
            // earlier value under it stays.
            if(dimensionData.size() > 0){
                getPageCache().put("eb_datadetails_data_key",
                        JSON.toJSONString(dimensionData, SerializerFeature.SortField));
            }
            visitDataDetailsPage(showParameter);
        }

        protected void hideOrShowMenu() {
        }

        private FormShowParameter getFormShowParameterForDataUpdate() {
            FormShowParameter formShowParameter = new FormShowParameter();
            PageViewDimMember entityPageViewDims = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
            Set<String> entitys = new HashSet<>(10);
            // An Entity page member wins. Otherwise the row dimensions are searched first, and the
            // column dimensions only when Entity is not among the rows.
            if (entityPageViewDims != null) {
                String number = entityPageViewDims.getNumber();
                entitys.add(number);
            } else {
                int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                }
            }

            formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));

            dealBudgetIdsForSort(formShowParameter);

            return formShowParameter;
        }

        private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
            // Keys are sorted in descending order, so the first value taken below belongs to the
            // largest key.
            Map<Double, Long> map = new TreeMap<>(new Comparator<Double>(){
                @Override
                public int compare(Double o1,Double o2){
                    return o2.compareTo(o1);
                }
            });
            String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();

            IModelCacheHelper modelCacheHelper = getModelCacheHelper();

            PageViewDimMember budgetPeriodPageViewDims = getSpreadManager().getPageViewDims().get(periodDimKey);
            if (budgetPeriodPageViewDims != null) {
                String number = budgetPeriodPageViewDims.getNumber();
                // The member is looked up with a null view.
                Member member = modelCacheHelper.getMember(periodDimKey, null, number);
                loadAllLeafMember(map, Collections.singletonList(member));
            } else {
                Set<String> entitys = new HashSet<>(10);
                int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), periodDimKey);
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getRowpartitionDimMems(), periodDimKey);
                    List<Member> collect = entitys.stream()
                            .map(number -> modelCacheHelper.getMember(periodDimKey, null, number))
                            .collect(Collectors.toList());
                    loadAllLeafMember(map, collect);
                }
            }

            // When no period leaf was loaded, BUDGETPERIOD_KEY is not set at all.
            if (map.size() > 0) {
                List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
                formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
            }
        }

    public void groupNodeChange(Object param) {
        if (param instanceof Map) {
            // param is expected to look like {"cell": {"groupNodeType", "r", "c"}}. A missing
            // integer entry fails on unboxing.
            Map<String, Integer> cellMap = (Map<String, Integer>) ((Map) param).get("cell");
            if(cellMap!=null) {
                int groupNodeType = cellMap.get("groupNodeType");
                // Only groupNodeType 1 expands. Any other value collapses.
                boolean isExpand = groupNodeType == 1;
                int r = cellMap.get("r");
                int c = cellMap.get("c");
                EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
                ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                ECell eCell = sheet.getECellNotAdd(r, c);
                String dimNumber;
                String memNumber;
                // The cell must carry both the dimnumber and number user objects, otherwise
                // nothing happens.
                if (eCell != null && (dimNumber = (String) eCell.getUserObject("dimnumber")) != null && (memNumber = (String) eCell.getUserObject("number"))!=null){
                    // A dimension not listed among the row dimensions is treated as a column
                    // dimension.
                    boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                    int expandCnt = 0;
                    if (isExpand) {
                        expandCnt = expandNode(ebSpreadManager, r, c, isRow, 0);
                    } else {
                        collapseNode(ebSpreadManager, r, c, isRow, 0);
                    }
                    if (isReportQueryProcess()) {
                        if (isExpand) {
                            // Hiding after an expansion uses the node's row for row dimensions and
                            // its column for column dimensions, together with the number of nodes
                            // that were expanded.
                            hideDisableMemberEmptyRowCols(expandCnt == 0, isRow, isRow ? r : c, expandCnt);
                        }
                        handleRowAndColVisable();
                        String tabKey = getPageCache().get("currentTabKey");
                        if (StringUtils.isNotEmpty(tabKey)) {
                            // The spread manager state is copied to the current tab's key so that
                            // the tab keeps the expanded or collapsed layout.
                            getPageCache().putBigObject("spread_mananger_cache_key" + tabKey, getPageCache().getBigObject("spread_mananger_cache_key"));
                        }
                        // The stored hidden rows and columns are dropped because the layout has
                        // changed.
                        getPageCache().remove("hidedRows");
                        getPageCache().remove("hidedCols");
                    }
                }
            }
        }

    }

    public void handleRowAndColVisable() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        // Only the exact string "false" hides rows or columns. A missing key leaves them as they
        // are.
        if ("false".equals(isEmptyrowsVisible)) {
            hideShowEmptyRows(false);
        }
        if ("false".equals(isEmptycolsVisible)) {
            hideShowEmptyCols(false);
        }
    }
}
