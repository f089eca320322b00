package kd.epm.eb.formplugin.report.excel.domain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportSheetManager {

    private ImportBaseManager importBaseManager;
    private ITemplateModel currentTemplateModel;
    private IEbSpreadManager currentEbSpreadManager;
    //页面维度字典
    private Map<String, String> pageDimMemberMap;
    private String sheetName;

    private int preAreaInsertFloatRow = 0; //前置区域的插入浮动行数

    /**
     * 获取页面维度成员
     */
    private Map<String, String> getPageDimMemberMap(ITemplateModel templateModel) {
        // Keeps the sorted page dimension order, so later readers see the dimensions in sheet
        // order.
        Map<String, String> pageDimMemberMap = new LinkedHashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IPageDimensionEntry> iPageDimensionEntries = ReportExportHelper.getInstance().sortPageDimList(pagemembentry);
        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(templateModel.getModelId(), ParamEnum.BG018);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        int notExportPageMumberCount = 0;
        if(CollectionUtils.isNotEmpty(iPageDimensionEntries)) {
            for (int i = 0 ;i< iPageDimensionEntries.size();i++) {
                IPageDimensionEntry pageDimensionEntry = iPageDimensionEntries.get(i);
                IDimension dimension = pageDimensionEntry.getDimension();
                String dimensionNumber = dimension.getNumber();
                // Once BG018 is set, the Entity, Version and DataType page dimensions have no row
                // in the sheet, so every later dimension reads one row higher per skipped one. The
                // counter goes up only after the skipped dimension has read its own index, so the
                // next dimension reads that same row. Example: with the order Entity, Account,
                // Entity reads row 1 and discards it, and Account (i = 1) then reads row 1 as
                // well.
                String memberNum = getPageDimMemberFromSheet(i - notExportPageMumberCount);

                // With BG018 on, these three dimensions ignore whatever the sheet holds and always
                // take the default member below.
                if(nopagenumber && StringUtils.equalsAny(dimensionNumber,
                        SysDimensionEnum.Entity.getNumber(),
                        SysDimensionEnum.Version.getNumber(),
                        SysDimensionEnum.DataType.getNumber())) {
                    notExportPageMumberCount += 1;
                    memberNum = null;
                }
                if(StringUtils.isBlank(memberNum)){
                    // 组织、版本、数据类型页面维度
                    if(nopagenumber && StringUtils.equalsAny(dimensionNumber,
                            SysDimensionEnum.Entity.getNumber(),
                            SysDimensionEnum.Version.getNumber(),
                            SysDimensionEnum.DataType.getNumber())){
                        // 单个导入时，优先取界面传入的默认页面维度成员
                        Map<String, String> pageDimMemberMapFromSingle = null;
                        // Only a single import looks at the view's defaultPageDimMap. When that
                        // map has a key for a dimension, its value replaces the current entity,
                        // version or data type id in the lookup.
                        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
                            FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
                            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
                            if(defaultPageDimMap != null){
                                // The custom parameter is expected to be a Base64 serialized map
                                // keyed by dimension number.
                                pageDimMemberMapFromSingle = (Map<String, String>) SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
                            }
                        }
                        switch(dimensionNumber) {
                            case "Entity" :
                                Member member = modelCacheHelper.getMember(dimensionNumber,
                                        importBaseManager.getCurrentEntityViewId(),
                                        importBaseManager.getCurrentEntityId());
                                if(pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)){
                                    member = modelCacheHelper.getMember(dimensionNumber,
                                            importBaseManager.getCurrentEntityViewId(),
                                            pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                // A member missing from the cache still leaves the key in the map
                                // with a null value, so every page dimension always gets an entry.
                                if(member != null){
                                    pageDimMemberMap.put(dimensionNumber, member.getNumber());
                                }else{
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "Version":
                                Member version = modelCacheHelper.getMember(dimensionNumber,
                                        null,
                                        importBaseManager.getCurrentVersionId());
                                if(pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)){
                                    version = modelCacheHelper.getMember(dimensionNumber,
                                            null,
                                            pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if(version != null){
                                    pageDimMemberMap.put(dimensionNumber, version.getNumber());
                                }else{
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "DataType":
                                Member dataType = modelCacheHelper.getMember(dimensionNumber,
                                        null,
                                        importBaseManager.getCurrentDataTypeId());
                                if(pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)){
                                    dataType = modelCacheHelper.getMember(dimensionNumber,
                                            null,
                                            pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if(dataType != null){
                                    pageDimMemberMap.put(dimensionNumber, dataType.getNumber());
                                }else{
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            default:
                                break;
                        }

                    }else{
                        // A blank cell for any other dimension is also kept as a key with a null
                        // value, not dropped.
                        pageDimMemberMap.put(dimensionNumber, null);
                    }
                }else {
                    pageDimMemberMap.put(dimensionNumber, memberNum);
                }
            }
        }

        return pageDimMemberMap;
    }

    /**
     * 从sheet中读取页面维度成员
     */
    private String getPageDimMemberFromSheet(int rowIndex) {
        // Page dimension members sit in column 2, one row per dimension, starting one row below
        // the given index. Example: index 0 reads row 1, column 2.
        return getCellValue(rowIndex + 1, 2);
    }

    /**
     * 报表状态是否为进行中、已完成
     */
    private boolean checkCurrentRptStatus(Long currentRptId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter[]{new QFilter("id", "=", currentRptId)});
        // An unknown report id counts as not underway or completed.
        if (dynamicObject == null) {
            return false;
        }
        String status = dynamicObject.getString("status");
        // Only the COMPLETED and UNDERWAY states return true.
        return BgTaskStateEnum.COMPLETED.getNumber().equals(status) || BgTaskStateEnum.UNDERWAY.getNumber().equals(status);
    }

    /**
     * The spread key is fixed, since this manager serves only the report scene.
     */
    private String getSpreadKey() {
        //当前场景为报表管理
        return "report";
    }

    /**
     * 判断导入的sheet中明细浮动区域的行范围是否只有一行
     */
    private boolean checkLeafFloatAreaRowIsOnlyOne(List<MultiAreaManager> multiAreaManager, ExportTemplateHelper exportTemplateHelper,
                                                   Map<Integer, String> areaPosMap, Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap) {
        // Both output maps are keyed by the area's index in the list. On the first failing area
        // they stay partly filled, so a caller must not rely on them after a true result.
        for (int i = 0; i < multiAreaManager.size(); i++) {
            MultiAreaManager areaManager = multiAreaManager.get(i);
            RangeModel areaRange = areaManager.getAreaRange();
            areaPosMap.put(i, areaRange.toString());
            // Every float area in an area that passes adds one entry, with its first and last
            // position and range type, under that area's index.
            Map<String, List<ECell>> floatAreaMapCells = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            String rangeTypeStr = "";
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                String floatAreaFirstPos = exportTemplateHelper.getFloatAreaFirstPos(eCellList, areaManager.getValueAreaStart());
                String floatAreaLastPos = exportTemplateHelper.getFloatAreaLastPos(eCellList, areaManager.getValueAreaStart());
                //取浮动类型
                ECell eCell = eCellList.get(0);
                Object rangeType = eCell.getUserObject("rangeType", 0);
                // Range type "0" marks a detail float area. It needs at least two rows, so equal
                // first and last positions fail the import.
                if (rangeType != null && StringUtils.equals(rangeType.toString(), "0")) {
                    //如果是明细浮动区域，则需要判断浮动行范围是否正确
                    if (StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)) {
                        String errorInfo = ResManager.loadResFormat("浮动模板“%1”的每个明细浮动区域范围至少有两行才允许导入，请修改模板后导入。", "BgmReportImportDataPlugin_38",
                                "epm-eb-formplugin", currentTemplateModel.getTemplateBaseInfo().getName());
                        importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                        // Returns at once after recording one sheet error, so later areas are not
                        // checked.
                        return true;
                    }
                }
                if (rangeType != null) {
                    rangeTypeStr = rangeType.toString();
                }
                ReportImportDataFloatArea reportImportDataFloatArea = new ReportImportDataFloatArea();
                reportImportDataFloatArea.setFloatAreaFirstPos(floatAreaFirstPos);
                reportImportDataFloatArea.setFloatAreaLastPos(floatAreaLastPos);
                reportImportDataFloatArea.setRangeType(rangeTypeStr);
                List<ReportImportDataFloatArea> reportImportDataFloatAreas = floatAreaMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                reportImportDataFloatAreas.add(reportImportDataFloatArea);
            }
        }
        return false;
    }

    /**
     * 获取区域隐藏指标
     */
    private Member getAreaHiddenMetricMember(MultiAreaManager areaManager, Map<String, Long> dimemsionViews){
        //先检查区域隐藏维度中有没有指标维度
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        // Returns null when the area has no hidden dimensions or no hidden Metric dimension. The
        // view id is null when the views map has no Metric entry.
        if (areaPageViewDims!=null){
            PageViewDimMember pageViewDimMember = areaPageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null){
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, pageViewDimMember.getNumber());
            }
        }
        return null;
    }

    /**
     * 获取页面隐藏维度中的指标
     */
    private Member getPageViewMetricMember(Map<String, Long> dimemsionViews){
        // Same lookup as for an area, but on the page level hidden dimensions of the current
        // spread manager.
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        if (pageViewDims != null) {
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null) {
                String number = pageViewDimMember.getNumber();
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, number);
            }
        }
        return null;
    }

    // 校验区域隐藏维度权限
    private boolean checkAreaHiddenDimPerm(IMultiAreaSetting setting, Long datasetID, Map<String, Long> dimemsionViews, String areaRangePos){
        // Keeps going after a failure, so each member without permission gets its own sheet error.
        // It returns false if any one fails.
        boolean flag = false;
        List<IViewPointDimensionEntry> areaViewpointmembentry = setting.getAreaViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : areaViewpointmembentry) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            // The permission check uses the view chosen for the area start position, while the
            // name lookup below uses the plain per-dimension view.
            Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimension.getNumber(), setting.getAreaRangeStart());
            if(!checkDimPermission(datasetID, dimension.getNumber(), member.getNumber(), viewId)) {
                flag = true;
                //获取维度数据视角ID
                Long entityViewId = dimemsionViews.get(dimension.getNumber());
                Member member1 = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), entityViewId, member.getNumber());
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("数据区域“%1”隐藏维存在没有编辑权限的成员“%2”不存在，无法导入。", "BgmReportImportDataPlugin_40", "epm-eb-formplugin", areaRangePos,
                                (member1 == null ? member.getNumber() : member1.getName())), sheetName);
            }
        }
        return !flag;
    }
}
