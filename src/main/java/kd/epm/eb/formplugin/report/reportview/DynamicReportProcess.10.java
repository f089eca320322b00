package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,ISpreadRightClickSupport, ApproveBillEditSupport {


    private static Log log = LogFactory.getLog(DynamicReportProcess.class);


    private ITemplateModel templateModel = null;
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

    /**
     * 导出前处理当前数据
     */
    public void exportSpread() {
        //获取全部展开的行
        refreshAllRows();
        //导出前，将数据序列化
        getSpreadContainer().getSpreadJson("doExportSpread");
    }

    /**
     * Callback named in exportSpread's getSpreadJson call. param is expected to be a Map whose
     * "data" entry holds the serialized sheet. Any other param is ignored.
     */
    public void doExportSpread(Object param) {
        if (param instanceof Map) {
            // 获取当前报表的基础信息
            BgTemplate bgTemplate = getTemplateModel() != null ? getTemplateModel()
                    .getTemplateBaseInfo() : this.getTemplateBaseInfo();
            if (bgTemplate == null) {
                logger.error("doExportSpread bgTemplate is null.");
                return;
            }
            // String concatenation turns a missing "data" entry into the text "null" rather than a
            // null reference.
            String spreadserial = ((Map) param).get("data") + "";
            // 隐藏的行
            String hidedRowsStr = getPageCache().get("hidedRows");
            // 隐藏的列
            String hidedColsStr = getPageCache().get("hidedCols");
            // 隐藏的行
            List<Integer> hidedRows = kd.bos.util.StringUtils.isNotEmpty(hidedRowsStr) ? Lists.newArrayList((Set) SerializationUtils.fromJsonString(hidedRowsStr, Set.class)) : null;
            // 隐藏的列
            List<Integer> hidedCols = kd.bos.util.StringUtils.isNotEmpty(hidedColsStr) ? Lists.newArrayList((Set) SerializationUtils.fromJsonString(hidedColsStr, Set.class)) : null;

            // 先显示已隐藏列
            getSpreadContainer().setColumnsVisible(hidedCols, true);

            // 删除隐藏的行列
            getSpreadContainer().deleteRowCol(hidedRows, hidedCols);

            // 最上方添加2行,显示页面维度及其成员
            Map<String, PageViewDimMember> pageViewMems = getSpreadManager().getPageViewDims();
            // A null page-dimension map counts as zero, so no header rows are inserted.
            int pageViewDimSize = pageViewMems != null ? pageViewMems.size() : 0;
            if (pageViewDimSize > 0) {
                // Both inserts are at index 0, so each pushes the sheet down one row, which gives
                // two new top rows. Row 0 gets dimension names and row 1 gets member names.
                List<Integer> rowIndexes = new LinkedList<>();
                for (int i = 0; i < 2; i++) {
                    rowIndexes.add(0);
                }
                this.getSpreadContainer().insertRowCol(rowIndexes, null, false);
                this.getSpreadContainer().appendRowCols(0, pageViewDimSize);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bgTemplate.getModelID());
                List<ECell> cells = new LinkedList<>();
                int colindex = 0;
                for (Map.Entry<String, PageViewDimMember> entry : pageViewMems.entrySet()) {
                    Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                    Member member = null;
                    // colindex only advances when both the dimension and its member resolve, so
                    // skipped dimensions leave no gap. With 3 page dimensions and one unresolved,
                    // columns 0 and 1 are filled and the third appended column stays empty.
                    if (dimension != null && (member = dimension.getStructOfMember(entry.getValue().getNumber())) != null) {
                        cells.add(new ECell(0, colindex, dimension.getName()));
                        cells.add(new ECell(1, colindex, member.getName()));
                        colindex++;
                    }
                }
                this.getSpreadContainer().updateCellValue2(cells);
            }
            // 重置冻结信息
            getSpreadContainer().frozenSheet(new SheetFrozenInfo(null, null, null, null));

            // 导出报表
            this.getSpreadContainer().exportExcelFile(bgTemplate.getName());

            // Export changes the sheet: it deletes hidden rows and columns, inserts the
            // page-dimension header rows and clears freezing. Rebuilding from the serialization
            // taken before export puts the user's view back. Group nodes are then re-applied only
            // for the report query process.
            this.getSpreadContainer().rebuildSpread(spreadserial);
            if (isReportQueryProcess()) {
                applyGroupNodes();
            }
        }
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        List<String> filterDims = getTemplateModel().getFilterDims();
        if(CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)){
            Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
            if(templateFilter.isPresent()){
                // The key is prefixed with current_report_id so each report keeps its own filter.
                // Only the first map containing "templateFilter" is stored. If there is no such
                // map, or no filter dims, the earlier cached value stays.
                getPageCache().put(getPageCache().get("current_report_id")+"filterMemberCache", ObjectSerialUtil.toByteSerialized(templateFilter.get()));
            }
        }

    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        String filterMemberCacheStr = getPageCache().get(getPageCache().get("current_report_id")+"filterMemberCache");
        if (StringUtils.isEmpty(filterMemberCacheStr)) {
            // Empty results are mutable lists, not nulls.
            return new ArrayList<>(16);
        }
        List<String> filterDims = getTemplateModel().getFilterDims();
        if(CollectionUtils.isEmpty(filterDims)){
            return new ArrayList<>(16);
        }
        Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
        if (result instanceof HashMap) {
            Map<String,List<MemberCondition>> map = (Map<String,List<MemberCondition>>)result;
            List<String> needRemove = new ArrayList<>(16);
            // Keeps "templateFilter", the entity "$default" entry and keys still listed in the
            // template's filter dims; other cached dimensions are dropped. Keys are collected
            // first and removed after the loop, because removing while iterating keySet would
            // throw ConcurrentModificationException.
            for(String s : map.keySet()){
                if(!s.equals("templateFilter") && !s.equals(SysDimensionEnum.Entity.getNumber() + "$default") && !filterDims.contains(s)){
                    needRemove.add(s);
                }
            }
            if(CollectionUtils.isNotEmpty(needRemove)){
                for(String s : needRemove){
                    map.remove(s);
                }
            }
            // Only a HashMap result is pruned. Any other deserialized object is deserialized again
            // and returned unfiltered.
            return Collections.singletonList(map);
        }
        return Collections.singletonList(ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr));
    }

    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        // 为空则移除所有隐藏行列
        if (CollectionUtils.isEmpty(filterMemberList)) {
            // Clearing the cache here means no rows or columns stay hidden by filter.
            getPageCache().remove("hiddenRowAndColInfo");
            return;
        }
        Map<String, Set<Integer>> hiddenRowAndCol = ReportDimFilterUtils.handleDynamicReportProcessFilterHidden(getSpreadManager(), filterMemberList,
                getspreadContainer(),getCurrentEntityNumber(), getTemplateModel().getFilterDims());
        getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(hiddenRowAndCol));
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        log.info("centralizedFilter:{}",JSONUtils.toString(centralizedFilter));
        // A null or empty range is replaced by a fresh list so the cached filter can be appended
        // to it.
        if(CollectionUtils.isEmpty(centralizedFilter)){
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    /**
     * 获取审批单的集中维度范围
     */

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
    }

    protected String getReportProcessId4ApproveLock() {
        return ReportHelper.getReportProcessId4ApproveLock(this.getPageCache(), this.getApproveBillId(), this.getSpreadManager());
    }

    protected void refreshOlapData(OlapQuerySync olapQuerySync) {
        olapQuerySync.refreshCellData(false);
    }

    //切换adjRecord面板
    protected void switchAdjustRecordPanel(){
        // Runs only when an adjust-record page model is cached for this process. The base page
        // JSON must also come from a BgTaskExecutePlugin or ReportPreparationListPlugin parent.
        // Failures while showing records are logged, not rethrown.
        if(getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            //获取pageJson,方便重新加载
            AbstractFormPlugin plugin = null;
            String json = null;
            if (this.parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin) this.parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (this.parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin) this.parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            if(plugin != null && json != null) {
                Map<String,String> pageJson = (Map) JSONUtils.parse(json,HashMap.class);
                try{
                    AdjustRecordHelper.showAllRecords(plugin,this, pageJson);
                }catch (Exception e){
                    log.error("error" ,e);
                }
            }
        }
    }

    /**
     * 当前维度值组合,是否在维度关系中存在,不存在则不允许审批调整
     */
    public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager) {
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Long bizModelId = ebSpreadManager.getBusModelid();
        // The period comes from the page cache key "CURRENT_PERIOD". An invalid member combination
        // aborts with a KDBizException.
        boolean isInvalid = !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap, dimRelationMap, dimRelationList);
        if(isInvalid)
            throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Always true for this plugin.
     */
    protected boolean isNewSerial(){
        return true;
    }

    @Override
    public void afterRefreshSpread() {
        super.afterRefreshSpread();

        try {
            ITemplateModel templateModel = getTemplateModel();
            String tempversionString = templateModel.getTemplateBaseInfo().getTempversionString();
            // Style-driven rebuilding applies only to V2 templates. Other versions keep the base
            // refresh only.
            if (!StringUtils.isEmpty(tempversionString) && tempversionString.equals(EbTemplateVersionEnum.V2.name())) {
                TemplateStylePojo templateStylePojo = TemplateProcessHelper.getTemplateStylePojo(this.getPageCache(),
                        templateModel.getTemplateBaseInfo().getId(), getModelId());
                MemberDisplayTypeEnum rowMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getRowPojo().getShowNameString()));
                MemberDisplayTypeEnum colMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getColumnPojo().getShowNameString()));

                buildSpreadRowColDimension(rowMemberDisplayTypeEnum, colMemberDisplayTypeEnum, null);

                String emptyRowColumnString = templateStylePojo.getCellPojo().getEmptyRowColumnString();
                // Empty row/column codes: "1" hides empty rows, "3" hides empty columns, "5" hides
                // both (columns first) and "6" shows both. Any other value leaves visibility
                // unchanged. They are applied by simulating the matching toolbar clicks.
                if ("1".equals(emptyRowColumnString)) {
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptyrows",""));
                }else if("3".equals(emptyRowColumnString)){
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptycols",""));
                }else if("5".equals(emptyRowColumnString)){
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptycols",""));
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptyrows",""));
                }else if("6".equals(emptyRowColumnString)){
                    this.itemClick(new ItemClickEvent(this,"btn_showemptyrows",""));
                    this.itemClick(new ItemClickEvent(this,"btn_showemptycols",""));
                }
            }
        }catch (Exception ex){
            log.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void refreshSpreadStyle(){
        // Styles are resolved before the spread JSON is requested.
        beforeResolveStyles();
        this.invokeSpreadJson();
    }
}
