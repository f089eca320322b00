package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.FixTemplateHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 固定模板编制界面
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport,
	BeforeF7SelectListener,
	EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {


    /**
     * 模板对象
     */
    private ITemplateModel templateModel = null;

    private List<IDimension> allDims ;
    private IModelCacheHelper modelCacheHelper ;


    /**
     * 插入或删除行,列后,更新数据区域、维度视图及相关缓存
     */
    private void doAskExecute(LinkedHashMap<String,Object> param,boolean needCheckTitle) {
        String method = (String) param.get("method");
        boolean deleteCol = "deleteCol".equals(method);
        boolean deleteRow = "deleteRow".equals(method);
        boolean insertCol = "insertCol".equals(method);
        boolean insertRow = "insertRow".equals(method);

        if (deleteCol || deleteRow) {
            if (param.get("data") instanceof  List) {
                List<Integer> indexes = (List<Integer>) param.get("data");
                // Deletion indexes are processed from the highest down, so removing one row or
                // column never shifts the position of a lower index still waiting to be handled.
                // This sorts the list taken from param in place. The insert branches do not sort.
                indexes.sort(Comparator.reverseOrder());
                // 维护模板区域的变更（摘要、存在格式、存在 tips，数据区域变更,返回的键值对顺序，按照处理顺序）
                Pair<Boolean, Map<String, String>> pair = FixTemplateProcessHelper.insertDelRowCol(getspreadContainer(), indexes, deleteRow, false, getTemplateModel().getAreaRanges(), needCheckTitle, getPageCache());
                // A true left value aborts the whole operation. No view, cache or formula
                // adjustment is made, and setTemplateChange at the end is skipped, so the template
                // is not marked as changed.
                if(pair.getLeft()) return;
                Map<String,String> originToAdjustedRanges=  pair.getRight();
                FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(),originToAdjustedRanges);
                // 模板 区域 变更, 更新界面缓存的 区域
                FixTemplateProcessHelper.adjustTitleInfoCache(originToAdjustedRanges, getPageCache());
                // 补充项，公式设置的调整
                TemplateFormulaSettingHelper.adjustFormulaSetting(getTemplateModel(), indexes, deleteRow, false, getPageCache());
                // 更新缓存的模板
                cacheTemplateModel();
                // 补充项 多语言设置的调整
                TemplateMultiLangHelper.adjustMultiLangRowCol(indexes,deleteRow,false,getPageCache());
            }
        } else if (insertCol || insertRow) {
            if (param.get("data") instanceof List) {
                List<Integer> indexes = (List<Integer>) param.get("data");
                // 维护模板区域的变更（摘要、存在格式、存在 tips，数据区域变更,返回的键值对顺序，按照处理顺序）
                Pair<Boolean, Map<String, String>> pair = FixTemplateProcessHelper.insertDelRowCol(getspreadContainer(),indexes, insertRow, true, getTemplateModel().getAreaRanges(), needCheckTitle, getPageCache());
                if(pair.getLeft()) return;
                Map<String,String> originToAdjustedRanges=  pair.getRight();
                FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(),originToAdjustedRanges);
                // 模板 区域 变更, 更新界面缓存的 区域
                FixTemplateProcessHelper.adjustTitleInfoCache(originToAdjustedRanges, getPageCache());
                // 补充项，公式设置的调整
                TemplateFormulaSettingHelper.adjustFormulaSetting(getTemplateModel(), indexes, insertRow, true, getPageCache());
                // 更新缓存的模板
                cacheTemplateModel();
                // 补充项 多语言设置的调整
                TemplateMultiLangHelper.adjustMultiLangRowCol(indexes,insertRow,true,getPageCache());
            }

            else if (param.get("data") instanceof HashMap) {
                // The map form describes a contiguous insert. For example, selectIndex 5 with
                // count 3 yields indexes [5, 6, 7]. A count of 0 gives an empty list that is still
                // passed to every helper, and a missing count fails when it is unboxed.
                Integer selectIndex = (Integer) ((Map) param.get("data")).get("selectIndex");
                //插入的数量
                Integer count = (Integer) ((Map) param.get("data")).get("count");
                List<Integer> indexes = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    indexes.add(selectIndex + i);
                }
                // 维护模板区域的变更（摘要、存在格式、存在 tips，数据区域变更,返回的键值对顺序，按照处理顺序）
                Pair<Boolean, Map<String, String>> pair = FixTemplateProcessHelper.insertDelRowCol(getspreadContainer(),indexes, insertRow, true, getTemplateModel().getAreaRanges(), needCheckTitle, getPageCache());
                if(pair.getLeft()) return;
                Map<String,String> originToAdjustedRanges=  pair.getRight();
                FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(),originToAdjustedRanges);
                // 模板 区域 变更, 更新界面缓存的 区域
                FixTemplateProcessHelper.adjustTitleInfoCache(originToAdjustedRanges, getPageCache());

                FixTemplateProcessHelper.templateHasOutLineElements(getView(), getTemplateModel().getTemplateBaseInfo().getId());
                // 补充项，公式设置的调整
                TemplateFormulaSettingHelper.adjustFormulaSetting(getTemplateModel(), indexes, insertRow, true, getPageCache());
                // 更新缓存的模板
                cacheTemplateModel();
                // 补充项 多语言设置的调整
                TemplateMultiLangHelper.adjustMultiLangRowCol(indexes,insertRow,true,getPageCache());
            }

        }
        // This is reached whenever no early return fired. That includes a method other than the
        // four handled names, and data that is neither a List nor a HashMap, so the template is
        // marked changed even though nothing was adjusted.
        setTemplateChange(true);
    }

    /**
     * 插入、删除行列时确认操作方法
     */
    public void showConfirmDeleteTitle(Object params){
        // The user's answer comes back to this plugin through the callback id confirmDelOrInsCol,
        // so that id must match the confirm handler.
        this.getView().showConfirm(ResManager.loadKDString("在数据区域内删除列，会影响已经设置的动态列标题，删除列后需要重新设置，请确认是否继续执行当前列删除操作？",
            "FixTemplateProcess_67", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDelOrInsCol", this));
    }

    /**
     * Returns null for a null number or when no dimension matches. The lookup is a linear scan of
     * getAllDims.
     */
    private IDimension getDimByNumber(String dimNumber){
        if(dimNumber == null){
            return null;
        }
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            if(dimNumber.equals(dimension.getNumber())){
                return dimension;
            }
        }
        return null;

    }

    /**
     * The dimension list is built once per plugin instance and then reused. Later changes to the
     * model or dataset are not reflected. The local variable hides the field of the same name.
     */
    private List<IDimension> getAllDims(){
        if(allDims == null){
            IModelCacheHelper modelCacheHelper  = ModelCacheContext.getOrCreate( getModelId());
            List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());

            // Each cached Dimension is copied into a DefaultDimension, keeping the cache's order.
            allDims = new ArrayList<IDimension>(16);
            dims.forEach(d->{
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setShortNumber(d.getShortNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                allDims.add(dim);
            } );
        }
        return allDims;
    }



    @Override
    public void cellClick(SpreadSelector selector) {
        // 子页面场景
        String pageId = (String)getPageCache().get("pageid");

        String rect = null;
        // The rect comes from getSpreadSelector(), while the value-area bounds below are checked
        // against the selector parameter. Nothing happens when either the current selector or its
        // rect is null.
        if (getSpreadSelector() == null || (rect = getSpreadSelector().getRect()) == null) {
            return;
        }

        //获取画布弹出界面
        IFormView mainPageView = getView().getMainView();
        IFormView childFormView = null;
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
        String seqPageId = (String)getPageCache().get("seq_pageid");
        if((mainPageView != null) &&(childFormView = mainPageView.getView(seqPageId)) != null) {
            if(openSeqSetting(rect, childFormView, areaSettings)) {
                return;
            }
        }
        else
        if ((mainPageView != null) &&(childFormView = mainPageView.getView(pageId)) != null) {
            IDataModel imodel = childFormView.getModel();
            if ("eb_fixtemplateareasetting".equals(((FormView) childFormView).getFormId())) {
                // rect has the form "start:end", and identical ends mean a single cell was
                // clicked. A single cell sets the start position only while the child page holds
                // the startfocus flag. The flag is removed so that only one click is taken.
                String[] startEndPos = rect.split(":");
                if (startEndPos[0].equals(startEndPos[1])){
                    IPageCache pageCache = childFormView.getPageCache();
                    if (pageCache != null) {
                        String startfocus = pageCache.get("startfocus");
                        if (StringUtils.isNotEmpty(startfocus)){
                            imodel.setValue("startposition", startEndPos[0]);
                            pageCache.remove("startfocus");
                        }
                    }
                }else{
                    // A multi-cell selection replaces the area instead of the start position.
                    imodel.setValue("area", rect);
                }
                getView().sendFormAction(childFormView);

            } else if (childFormView != null && "eb_floatsetting".equals(((FormView) childFormView).getFormId())) {
                String row = getPageCache().get("row");
                if (row != null) {
                    // The row kept in this page cache picks which floatrange entry receives the
                    // rect. Without it, nothing is sent to the child view.
                    imodel.setValue("floatrange", rect, Integer.parseInt(row));
                    getView().sendFormAction(childFormView);
                }
            }else if(childFormView != null && "eb_mobreportsetting".equals(((FormView) childFormView).getFormId())){
                ISheet sheet = getSheetCellDimMems(selector);
                MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                // 设置当前选中的区域
                getPageCache().put("rect", rect);
                plugin.setView(childFormView);
                plugin.fillSpreadAp(sheet);
                getView().sendFormAction(childFormView);
            } else if (childFormView != null && "eb_fixtemplate_title".equals(((FormView) childFormView).getFormId())) {
                String selectRows = getPageCache().get("selectRows");
                if (StringUtils.isNotEmpty(selectRows)){
                    // 获取到选中的行
                    int[] rows = (int[]) SerializationUtils.deSerializeFromBase64(selectRows);
                    // 设置选中行的标题区域范围
                    for(int i :rows){
                        imodel.setValue("titlerange",rect,  i);
                    }
                    getView().sendFormAction(childFormView);
                }
            }
        } else {
            // 先移除超链接及多语言相关的右键菜单
            getspreadContainer().deleteContextMenuItems(new String[]{"templateHyperLink",
                    "clearTemplateHyperLink","openHyperLinkTemplate", "multiLangInfo" });
            // 选中单元格在动态区域内，支持设置该区域的整体模板超链接
            if (areaSettings != null) {
                // 判断选中位置是否在数据区域的数值区域内
                if (areaSettings.size() == 1) {
                    IMultiAreaSetting area= areaSettings.get(0);
                    List<String> rowDims = area.getRowdims();
                    List<String> colDims = area.getColdims();
                    // 获取数据 区域 单元格的 范围
                    String[] areaRange = area.getAreaRange().split(":");
                    // Point.x is the column and Point.y is the row. This is the area's
                    // bottom-right corner and bounds the value area.
                    Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

                    // 数据区域 起点, 左上角坐标
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                    // 不包括 行/列维 ,值区域 的起止行列.
                    int valueRowStart = dataPoint.y +colDims.size();
                    // The value area excludes the leading column-dimension rows and row-dimension
                    // columns. For example, with the data area at x=1, y=3, two column dims and
                    // one row dim, values start at row 5, column 2.
                    int valueColStart = dataPoint.x + rowDims.size();
                    int valueRowEnd = endPoint.y;
                    int valueColEnd = endPoint.x;
                    // Hyperlink menu items appear only when the entire selection lies inside the
                    // value area. Selections that touch the dimension header rows or columns fall
                    // to the else branch.
                    if(valueRowStart<=selector.getStartRow() &&valueColStart <= selector.getStartCol()
                            && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()){
                        // 排除浮动行
                        if(CollectionUtils.isEmpty(area.getFloatInfos()) ) {
                            getspreadContainer().addContextMenuItems("templateHyperLink",
                                    ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50",
                                            "epm-eb-formplugin", new Object[0]),
                                    new ContextMenuWorkArea().setViewport(true)
                            );
                            getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                                    ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                            "epm-eb-formplugin", new Object[0]),
                                    new ContextMenuWorkArea().setViewport(true)
                            );
                        } else {
                            boolean includeFloatRow = false;
                            for(MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()){
                                int floatRow = dataPoint.y + floatInfo.getRow_offset();
                                int floatEndRow =  dataPoint.y + floatInfo.getRowEnd_offset();
                                // This is an inclusive interval-overlap test. For example, with
                                // float offsets 2..4 and dataPoint.y 3, the float spans rows 5..7,
                                // so a selection of rows 7..9 overlaps it and the area-wide link
                                // items are withheld.
                                if(selector.getStartRow() <= floatEndRow && selector.getEndRow() >= floatRow){
                                    includeFloatRow = true;
                                    break;
                                }
                            }
                            // 可以设置整体模板超链接
                            if(!includeFloatRow) {
                                getspreadContainer().addContextMenuItems("templateHyperLink",
                                        ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50",
                                                "epm-eb-formplugin", new Object[0]),
                                        new ContextMenuWorkArea().setViewport(true)
                                );
                                getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                                        ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                                "epm-eb-formplugin", new Object[0]),
                                        new ContextMenuWorkArea().setViewport(true)
                                );
                            }
                        }

                        // 判断是否需要在右键菜单显示 打开单元格的超链接
                        Map<String,Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
                        if(cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0){
                            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                                if(CollectionUtils.isNotEmpty(entry.getValue())){
                                    // Hyperlink R/C values are relative to the data area's
                                    // top-left corner. Only the selection's start cell is matched.
                                    // For example, R=2, C=1 at dataPoint (1,3) matches row 5,
                                    // column 2.
                                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(x -> x.getR() + dataPoint.y == selector.getStartRow() && x.getC() + dataPoint.x == selector.getStartCol()).findFirst();
                                   // 选中一个单元格，判断其单元格有超链接
                                    if(first.isPresent()){
                                        Long templateId = getTemplateId();
                                        if (templateId != null && templateId != 0L) {
                                            getspreadContainer().addContextMenuItems("openHyperLinkTemplate",
                                                    ResManager.loadKDString("联查模板", "FixTemplateProcess_53",
                                                            "epm-eb-formplugin", new Object[0]),
                                                    new ContextMenuWorkArea().setViewport(true)
                                            );
                                            // This leaves the entry loop after the first matching
                                            // link is added. When the template id is null or 0,
                                            // scanning continues without adding the item.
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    } else {
                        if(!FixTemplateHelper.isInDataRange(selector.getStartRow(), selector.getStartCol(), templateModel)){
                            getspreadContainer().addContextMenuItems("multiLangInfo",
                                    ResManager.loadKDString("查看多语言设置", "FixTemplateProcess_72",
                                            "epm-eb-formplugin", new Object[0]),
                                    new ContextMenuWorkArea().setViewport(true)
                            );
                        }
                    }
                }
                // 选区未与任何数据区域重叠
                else if (areaSettings.size() == 0) {
                    // 判断选中单元格，满足设置模板超链接条件
                    outAreaShowHyperLinkInfo();
                }
            } else {
                // 判断选区内的超链接信息：判断条件（公式对应的链接信息、区域对应的链接信息、多语言模板超链接）
                outAreaShowHyperLinkInfo();
            }
            // 点击单元格，如果选中该区域为数据区域，需要设置清除单元格按钮亮显
            if (areaSettings != null && areaSettings.size() > 0) {
                getspreadContainer().lockToolbarItems(Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS),
                        new ArrayList<>(16));
            } else {
                getspreadContainer().lockToolbarItems(new ArrayList<>(16),
                        Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS));
            }
        }
    }

    /**
     * Returns true when the selection overlaps any data area. In that case only a tip is shown and
     * the child view is left untouched. It returns false after the sequence column has been sent.
     */
    protected boolean openSeqSetting(String rect, IFormView childFormView, List<IMultiAreaSetting> areaSettings) {
        // 选择的区域在数据区域内则提示无法设置序号列。
        if(CollectionUtils.isNotEmpty(areaSettings)){
            String msg = ResManager.loadKDString("序号列必须在数据区域外，请重新选择", "FixTemplateProcess_57",
                "epm-eb-formplugin", new Object[0]);
            getView().showTipNotification( msg);
            return true;
        }
        // 打开序号列设置
        String[] split = rect.split(":");
        String rangeIndex = split[0];
        // Only the column letters of the start cell are kept. For example, "C5:C9" gives "C".
        rangeIndex = rangeIndex.replaceAll("[0-9]","");
        childFormView.getModel().setValue("seqcol", rangeIndex);
        getView().sendFormAction(childFormView);
        return false;
    }

    /**
     * Nothing is added when no template model is present. When the selection covers formula cells,
     * only the clear item is offered.
     */
    private void outAreaShowHyperLinkInfo() {
        if (getTemplateModel() != null) {
            // 每次选中都需要，判断公式对应的超链接，且选中框满足条件才加载
            List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(getSpreadSelector(), getTemplateModel().getFormulaMap());
            if (CollectionUtils.isEmpty(curAreaFormulasRec)) {
                // 选中区域为单元格，如果单元格对应的样式存在超链接信息，需要显示超链接操作按钮
                if (getSpreadSelector().getStartRow() == getSpreadSelector().getEndRow() &&
                        getSpreadSelector().getStartCol() == getSpreadSelector().getEndCol() ) {
                    getspreadContainer().addContextMenuItems("templateHyperLink",
                            ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50",
                                    "epm-eb-formplugin", new Object[0]),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                            ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                    "epm-eb-formplugin", new Object[0]),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                    // 如果选中区域对应的样式存在超链接，需要动态添加联查模板
                    List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                    // The link-template item is offered only when exactly one out-of-area
                    // hyperlink matches the selection.
                    if(CollectionUtils.isNotEmpty(curRactHyperLink)&&curRactHyperLink.size()==1){
                        getspreadContainer().addContextMenuItems("openHyperLinkTemplate",
                                ResManager.loadKDString("联查模板", "FixTemplateProcess_53",
                                        "epm-eb-formplugin", new Object[0]),
                                new ContextMenuWorkArea().setViewport(true)
                        );
                    }

                }
                // 选中区域为区域，支持清除选中区域包含的超链接
                else {
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                            ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                    "epm-eb-formplugin", new Object[0]),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                }
                // 补充项 多语言设置 提示
                getspreadContainer().addContextMenuItems("multiLangInfo",
                        ResManager.loadKDString("查看多语言设置", "FixTemplateProcess_72",
                                "epm-eb-formplugin", new Object[0]),
                        new ContextMenuWorkArea().setViewport(true)
                );

            } else {
                // 支持清除选中区域包含的超链接
                getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                        ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                "epm-eb-formplugin", new Object[0]),
                        new ContextMenuWorkArea().setViewport(true)
                );
            }
        }
    }

}
