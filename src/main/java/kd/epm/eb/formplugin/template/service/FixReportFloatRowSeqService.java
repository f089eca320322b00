/*
 * Keeps the multilingual prefix and suffix texts of float-row sequence numbers for one template
 * and model, grouped by area range, and moves them between the eb_floatseq_multilan table, the
 * page cache and an area's row sequence. cacheFloatRowSeqInfo fills the page cache entry
 * "templateFloatRowSeqInfoCache_cache" from the table, floatSettingCloseCallBack replaces one
 * area's set in that entry, and saveFloatRowSeqInfo writes the entry back, returning false when
 * the entry is absent. loadSeqMultiText works on a settings view: it applies texts passed as a
 * custom parameter and caches them under "floatRowSeqInfoCache" and the row sequence under
 * "rowseqinfo".
 */
package kd.epm.eb.formplugin.template.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.AffixEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

public class FixReportFloatRowSeqService {
    private static final Log log = LogFactory.getLog(FixReportFloatRowSeqService.class);


    /**
     * Loads every locale by passing a null localeId, then replaces whatever map was cached under
     * this key before, so earlier unsaved area edits in the cache are dropped.
     */
    public static void cacheFloatRowSeqInfo(Long templateId, Long modelId, IPageCache pageCache) {

        if (templateId == null || modelId == null || pageCache == null) {
            log.info("templateId or modelId or pageCache is null");
            return;
        }

        Map<String, Set<FixReportRowSeqMuliTextDto>> allInfo = loadFloatRowSeqMuliInfo(templateId, modelId, null);
        pageCache.put("templateFloatRowSeqInfoCache_cache", SerializationUtils.serializeToBase64(allInfo));
    }

    /**
     * Returns a map from area range to all its texts across types and locales, or an empty map
     * when IDUtils.isNull flags either id or no row matches; for example, a zh_CN prefix row and
     * an en_US suffix row, both for area "A1:B2", give one key holding a set of two DTOs.
     */
    public static Map<String, Set<FixReportRowSeqMuliTextDto>> loadFloatRowSeqMuliInfo(Long templateId, Long modelId, String localeId) {
        Map<String, Set<FixReportRowSeqMuliTextDto>> result = new HashMap<>(16);

        if (IDUtils.isNull(templateId) || IDUtils.isNull(modelId)) {
            log.info("templateId or modelId is null");
            return result;

        }
        QFilter qFilter = new QFilter("template", "=", templateId);
        qFilter.and(new QFilter("model", "=", modelId));
        // A null or empty localeId adds no locale condition, so rows in every language are
        // returned.
        if (StringUtils.isNotEmpty(localeId)) {
            qFilter.and(new QFilter("locale", "=", localeId));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_floatseq_multilan", "arearange,type,locale,name", new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(query)) {
            log.info("query is null");
            return result;
        }

        for (DynamicObject dynamicObject : query) {
            String type = dynamicObject.getString("type");
            String localeid = dynamicObject.getString("locale");
            String name = dynamicObject.getString("name");
            String areaRange = dynamicObject.getString("arearange");
            FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto = new FixReportRowSeqMuliTextDto(areaRange, type, name, localeid);
            // Creates the set on the first row seen for an area range, so later rows of the same
            // range join it.
            Set<FixReportRowSeqMuliTextDto> fixReportRowSeqMuliTextDtos = result.computeIfAbsent(areaRange, k -> new HashSet<>(16));
            fixReportRowSeqMuliTextDtos.add(fixReportRowSeqMuliTextDto);
        }

        return result;
    }

