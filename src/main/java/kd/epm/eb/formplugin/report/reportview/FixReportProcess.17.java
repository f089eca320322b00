package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import kd.epm.eb.formplugin.report.reportview.utils.PasteCheckUtils;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener,
    ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {
    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * Handles a value typed or pasted into a floating cell. It finds the float setup of the area
     * at (r, c) and matches the value against the members in scope. The Excel client gets the
     * resulting FloatPasteInfo through the page cache; other clients get the fuzzy search form.
     */
    @Override
    public void doQuickAddNew(Map cell) {
        // 解析参数
        Integer r = (Integer) cell.get("r");
        Integer c = (Integer) cell.get("c");
        Object v = cell.get("v");// 粘贴内容
        // Missing coordinates, a null value or a value that is blank after trimming end the call
        // with no effect.
        if (r == null || c == null) {
            return;
        }
        if (v == null) {
            return;
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(String.valueOf(v).trim())) {
            // 获取当前area
            AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(r.intValue(),
                c.intValue());
            if (areaInfo == null) {
                return;
            }
            // 获取范围单元格信息
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            ECell scopeCell = multiAreaManager.getScopeCell(areaInfo.getRelativerow(),
                areaInfo.getRelativecol());
            // The cell has no float setup, so there is nothing to match against.
            if (scopeCell == null) {
                return;//没有浮动设置
            }
            String stringValue = String.valueOf(v);
            // 获取行列维度分录
            IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject(
                "scope");
            // The float segment defaults to 0 when the scope cell does not carry one.
            Integer floatSeq = (Integer) scopeCell.getUserObject("floatSeq", Integer.valueOf(0)); // 浮动轴段
            IDimension dimension = dimensionEntry.getDimension();
            String parentNum = dimensionEntry.getDefaultParentNum();
            //1、校验有无排除成员
            Set<String> exMemberNumber = new HashSet(16);
            // Collects the numbers of every member removed by an exclusion in the float range.
            // Each excluded member is expanded by its own scope through the model cache, using the
            // view id of the entry.
            Set<IDimensionMember> floatRangeMember = FixSpreadManagerHelper.getFloatRangeMember(
                dimension.getNumber(), multiAreaManager.getAreaIndex(), floatSeq,
                multiAreaManager.getEbSpreadManager());
            for (IDimensionMember member : floatRangeMember) {
                boolean isExclude = member.getIsExclude();
                if (isExclude) {
                    List<Member> excludedMembers = this.getModelCacheHelper().getMember(
                        dimensionEntry.getDimension().getNumber(),
                        IDUtils.toLong(((DefaultRowColDimensionEntry) dimensionEntry).getViewId()),
                        member.getNumber(), member.getScope());
                    if (CollectionUtils.isNotEmpty(excludedMembers)) {
                        exMemberNumber.addAll(
                            excludedMembers.stream().map(x -> x.getNumber()).collect(
                                Collectors.toSet()));
                    }
                }
            }
            //2、新增子成员，父成员在排除集，提示规避
            boolean canAdd = true;
            if (CollectionUtils.isNotEmpty(exMemberNumber)) {
                // Quick add under a default parent that is itself excluded is refused with a
                // business error, so the template float settings must be changed first.
                if (dimensionEntry.isQuickAddNew() && exMemberNumber.contains(
                    dimensionEntry.getDefaultParentNum())) {
                    throw new KDBizException(
                        ResManager.loadKDString("新增成员默认上级在浮动设置移除成员范围内，请调整模板浮动成员设置。",
                            "AutoFloatHelper_4", "epm-eb-spread", new Object[0]));
                } // 本次不用上级新增子
                if (dimensionEntry.isQuickAddNew() && exMemberNumber.contains(
                    dimensionEntry.getDefaultParentNum())) {
                    canAdd = false;
                }
            }
            //3、构建入参
            if (dimension != null && parentNum != null) {
                String dimNumber = dimension.getNumber();
                Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews(); // 维度-视图
                Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber,
                    multiAreaManager.getAreaIndex());
                FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
                floatPasteInfo.setDimNumber(dimNumber);
                floatPasteInfo.setViewId(viewId);
                // Point takes the column first and then the row.
                floatPasteInfo.setPosition(new Point(c, r).toString());
                floatPasteInfo.setPasteValue(stringValue);
                if (canAdd) {
                    floatPasteInfo.setParentNumber(parentNum);
                } else {
                    floatPasteInfo.setQuickAddNew(false);
                }
                floatPasteInfo.setQuickAddNew(dimensionEntry.isQuickAddNew());
                // 维度属性信息
                Map<String, List<PropertyObj>> dimPropertys = multiAreaManager.getDimPropertys();
                if (dimPropertys != null) {
                    List<PropertyObj> propertyObjs = dimPropertys.get(
                        dimensionEntry.getDimension().getNumber());
                    floatPasteInfo.setDimPropertys(propertyObjs);
                    // Property member objects are only filled for the Excel client and only when
                    // the dimension has properties.
                    if ((propertyObjs != null && propertyObjs.size() > 0) && isExcelClient()) {
                        PasteCheckUtils.getInstance().setPropMemberObj(propertyObjs, floatPasteInfo);
                    }
                }
                Member latestMember = null;
                // The view id resolved for this area is written onto the entry before the entry is
                // passed to scope resolution below.
                if (IDUtils.isNotNull(viewId)) {
                    ((DefaultRowColDimensionEntry) dimensionEntry).setViewId(String.valueOf(viewId));
                }
                // 获取范围包含的成员
                Set<Member> memberScope = new HashSet(16);
                Set<Member> searchResult = multiAreaManager.getEbSpreadManager()
                    .resolveScopeByDimensionEntry(dimensionEntry, multiAreaManager.getAreaIndex(),
                        floatSeq);
                if (searchResult != null) {
                    // Matching is exact and case sensitive on either name or number, and disabled
                    // members are skipped. The first match in the iteration order of the result
                    // set becomes the selected member. Every match goes into memberScope for the
                    // default property lookup.
                    for (Member member : searchResult) {
                        // 2. filter by search key
                        if (!member.isDisable() && (stringValue.equals(member.getName())
                            || stringValue.equals(member.getNumber()))) {
                            if (latestMember == null) {
                                latestMember = member;
                            }
                            memberScope.add(member);
                        }
                    }
                }
                Map<String, Map<String, String>> defaultProp = PasteCheckUtils.getInstance()
                    .getPropByMember(memberScope);
                floatPasteInfo.setDefaultProp(defaultProp);
                // A match fills checkResult 1, deal 2 and the selected id, number and name. No
                // match leaves only checkResult 0 and deal 1.
                if (latestMember != null) {
                    floatPasteInfo.setCheckResult(1);
                    floatPasteInfo.setDeal(2);
                    floatPasteInfo.setSelectedId(latestMember.getId());
                    floatPasteInfo.setNumber(latestMember.getNumber());
                    floatPasteInfo.setName(latestMember.getName());
                } else {
                    floatPasteInfo.setCheckResult(0);
                    floatPasteInfo.setDeal(1);
                }
                floatPasteInfo.setAreaIndex(multiAreaManager.getAreaIndex());
                // The Excel add-in reads the info from page cache key "floatPasteInfo" as Jackson
                // JSON. A serialization failure becomes a business exception.
                if (isExcelClient()) {    //excel-addin  json转
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        getView().getPageCache().put("floatPasteInfo",
                            objectMapper.writeValueAsString(floatPasteInfo));
                    } catch (JsonProcessingException e) {
                        throw new KDBizException("floatPasteInfos Serialization error");
                    }
                } else {//正常逻辑需要打开插件处理增加成员保存操作再写回
                    FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
                    floatPasteCheckPlugin.setModelId(getModelId());
                    floatPasteCheckPlugin.setModelCacheHelper(getModelCacheHelper());
                    try {
                        // The form expects dimension number to list of infos, so the single info
                        // is wrapped in a one-entry map.
                        Map<String, List<FloatPasteInfo>> floatPasteInfoMap = new LinkedHashMap<>(
                            1);
                        floatPasteInfoMap.put(floatPasteInfo.getDimNumber(),
                            Lists.newArrayList(floatPasteInfo));
                        FormShowParameter form = createForm(floatPasteInfoMap);
                        this.getView().showForm(form);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        }
    }

    @NotNull
    private FormShowParameter createForm(Map<String, List<FloatPasteInfo>> floatPasteInfos) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        // The close callback targets parentPlugin with action "floatpasteupdate", so the form
        // result is handled there and not in this class.
        CloseCallBack closeCallBack = new CloseCallBack(this.parentPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);
        // The map is handed over byte-serialized, not as JSON.
        form.setCustomParam("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
        form.setCustomParam("modelid", this.getModelCacheHelper().getModelobj().getId());
        form.setCustomParam("reportVersion",
            ((IPageCache) this.getView().getService(IPageCache.class)).get("reportVersion"));
        form.setCaption(
            ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin",
                new Object[0]));
        return form;
    }

    /**
     * 替换公式结果值
     */
    @Override
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        // With neither formulas nor out-of-area hyperlinks on the template there is nothing to
        // replace.
        ITemplateModel templateModel = this.getTemplateModel();
        if ((templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty())
                && (templateModel.getOutAreaHyperLink() == null || templateModel.getOutAreaHyperLink().isEmpty())) {
            return;
        }
        // 模板基本信息
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        // 模型Id
        Long modelId = templateModel.getModelId();

        // Stays 0 when there is no current entity view.
        Long entityViewId = 0L;
        String currentEntityViewId = this.getCurrentEntityViewId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }

        String entityPageView = null;
        // The entity name is only looked up when Entity is not a row or column dimension. It uses
        // the first number the member set yields.
        if(!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
            Set<String> numbers = (Set<String>) this.getSpreadManager().getAlldimensionWithMembers()
                    .get(SysDimensionEnum.Entity.getNumber());
            if(numbers != null && !numbers.isEmpty()) {
                // 主体编码
                String entityNumberPageView = numbers.iterator().next();

                Long viewId = (Long) templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());

                Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                        viewId, entityNumberPageView);
                if(member != null) {
                    // 主体名称（页面当前成员名称）
                    entityPageView = member.getName();
                }
            }
        }
        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(), getTaskProcessId(),
            getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId, entityPageView);

        // 获得页面维度成员名称
        Map<String, String> dimMemMap = new HashMap<>(16);
        IEbSpreadManager spreadManager = this.getSpreadManager();
        if(spreadManager != null) {
            Map<String, Long> dimensionViewMap = spreadManager.getDimemsionViews();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, PageViewDimMember> pageDimMemMap = spreadManager.getPageViewDims();
            // Builds dimension number to member name for every page dimension. A dimension with no
            // view entry is looked up with view 0.
            for(Map.Entry<String, PageViewDimMember> entry : pageDimMemMap.entrySet()) {
                String dimNumber = entry.getKey();
                Long dimViewId = dimensionViewMap.get(dimNumber) == null ? 0L : dimensionViewMap.get(dimNumber);
                Member member = modelCacheHelper.getMember(dimNumber, dimViewId, entry.getValue().getNumber());
                dimMemMap.put(dimNumber, member.getName());
            }
        }

        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(this.getSpreadContainer(),
                this.getSpreadManager().getFormulaMap(), datasMap, dimMemMap);

    }

    /**
     * 替换非本表超链接链接信息
     */
    @Override
    protected void replaceOutAreaLinkInfoCellValue() {
        TemplateFormulaUtil.getInstance().replaceOutAreaLinkInfoCellValue(this.getspreadContainer(),
                this.getSpreadManager().getOutAreaHyperLink());
    }

    //数据详情ui功能
    @Override
    public void dataDetailsItem(Object param) {
        // Without a spread manager no detail page is opened.
        if (this.getSpreadManager() == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList(10);
        // Row and column partition dimensions of every area go into one list for the detail page.
        for (MultiAreaManager areaManager : multiAreaManager) {
            addDims(rowAndColDims, areaManager.getRowpartitionDims());
            addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        this.getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> {
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));

        // 获取数据集id
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16); // 新建缓存数据的集合，key是单元格位置，value是维度与成员值
        int startCol = this.getSpreadSelector().getStartCol();
        int endCol = this.getSpreadSelector().getEndCol();
        int startRow = this.getSpreadSelector().getStartRow();
        int endRow = this.getSpreadSelector().getEndRow();
        // Selection bounds are inclusive, and cells with no dimension data are left out of the
        // map.
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);// excel对应的的行列转单元格
                Map<String, String> dimenData = this.getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.size() == 0) {
                    continue;
                }
                dimensionData.put(indexName, dimenData);
            }
        }
        // The data key is only written when at least one cell had data. Otherwise the cache keeps
        // whatever that key held before.
        if (dimensionData.size() > 0) {
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData,
                    SerializerFeature.SortField));
        }
        visitDataDetailsPage(showParameter);
    }
    @Override
    protected void   hideOrShowMenu() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        // Stops when there is no model cache or when hideOrShowMenuForNotBgm returns true.
        if (modelCacheHelper == null || hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        //是否可以数据详情
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        // Without a ChangeType page member every area is checked in turn. The loop stops at the
        // first area that fails, so a single failing area leaves data details hidden.
        if (pageViewDimMember == null) {
            //检查是否可以数据详情
            List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                boolean flag = checkRowAndCol(areaManager.getRowpartitionDims(),
                        areaManager.getRowpartitionDimMems(), areaManager.getColpartitionDims(),
                        areaManager.getColpartitionDimMems());
                hideOrShowDataDetails(flag);
                if (!flag) {
                    break;
                }
            }
        } else {
            // A ChangeType page member of "DataIntegration" hides data details, and any other
            // member shows it.
            String number = pageViewDimMember.getNumber();
            hideOrShowDataDetails(!"DataIntegration".equals(number));
        }

    }
    /**
     * Entity numbers come from the Entity page member if there is one, otherwise from the
     * partitions of every area. Column partitions are only searched when the row search returns a
     * negative index.
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {
        FormShowParameter formShowParameter = new FormShowParameter();
        //主体
        PageViewDimMember pageViewDimMember = this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            entitys.add(number);
        } else {
            List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
            if (multiAreaManager != null) {
                for (MultiAreaManager areaManager : multiAreaManager) {
                    //主体成员
                    int index = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    if (index < 0) {
                        collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                                areaManager.getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    }
                }
            }
        }

        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));

        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        // The reversed comparator orders keys from largest to smallest, so the first value in the
        // map is the one stored under the largest key. Equal keys overwrite each other.
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        IEbSpreadManager spreadManager = this.getSpreadManager();
        PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            // The period member is looked up with a null view.
            Member member = modelCacheHelper.getMember(periodDimKey, null, number);
            loadAllLeafMember(map, Collections.singletonList(member));
        } else {
            Set<String> entitys = new HashSet<>(10);
            List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                //期间成员
                int index = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(), periodDimKey);
                if (index < 0) {
                    collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                            areaManager.getRowpartitionDimMems(), periodDimKey);
                    List<Member> collect = entitys.stream()
                            .map(memberNumber -> modelCacheHelper.getMember(periodDimKey, null, memberNumber))
                            .collect(Collectors.toList());
                    loadAllLeafMember(map, collect);
                }
            }
        }
        // BUDGETPERIOD_KEY is only set when at least one leaf period was collected.
        if (map.size() > 0) {
            List<Long> periodList = map.entrySet().stream().map((entry) -> {
                return entry.getValue();
            }).collect(Collectors.toList());
            //默认选中开始期间最大的编码
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }

    /**
     * F7浮动范围选择之后执行的动作
     */
    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds, boolean isQuickAddNew){
        // Always returns true and does nothing after the F7 scope selection.
        return true;
    }


    @Override
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        // The F7 parameter goes into the page cache under "Member_F7_Cache" before the list plugin
        // is bound to this view and initialized.
        this.getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(this.getView());
        F7List.initialize();
        // setFilter fills evt, which is then handed to queryF7Members together with the list's F7
        // parameter.
        F7List.setFilter(evt);
        return this.queryF7Members(evt, F7List.getF7Parameter());
    }
}
