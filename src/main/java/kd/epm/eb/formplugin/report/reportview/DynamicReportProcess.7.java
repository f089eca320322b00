package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand2;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Report plugin for a dynamic report. It fills metric enum F7 lookups, writes the chosen enum
 * values back into sheet 0, records adjustments when approval adjustment is active, and tags cells
 * that match a member key.
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {
    private static Log log = LogFactory.getLog(DynamicReportProcess.class);

    /**
     * Opens the enum picker as a modal form. The close callback is registered on the parent plugin
     * under "enumSelectCloseCallBack", the action id that closedCallBack handles. Without a parent
     * plugin no callback is set, so a choice made in the picker is not written back here.
     */
    private void openMetricEnumF7(Member member, ECell cell) {
        if (member != null) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId("eb_metricenumlist");
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setCustomParam("memberId", member.getId());
            form.setCustomParam("model", getModelId());
            // Pre-selects the current cell value so the picker opens on what is already in the
            // cell.
            if (null != cell && null != cell.getValue()) {
                form.setCustomParam("select", cell.getValue());
            }
            form.setShowTitle(false);
            IFormPlugin parentPlugin = getParentPlugin();
            if (null != parentPlugin) {
                form.setCloseCallBack(new CloseCallBack(parentPlugin,"enumSelectCloseCallBack"));
            }
            getView().showForm(form);
        } else {
            log.info("member is null ");
        }
    }

    /**
     * Fills the dropdown for a metric cell. It returns without setting lookup data when the cell
     * has no metric member, the metric is not in the model cache, or the metric has no enum
     * values.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        MetricCellDimMember metricCellDimMember = getMetricCellDimMember(args.getR(), args.getC());
        if (metricCellDimMember == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Member cacheMem = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricCellDimMember.getDimMemberNumber());
        if (cacheMem == null) return;
        List<Object> arrs = getMetricEnumValue(cacheMem.getId());
        if(CollectionUtils.isEmpty(arrs))return;
        // Typed text filters the list by a case-insensitive contains on the trimmed text. For
        // example, " ab " matches "CAB". Whitespace-only input keeps the full list. Each entry
        // must be a List whose element at index 2 is a String, or the casts throw.
        if (StringUtils.isNotEmpty(args.getValue()) && StringUtils.isNotEmpty(args.getValue().trim())) {
            //如果是输入搜索 则模糊筛选下
            List<Object> enumname = arrs.stream().filter(x -> ((String) ((List<?>) x).get(2)).toLowerCase().contains(args.getValue().trim().toLowerCase())).collect(Collectors.toList());
            arrs = enumname;
        }
        getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
        afterEnumSpreadF7LookUpData(cacheMem);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Only the enum picker's callback is handled. The return data must be a List. Multiple
        // selections are joined with ";", so ["A","B"] becomes "A;B", and an empty list writes an
        // empty string.
        if ("enumSelectCloseCallBack".equals(key)) {
            Object returndata = closedCallBackEvent.getReturnData();
            if (returndata instanceof List) {
                List<String> result = (List<String>) returndata;
                String join = String.join(";", result);
                SpreadSelector selector = getSpreadSelector();
                // A selector cached under "spreadF7Click" replaces the current selection. The
                // value then goes to the cell recorded at the F7 click, not to wherever the
                // selection is now.
                String spreadF7ClickStr = getPageCache().get("spreadF7Click");
                if (StringUtils.isNotEmpty(spreadF7ClickStr)) {
                    selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
                }
                if (selector == null) {
                    return;
                }
                // Only sheet 0 is read and written. A position with no ECell ends the callback
                // without changing anything.
                ECell eCellNotAdd = this.getSpreadManager().getEbook().getSheet(0).getECell(selector.getStartRow(), selector.getStartCol());
                if (eCellNotAdd == null) {
                    return;
                }
                // When approval adjustment applies, canAdjust must pass before the value is
                // stored. A KDBizException shows a tip and returns before the cell is touched.
                // Otherwise the cell is only flagged as changed.
                if(ApproveAdjustUtils.getInstance().approveAdjust(getModelId(), getSpreadManager().getReportProcessId(), this.getView(), getApproveBillId())) {
                    Map<String, String> memberMap = getMemberMapByCell(eCellNotAdd.getRow(), eCellNotAdd.getCol());
                    try {
                        IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
                        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelCacheHelper.getModelobj().getId());
                        Long bizModelId = ebSpreadManager.getBusModelid();
                        Long datasetId = ebSpreadManager.getDatasetid();
                        Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                        Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews,
                                                                                                    memberMap,
                                                                                                    modelCacheHelper,
                                                                                                    ebSpreadManager.getRowpartitionDimMemsByRow(eCellNotAdd.getRow()),
                                                                                                    ebSpreadManager.getColpartitionDimMemsByCol(eCellNotAdd.getCol()));
                        AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam, getView().getPageCache().get("current_report_status"));
                    } catch (KDBizException e) {
                        this.getView().showTipNotification(e.getMessage());
                        return; // 弹出提示后，不再继续执行
                    }
                    // The old value is read here, before setValue further down, so the adjustment
                    // record keeps the value from before the edit.
                    Object oldValue = eCellNotAdd.getValue();
                    // An empty member map skips the adjustment record, but the new value is still
                    // written below.
                    if (memberMap != null && memberMap.size() > 0) {
                        String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                        String posStr = ExcelUtils.xy2Pos(eCellNotAdd.getCol(), eCellNotAdd.getRow());
                        // The adjustment cache is keyed per page and process as
                        // "pageId#processId".
                        String cacheKey = getView().getPageId() + "#" + getProcessId();
                        AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, join);
                        // The adjustment record page is notified only if its page model is cached
                        // for this process.
                        if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
                                    "updateValue", new Object[]{posStr, jsonKey, oldValue, join});
                            this.sendMsg(getView(), cmd);
                        }
                    }
                }else{
                    eCellNotAdd.setChangeVal(true);
                }
                eCellNotAdd.setValue(join);
                // Stamps the edit time on the cell under the "ut" user object.
                eCellNotAdd.setUserObject("ut", TimeServiceHelper.now());
                // Marks the sheet dirty, pushes the value to the client and re-caches the spread
                // manager. Without the re-cache, the server-side edit would not persist to later
                // requests.
                this.getSpreadManager().getEbook().getSheet(0).setIsdatachanged(true);
                this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(selector.getStartRow(), selector.getStartCol(), join)));
                this.cacheSpreadManager();
            }
        }
    }

    /**
     * Writes the chosen F7 item name into the cell. The old value is captured before setValue for
     * the adjustment record. The rest runs only when the item id exists as an "entryid" in
     * eb_enumvalue.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        ECell cell = ebSpreadManager.getEbook().getSheet(0).getECell(arg.getR(), arg.getC());
        Object oldValue = cell.getValue();
        cell.setValue(arg.getName());
        IEbSpreadManager spreadManager = this.getSpreadManager();
        Long modelId = spreadManager.getModelobj().getId();
        Long id = arg.getId();
        QFilter qFilter = new QFilter("entryid", "=", id);
        if (!QueryServiceHelper.exists("eb_enumvalue", new QFilter[]{qFilter})) {
            return;
        }
        if(ApproveAdjustUtils.getInstance().approveAdjust(modelId, spreadManager.getReportProcessId(), this.getView(), getApproveBillId())) {
            Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
            // Unlike closedCallBack, the canAdjust check here runs only when the cell resolves to
            // a non-empty member map.
            if (memberMap != null && memberMap.size() > 0) {
                try {
                    IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
                    AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
                    Long bizModelId = ebSpreadManager.getBusModelid();
                    Long datasetId = ebSpreadManager.getDatasetid();
                    Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                    Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews, memberMap,
                            modelCacheHelper, ebSpreadManager.getRowpartitionDimMemsByRow(cell.getRow()),
                            ebSpreadManager.getColpartitionDimMemsByCol(cell.getCol()));
                    AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam,getView().getPageCache().get("current_report_status"));
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
                    return; // 弹出提示后，不再继续执行
                }
                String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                String posStr = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                String cacheKey = getView().getPageId() + "#" + getProcessId();
                AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, arg.getName());
                if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                    CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
                            "updateValue", new Object[]{posStr, jsonKey, oldValue, arg.getName()});
                    this.sendMsg(getView(), cmd);
                }
            }
        }else{
            cell.setChangeVal(true);
        }
        this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
        spreadManager.getEbook().getSheet(0).setIsdatachanged(true);
        cacheSpreadManager();
    }

    public void autoFitCols() {
        autoFitCols(true);
    }

    /**
     * With includeDataCols, every column up to the sheet's max column count is auto-fitted.
     * Otherwise only the row-dimension header columns are fitted. For example, 3 row dimensions
     * fit columns 0, 1 and 2. If the template or its row dimensions are missing, only column 0 is
     * fitted.
     */
    public void autoFitCols(boolean includeDataCols) {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (sheet != null) {
            List<Integer> autoFitCols = new LinkedList<>();
            int colSize = 1;
            if (includeDataCols) {
                colSize = sheet.getMaxColumnCount();
            } else if (getTemplateModel() != null
                    && getTemplateModel().getAreaRangeEntry() != null
                    && getTemplateModel().getAreaRangeEntry().getRowdimensions() != null) {
                colSize = getTemplateModel().getAreaRangeEntry().getRowdimensions().size();
            }

            for (int i = 0; i < colSize; i++) {
                autoFitCols.add(i);
            }
            getspreadContainer().setColsAutoFit(autoFitCols);
        }
    }

    /**
     * 获取当前选中的行、列的维度和对应的成员Map。全局维度与值区维度整合后的结果
     * @return 当前单元格的维度集合
     */
    public Map<String, String> getMemberMapByCell(String membersKey) {
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        // Uses the current selection. A selection above or left of the value area yields an empty
        // map.
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
        Map<String, CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        // Row members are added after column members, so the row side wins when both carry the
        // same dimension.
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));
        Map<String, Set<String>> allDimMems = getSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else {
                // A dimension not on the row or column axis takes the first member its set
                // iterates to, or an empty string when the set is empty.
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }
        // 排序成数据集维度的顺序
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        // The result is reordered to the dataset's dimension order, so callers can rely on that
        // order rather than on the insertion order above.
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        return result;
    }

    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        // Dimensions are sorted by position before the key string is parsed, so the string must
        // list members in that order. Every value-area cell whose key equals the parsed key gets
        // the tag and remark. The return value is the number of matching cells.
        ebSpreadManager = getSpreadManager();
        Map<String, Integer> dimindexs = getDimIndex();
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();
        List<String> attachementRanges = new ArrayList<>(16);
        Map<String, String> rangesRemarkMap = new HashMap<>(16);
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebSpreadManager.getColpartitionDims();
        int row, col;
        for (row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            List<CellDimMember> row_dimMembers = (List) ebSpreadManager.getRowpartitionDimMems().get(row);
            for (col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> col_dimMembers = (List) ebSpreadManager.getColpartitionDimMems().get(col);
                // Columns with no column-dimension members cannot form a key and are skipped.
                if(col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }
                getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers,null);
                if(selMembersKey.equals(membersKey)) {
                    // xy2Pos takes the column first, then the row.
                    String axis = ExcelUtils.xy2Pos(col, row);
                    attachementRanges.add(axis);
                    rangesRemarkMap.put(axis, remark);
                }
            }
        }
        if(attachementRanges.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow, spreadContainer);
        }
        if(rangesRemarkMap.size() > 0) {
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap, isShow, spreadContainer);
        }
        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        for(Map<String, String> rangeMap : rangeList) {
            for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }
        if(cellTagList.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList, spreadContainer);
        }
        if(commentList.size() > 0) {
            AttachmentHelper.setCellCommonByRange(commentList, spreadContainer);
        }
        return cellTagList.size();
    }

    public Boolean isDimRelation() {
        Boolean result = false;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            // The flag is on only for the string "1". Missing template base info counts as off.
            result = "1".equals(templateBaseInfo.getIsDimRelation());
        }
        return result;
    }

    /**
     * @Description 获取当前选中行的维度和对应的成员Map
     * @Return java.util.Map<java.lang.String,java.lang.String> 当前单元格的维度集合
     */
    @Override
    public Map<String, String> getRowMemberMapByCell() {
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<String, String>(16);
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        // Holds only row-axis dimensions. A null member maps to an empty string, because
        // Collectors.toMap rejects null values.
        allDimMap = rowMems.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), key -> (key.getValue() == null) ? "" : key.getValue().getDimMemberNumber()));
        return allDimMap;
    }

    /**
     * 刷新维度属性到获取最新的模板
     */
    public ITemplateModel updateDimProperty() {
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return templateModel;
        }
        // The template is re-cached only when TemplateHelper reports a change. The same instance
        // is returned either way.
        if (TemplateHelper.updateDimProperty(templateModel)) {
            cacheTemplateModel();
        }
        return templateModel;
    }

    /**
     * @Description 获取当前单元格的维度和对应的成员Map
     * @Param row
     * @Param col
     * @Return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        return ReportHelper.getMemberMapByCell(getSpreadManager(), row, col);
    }


    /**
     * 期间分解
     * @param param
     */
    public void periodDistribution(Object param) {
        // 若任务不启用，后续操作无效
        if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
            // 提示：该任务未启用，无法进行操作。
            getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The right panel check runs before the command executes. A disabled task stops everything
        // above with an error notification.
        checkPanelOpen(RightPanelEnum.PERIODDISTRIBUTION);
        new PeriodDistributionCommand2().execute(this);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        Long modelId = getModelId();
        // In admin mode the click ends before the base handling runs. The second check after
        // super.cellClick also stops the indent and quick-analysis steps.
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, this.getView())){
            return;
        }
        super.cellClick(selector);
        /*单元格后台权限控制*/
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, this.getView())){
            return;
        }
        if(!isReportAnalysis() && selector != null) {
            String indentCol = this.getPageCache().get(this.getProcessId() + "CacheKey_indent_col");
            // The indent column is cached as a string under processId + "CacheKey_indent_col" and
            // must parse as an int. Clicking it requests the column outline nodes, except when the
            // page is opened as report analysis.
            if(indentCol != null && selector.getStartCol() == Integer.parseInt(indentCol)) {
                getspreadContainer().getOutlineColumnNode(0, "getOutlineColumnNodeCallBack");
            }
        }
        if(canQuickAnalyze()){
            new QuickAnalyzeMenuList(getSpreadManager(), selector, getspreadContainer()).displayMenuItems();
        }
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        // Double-clicking the top-left locked cell auto-fits every column, including data columns.
        if (row == 0 && col == 0) {
            autoFitCols();
        }
    }
    /**
     * 页面是否以报表分析表单打开
     */
    protected boolean isReportAnalysis() {
        // True only when the page's form id is eb_reportanalysis.
        return "eb_reportanalysis".equals(this.getView().getFormShowParameter().getFormId());
    }

}