    /**
     * Sets up the row sequence of a float area being edited in formView, taking its texts either
     * from the opener's serialized set or from the sequence's current prefix and suffix, and
     * leaves both the text set and the row sequence in the view's page cache.
     */
    public static void loadSeqMultiText(IMultiAreaSetting areaSetting, IFormView formView) {

        if (formView == null || areaSetting == null) {
            log.info("formView or areaSetting is null");
            return;
        }
        FixReportRowSeqDto rowSeq = areaSetting.getRowSeq();
        if (rowSeq == null) {
            return;
        }
        // When the opener passed cached texts, those in the current language overwrite the row sequence prefix and suffix;
        // a later matching entry wins over an earlier one of the same type.
        Object customParam = formView.getFormShowParameter().getCustomParam("floatRowSeqInfoCache");
        if (customParam != null) {
            log.info("customParam is not null");
            // The custom parameter is expected to be a Base64 string of a Set of
            // FixReportRowSeqMuliTextDto; any other value fails the cast.
            Set<FixReportRowSeqMuliTextDto> value = (Set<FixReportRowSeqMuliTextDto>) SerializationUtils.deSerializeFromBase64((String) customParam);
            for (FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto : value) {
                // Only entries whose locale equals the current Lang string change the row
                // sequence; entries in other languages are skipped here but still cached below.
                if (!Lang.get().toString().equals(fixReportRowSeqMuliTextDto.getLocaleid())) {
                    continue;
                }

                if (AffixEnum.suffix.getCode().equals(fixReportRowSeqMuliTextDto.getType())) {
                    rowSeq.setSeqSuffix(fixReportRowSeqMuliTextDto.getName());
                }
                if (AffixEnum.prefix.getCode().equals(fixReportRowSeqMuliTextDto.getType())) {
                    rowSeq.setSeqPrefix(fixReportRowSeqMuliTextDto.getName());
                }
            }
            // Caches the whole set, all languages included, not only the entries applied above.
            formView.getPageCache().put("floatRowSeqInfoCache", SerializationUtils.serializeToBase64(value));

        } else {
            // Without opener data, the current prefix and suffix become entries tagged with the
            // area range and current language; an empty prefix or suffix adds no entry.
            Map<String, Set<FixReportRowSeqMuliTextDto>> allInfo = new HashMap<>(2);
            Set<FixReportRowSeqMuliTextDto> value = new HashSet<>(2);
            if (StringUtils.isNotEmpty(rowSeq.getSeqPrefix())) {
                value.add(new FixReportRowSeqMuliTextDto(areaSetting.getAreaRange(), AffixEnum.prefix.getCode(), rowSeq.getSeqPrefix(), Lang.get().toString()));
            }
            if (StringUtils.isNotEmpty(rowSeq.getSeqSuffix())) {
                value.add(new FixReportRowSeqMuliTextDto(areaSetting.getAreaRange(), AffixEnum.suffix.getCode(), rowSeq.getSeqSuffix(), Lang.get().toString()));
            }

            allInfo.put(areaSetting.getAreaRange(), value);

            if (!allInfo.isEmpty()) {
                // The map always holds the area key after the put, so the set is cached even when
                // it is empty.
                formView.getPageCache().put("floatRowSeqInfoCache", SerializationUtils.serializeToBase64(value));
            }
        }

        // Stored after any prefix or suffix override above, so the cached row sequence shows the
        // current-language texts.
        formView.getPageCache().put("rowseqinfo", ObjectSerialUtil.toByteSerialized(rowSeq));

    }


