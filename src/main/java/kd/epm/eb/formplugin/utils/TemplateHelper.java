/*
 * Static helpers for the budget template designer, grouped around a few kinds of persisted and
 * cached data. Dimension custom-property settings move between "F7 item" string maps and
 * eb_dimproperty entries. Property values are written into spreadsheet cells and their user
 * objects. The filter and exclusive dimension choices are kept in the page cache between the
 * dialog callback and the template model. eb_templatepart row and column areas are numbered under
 * a distributed lock. When a template is copied, its member quotes, export info, float titles and
 * areas are duplicated onto the target template.
 */
package kd.epm.eb.formplugin.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 模板设计页面辅助类
 */
public class TemplateHelper {

    public static final String SET_FILTER_DIM = "setfilterdim";// 设置过滤维度
    public static final String CALLBACK_SET_FILTER_DIM = "callback_setfilterdim";


    public static final String CALLBACK_SET_SYSCURVAR_DIM = "callback_set_syscurvar_dim";

    /**
     * Page cache key holding the chosen filter dimension numbers as a JSON list;
     * getFilterDimsByCache reads it and setSetFilterDimsCache writes it.
     */
    public static final String CACHE_SET_FILTER_DIM = "CACHE_SET_FILTER_DIM";


    /**
     * 查询模板的维度属性设置id
     *
     * @param templateId
     * @return
     */
    public static List<Long> isExistsPropertySetDy(long templateId) {

        // Never returns null: when the template has no eb_dimproperty rows the caller gets an
        // empty list, so an isEmpty check is enough to tell "not configured".
        List<Long> pkIds = new ArrayList<>(16);
        List<QFilter> filters = new ArrayList<>(16);

        filters.add(new QFilter("template", "=", templateId));
        // Only the id field is fetched, filtered by the template reference; each returned row adds
        // one id.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimproperty", "id", filters.toArray(new QFilter[filters.size()]));
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            pkIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        }

