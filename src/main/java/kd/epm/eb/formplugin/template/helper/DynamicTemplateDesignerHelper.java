/*
 * Builds, for a dynamic template designer, a map from control key to a description of each
 * dimension and dimension property (id, name, panel, type), and helps with control keys, property
 * selections and default members. getPointEntryFromTemplateModel is the entry point. It places the
 * template's row and column headers, then its page and viewpoint entries, then the metric
 * dimension if neither axis holds it, and finally every dataset dimension not yet placed, which
 * goes to the page panel. Each dimension passes through getDimInfoMap, which derives its key via
 * getControlKeyByDimNum and getAllF7Map and hands each property to buildPropertyInfoToMap. That
 * method both merges into the caller's result map and appends a flat record to the caller's
 * property list, so both collections are mutated in place across all calls.
 */
package kd.epm.eb.formplugin.template.helper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Holds no instance state; the only fields are static, so the shared instance can serve every
 * caller.
 */
public class DynamicTemplateDesignerHelper implements DynamicTemplateConstant {

    private static final DynamicTemplateDesignerHelper instance = new DynamicTemplateDesignerHelper();

    public static DynamicTemplateDesignerHelper getInstance() {
        return instance;
    }

    private static List<String> DEFAULT_PAGE_DIM = Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber());
    /**
     * Used only for templates without a partition setting: budget period goes to the column panel,
     * account and metric to the row panel, every other dataset dimension to the page panel.
     */
    private static List<String> DEFAULT_ROW_DIM = Arrays.asList(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber());
    private static List<String> DEFAULT_COL_DIM = Collections.singletonList(SysDimensionEnum.BudgetPeriod.getNumber());

    /**
     * 获得原始信息
     *
     * @param templateModel
     * @param propInfo
     * @return
     */
    public Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel, List<Map<String, String>> propInfo) {
        // LinkedHashMap keeps insertion order, so panels see dimensions in the order they are
        // processed; a null model yields this empty map.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (templateModel == null) {
            return result;
        }
        Long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
        checkDimensionisAll(templateModel); // 保证维度完整
        // The cache is fetched by the base info's model id, while later key lookups use
        // templateModel.getModelId().
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getTemplateBaseInfo().getModelID());
        List<Dimension> dims = modelCacheHelper.getDimensionList(dataSetId);//所有模型视图维度
        // A missing partition setting marks an old template, whose layout is derived purely from
        // the default lists.
        if (templateModel.getPartitionSetting() == null) {//旧模版
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                dim.setFieldMapped(d.getFieldMapped());
                // The column list is checked first; for example a budget period dimension gets a
                // key like "dim_ebf7_<lower-case number>_col" and panel "colpanel".
                if (DEFAULT_COL_DIM.contains(d.getNumber())) {
                    getDimInfoMap(templateModel.getModelId(), dataSetId, dim, "colpanel", "col", result, propInfo);//默认处理列维度
                } else if (DEFAULT_ROW_DIM.contains(d.getNumber())) {
                    getDimInfoMap(templateModel.getModelId(), dataSetId, dim, "rowpanel", "row", result, propInfo);//默认处理行维度
                } else {
                    getDimInfoMap(templateModel.getModelId(), dataSetId, dim, "pagepanel", "page", result, propInfo);//默认页面维度
                }
            });
        } else {
            IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();
            // Collects the numbers of dimensions already placed so the final loop does not place
            // them again on the page panel.
            List<String> allDim = new ArrayList<>(16);
            List<IPageDimensionEntry> pageEntry = templateModel.getPagemembentry();
            List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
            //维度在行列
            List<IHeaderInfo> rowHeaders = areaRangeEntry.getRowHeaders();
            List<IHeaderInfo> colHeaders = areaRangeEntry.getColHeaders();
            List<IDimension> rowdimensions = areaRangeEntry.getRowdimensions();
            List<IDimension> coldimensions = areaRangeEntry.getColdimensions();
            boolean hasMerticInfoInRowOrCol = false;
            if (rowHeaders.size() > 0) {
                // The metric flag is threaded through both calls, so a metric found in rows stays
                // true while columns are processed.
                hasMerticInfoInRowOrCol = buildOneDimToResult(templateModel, propInfo, result, dataSetId, allDim, rowHeaders,
                        rowdimensions, hasMerticInfoInRowOrCol, "rowdimpanel", "row");
            }
            if (colHeaders.size() > 0) {
                hasMerticInfoInRowOrCol = buildOneDimToResult(templateModel, propInfo, result, dataSetId, allDim, colHeaders,
                        coldimensions, hasMerticInfoInRowOrCol, "coldimpanel", "col");
            }
            //放置页面维度
            if (pageEntry.size() > 0) {
                for (IPageDimensionEntry pageDim : pageEntry) {
                    IDimension dimension = pageDim.getDimension();
                    // Explicit page and viewpoint dimensions use "pagedimpanel", unlike the
                    // fallback "pagepanel" used for unreferenced dimensions.
                    getDimInfoMap(templateModel.getModelId(), dataSetId, dimension, "pagedimpanel", "page", result, propInfo);
                    allDim.add(dimension.getNumber());
                }
            }
            if (viewpointmembentry.size() > 0) {
                for (IViewPointDimensionEntry entry : viewpointmembentry) {
                    IDimension dimension = entry.getDimension();
                    getDimInfoMap(templateModel.getModelId(), dataSetId, dimension, "pagedimpanel", "page", result, propInfo);
                    allDim.add(dimension.getNumber());
                }
            }
            //是否包含指标
            if (!hasMerticInfoInRowOrCol) {
                // When no row or column header holds the metric dimension, it is rebuilt from the
                // model cache with the enum's member tree model.
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(templateModel.getModelId());
                Dimension dimension = orCreate.getDimension(SysDimensionEnum.Metric.getNumber());
                IDimension iDimension = new DefaultDimension();
                iDimension.setMemberModel(SysDimensionEnum.Metric.getMemberTreemodel());
                iDimension.setId(dimension.getId());
                iDimension.setDSeq(dimension.getSeq());
                iDimension.setName(dimension.getName());
                iDimension.setNumber(dimension.getNumber());
                // Recorded as used even when isMetricInRow is null and it is placed on no panel,
                // so it never falls back to the page panel.
                allDim.add(dimension.getNumber());
                if (areaRangeEntry.isMetricInRow() != null) {
                    if (areaRangeEntry.isMetricInRow()) {
                        getDimInfoMap(templateModel.getModelId(), dataSetId, iDimension, "rowpanel", "row", result, propInfo);//默认行
                    } else {
                        getDimInfoMap(templateModel.getModelId(), dataSetId, iDimension, "colpanel", "col", result, propInfo);//默认列
                    }
                }
            }
            //处理没引用到的维度
            dims.forEach(d -> {
                if (allDim.contains(d.getNumber())) {
                    return;
                }
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                dim.setFieldMapped(d.getFieldMapped());
                getDimInfoMap(templateModel.getModelId(), dataSetId, dim, "pagepanel", "page", result, propInfo);//默认页面维度
            });
        }


        return result;
    }

    /**
     * 处理维度信息
     *
     * @param templateModel
     * @param propInfo
     * @param result
     * @param dataSetId
     * @param allDim
     * @param rowHeaders
     * @param rowdimensions
     * @param hasMerticInfoInRowOrCol
     * @param rowcoldimpanel
     * @param suffixRowColInfo
     * @return
     */
    private boolean buildOneDimToResult(ITemplateModel templateModel, List<Map<String, String>> propInfo, Map<String, Map<String,
            String>> result, Long dataSetId, List<String> allDim, List<IHeaderInfo> rowHeaders, List<IDimension> rowdimensions,
                                        boolean hasMerticInfoInRowOrCol, String rowcoldimpanel, String suffixRowColInfo) {
        // Property headers are resolved through the dimension named by refDimension and do not
        // mark anything as used; dimension headers are matched by their own number.
        for (IHeaderInfo headerInfo : rowHeaders) {
            //处理属性
            if (headerInfo.getType().equals("Property")) {
                Optional<IDimension> first = rowdimensions.stream().filter(x -> x.getNumber().equals(headerInfo.getRefDimension())).findFirst();//获得表格维度
                if (first.isPresent()) {
                    IDimension dimension = first.get();
                    Optional<PropertyEntry> first1 = dimension.getPropertyEntries().stream().filter(x -> x.getNumber().equals(headerInfo.getNumber())).findFirst();
                    if (first1.isPresent()) {
                        PropertyEntry propertyEntry = first1.get();
                        buildPropertyInfoToMap(rowcoldimpanel, result, propertyEntry, dimension, propInfo);
                    }
                }

            } else {
                //处理维度
                Optional<IDimension> first = rowdimensions.stream().filter(x -> x.getNumber().equals(headerInfo.getNumber())).findFirst();//获得表格维度
                if (first.isPresent()) {
                    IDimension dimension = first.get();
                    IDimension dimensionNew = new DefaultDimension();
                    try {
                        // The template's dimension is copied into a fresh DefaultDimension before
                        // use; reflection failures surface as a KDBizException carrying only the
                        // message.
                        BeanUtils.copyProperties(dimensionNew, dimension);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new KDBizException(e.getMessage());
                    }
                    getDimInfoMap(templateModel.getModelId(), dataSetId, dimensionNew, rowcoldimpanel, suffixRowColInfo, result, propInfo);
                    // Java passes the flag by value, so setting it here only matters because the
                    // method returns it.
                    if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                        hasMerticInfoInRowOrCol = true;
                    }
                }
                // The header number is marked as used even when no matching dimension exists in
                // the axis list, so such a dimension is placed nowhere.
                allDim.add(headerInfo.getNumber());//该维度使用
            }
        }
        return hasMerticInfoInRowOrCol;
    }

    /**
     * 处理单个维度信息
     */
    public void getDimInfoMap(Long modelId, Long dataSetId, IDimension dimension, String panel, String suffix, Map<String, Map<String, String>> result, List<Map<String, String>> allPropertyInfo) {
        // Writes one "Dimension" entry keyed by its control key; a later dimension with the same
        // key replaces this one in result.
        Map<String, String> map = new HashMap<>();
        String number = dimension.getNumber();
        map.put("id", dimension.getId().toString());
        map.put("number", number);
        map.put("name", dimension.getName());
        // The suffix ("row", "col" or "page") becomes the tail of the key, and the same key is
        // also stored as "sign".
        String ctrlKey = getControlKeyByDimNum(modelId, dataSetId, number, suffix, "Dimension");
        map.put("sign", ctrlKey);
        // Requires a non-null id and sequence, since both are converted with toString.
        map.put("seq", dimension.getDSeq().toString());
        map.put("entity", dimension.getMemberModel());
        map.put("panel", panel);
        map.put("type", "Dimension");
        result.put(ctrlKey, map);
        List<PropertyEntry> propertyEntries = dimension.getPropertyEntries();
        // Each property of the dimension is registered on the same panel as its dimension.
        if (CollectionUtils.isNotEmpty(propertyEntries)) {
            for (PropertyEntry propertyEntry : propertyEntries) {
                buildPropertyInfoToMap(panel, result, propertyEntry, dimension, allPropertyInfo);
            }
        }
    }

    /**
     * 创建Property信息到Map
     *
     * @param propertyEntry
     * @param dimension
     */
    public void buildPropertyInfoToMap(String panel, Map<String, Map<String, String>> result, PropertyEntry propertyEntry, IDimension dimension, List<Map<String, String>> allPropertyInfo) {
        // This first map mimics an F7 selection item whose keys (number, dimnum, dseq, id, name)
        // are the ones addSelProperty2All reads.
        Map<String, String> map = new HashMap<>(16);
        map.put("number", propertyEntry.getNumber());
        map.put("dimnum", dimension.getNumber());
        map.put("dseq", propertyEntry.getDseq() + "");
        map.put("id", propertyEntry.getId() + "");
        map.put("name", propertyEntry.getName());
        addSelProperty2All(panel, result, map);//维度属性
        //处理属性信息
        Map<String, String> proMap = new HashMap<>(16);
        // The key joins the dimension object's string form, "#" and the property id.
        proMap.put("key", dimension + "#" + propertyEntry.getId());
        proMap.put("id", propertyEntry.getId() + "");
        proMap.put("name", propertyEntry.getName());
        proMap.put("number", propertyEntry.getNumber());
        proMap.put("dimid", dimension.getId() + "");
        proMap.put("dimname", dimension.getName());
        proMap.put("dimnum", dimension.getNumber());
        proMap.put("dseq", propertyEntry.getDseq() + "");
        proMap.put("addMustInput", "true");
        // Appended on every call without checking for duplicates, so a property reached both from
        // a property header and from its dimension's entries is added twice.
        allPropertyInfo.add(proMap);
    }

    /**
     * 添加自定义属性到所有属性map中
     *
     * @param all
     * @param f7item
     */
    public void addSelProperty2All(String panel, Map<String, Map<String, String>> all, Map<String, String> f7item) {
        // A null map or item makes this a no-op.
        if (all == null || f7item == null) {
            return;
        }
        String number = f7item.get("number");//属性number
        String dimNum = f7item.get("dimnum");//维度的number
        String dseq = f7item.get("dseq");
        // An existing property is matched by type, number and sequence only, not by dimension, so
        // equal number and sequence under two dimensions yield one entry.
        boolean allPropertyNotContainCurProperty = all.values().stream().noneMatch(e -> "Property".equals(e.get("type")) && e.get("number").equals(number) && e.get("seq").equals(dseq));
        if (allPropertyNotContainCurProperty) {
            Map<String, String> map = new HashMap<>(16);
            map.put("id", f7item.get("id") + "");
            map.put("name", f7item.get("name"));
            map.put("number", number);
            map.put("seq", f7item.get("dseq"));
            // The sign and the map key are the same value, built from number, sequence and "t".
            map.put("sign", DimPropertyHelper.getPropertySign(number, f7item.get("dseq"), "t"));
            map.put("panel", panel);
            map.put("type", "Property");
            map.put("refDim", dimNum);
            String key = DimPropertyHelper.getPropertySign(number, f7item.get("dseq"), "t");
            all.put(key, map);
        } else {
            // For an existing entry only the name is refreshed; its panel and refDim keep the
            // values from the first registration.
            for (Map.Entry<String, Map<String, String>> stringMapEntry : all.entrySet()) {
                if ("Property".equals(stringMapEntry.getValue().get("type")) && number.equals(stringMapEntry.getValue().get("number")) && stringMapEntry.getValue().get("seq").equals(dseq)) {
                    stringMapEntry.getValue().put("name", f7item.get("name"));//刷新名字
                    break;
                }
            }

        }
    }


    /**
     * 获取已修改完成的属性
     *
     * @param pageCache
     * @param allDimPropertys
     * @return
     */
    public Map<Long, List<PropertyObj>> getDimPropertys(IPageCache pageCache, Map<Long, List<PropertyObj>> allDimPropertys) {
        Map<Long, List<PropertyObj>> result = new LinkedHashMap<>();
        // The page cache holds the user's property selections as a JSON list of string maps;
        // absent or empty means nothing was selected.
        String f7SelectedStr = pageCache.get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return result;//没选择属性
        }
        List<Map<String, String>> f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        // Parsed items and the full property map are passed unchanged to TemplateHelper, whose
        // result replaces the empty map.
        result = kd.epm.eb.formplugin.utils.TemplateHelper.getDimPropertys(allDimPropertys, f7items);

        return result;
    }

    /**
     * 根据维度编码获取控件key
     *
     * @param modelId
     * @param dataSetId
     * @param dimNum
     * @param suffix
     * @param type
     * @return
     */
    public String getControlKeyByDimNum(Long modelId, Long dataSetId, String dimNum, String suffix, String type) {
        // Stays empty when no F7 key maps to the number or when type is neither "Dimension" nor
        // "Property".
        String controlKey = "";
        // Passing true restricts keys to the dataset's dimensions, which also changes how custom
        // dimensions are numbered.
        Map<String, String> f7KeyMap = getAllF7Map(modelId, dataSetId, true);
        if (f7KeyMap.size() > 0) {
            for (Map.Entry<String, String> f7Key : f7KeyMap.entrySet()) {
                // Matching ignores case and the loop does not break, so the last matching key
                // wins. For example "Entity" with suffix "page" gives "dim_ebf7_entity_page", or
                // "dim_ebf7_entity_prop_page" for "Property".
                if (dimNum.equalsIgnoreCase(f7Key.getValue())) {
                    if ("Dimension".equals(type)) {
                        controlKey = f7Key.getKey() + "_" + suffix;
                    } else if ("Property".equals(type)) {
                        controlKey = f7Key.getKey() + "_prop_" + suffix;
                    }
                }
            }
        }
        return controlKey;
    }

    /**
     * 获得维度f7控件key<控件key，维度number>
     *
     * @return map
     */
    public Map<String, String> getAllF7Map(Long modelId, Long dataSetId, Boolean isCheckBizModel) {
        // Maps control key to dimension number in the iteration order of the model's dimension
        // map.
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        List<String> bizModelDims = new ArrayList<>(16);
        if (isCheckBizModel) {
            // If the dataset returns no dimension numbers, the size check below leaves every model
            // dimension unfiltered.
            bizModelDims = Arrays.asList(orCreate.getDimensionNums(dataSetId));
        }
        // Numbers custom dimensions in iteration order among those that pass the filter: the first
        // gets "dim_ebf7_customize1", the next "customize2", and so on.
        AtomicInteger userdefined_index = new AtomicInteger(1);
        Map<Long, Dimension> dimensionMap = orCreate.getDimensions();
        for (Dimension dimension : dimensionMap.values()) {
            String dimnumber = dimension.getNumber();
            if (bizModelDims.size() > 0 && !bizModelDims.contains(dimnumber)) {
                continue;
            }
            // Whether a dimension is custom is decided from the enum's tree model for its number,
            // not from the dimension's own member model.
            String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
            boolean isuserdefined = false;
            if ("epm_userdefinedmembertree".equals(memberTreemodel)) {
                isuserdefined = true;
            }
            String f7key = "dim_ebf7_" + dimnumber.toLowerCase();
            // 自定义维度
            if (isuserdefined) {
                f7key = "dim_ebf7_customize" + userdefined_index.get();
                userdefined_index.incrementAndGet();
            }
            f7KeyMap.put(f7key, dimnumber);
        }
        return f7KeyMap;
    }

    /**
     * Delegates to the report plugin's static check, which getPointEntryFromTemplateModel runs
     * before reading dimensions.
     */
    public void checkDimensionisAll(ITemplateModel templateModel) {
        AbstractReportPlugin.checkDimensionisAll(templateModel);
    }

    /**
     * Replaces the dimension's property entries with the cached rows whose "dimid" equals its id;
     * these rows use the key layout written by buildPropertyInfoToMap.
     */
    public void setDimProperty(DefaultDimension dimEntity, List<Map<String, String>> propertyCache) {
        Long dimId = dimEntity.getId();
        List<PropertyEntry> propertys = new ArrayList<>(16);
        for (Map<String, String> map : propertyCache) {
            if (dimId.equals(IDUtils.toLong(map.get("dimid")))) {
                PropertyEntry propertyEntry = new PropertyEntry(IDUtils.toLong(map.get("id")), map.get("name"), map.get("number"));
                // Each matching row must carry a numeric "dseq"; otherwise Integer.parseInt throws
                // NumberFormatException.
                propertyEntry.setDseq(Integer.parseInt(map.get("dseq")));
                propertys.add(propertyEntry);
            }
        }
        dimEntity.setPropertyEntries(propertys);
    }

    /**
     * Returns a fixed member number for certain system dimensions and null for any other, such as
     * account or entity.
     */
    private String getDefaultDimMember(String dimNumber) {
        String defaltDimMember = null;
        if (dimNumber.equals(SysDimensionEnum.Scenario.getNumber())) {
            defaltDimMember = "NoScenario";
        } else if (dimNumber.equals(SysDimensionEnum.Process.getNumber())) {
            defaltDimMember = "IRpt";
        } else if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            defaltDimMember = "EntityInput";
        } else if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
            defaltDimMember = "Budget";
        } else if (dimNumber.equals(SysDimensionEnum.Currency.getNumber())) {
            defaltDimMember = "CNY";
        } else if (dimNumber.equals(SysDimensionEnum.InternalCompany.getNumber())) {
            defaltDimMember = "ICNone";
        } else if (dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
            defaltDimMember = "CurrentPeriod";
        }
        return defaltDimMember;
    }

    /**
     * Null arguments give null; the dimension's member model chooses the rule, and a user-defined
     * tree yields short number plus "None", e.g. short number "C1" gives "C1None".
     */
    public String getDefaultDimMember(IDimension dimension, String dimNumber) {
        if (dimension == null || dimNumber == null) {
            return null;
        }
        if (!"epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
            return getDefaultDimMember(dimNumber);
        } else {
            return dimension.getShortNumber() + "None";
        }
    }

    public boolean checkControlKey(String controlKey) {
        if (controlKey == null) {
            return false;
        }
        // A null key is rejected; dimension and property keys from getControlKeyByDimNum both
        // start with "dim_ebf7_" and pass.
        return controlKey.startsWith("dim_ebf7_") || controlKey.startsWith("eb_customproperty");
    }
}