    /**
     * Moves one area's texts in the page-cache map from oldAreaRange to the new area's range; for
     * example, when an area grows from "A1:A5" to "A1:A8", the "A1:A5" key is removed and the
     * deserialized set is stored under "A1:A8".
     */
    public static void floatSettingCloseCallBack(IMultiAreaSetting newArea, String oldAreaRange, String muliInfo, IPageCache pageCache) {
        if (newArea == null || StringUtils.isEmpty(oldAreaRange) || StringUtils.isEmpty(muliInfo) || pageCache == null) {
            log.info("newArea or oldAreaRange or muliInfo or pageCache is null");

            return;
        }
        Map<String, Set<FixReportRowSeqMuliTextDto>> allInfo = new HashMap<>(16);

        String cacheJson = pageCache.get("templateFloatRowSeqInfoCache_cache");
        if (StringUtils.isNotEmpty(cacheJson)) {
            allInfo = (Map) SerializationUtils.deSerializeFromBase64(cacheJson);
        }
        // Covers a cached string that deserializes to null, so the map can still be filled.
        if (allInfo == null) {
            allInfo = new HashMap<>(16);
        }

        allInfo.remove(oldAreaRange);

        // A null or empty result falls to the else branch, which keeps the key with an empty set;
        // saveFloatRowSeqInfo skips empty sets, so that area then gets no rows.
        Set<FixReportRowSeqMuliTextDto> value = (Set<FixReportRowSeqMuliTextDto>) SerializationUtils.deSerializeFromBase64(muliInfo);

        if (CollectionUtils.isNotEmpty(value)) {
            allInfo.put(newArea.getAreaRange(), value);
        } else {
            Set<FixReportRowSeqMuliTextDto> emptySet = new HashSet<>(16);
            allInfo.put(newArea.getAreaRange(), emptySet);
        }

        pageCache.put("templateFloatRowSeqInfoCache_cache", SerializationUtils.serializeToBase64(allInfo));
    }

    /**
     * Replaces all stored texts of the template and model with those in the page cache: returns
     * false when an id, the cache or the cached entry is missing, otherwise true, even when
     * nothing is saved.
     */
    public static boolean saveFloatRowSeqInfo(Long tempId, Long modelId, IPageCache pageCache, boolean isEmptyAreaRange) {
        if (tempId == null || modelId == null || pageCache == null) {
            log.info("tempId or modelId or pageCache is null");

            return false;
        }

        String cacheTitleInfo = pageCache.get("templateFloatRowSeqInfoCache_cache");
        if (StringUtils.isEmpty(cacheTitleInfo)) {
            log.info("cacheseqInfo is null");
            return false;
        }
        Map<String, Set<FixReportRowSeqMuliTextDto>> cacheInfoMap = (Map<String, Set<FixReportRowSeqMuliTextDto>>) SerializationUtils.deSerializeFromBase64(cacheTitleInfo);

        QFilter qFilter = new QFilter("template", "=", tempId);
        qFilter.and(new QFilter("model", "=", modelId));
        Set<DynamicObject> dynamicObjects = new HashSet<>(16);
        // 遍历
        for (Map.Entry<String, Set<FixReportRowSeqMuliTextDto>> entry : cacheInfoMap.entrySet()) {

            Set<FixReportRowSeqMuliTextDto> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            for (FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto : value) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_floatseq_multilan");
                // Each row gets a new global id, because the template's old rows are deleted below
                // rather than updated.
                dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                dynamicObject.set("template", tempId);
                dynamicObject.set("model", modelId);
                // The stored range comes from each DTO's own arearange field, not from the map key
                // it sits under.
                dynamicObject.set("arearange", fixReportRowSeqMuliTextDto.getArearange());
                dynamicObject.set("type", fixReportRowSeqMuliTextDto.getType());
                dynamicObject.set("name", fixReportRowSeqMuliTextDto.getName());
                dynamicObject.set("locale", fixReportRowSeqMuliTextDto.getLocaleid());
                dynamicObjects.add(dynamicObject);
            }

        }
        // The delete runs whether or not any row is saved, so with isEmptyAreaRange true or an
        // all-empty cache the template and model end up with no stored texts.
        DeleteServiceHelper.delete("eb_floatseq_multilan", new QFilter[]{qFilter});
        if (CollectionUtils.isNotEmpty(dynamicObjects) && !isEmptyAreaRange) {
            Object[] save = SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
            // The result length is only logged; it does not change the returned value.
            if (save.length > 0) {
                log.info("save float title info to db success");
            }
        }

        return true;
    }

}