        return pkIds;
    }

    /**
     * Builds an unsaved eb_dimproperty object for one template and area range; the caller must
     * save it. Name and number are a single space, status is "C" and enable is "1". The current
     * user is both creator and modifier, with one shared timestamp. The property entries are then
     * filled by addDimPropertyData.
     */
    public static DynamicObject createDimPropertyDy(List<Map<String, String>> f7items, Long templateId, String arenRange, Long modelId) {

        MainEntityType type = EntityMetadataCache.getDataEntityType("eb_dimproperty");
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        DynamicObject f7itemDy = new DynamicObject(type);
        f7itemDy.set("model_id", modelId);
        f7itemDy.set("template_id", templateId);
        f7itemDy.set("arearange", arenRange);
        f7itemDy.set("name", " ");
        f7itemDy.set("number", " ");
        f7itemDy.set("status", "C");
        f7itemDy.set("enable", "1");
        f7itemDy.set("modifier", userId);
        f7itemDy.set("modifytime", now);
        f7itemDy.set("creator", userId);
        f7itemDy.set("createtime", now);

        addDimPropertyData(f7items, f7itemDy);

        return f7itemDy;
    }

    /**
     * Rewrites the property entries of an existing setting in place and returns the same instance;
     * because addDimPropertyData clears the entries first, the object ends up holding only the
     * given items.
     */
    public static DynamicObject modifyDimPropertyDy(List<Map<String, String>> f7items, DynamicObject f7itemDy) {

        addDimPropertyData(f7items, f7itemDy);
        return f7itemDy;
    }


    /**
     * Groups the F7 items by their "dimid" string and writes one entryentity row per dimension,
     * each with a subentryentity row per property. Example: items {dimid 5, id 11}, {dimid 7, id
     * 12}, {dimid 5, id 13} give dimension 5 with properties 11 (dseq 0) and 13 (dseq 1), and
     * dimension 7 with 12 (dseq 0). Dimension order follows the grouping map, not the input;
     * property order within a dimension follows the input.
     */
    public static void addDimPropertyData(List<Map<String, String>> f7items, DynamicObject f7itemDy) {
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimid")));

        DynamicObjectCollection dimEntries = f7itemDy.getDynamicObjectCollection("entryentity");
        dimEntries.clear(); //要清空，否则会重复
        for (Map.Entry<String, List<Map<String, String>>> f7itemMap : f7itemDimMap.entrySet()) {

            DynamicObject dimEntry = dimEntries.addNew();
            // The group key is parsed as a long, so every item needs a numeric "dimid"; a missing
            // one fails already in groupingBy, which rejects null keys.
            dimEntry.set("dimension_id", Long.parseLong(f7itemMap.getKey()));

            DynamicObjectCollection propertyEntries = dimEntry.getDynamicObjectCollection("subentryentity");

            for (int index = 0; index < f7itemMap.getValue().size(); index++) {
                DynamicObject propertyEntry = propertyEntries.addNew();
                propertyEntry.set("customproperty_id", f7itemMap.getValue().get(index).get("id"));
                // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on"; a missing
                // "addMustInput" yields false.
                propertyEntry.set("addmustinput", BooleanUtils.toBoolean(f7itemMap.getValue().get(index).get("addMustInput")));
                // dseq is the position within this dimension's group; getF7ItemByDy sorts by it to
                // restore the order on reading.
                propertyEntry.set("dseq", index);
            }
        }

    }

    /**
     * Reverses addDimPropertyData: walks each dimension entry, sorts its property rows by dseq,
     * and turns each row whose customproperty reference is set into an F7 item map. A null setting
     * yields an empty list. Rows with an empty reference are skipped silently.
     */
    public static List<Map<String, String>> getF7ItemByDy(DynamicObject dimPropertySetDy) {
        List<Map<String, String>> f7items = new ArrayList<>(16);
        if (dimPropertySetDy == null) {
            return f7items;
        }

        DynamicObjectCollection dimEntries = dimPropertySetDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject dimEntry : dimEntries) {
            DynamicObjectCollection propertyEntries = dimEntry.getDynamicObjectCollection("subentryentity");
            List<DynamicObject> rowDys = propertyEntries.stream().sorted(Comparator.comparing(rowEntry -> rowEntry.getInt("dseq"))).collect(Collectors.toList());

            for (DynamicObject propertyEntry : rowDys) {
                DynamicObject propertyDy = propertyEntry.getDynamicObject("customproperty");
                if (propertyDy != null) {
                    Map<String, String> propertyMap = getF7ItemMap(propertyDy);
                    // The flag is copied only when the sub-entry type declares an addmustinput
                    // field; otherwise the map has no "addMustInput" key, which the readers here
                    // treat as false.
                    if(propertyEntry.getDataEntityType().getProperties().containsKey("addmustinput")){
                        boolean addMustInput = propertyEntry.getBoolean("addmustinput");
                        propertyMap.put("addMustInput", String.valueOf(addMustInput));
                    }
                    f7items.add(propertyMap);
                }
            }
        }

        return f7items;
    }

    public static Map<String, String> getF7ItemMap(DynamicObject propertyDy) {
        // The key has the form "dimensionId#propertyId", the same shape getF7itemsByPropertyObj
        // builds, so items from either source can be compared by key.
        String keyStr = propertyDy.getString("dimension_id") + "#" + propertyDy.getString("id");
        String id = propertyDy.getString("id");
        String name = propertyDy.getString("name");
        String number = propertyDy.getString("number");

        // The property's dimension reference must be loaded; dimid, dimname and dimnum come from
        // it, while dseq is the property's own sequence, not its row position in the setting.
        String dimId = propertyDy.getDynamicObject("dimension").getString("id");
        String dimName = propertyDy.getDynamicObject("dimension").getString("name");
        String dimNum = propertyDy.getDynamicObject("dimension").getString("number");

        String dseq = propertyDy.getString("dseq");

        Map<String, String> propertyMap = getF7ItemMap(keyStr, id, name, number, dimId, dimName, dimNum, dseq);
        return propertyMap;
    }


    /**
     * Uses a LinkedHashMap so the keys keep this insertion order when the map is serialized or
     * iterated.
     */
    public static Map<String, String> getF7ItemMap(String key, String id, String name, String number, String dimId, String dimName, String dimNum, String dseq) {
        Map<String, String> propertyMap = new LinkedHashMap<>(16);
        propertyMap.put("key", key);
        propertyMap.put("id", id);
        propertyMap.put("name", name);
        propertyMap.put("number", number);

        propertyMap.put("dimid", dimId);
        propertyMap.put("dimname", dimName);
        propertyMap.put("dimnum", dimNum);

        propertyMap.put("dseq", dseq);
        return propertyMap;
    }

    /**
     * Describes a template dimension as a string map; both "entity" and "sign" carry the member
     * model, "seq" the dimension's sequence, and "panel" is left empty.
     */
    public static Map<String, String> getDimItemMap(IDimension dimension) {
        Map<String, String> result = new HashMap<>(16);
        result.put("id", dimension.getId() + "");
        result.put("name", dimension.getName());
        result.put("number", dimension.getNumber());
        result.put("entity", dimension.getMemberModel());
        result.put("seq", String.valueOf(dimension.getDSeq()));
        result.put("sign", dimension.getMemberModel());
        result.put("panel", "");

        return result;

    }


    /**
     * Builds F7 items from properties grouped by dimension number, resolving each number to its
     * dimension through the model cache for the given model. Each item also carries the property's
     * addMustInput flag as "true" or "false". Output order follows the map's iteration order, then
     * the list order.
     */
    public static List<Map<String, String>> getF7itemsByPropertyObj(Map<String, List<PropertyObj>> propertyMap, Long modelId) {

        List<Map<String, String>> result = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        for (Map.Entry<String, List<PropertyObj>> property : propertyMap.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(property.getKey());

            for (PropertyObj propertyObj : property.getValue()) {
                String key = dimension.getId() + "#" + propertyObj.getId();

                Map<String, String> f7itemMap = getF7ItemMap(key, propertyObj.getId() + "", propertyObj.getName(),
                        propertyObj.getNumber(), dimension.getId() + "", dimension.getName(), dimension.getNumber(), propertyObj.getDseq() + "");
                f7itemMap.put("addMustInput", String.valueOf(propertyObj.isAddMustInput()));
                result.add(f7itemMap);
            }
        }

        return result;
    }


    /**
     * Deletes every eb_dimproperty record whose template is in the given list, in one delete call.
     */
    public static void delDimproperty(List<Long> templateIds) {

        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("template", "in", templateIds));
        DeleteServiceHelper.delete("eb_dimproperty", filters.toArray(new QFilter[filters.size()]));
    }


    /**
     * 根据当前过滤维度，分析，维度的自定义属性
     *
     * @param allDimPropertys
     * @param f7items
     * @return
     */
    public static Map<Long, List<PropertyObj>> getDimPropertys(Map<Long, List<PropertyObj>> allDimPropertys, List<Map<String, String>> f7items) {

        // Keeps, per dimension id, only those properties of allDimPropertys that the F7 items
        // select, in F7 item order. Example: dimension 5 has properties 11, 12, 13 and the items
        // pick 13 and 11, so the result maps 5 to [13, 11]. Items whose id is unknown are dropped;
        // dimensions with no known properties get no entry at all.
        Map<Long, List<PropertyObj>> result = new LinkedHashMap<>(16);

        //遍历当前维度
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimid")));

        for (Map.Entry<String, List<Map<String, String>>> dimPropertyMaps : f7itemDimMap.entrySet()) {
            Long dimId = Long.parseLong(dimPropertyMaps.getKey());

            // Dimensions missing from allDimPropertys or with an empty property list are skipped,
            // so the result never holds them.
            if (!allDimPropertys.containsKey(dimId) || allDimPropertys.get(dimId).size() == 0 || dimPropertyMaps.getValue().size() == 0) {
                continue;
            }

            // Collectors.toMap throws IllegalStateException if one dimension's list holds two
            // properties with the same id.
            Map<Long, PropertyObj> allPropertyMap = allDimPropertys.get(dimId).stream()
                    .collect(Collectors.toMap(property -> property.getId(), property -> property));

            List<PropertyObj> propertyList = new ArrayList<>(16);

            List<Map<String, String>> dimPropertys = dimPropertyMaps.getValue();

            for (Map<String, String> dimPropertyMap : dimPropertys) {
                Long propertyId = Long.parseLong(dimPropertyMap.get("id"));
                if (allPropertyMap.containsKey(propertyId)) {
                    propertyList.add(allPropertyMap.get(propertyId));
                }
            }

            result.put(dimId, propertyList);
        }

        return result;
    }

    /**
     * 根据当前引用的维度 获取相关维度的属性
     * @param allDimPropertys
     * @param f7items
     * @return
     */
    public static Map<String, List<PropertyObj>> filterDimPropertysByNum(Map<String, List<PropertyObj>> allDimPropertys, List<Map<String, String>> f7items) {

        // Same selection as getDimPropertys, but keyed by dimension number ("dimnum") and also
        // copying each item's addMustInput onto the chosen PropertyObj. Result order follows the
        // grouping map; property order follows the items.
        Map<String, List<PropertyObj>> result = new LinkedHashMap<>(16);

        //遍历当前维度
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimnum")));

        for (Map.Entry<String, List<Map<String, String>>> dimPropertyMaps : f7itemDimMap.entrySet()) {
            String dimNum = dimPropertyMaps.getKey();

            if (!allDimPropertys.containsKey(dimNum) || allDimPropertys.get(dimNum).size() == 0 || dimPropertyMaps.getValue().size() == 0) {
                continue;
            }

            Map<Long, PropertyObj> allPropertyMap = allDimPropertys.get(dimNum).stream()
                    .collect(Collectors.toMap(property -> property.getId(), property -> property));

            List<PropertyObj> propertyList = new ArrayList<>(16);

            List<Map<String, String>> dimPropertys = dimPropertyMaps.getValue();

            for (Map<String, String> dimPropertyMap : dimPropertys) {
                Long propertyId = Long.parseLong(dimPropertyMap.get("id"));
                if (allPropertyMap.containsKey(propertyId)) {
                    PropertyObj propertyObj = allPropertyMap.get(propertyId);
                    // This sets the flag on the object held in allDimPropertys, so the input map
                    // sees the change too; Boolean.parseBoolean treats anything but "true" (any
                    // case), including null, as false.
                    propertyObj.setAddMustInput(Boolean.parseBoolean(dimPropertyMap.get("addMustInput")));
                    propertyList.add(propertyObj);
                }
            }

            result.put(dimNum, propertyList);
        }

        return result;
    }

    /**
     * 过滤当前不需要的自定义属性
     *
     * @param allF7items
     * @param curDims
     * @param isExists
     * @return
     */
    public static List<Map<String, String>> filterF7itemsByDim(List<Map<String, String>> allF7items, List<Map<String, String>> curDims, Boolean isExists) {

        // With isExists true the items whose "dimnum" is among the numbers of curDims are kept,
        // otherwise the others. Example: curDims [Entity] and items for Entity and Account give
        // [Entity item] for true and [Account item] for false. isExists must not be null, since it
        // is unboxed.
        List<String> dimNums = curDims.stream().map(dim -> dim.get("number")).collect(Collectors.toList());

        List<Map<String, String>> curF7Items = new ArrayList<>(16);

        for (Map<String, String> f7Item : allF7items) {
            if (isExists) {
                if (dimNums.contains(f7Item.get("dimnum"))) {
                    curF7Items.add(f7Item);
                }
                continue;
            } else {
                if (!dimNums.contains(f7Item.get("dimnum"))) {
                    curF7Items.add(f7Item);
                }
            }
        }

        return curF7Items;
    }


    /**
     * A cell counts as a property cell only when its "isproperty" user object equals the string
     * "1", the marker written by setPropertyCellUserObject; a null cell or one without user
     * objects gives false.
     */
    public static boolean checkPropertyCell(ECell cell) {
        boolean isProperty = false;
        if (cell != null) {

            if (cell.hasUserObject()) {
                Object _isProperty = cell.getUserObject("isproperty");
                if (_isProperty != null) {
                    isProperty = "1".equals(_isProperty);
                }
            }

        }
        return isProperty;
    }


    /**
     * 给自定义属性ECell设置userObject
     *
     * @param propertyCell
     * @param dimNum
     * @param memNum
     * @param typeNum
     * @param typeName
     * @param properytNum
     */
    public static void setPropertyCellUserObject(ECell propertyCell, String dimNum, String memNum, String typeNum, String typeName, String properytNum) {

        // A null cell is ignored rather than failing, so callers may pass the result of a sheet
        // lookup directly.
        if (propertyCell == null) {
            return;
        }

        // The "isproperty" marker is what checkPropertyCell tests. The other keys record
        // dimension, member, property type and property value numbers, the last under the key
        // "properytnum" as spelled here.
        propertyCell.setUserObject("isproperty", "1");
        propertyCell.setUserObject("dimnum", dimNum);
        propertyCell.setUserObject("memnum", memNum);
        propertyCell.setUserObject("typenum", typeNum);

        propertyCell.setUserObject("typename", typeName);
        propertyCell.setUserObject("properytnum", properytNum);

    }


    /**
     * Maps each header whose type is exactly "Dimension" to its index in the full header list, so
     * non-dimension headers still count in the index. When a number repeats, the last index wins.
     * A null list gives an empty map.
     */
    public static Map<String, Integer> getDimPosMap(List<IHeaderInfo> headerInfos) {
        Map<String, Integer> dimsIndex = new HashMap<>(16);

        if (headerInfos == null) {
            return dimsIndex;
        }

        for (int i = 0; i < headerInfos.size(); i++) {
            IHeaderInfo headerInfo = headerInfos.get(i);

            if ("Dimension".equals(headerInfo.getType())) {
                dimsIndex.put(headerInfo.getNumber(), i);
            }
        }

        return dimsIndex;
    }


    /**
     * 根据维度位置，获取其他维度位置的维度number
     *
     * @param dimPosMap 维度位置map
     * @param pos
     * @return
     */
    public static String getDimNumByPos(Map<String, Integer> dimPosMap, int pos) {

        // Returns the dimension at the greatest position not after pos. If pos lies before every
        // dimension, the first one is returned; if it lies after all of them, the last. Example
        // with {A:0, B:3, C:5}: pos 4 gives B, pos 3 gives B, pos -1 gives A, pos 9 gives C. An
        // empty or null map returns an empty string.
        String dim = "";
        if (dimPosMap == null || dimPosMap.size() == 0) {
            return dim;
        }

        //排序
        List<Map.Entry<String, Integer>> list = new ArrayList<>(dimPosMap.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                //升序排序
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        String befDim = null;
        for (Map.Entry<String, Integer> dimPosKV : list) {
            // The first entry past pos ends the search: the previous dimension is returned, or
            // this one when none came before.
            if (dimPosKV.getValue() > pos) {
                return StringUtils.isEmpty(befDim) ? dimPosKV.getKey() : befDim;
            }
            befDim = dimPosKV.getKey();
        }

        return befDim;
    }


    /**
     * 获取行列维度及其成员
     *
     * @param templateModel
     * @return
     */
    public static Map<String, List<String>> getRowColDimMemsMap(ITemplateModel templateModel) {

        // Collects the member numbers of every dimension placed in row or column partitions,
        // through getDimMemsMap; a null model or partition setting gives an empty map.
        Map<String, List<String>> memsMap = new HashMap<>(16);

        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return memsMap;
        }

        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        rowColPartitions.addAll(templateModel.getPartitionSetting().getRowPartition());
        rowColPartitions.addAll(templateModel.getPartitionSetting().getColPartition());

        memsMap = TemplateHelper.getDimMemsMap(rowColPartitions);

        return memsMap;
    }


    /**
     * 更新当前模板的自定义属性
     * 1.更新属性的名称
     * 2.更新属性的值
     *
     * @return
     */
    public static boolean updateDimProperty(ITemplateModel templateModel) {

        // Refreshes the template's custom properties from current master data in two steps. First,
        // property entries of row and column dimensions are renamed by matching number. Then each
        // member's positional property values are re-matched, renamed, replaced or set to null.
        // Returns false without the second step when no row or column dimension has property
        // entries with queried properties; otherwise true.
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return false;
        }

        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        rowColPartitions.addAll(templateModel.getPartitionSetting().getRowPartition());
        rowColPartitions.addAll(templateModel.getPartitionSetting().getColPartition());

        Map<String, List<String>> memsMap = getDimMemsMap(rowColPartitions);

        //更新属性名称
        List<String> rowColDims = memsMap.keySet().stream().collect(Collectors.toList());
        Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);

        List<IDimension> rowColDimensions = new ArrayList<>(16);
        rowColDimensions.addAll(templateModel.getAreaRangeEntry().getColdimensions());
        rowColDimensions.addAll(templateModel.getAreaRangeEntry().getRowdimensions());

        boolean hasProp = false;
        for (IDimension dimension : rowColDimensions) {
            String dimNum = dimension.getNumber();
            if (propertyMap.containsKey(dimNum) && dimension.getPropertyEntries() != null) {
                for (PropertyEntry propertyEntry : dimension.getPropertyEntries()) {
                    setDimensionPropertyName(propertyEntry, propertyMap.get(dimNum));
                    // hasProp turns true as soon as one property entry is visited, whether or not
                    // its name actually changed.
                    hasProp = true;
                }
            }
        }

        if (!hasProp) {
            return false;
        }

        //自动更新下
        {

            // Member property data for every dimension and member found in the partitions is
            // loaded once here, then matched per slot in the loops below.
            Map<String, Map<String, List<PropertyObj>>> memPropertyMap = DimPropertyHelper.getNewPropertyDimMap(memsMap, templateModel.getModelId());
            String dimnum = "";
            String memnum = "";
            for (RowColPartition rowColPartition : rowColPartitions) {
                for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                    dimnum = rowColDimensionEntry.getDimension().getNumber();
                    for (IDimensionMember dimensionMember : rowColDimensionEntry.getMembers()) {
                        memnum = dimensionMember.getNumber();
                        // A member's property values are positional: slot i belongs to property
                        // entry i of the member's dimension, so both lists are read with the same
                        // index.
                        for (int propertyIndex = 0; propertyIndex < dimensionMember.getPropertyValueEntries().size(); propertyIndex++) {
                            PropertyEntry curPropertyEntry = rowColDimensionEntry.getDimension().getPropertyEntries().get(propertyIndex);
                            if (curPropertyEntry == null) {
                                continue;
                            }
                            String propertyTypenum = curPropertyEntry.getNumber();
                            String propertyMemnum = "";
                            PropertyMemObj propertyMemObj = DimPropertyHelper.getMatchPropertyObj(dimnum, memnum, propertyTypenum, propertyMemnum, memPropertyMap);

                            PropertyValueEntry propertyValueEntry = dimensionMember.getPropertyValueEntries().get(propertyIndex);

                            if (propertyMemObj != null) {
                                // Same value number: only the display name is refreshed. A
                                // different or missing value is replaced with a new entry built
                                // from the matched value, keeping its dseq.
                                if (propertyValueEntry != null && propertyValueEntry.getNumber().equals(propertyMemObj.getNumber())) {
                                    //直接更新名称
                                    propertyValueEntry.setName(propertyMemObj.getName());

                                } else {//新增一个属性
                                    PropertyValueEntry newPropertyEntry = new PropertyValueEntry(propertyMemObj.getId(), propertyMemObj.getName(), propertyMemObj.getNumber(), 10);
                                    newPropertyEntry.setDseq(propertyMemObj.getDseq());
                                    dimensionMember.getPropertyValueEntries().set(propertyIndex, newPropertyEntry);
                                }
                            } else {//没找到匹配的属性值
                                // The slot is set to null rather than removed, so later slots stay
                                // aligned with the dimension's property entries.
                                dimensionMember.getPropertyValueEntries().set(propertyIndex, null);
                            }
                        }
                    }

                }
            }

        }


        return true;
    }


    /**
     * Merges member numbers per dimension number over all partitions and their dimension entries,
     * removing duplicates through a Set. Example: a row partition with Entity [A, B] and a column
     * partition with Entity [B, C] give Entity -> [A, B, C] in no fixed order.
     */
    public static Map<String, List<String>> getDimMemsMap(List<RowColPartition> rowColPartitions) {
        Map<String, Set<String>> memsMap = new HashMap<>(16);
        String dimNum = "";
        for (RowColPartition rowColPartition : rowColPartitions) {

            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                dimNum = rowColDimensionEntry.getDimension().getNumber();
                Set<String> mems = rowColDimensionEntry.getMembers().stream().map(memObj -> memObj.getNumber()).collect(Collectors.toSet());

                if (memsMap.containsKey(dimNum)) {
                    memsMap.get(dimNum).addAll(mems);
                } else {
                    memsMap.put(dimNum, mems);
                }
            }
        }

        Map<String, List<String>> result = memsMap.entrySet().stream().collect(Collectors.toMap(kv -> kv.getKey(), kv -> kv.getValue().stream().collect(Collectors.toList())));
        return result;
    }


    /**
     * 给自定义属性分配新名称
     *
     * @param propertyEntry
     * @param propertyObjs
     */
    private static void setDimensionPropertyName(PropertyEntry propertyEntry, List<PropertyObj> propertyObjs) {

        if (propertyEntry == null) {
            return;
        }

        // Takes the first property whose number matches the entry; with no match the entry keeps
        // its old name.
        PropertyObj newProperty = propertyObjs.stream().filter(property -> property.getNumber().equals(propertyEntry.getNumber())).findFirst().orElse(null);

        if (newProperty != null) {
            propertyEntry.setName(newProperty.getName());
        }

    }


    /**
     * 检查页头部维度与其自定义属性的同步
     * key:dim.number
     * value:property
     *
     * @param modelId
     * @param sourceMap
     */
    public static Map<String, List<PropertyObj>> reloadHeadDimensionPropertys(Long modelId, Map<String, List<PropertyObj>> sourceMap) {

        // Updates the name and type of the given property objects in place from a fresh query,
        // matched by property number within the same dimension number, and returns the same map
        // instance. Null or empty input is returned unchanged.
        Map<String, List<PropertyObj>> result = sourceMap;

        if (sourceMap != null && sourceMap.size() > 0) {
            List<String> dimnums = result.keySet().stream().collect(Collectors.toList());
            Map<String, List<PropertyObj>> allNewDimPropertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(modelId, dimnums);

            if (allNewDimPropertyMap == null || allNewDimPropertyMap.size() == 0) {
                return sourceMap;
            }

            for (Map.Entry<String, List<PropertyObj>> sourcePair : sourceMap.entrySet()) {
                //维度的新属性
                List<PropertyObj> newPropertys = allNewDimPropertyMap.get(sourcePair.getKey());

                if (newPropertys == null || newPropertys.size() == 0) {
                    continue;
                }

                Map<String, PropertyObj> newPropertyMap = new HashMap<>(16);

                for (PropertyObj newPropertyobj : newPropertys) {
                    // Fresh properties without a number cannot be matched and are left out of the
                    // lookup.
                    if (StringUtils.isEmpty(newPropertyobj.getNumber())) {
                        continue;
                    }
                    newPropertyMap.put(newPropertyobj.getNumber(), newPropertyobj);
                }

                for (PropertyObj sourcePropertyObj : sourcePair.getValue()) {
                    PropertyObj newPropertyObj = newPropertyMap.get(sourcePropertyObj.getNumber());

                    // Source properties with no fresh counterpart keep their old name and type.
                    if (newPropertyObj != null) {
                        sourcePropertyObj.setName(newPropertyObj.getName());
                        sourcePropertyObj.setType(newPropertyObj.getType());
                    }
                }
            }

        }
        return result;
    }

    /**
     * 复制模板，关联引用那张表也要复制一份
     *
     * @param sourceTargetIds
     */
    public static void copyMemberQuote(final Map<Long, Long> sourceTargetIds) {
        // Keys are source template ids and values the target ids. Every member quote entry that a
        // source template made is read with its model, data set, dimension and member. For each
        // row the same single-member quote is rebuilt for the mapped target template, and all are
        // saved in one call to the remote MemberQuoteService.
        if (sourceTargetIds == null || sourceTargetIds.size() <= 0)
            return;

        List<MemberQuoteDao> quotes = new LinkedList<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select qe.fsourceid, q.fmodelid, q.fdatasetid, q.fdimensionid, q.fmemberid from t_eb_memberquote q, t_eb_memberquoteentry qe");
        sqlBuilder.append(" where q.fid = qe.fquoteid ");
        sqlBuilder.append("and qe.fsourcetype=" + MemberQuoteResourceEnum.Template.getType());
        sqlBuilder.append(" and ");
        // The IN list covers all source template ids; only entries whose source type is the
        // template type are read.
        sqlBuilder.appendIn("qe.fsourceid", Arrays.asList(sourceTargetIds.keySet().toArray()));
        // try-with-resources closes the DataSet even if building a quote throws.
        try (
                DataSet ds = DB.queryDataSet("copyMemberQuote", BgBaseConstant.epm, sqlBuilder)
        ) {
            while (ds.hasNext()) {
                Row row = ds.next();
                quotes.add(new MemberQuoteDao(row.getLong("fmodelid"), row.getLong("fdatasetid"),
                        row.getLong("fdimensionid"), Collections.singleton(row.getLong("fmemberid")),
                        MemberQuoteResourceEnum.Template, sourceTargetIds.get(row.getLong("fsourceid"))));
            }
        }
        // The remote save is skipped when the source templates have no quotes.
        if (quotes != null && quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * Opens eb_setfilterdim as a modal form, passing the two strings unchanged as custom params
     * "dimMaps" and "filterDims"; the caller handles the result under its own callback key.
     */
    public static FormShowParameter getSetFilterDimFormShowParameter(String dimMaps, String filterDims) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_setfilterdim");
        Map<String, Object> params = new HashMap<>(16);
        params.put("dimMaps", dimMaps);
        params.put("filterDims", filterDims);
        showParam.setCustomParams(params);
        return showParam;
    }

    /**
     * 获取暂存的过滤维度Number,
     *
     * @param pageCache
     * @return
     */
    public static List<String> getFilterDimsByCache(IPageCache pageCache) {
        // Returns the cached filter dimension numbers deserialized from JSON, or a new empty list
        // when the key is absent or empty.
        List<String> filterDims = new ArrayList<>(16);
        String filterDimsCache = pageCache.get(CACHE_SET_FILTER_DIM);
        if (!kd.bos.util.StringUtils.isEmpty(filterDimsCache)) {
            filterDims = SerializationUtils.fromJsonString(filterDimsCache, List.class);
        }
        return filterDims;
    }

    /**
     * 获取暂存的互斥选取维度
     * @param pageCache
     * @return
     */
    public static String getExclusiveSetDimsByCache(IPageCache pageCache) {
        String filterDimsCache = pageCache.get("cache_exclusiveset_dim");
        return filterDimsCache;
    }

    /**
     * Only a non-empty String return value is used; it is read as a JSON list of dimension numbers
     * and cached. Null or non-string data leaves the cache unchanged.
     */
    public static void setFilterDimCallBack(ClosedCallBackEvent closedCallBackEvent, IPageCache pageCache) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (closedCallBackEvent.getReturnData() instanceof String && kd.epm.eb.common.utils.StringUtils.isNotEmpty((String) closedCallBackEvent.getReturnData())) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            List<String> selDimNumbers = SerializationUtils.fromJsonString(returnData, List.class);
            setSetFilterDimsCache(selDimNumbers, pageCache);
        }
    }


    /**
     * 缓存过滤维度
     *
     * @param f7Items
     * @param pageCache
     */
    public static void setSetFilterDimsCache(List<String> f7Items, IPageCache pageCache) {
        // An empty or null list removes the key instead of storing an empty array, so a later read
        // sees no key and returns an empty list.
        if (f7Items != null && f7Items.size() > 0) {
            String f7dimSetFilterJson = SerializationUtils.toJsonString(f7Items);
            pageCache.put(CACHE_SET_FILTER_DIM, f7dimSetFilterJson);
        } else {
            pageCache.remove(CACHE_SET_FILTER_DIM);
        }
    }

    /**
     * An empty range clears the filter dimensions outright; otherwise cached dimensions no longer
     * in rangeDims are dropped. Example: cache [Entity, Account] with range {Account, Period}
     * leaves [Account]. If none remain, setSetFilterDimsCache removes the key.
     */
    public static void removeSetFilterDimsCache(Collection<String> rangeDims, IPageCache pageCache){
        if (CollectionUtils.isEmpty(rangeDims)) {
            pageCache.remove(CACHE_SET_FILTER_DIM);
            return;
        }
        List<String> filterDims = getFilterDimsByCache(pageCache);
        if (CollectionUtils.isNotEmpty(filterDims)) {
            filterDims.removeIf(e -> !rangeDims.contains(e));
            setSetFilterDimsCache(filterDims,pageCache);
        }
    }

    /**
     * Acts only when the template has filter dimensions; templates without them leave both cache
     * keys untouched. An exclusive dimension already cached wins; otherwise it is looked up by
     * model and template id. It is then cached or cleared.
     */
    public static void loadFilterDimsCache(ITemplateModel template,IPageCache pageCache){
        if (template != null && CollectionUtils.isNotEmpty(template.getFilterDims())) {
            List<String> filterDims = template.getFilterDims();
            TemplateHelper.setSetFilterDimsCache(filterDims, pageCache);

            String exclusiveDim = pageCache.get("cache_exclusiveset_dim");
            exclusiveDim = StringUtils.isEmpty(exclusiveDim) ? TemplateUtils.queryExclusiveDim(template.getModelId(),template.getTemplateBaseInfo().getId()) : exclusiveDim;
            TemplateHelper.setSetExclusiveDimCache(exclusiveDim, pageCache);
        }
    }

    /**
     * 设置互斥维度 暂存
     *
     * @param exclusiveDim
     * @param pageCache
     */
    public static void setSetExclusiveDimCache(String exclusiveDim, IPageCache pageCache) {
        // An empty exclusive dimension removes the key, so getExclusiveSetDimsByCache then returns
        // null.
        if (StringUtils.isNotEmpty(exclusiveDim)) {
            pageCache.put("cache_exclusiveset_dim", exclusiveDim);
        } else {
            pageCache.remove("cache_exclusiveset_dim");
        }
    }

    /**
     * 移除互斥缓存
     * @param rangeDims
     * @param pageCache
     */
    public static void removeExclusiveDimCache(Collection<String> rangeDims,IPageCache pageCache){
        // The exclusive dimension is dropped when the range is empty or no longer contains it;
        // otherwise it is kept.
        if (CollectionUtils.isEmpty(rangeDims)) {
            pageCache.remove("cache_exclusiveset_dim");
            return;
        }
        String exclusiveDim = pageCache.get("cache_exclusiveset_dim");
        if (StringUtils.isNotEmpty(exclusiveDim) && !rangeDims.contains(exclusiveDim)) {
            pageCache.remove("cache_exclusiveset_dim");
        }
    }


    /**
     * Writes the cached filter dimensions back to the model. With nothing cached, the model's
     * existing list is cleared in place, so getFilterDims must not return null here.
     */
    public static void fillBack2TemplateModelFilterDims(ITemplateModel templateModel, IPageCache pageCache) {
        String f7dimFilterJson = pageCache.get(TemplateHelper.CACHE_SET_FILTER_DIM);
        if (kd.bos.util.StringUtils.isNotEmpty(f7dimFilterJson)) {
            List<String> filterDimNumbers = SerializationUtils.fromJsonString(f7dimFilterJson, List.class);
            templateModel.setFilterDims(filterDimNumbers);
        } else {
            templateModel.getFilterDims().clear();
        }
    }

    /**
     * 模板打开时自动运行审核公式，打开时执行规则
     *
     * @param templateDynamicObject 模板实体
     * @param bgTemplate
     */
    public static void setDynamicObjectRunExamineOrRuleWhenOpen(DynamicObject templateDynamicObject, BgTemplate bgTemplate) {
        // 只读模式的模板才可以生效打开时执行审核
        boolean isReadOnlyBoolean = KdUtils.getBoolean(bgTemplate.getIsReadOnly());
        // Boolean.TRUE.equals turns a null flag into false; non read-only templates always store
        // false.
        if (isReadOnlyBoolean) {
            templateDynamicObject.set("runexaminewhenopen", Boolean.TRUE.equals(bgTemplate.getRunExamineWhenOpenBoolean()));
        } else {
            templateDynamicObject.set("runexaminewhenopen", false);
        }

        // 普通模板也可以适用
        templateDynamicObject.set("runrulewhenopen", Boolean.TRUE.equals(bgTemplate.getRunRuleWhenOpenBoolean()));
    }

    /**
     * 从模板实体读取打开时自动审核、打开时执行规则的设置
     * @param bgTemplate
     * @param templateDynamicObject
     */
    public static void setBgTemplateRunExamineOrRuleWhenOpen(BgTemplate bgTemplate, DynamicObject templateDynamicObject){
        // 打开时自动审核
        bgTemplate.setRunExamineWhenOpenBoolean(templateDynamicObject.getBoolean("runexaminewhenopen"));
        // 打开时执行规则
        bgTemplate.setRunRuleWhenOpenBoolean(templateDynamicObject.getBoolean("runrulewhenopen"));
    }


    /**
     * 从模板实体读取虚拟模式开关
     * @param bgTemplate
     * @param templateDynamicObject
     */
    public static void setBgTemplateVirstualModeSwitch(BgTemplate bgTemplate, DynamicObject templateDynamicObject){
        bgTemplate.setVirtualModeSwitch(templateDynamicObject.getBoolean("virtualmodeswitch"));
    }

    /**
     * Creates one eb_templatepart per given number under the same lock that addTemplatePart takes,
     * and saves them all in one call. The sequence comes from the text after the seven-character
     * prefix: "rowpart12" gives 12, "colpart3" gives 3. Shorter or non-numeric numbers throw. An
     * empty list returns at once without locking.
     */
    public static List<TemplatePartPojo> addTemplateParts(long modelId, long templateId, String templateArea, List<String> numbers) {
        if (CollectionUtils.isEmpty(numbers)) {
            return Collections.emptyList();
        }

        // Lock key joins model id, template id and area, shared with the single add, so concurrent
        // adds for one template area exclude each other.
        DLock dLock = DLock.createReentrant("bgmd/add/templatePart/" + modelId + templateId + templateArea);

        dLock.fastMode();
        try {
            // Waits at most 20 seconds for the lock, then fails with a business exception asking
            // the user to retry; the finally block releases it.
            if (!dLock.tryLock(20 * 1000L)) {
                throw new KDBizException(ResManager.loadKDString("该体系对应模板有其他操作者正在新增行列区域，请稍后操作。", "BgTemplateF7Plugin_10", "epm-eb-formplugin"));
            }
            // 数据初始化
            Date now = new Date();
            // 当前用户
            Long userId = UserUtils.getUserId();

            int size = numbers.size();
            DynamicObject[] dynamicObjects = new DynamicObject[size];
            List<TemplatePartPojo> templatePartPojos = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                String number = numbers.get(i);
                // 编码前缀 rowpart/colpart 之后为序号
                String templatePartSeqStr = number.substring(7);
                int templatePartSeq = Integer.parseInt(templatePartSeqStr);
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_templatepart");

                TemplatePartPojo templatePartPojo = setTemplatePartDyn(modelId, templateId, templateArea, now, userId, number, templatePartSeq, dynamicObject);
                dynamicObjects[i] = dynamicObject;
                templatePartPojos.add(templatePartPojo);

            }

            // Save DynamicObject
            SaveServiceHelper.save(dynamicObjects);
            return templatePartPojos;
        } finally {
            dLock.unlock();
        }
    }

    /**
     * Fills a new part record with model, template, audit fields, dseq and part type. The name is
     * "行区N" unless the area equals the column area number, then "列区N". Status "C" and enable "1"
     * match other records here. Returns the number and name as a pojo.
     */
    private static TemplatePartPojo setTemplatePartDyn(long modelId, long templateId, String templateArea, Date now, Long userId, String number, int templatePartSeq, DynamicObject dynamicObject) {
        // Set property
        dynamicObject.set("model", Long.valueOf(modelId));
        dynamicObject.set("template", Long.valueOf(templateId));
        dynamicObject.set("creator", userId);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);
        dynamicObject.set("dseq", templatePartSeq);
        dynamicObject.set("parttype", templateArea);
        String name = ResManager.loadResFormat("行区%1", "BgTemplateF7Plugin_12", "epm-eb-formplugin", templatePartSeq);
        if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            name = ResManager.loadResFormat("列区%1", "BgTemplateF7Plugin_13", "epm-eb-formplugin", templatePartSeq);
        }
        dynamicObject.set("name", name);
        dynamicObject.set("number", number);
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", "1");
        return new TemplatePartPojo(number, name);
    }

    /**
     * Under the lock, takes the next free sequence and builds the number from it, then saves
     * through the overload. Example: existing row parts with dseq 1, 2 and 4 give "rowpart5". Any
     * area other than the row area gets the "colpart" prefix.
     */
    public static TemplatePartPojo addTemplatePart(long modelId, long templateId, String templateArea) {
        DLock dLock = DLock.createReentrant("bgmd/add/templatePart/" + modelId + templateId + templateArea);

        dLock.fastMode();
        try {
            if (!dLock.tryLock(20 * 1000L)) {
                throw new KDBizException(ResManager.loadKDString("该体系对应模板有其他操作者正在新增行列区域，请稍后操作。", "BgTemplateF7Plugin_10", "epm-eb-formplugin"));
            }
            // 拼装传输字段

            int templatePartSeq = getTemplatePartSeq(modelId, templateId, templateArea);

            // Both prefixes are seven characters long, which is what the substring(7) in
            // addTemplateParts relies on.
            String pre_rowColPart = TemplateAreaEnum.ROW.getNumber().equals(templateArea) ? "rowpart" : "colpart";
            String number = pre_rowColPart + templatePartSeq;

            return addTemplatePart(modelId, templateId, templateArea, number, templatePartSeq);
        } finally {
            dLock.unlock();
        }

    }

    /**
     * Takes no lock and does not check the number; the caller supplies number and sequence, and
     * the record is saved at once.
     */
    public static TemplatePartPojo addTemplatePart(long modelId, long templateId, String templateArea, String number, int templatePartSeq) {
        // 数据初始化
        Date now = new Date();
        // 当前用户
        Long userId = UserUtils.getUserId();

        // Init DynamicObject
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_templatepart");
        TemplatePartPojo templatePartPojo = setTemplatePartDyn(modelId, templateId, templateArea, now, userId, number, templatePartSeq, dynamicObject);

        // Save DynamicObject
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        return templatePartPojo;
    }

    /**
     * The query is ordered by dseq ascending, so the last row holds the largest value and the
     * result is that plus one. Gaps are not reused: 1, 2, 4 gives 5. No rows give 1.
     */
    public static int getTemplatePartSeq(long modelId, long templateId, String templateArea) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("template", "=", templateId);
        qfBuilder.add("parttype", "=", templateArea);
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_templatepart", "dseq", qfBuilder.toArray(), "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            }
            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        } else {
            return 1;
        }
    }

    /**
     * 根据行列区域Id删除
     *
     * @param id
     */
    public static void deleteTemplatePartById(Long id) {
        // Deletes the single part with this id; no model or template check.
        QFilter qFilter = new QFilter("id", "=", id);
        DeleteServiceHelper.delete("eb_templatepart", qFilter.toArray());
    }

    /**
     * @param modelId
     * @param templateId
     * @param type       行区/列区
     */
    public static void deleteTemplatePartByTemplateId(long modelId, Long templateId, String type) {
        // Deletes all parts of one type, row or column, for the template.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("parttype", "=", type);
        DeleteServiceHelper.delete("eb_templatepart", qFilter.toArray());
    }

    public static void deleteTemplatePartByNumber(long modelId, long templateId, String number) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("number", "=", number);
        DeleteServiceHelper.delete("eb_templatepart", qFilter.toArray());
    }

    /**
     * Deletes the template's parts whose number is in the set, in one call.
     */
    public static void deleteTemplatePartByNumbers(long modelId, long templateId, Set<String> numbers) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("number", "in", numbers);
        DeleteServiceHelper.delete("eb_templatepart", qFilter.toArray());

    }

    /**
     * Makes a page id from the form id plus ten random alphanumeric characters. It then records
     * pageId -> formId in the JSON map cached under "pagePool" and returns the id. Entries only
     * accumulate here; nothing removes them.
     */
    public static String getPageIdInCache(IPageCache pageCache, String formId) {
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);

        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));

        return pageId;
    }


    public static TemplatePartPojo queryTemplatePartByNumber(long modelId, long templateId, String number) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("number", "=", number);
        // Only name and number are read; null is returned when no part matches.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templatepart", "name,number", qFilter.toArray());
        if (dynamicObject == null) {
            return null;
        }
        TemplatePartPojo templatePartPojo = new TemplatePartPojo(dynamicObject.getString("number"), dynamicObject.getString("name"));
        return templatePartPojo;
    }

    public static List<TemplatePartPojo> queryTemplatePartByTemplateId(long modelId, long templateId, String parttype) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("parttype", "=", parttype);
        // Rows come in query order, as no sort field is given; an empty result yields an immutable
        // empty list.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templatepart", "name,number", qFilter.toArray());
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return Collections.emptyList();
        }
        List<TemplatePartPojo> templatePartPojoList = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            TemplatePartPojo templatePartPojo = new TemplatePartPojo(dynamicObject.getString("number"), dynamicObject.getString("name"));
            templatePartPojoList.add(templatePartPojo);
        }
        return templatePartPojoList;
    }

    /**
     * 复制行列区域
     *
     * @param modelId
     * @param sourceTargetIds
     */
    public static boolean copyTemplatePart(long modelId, Map<Long, DynamicObject> sourceTargetIds) {
        // The target map values are the saved target template objects; copying stops with false
        // when the model id is null per IDUtils.
        return copyTemplateFloatInfoByformId(modelId, sourceTargetIds, IDUtils.isNull(modelId), "eb_templatepart");
    }


    public static boolean deleteTemplatePartByTemplateId(Long modelId, List<Long> templateIds) {
        // Returns false without deleting when the model id is null per IDUtils or the list is
        // empty; otherwise deletes all parts of those templates.
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(templateIds)) {
            return false;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "in", templateIds);
        DeleteServiceHelper.delete("eb_templatepart", qFilter.toArray());
        return true;
    }

    /**
     * 复制模板的导出信息
     *
     * @param sourceToTargetId
     * @return
     */
    public static boolean copyExportInfo(Map<Long, Long> sourceToTargetId) {
        // Copies each export info row of a source template to a new row for its target template,
        // keeping spreadserial and createtime. Returns true even when nothing was copied; false
        // only for a null or empty map.
        if (sourceToTargetId == null || sourceToTargetId.isEmpty()) {
            return false;
        }
        DynamicObjectCollection template = QueryServiceHelper.query("eb_exportinfo",
                "template,spreadserial,createtime", new QFilter[]{new QFilter("template", "in",
                sourceToTargetId.keySet())});
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(template)) {
            for (DynamicObject dynamicObject : template) {
                DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
                t.set("template", sourceToTargetId.get(dynamicObject.getLong("template")));
                t.set("spreadserial", dynamicObject.getString("spreadserial"));
                t.set("createtime", dynamicObject.getDate("createtime"));
                dynamicObjects.add(t);
            }
        }
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
        return true;
    }

    /**
     * 复制动态多行标题对应设置信息
     *
     * @param modelId
     * @param sourceTargetIds
     * @return
     */
    public static boolean copyFloatMuliInfo(Long modelId, Map<Long, DynamicObject> sourceTargetIds) {
        // Copies the float row title settings of the source templates to their targets.
        return copyTemplateFloatInfoByformId(modelId, sourceTargetIds, IDUtils.isNull(modelId), "eb_template_floatrowtitle");
    }

    /**
     * Copies the float sequence multi-language settings the same way.
     */
    public static boolean copyFloatMuliSeqInfo(Long modelId, Map<Long, DynamicObject> sourceTargetIds) {
        return copyTemplateFloatInfoByformId(modelId, sourceTargetIds, IDUtils.isNull(modelId), "eb_floatseq_multilan");
    }

    /**
     * Copies every record of formId that belongs to the model and one of the source templates. Ids
     * are queried first, the full objects loaded, then each is cloned, pointed at its target
     * template and saved in one batch. Returns false for a null model id, an empty map or no
     * matching records.
     */
    private static boolean copyTemplateFloatInfoByformId(Long modelId, Map<Long, DynamicObject> sourceTargetIds, boolean aNull, String formId) {
        if (aNull || sourceTargetIds.isEmpty()) {
            return false;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "in", sourceTargetIds.keySet());
        DynamicObjectCollection idDynaList = QueryServiceHelper.query(formId, "id", qFilter.toArray());
        if (CollectionUtils.isEmpty(idDynaList)) {
            return false;
        }
        // Ids go into a Set, so each record is loaded and cloned once.
        Set<Long> idList = idDynaList.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(formId));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return true;
        }
        List<DynamicObject> tosaveebobjs = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(dynamicObject, true, true);
            // The source is found through the loaded template reference; both the reference and
            // template.id are set to the target so the clone points at it.
            DynamicObject targetTemplate = sourceTargetIds.get(dynamicObject.getDynamicObject("template").getLong("id"));
            cloneobj.set("template", targetTemplate);
            cloneobj.set("template.id", targetTemplate.getLong("id"));
            tosaveebobjs.add(cloneobj);
        }
        SaveServiceHelper.save(tosaveebobjs.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * 删除动态多行标题的行标题
     *
     * @param modelId
     * @param templateId
     * @return
     */
    public static boolean deleteFloatMuliInfo(Long modelId, List<Long> templateId) {
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(templateId)) {
            return false;
        }
        // One model and template filter serves both deletes, removing float sequence
        // multi-language rows and float row titles together.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "in", templateId);
        DeleteServiceHelper.delete("eb_floatseq_multilan", qFilter.toArray());
        DeleteServiceHelper.delete("eb_template_floatrowtitle", qFilter.toArray());
        return true;
    }


    /**
     * 设置Property
     *
     * @param r
     * @param c
     * @param dimNum
     * @param member
     * @param propertyMap
     * @param propPosMap
     * @param memEntitys
     * @param isRowPartition
     * @param eSheet
     */
    public static List<ECell> setCellProperty(int r, int c, String dimNum, IDimensionMember member, Map<String, List<PropertyObj>> propertyMap, Map<String, Integer> propPosMap, List<PropertyObj> memEntitys, Boolean isRowPartition, ISheet eSheet) {
        // Fills the property cells of one member and returns copies of them. For a row partition
        // each property's row comes from propPosMap and the column is c; otherwise the row is r
        // and the column comes from propPosMap. Properties without a position are skipped. A null
        // propPosMap or an unconfigured dimension returns an empty list.
        List<ECell> result = new ArrayList<>(16);
        if (propPosMap == null || !propertyMap.containsKey(dimNum)) {
            return result;
        }


        Map<String, PropertyObj> memEntityMap = new HashMap<>(16);
        if (memEntitys != null) {
            // Member properties are keyed by number; on duplicate numbers the first one wins, so
            // toMap does not throw.
            memEntityMap = memEntitys.stream().collect(Collectors.toMap(entry -> entry.getNumber(), entry -> entry, (existing, replacement) -> existing));
        }
        Integer pos = null;
        for (PropertyObj property : propertyMap.get(dimNum)) {

            if ((pos = propPosMap.get(property.getNumber())) == null) {
                continue;
            }

            ECell propertyCell;

            if (isRowPartition) {
                propertyCell = eSheet.getECell(pos, c);
            } else {
                propertyCell = eSheet.getECell(r, pos);
            }

            String memNum = member == null ? "" : member.getNumber();

            //设置值
            String propertyNum = "";
            if (memEntityMap.containsKey(property.getNumber())) {
                propertyCell.setUserObject("isproperty", "1");

                List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();

                if (memPropertys != null && memPropertys.size() > 0) {
                    // Only the first value is shown and its number recorded. Example: property
                    // Region with values [East, West] shows East's name and stores East's number
                    // as the property value number.
                    propertyCell.setValue(memPropertys.get(0).getName());
                    propertyNum = memPropertys.get(0).getNumber();
                } else {
                    propertyCell.setValue(null);
                }
            } else {
                // A property the member lacks clears the cell value, so stale values from a
                // previous member do not remain.
                propertyCell.setValue(null);
            }

            setPropertyCellUserObject(propertyCell, dimNum, memNum, property.getNumber(), property.getName(), propertyNum);

            ECell cell = createCell(propertyCell);
            result.add(cell);

        }

        return result;
    }

    /**
     * Returns a new ECell with the same row, column, value and user object, so the result list
     * does not hold the sheet's own cell instances.
     */
    public static ECell createCell(ECell cell) {
        ECell eCell = new ECell();
        eCell.setRow(cell.getRow());
        eCell.setCol(cell.getCol());
        eCell.setValue(cell.getValue());
        eCell.setUserObject(cell.getUserObject());

        return eCell;
    }


    public static void setSpreadPropertyValue(int r, int c, List<ECell> propertyCells, ITemplateModel templateModel, ISpreadContainer spreadContainer) {
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }

        // Only fixed templates are handled; other models, or a position outside every area, leave
        // the spread untouched.
        if (templateModel instanceof FixTemplateModel == false) {
            return;
        }

        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, templateModel.getAreaRanges());

        if (area == null) {
            return;
        }

        //需要自定位
        setSpreadPropertyValue(area, propertyCells, spreadContainer);
    }

    /**
     * Treats each cell's row and column as offsets from the area's absolute data start and sends
     * the shifted cells to the spread container in one update. Example: data start x=2, y=5 and
     * area end x=6, y=9; a cell at row 3, column 1 lands at row 8, column 3.
     */
    public static void setSpreadPropertyValue(IMultiAreaSetting area, List<ECell> propertyCells, ISpreadContainer spreadContainer) {

        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }


        List<ECell> eCells = new ArrayList<>(16);

        if (area == null) {
            return;

        } else {

            // The area range must have the form "start:end"; the part after the colon is the end
            // cell converted to a point.
            String[] areaRange = area.getAreaRange().split(":");

            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());

            int row = 0;
            int col = 0;
            for (ECell cell : propertyCells) {

                row = dataPoint.y + cell.getRow();
                col = dataPoint.x + cell.getCol();

                // The loop stops at the first cell past the area's end, so every later cell is
                // dropped as well, even one that would fit.
                if (row > endPoint.y || col > endPoint.x) {
                    break;
                }

                ECell eCell = new ECell();
                eCell.setRow(row);
                eCell.setCol(col);
                eCell.setValue(cell.getValue());

                if (cell.hasUserObject()) {
                    eCell.setUserObject(cell.getUserObject());
                }

                eCells.add(eCell);
            }
        }

        if (spreadContainer != null) {
            spreadContainer.updateCellValue2(Lists.newArrayList(eCells));
        }

    }


    /**
     * 获取成员的自定义属性
     *
     * @param memNums
     * @param dimNum
     * @param modelId
     */
    public static Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum, Long modelId) {

        //已经查询到的member属性
        Map<String, List<PropertyObj>> allPropertys = new HashMap<>(16);

        // allPropertys starts empty, so every distinct member number is queried; the HashSet
        // removes duplicates before the service call.
        Set<String> allKeys = allPropertys.keySet();

        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);

        if (copyMemNums.size() > 0) {

            Map<String, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(new ArrayList(copyMemNums),
                    modelId, dimNum);

            allPropertys.putAll(memEntitys);
        }


        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        // The result has an entry for each requested member: those without properties get an empty
        // list. Example: [M1, M2] with properties only for M1 gives {M1: [...], M2: []}.
        for (String memNum : memNums) {
            if (allPropertys.containsKey(memNum)) {
                result.put(memNum, allPropertys.get(memNum));
            } else {
                result.put(memNum, new ArrayList<>(1));
            }

        }

        return result;
    }
}
