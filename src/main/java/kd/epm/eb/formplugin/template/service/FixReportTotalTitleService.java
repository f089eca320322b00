/*
 * Keeps the prefix and suffix title texts of floating total rows, per area range, in step as a
 * template is edited, then persists and reloads them. Two page-cache keys each hold a
 * Base64-serialized map from area range to a set of title DTOs. "floatTotalTitleInfoCache" is
 * adjusted when rows are deleted or a float range moves. "templateAreaFloatTotalCache" is filled
 * from the database by cacheFloatTitleInfo, updated by floatSettingCloseCallBack and written back
 * by saveFloatTitleInfoToDB. Each DTO is tied to a floating row by its rowstart, a row offset from
 * the area's start position, and setRowSeqAndRowForamt applies stored titles for the current
 * language to row formats and numbers the rows.
 */
package kd.epm.eb.formplugin.template.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Holds no instance state; every method is static, and state kept between calls lives in the page
 * cache passed in, which is read, changed and written back whole on each call.
 */
public class FixReportTotalTitleService {
    private final static Log log = LogFactory.getLog(FixReportTotalTitleService.class);

    /**
     * 删除合计行标题时,删除浮动标题信息
     * @param pageCache
     * @param rowIndex
     * @param dataModel
     * @param multiAreaSetting
     */
    public static void beforeDeleteEntity(IPageCache pageCache, int[] rowIndex, IDataModel dataModel, IMultiAreaSetting multiAreaSetting) {
        // Passes null for replaceInfo, so matching titles are only removed and nothing is added.
        beforeDeleteEntity(pageCache, rowIndex,dataModel, multiAreaSetting, null);
    }


    /**
     * 删除合计行标题时,删除浮动标题信息
     * @param pageCache
     * @param rowIndex
     * @param dataModel
     * @param multiAreaSetting
     * @param replaceInfo
     */
    public static void beforeDeleteEntity( IPageCache pageCache, int[] rowIndex, IDataModel dataModel, IMultiAreaSetting multiAreaSetting, Set<FixReportTotalTitleMuliTextDto> replaceInfo) {
        // Returns without touching the cache when no rows are given or a collaborator is missing.
        if(rowIndex.length==0||dataModel==null||pageCache==null||multiAreaSetting==null){
            log.info("pageCache or dataModel or multiAreaSetting is null");
            return;
        }
        String cacheInfo = pageCache.get("floatTotalTitleInfoCache");
        if(StringUtils.isEmpty(cacheInfo)) {
            log.info("cacheInfo is null");
            return;
        }
        // The cache holds a whole map keyed by area range; only this area's set is changed below,
        // but the full map is serialized back so other areas' entries are kept.
        Map<String,Set<FixReportTotalTitleMuliTextDto>> muliInfoMap= (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(cacheInfo);

        if(muliInfoMap.isEmpty()||muliInfoMap.get(multiAreaSetting.getAreaRange())==null){
            log.info("muliInfoMap is null");
            return;
        }
        // startpos_y is the part after the colon of the area's start position; stored rowstart
        // values are row offsets from it.
        int startpos_y = Integer.parseInt(multiAreaSetting.getStartPosition().split(":")[1]);
        Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = muliInfoMap.get(multiAreaSetting.getAreaRange());
        Set<FixReportTotalTitleMuliTextDto> needRemovetitleInfo = new HashSet<>(16);

        // Each selected row's float range start is converted through getXYRelatedToAreaRange, and
        // the part after its colon minus startpos_y gives the offset compared with rowstart. For
        // example, a converted start of "x:7" with a start position of "a:3" selects titles whose
        // rowstart is 4. Rows with an empty float range, or one not split into exactly two parts
        // by a colon, are skipped.
        for (int index : rowIndex) {
            String floatrange = (String) dataModel.getValue("floatrange",index);
            if(StringUtils.isEmpty(floatrange))continue;
            String[] floatloatRangeSplit = floatrange.split(":");
            if(floatloatRangeSplit.length!=2) {
                continue;
            }
            String newFloatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(multiAreaSetting.getAreaRange(),floatloatRangeSplit[0]);
            for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtos) {
                if(fixReportTotalTitleMuliTextDto.getRowstart()==Integer.parseInt(newFloatPosStart.split(":")[1])-startpos_y){
                    needRemovetitleInfo.add(fixReportTotalTitleMuliTextDto);
                }
            }
        }

        // Removal runs after the loop so the set is not changed while it is iterated; replaceInfo
        // is added afterwards, so a caller can swap a row's titles in one call.
        if(CollectionUtils.isNotEmpty(needRemovetitleInfo)){
            fixReportTotalTitleMuliTextDtos.removeAll(needRemovetitleInfo);
        }
        if(CollectionUtils.isNotEmpty(replaceInfo)){
            fixReportTotalTitleMuliTextDtos.addAll(replaceInfo);
        }
        // Re-putting the same set keeps the map entry even when removal left it empty.
        muliInfoMap.put(multiAreaSetting.getAreaRange(),fixReportTotalTitleMuliTextDtos);
        pageCache.put("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(muliInfoMap));
    }

    /**
     * 浮动范围变化时,更新标题信息
     * @param pageCache
     * @param oldFloatRange
     * @param newFloatRange
     * @param areaSetting
     */
    public static void floatRangeChange(IPageCache pageCache,String oldFloatRange, String newFloatRange, IMultiAreaSetting areaSetting) {
        // Returns without change when either range or a collaborator is missing, when the cache or
        // this area's set is empty, or when a range does not split into exactly two colon parts.
        if(StringUtils.isEmpty(oldFloatRange)||StringUtils.isEmpty(newFloatRange)||pageCache==null||areaSetting==null){
            log.info("pageCache or oldFloatRange or newFloatRange or areaSetting is null");
            return;
        }
        String cacheInfo = pageCache.get("floatTotalTitleInfoCache");
        if (StringUtils.isEmpty(cacheInfo)) {
            log.info("cacheInfo is null");
            return;
        }
        Map<String, Set<FixReportTotalTitleMuliTextDto>> muliInfoMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils
                .deSerializeFromBase64(cacheInfo);
        if(muliInfoMap==null||muliInfoMap.isEmpty()){
            log.info("muliInfoMap is null");
            return;
        }
        Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = muliInfoMap.get(areaSetting.getAreaRange());
        if(CollectionUtils.isEmpty(fixReportTotalTitleMuliTextDtos)){
            log.info("fixReportTotalTitleMuliTextDtos is null");
            return;
        }
        int startpos_y = Integer.parseInt(areaSetting.getStartPosition().split(":")[1]);

        String[] oldFloatRangeSplit = oldFloatRange.split(":");
        if(oldFloatRangeSplit.length!=2){
            log.info("oldFloatRangeSplit split size not 2");
            return;
        }
        String[] newFloatRangeSplit = newFloatRange.split(":");
        if(newFloatRangeSplit.length!=2){
            log.info("newFloatRangeSplit split size not 2");
            return;
        }
        // Both starts go through the same conversion as in beforeDeleteEntity; an empty result for
        // either stops without change.
        String oldFloatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(),oldFloatRangeSplit[0]);
        String newFloatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(),newFloatRangeSplit[0]);

        if(StringUtils.isEmpty(oldFloatPosStart)||StringUtils.isEmpty(newFloatPosStart)){
            log.info("oldFloatPosStart or newFloatPosStart is null");
            return;
        }


        // Only titles on the old float start row move: their rowstart becomes the new start's
        // offset. With start y 3, an old converted start "x:7" and a new one "x:9", rowstart 4
        // becomes 6 and other rowstarts stay. DTOs are changed in place inside the set held by the
        // deserialized map, so serializing that map again stores the new offsets.
        for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtos) {
            if(fixReportTotalTitleMuliTextDto.getRowstart()==Integer.parseInt(oldFloatPosStart.split(":")[1])-startpos_y){
                fixReportTotalTitleMuliTextDto.setRowstart(Integer.parseInt(newFloatPosStart.split(":")[1])-startpos_y);
            }

        }

        pageCache.put("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(muliInfoMap));


    }

    /**
     * 获取标题多语信息
     * @param areaRange
     * @param formView
     * @return
     */
    public static Map<String, Set<FixReportTotalTitleMuliTextDto>> getTitleMultiText(String areaRange, IFormView formView) {
        // Returns null for missing input and also when the show parameter is absent.
        if(formView==null||StringUtils.isEmpty(areaRange)){
            log.info("formView or areaRange is null");
            return null;
        }
        Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMap = new HashMap<>();

        // Unlike the other readers, this reads the form's show parameter rather than the page
        // cache, and that value is a serialized set for one area, not a map; it is wrapped into a
        // single-entry map under areaRange.
        Object customParam = formView.getFormShowParameter().getCustomParam("floatTotalTitleInfoCache");
        if (customParam != null) {
            log.info("customParam is not null");
            Set<FixReportTotalTitleMuliTextDto> value = (Set<FixReportTotalTitleMuliTextDto>) SerializationUtils.deSerializeFromBase64((String) customParam);
            titleMap.put(areaRange, value);
            return titleMap;
        }
        return null;
    }


    /**
     * 获取指定范围的浮动标题多语信息
     * @param floatRange
     * @param pageCache
     * @param multiAreaSetting
     * @return
     */
    public static Set<FixReportTotalTitleMuliTextDto> getFixReportTotalTitleMuliTextDtos(String floatRange, IPageCache pageCache, IMultiAreaSetting multiAreaSetting) {
        // Returns null for missing input or a float range not split into two parts, but an empty
        // set when the cache is empty or holds nothing for this area, so callers must handle both
        // results.
        if(StringUtils.isEmpty(floatRange)||pageCache==null||multiAreaSetting==null) {
            log.info("floatRange or pageCache or multiAreaSetting is null");
            return null;
        }
        String cahceInfo = pageCache.get("floatTotalTitleInfoCache");
        Set<FixReportTotalTitleMuliTextDto> titleInfo = new HashSet<>();
        if(kd.bos.util.StringUtils.isNotEmpty(cahceInfo)){
            Map<String,Set<FixReportTotalTitleMuliTextDto>> cacheInfoMap= (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(cahceInfo);
            if(cacheInfoMap!=null&&cacheInfoMap.containsKey(multiAreaSetting.getAreaRange())){
                int startpos_y = Integer.parseInt(multiAreaSetting.getStartPosition().split(":")[1]);
                String[] floatloatRangeSplit = floatRange.split(":");
                if(floatloatRangeSplit.length!=2) {
                    return null;
                }
                String newFloatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(multiAreaSetting.getAreaRange(),floatloatRangeSplit[0]);
                Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = cacheInfoMap.get(multiAreaSetting.getAreaRange());
                // Collects every title whose rowstart equals the float start's row offset from the
                // area start, computed as in beforeDeleteEntity; more than one DTO can match a
                // row, hence a set.
                for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtos) {
                    if(fixReportTotalTitleMuliTextDto.getRowstart()==Integer.parseInt(newFloatPosStart.split(":")[1])-startpos_y){
                        titleInfo.add(fixReportTotalTitleMuliTextDto);
                    }
                }
            }
        }
        return titleInfo;
    }


    /**
     * 浮动标题设置弹框关闭回调
     * @param newArea
     * @param oldAreaRange
     * @param muliInfo
     * @param pageCache
     */
    public static void floatSettingCloseCallBack(IMultiAreaSetting newArea, String oldAreaRange, String muliInfo,
                                                 IPageCache pageCache) {
        if(newArea==null||StringUtils.isEmpty(oldAreaRange)||StringUtils.isEmpty(muliInfo)||pageCache==null){
            log.info("newArea or oldAreaRange or muliInfo or pageCache is null");
            return;
        }

        Map<String, Set<FixReportTotalTitleMuliTextDto>> allInfo = new HashMap<>(16);
        // Starts from the existing cache map, or from an empty one when the key is unset or
        // deserializes to null.
        String s = pageCache.get("templateAreaFloatTotalCache");
        if(StringUtils.isNotEmpty(s))
              allInfo= (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(s);
        if(allInfo==null)
              allInfo = new HashMap<>(16);
        // The old area range key is dropped first so titles stored under a range the area no
        // longer has do not remain; when old and new ranges are equal the entry is simply
        // replaced.
        allInfo.remove(oldAreaRange);

        Map<String, Set<FixReportTotalTitleMuliTextDto>> value = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(muliInfo);
        // muliInfo is a serialized map, and only its entry for the new area range is taken. When
        // it lacks that key, an empty set is stored so the new area still has an entry.
        if (value != null && value.containsKey(newArea.getAreaRange())) {
            allInfo.put(newArea.getAreaRange(), value.get(newArea.getAreaRange()));
        } else {
            Set<FixReportTotalTitleMuliTextDto> genTitleInfo = new HashSet<>(16);
            allInfo.put(newArea.getAreaRange(), genTitleInfo);
        }
        pageCache.put("templateAreaFloatTotalCache", SerializationUtils.serializeToBase64(allInfo));
    }

    /**
     * 保存浮动标题信息到数据库
     * @param templateid
     * @param modelId
     * @param pageCache
     * @param isEmptyAreaRange
     */
    public static boolean saveFloatTitleInfoToDB(Long templateid, Long modelId, IPageCache pageCache,boolean isEmptyAreaRange) {
       // Returns false, touching nothing, when an id or the cache is missing or the cache is
       // empty.
       if(templateid==null||modelId==null||pageCache==null){
             log.info("templateid or modelId or pageCache is null");
             return false;
       }
      String cacheTitleInfo = pageCache.get("templateAreaFloatTotalCache");
      if(StringUtils.isEmpty(cacheTitleInfo)){
          log.info("cacheTitleInfo is null");
          return false;
      }
      Map<String, Set<FixReportTotalTitleMuliTextDto>> cacheInfoMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils
              .deSerializeFromBase64(cacheTitleInfo);

        // Matches all stored title rows of this template and model, whatever their area or locale.
        QFilter qFilter = new QFilter("template", "=", templateid);
        qFilter.and(new QFilter("model","=", modelId));
        Set<DynamicObject> dynamicObjects = new HashSet<>(16);
        // Every cached DTO becomes a new row with a freshly generated global id, and empty sets
        // are skipped; existing rows are replaced rather than updated.
        for (Map.Entry<String, Set<FixReportTotalTitleMuliTextDto>> entry : cacheInfoMap.entrySet()) {
            Set<FixReportTotalTitleMuliTextDto> value = entry.getValue();
            if(CollectionUtils.isEmpty(value))
              continue;
            for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : value) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_template_floatrowtitle");
                dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                dynamicObject.set("template", templateid);
                dynamicObject.set("model", modelId);
                dynamicObject.set("arearange", fixReportTotalTitleMuliTextDto.getArearange());
                dynamicObject.set("type", fixReportTotalTitleMuliTextDto.getType());
                dynamicObject.set("name", fixReportTotalTitleMuliTextDto.getName());
                dynamicObject.set("locale", fixReportTotalTitleMuliTextDto.getLocaleid());
                dynamicObject.set("dimnumber", fixReportTotalTitleMuliTextDto.getDimnumber());
                dynamicObject.set("rowstart", fixReportTotalTitleMuliTextDto.getRowstart());
                dynamicObject.set("colstart", fixReportTotalTitleMuliTextDto.getColstart());
                dynamicObjects.add(dynamicObject);
            }

        }
        // Deletion runs whenever the cache was read, so when isEmptyAreaRange is true or the cache
        // holds no titles, no rows remain for this template and model. True is returned in those
        // cases too.
        DeleteServiceHelper.delete("eb_template_floatrowtitle", new QFilter[]{qFilter});
        if(CollectionUtils.isNotEmpty(dynamicObjects)&&!isEmptyAreaRange) {
            Object[] save = SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
            if (save.length > 0) {
                log.info("save float title info to db success");
            }
        }
        return true;
    }

    /**
     * 从数据库中获取浮动标题多语信息
     * @param templateId
     * @param modelId
     * @return
     */
    public static Map<String, Set<FixReportTotalTitleMuliTextDto>> loadFloatTitleMuliInfo(Long templateId, Long modelId,String localeId) {
        // Never returns null: missing ids or no matching rows give an empty map.
        Map<String, Set<FixReportTotalTitleMuliTextDto>> result = new HashMap<>(16);
        if (IDUtils.isNull(templateId) || IDUtils.isNull(modelId)) {
            log.info("templateId or modelId is null");
            return result;
        }
        QFilter qFilter = new QFilter("template", "=", templateId);
        qFilter.and(new QFilter("model", "=", modelId));
        // With a null or empty localeId, rows of every locale are loaded; cacheFloatTitleInfo
        // relies on this, so a later saveFloatTitleInfoToDB writes all locales back after deleting
        // them.
        if (StringUtils.isNotEmpty(localeId)) {
            qFilter.and(new QFilter("locale", "=", localeId));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_template_floatrowtitle", "arearange,type,locale,name,dimnumber,rowstart,colstart", new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(query)) {
            log.info("query is null");
            return result;
        }
        for (DynamicObject dynamicObject : query) {
            String type = dynamicObject.getString("type");
            String localeid = dynamicObject.getString("locale");
            String name = dynamicObject.getString("name");
            String dimnumber = dynamicObject.getString("dimnumber");
            int rowstart = dynamicObject.getInt("rowstart");
            int colstart = dynamicObject.getInt("colstart");
            String areaRange = dynamicObject.getString("arearange");
            FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto = new FixReportTotalTitleMuliTextDto(areaRange,type, name, localeid, dimnumber, rowstart, colstart);
            // Rows are grouped into one set per arearange value.
            Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = result.computeIfAbsent(areaRange, k -> new HashSet<>(16));
            fixReportTotalTitleMuliTextDtos.add(fixReportTotalTitleMuliTextDto);
        }

        return result;
    }

    /**
     * 缓存浮动标题多语信息
     * @param templateId
     * @param modelId
     * @param pageCache
     */
    public static boolean cacheFloatTitleInfo(Long templateId, Long modelId, IPageCache pageCache) {
        if(templateId==null||modelId==null||pageCache==null){
            log.info("templateId or modelId or pageCache is null");
            return false;
        }
        // Overwrites any earlier value under templateAreaFloatTotalCache with the database
        // content, an empty map when nothing is stored.
        Map<String, Set<FixReportTotalTitleMuliTextDto>> allInfo = loadFloatTitleMuliInfo(templateId, modelId, null);
        pageCache.put("templateAreaFloatTotalCache", SerializationUtils.serializeToBase64(allInfo));
        return true;
    }


    /**
     * 设置浮动行序号和格式
     * @param floatRows
     * @param spreadManager
     * @param templateModel
     */
    public static boolean setRowSeqAndRowForamt(List<FloatRows> floatRows, IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        // Returns false without change when there are no float rows or a collaborator or the
        // template base info is missing; otherwise true.
        if (CollectionUtils.isEmpty(floatRows) || spreadManager == null||templateModel==null)
            return false;
        boolean needSeq=false;
        Map<String, Boolean> totalRowNeedSeqMap = new HashMap<>(16);
        // needSeq becomes true once any area manager has a sequence setting with a sequence
        // column. totalRowNeedSeqMap records per area index whether isTotalRowNeedSeq holds, false
        // when the area has no sequence setting.
        for (MultiAreaManager temp : spreadManager.getMultiAreaManager()) {
            if (!needSeq)
                needSeq = temp.getFixReportRowSeqDto() != null && temp.getFixReportRowSeqDto().getSeqcol() != null;
            totalRowNeedSeqMap.put(temp.getAreaIndex(), temp.getFixReportRowSeqDto() != null && temp.getFixReportRowSeqDto().isTotalRowNeedSeq());
        }
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        if (templateBaseInfo == null)
            return false;
        // Titles are loaded for the current language only, so each prefix or suffix applied below
        // is that locale's text.
        Map<String, Set<FixReportTotalTitleMuliTextDto>> floatTitleMuliInfo = loadFloatTitleMuliInfo(templateBaseInfo.getId(),
                templateBaseInfo.getModelID(),
                Lang.get().toString());

        for (FloatRows floatRow : floatRows) {
            if (CollectionUtils.isEmpty(floatRow.getFloatDims()))
                continue;
            // An area setting applies to a float row when its range starts with the row's number
            // followed by a colon and its float info list is non-empty and not shorter than the
            // row's seq; the float info is then taken at index seq.
            for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
                if (CollectionUtils.isEmpty(areaRange.getFloatInfos()) || areaRange.getFloatInfos().size() < floatRow.getSeq() || !areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":"))
                    continue;
                MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(floatRow.getSeq());
                if (floatInfo == null)
                    continue;
                List<FixReportTotalTitleFormatDto> totalRowFormatInfos = floatInfo.getTotalRowFormatInfos();
                if (CollectionUtils.isEmpty(totalRowFormatInfos))
                    continue;
                int row_offset = floatInfo.getRow_offset();
                int col_offset = floatInfo.getCol_offset();
                // A title applies when its rowstart and colstart equal the float info's row and
                // column offsets. It is written into the first format entry with the same
                // dimension number, as prefix or suffix by its type; titles of another type, or
                // with no matching entry, change nothing.
                if (!floatTitleMuliInfo.isEmpty()) {
                    Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = floatTitleMuliInfo.get(areaRange.getAreaRange());
                    if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)) {
                        for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtos) {
                            if (fixReportTotalTitleMuliTextDto.getRowstart() == row_offset && fixReportTotalTitleMuliTextDto.getColstart() == col_offset) {
                                Optional<FixReportTotalTitleFormatDto> first = totalRowFormatInfos.stream().filter(x -> x.getDimNumber().equals(fixReportTotalTitleMuliTextDto.getDimnumber())).findFirst();
                                if (first.isPresent()) {
                                    FixReportTotalTitleFormatDto fixReportTotalTitleFormatDto = first.get();
                                    if (AffixEnum.prefix.getCode().equals(fixReportTotalTitleMuliTextDto.getType())) {
                                        fixReportTotalTitleFormatDto.setPrefix(fixReportTotalTitleMuliTextDto.getName());
                                    } else if (AffixEnum.suffix.getCode().equals(fixReportTotalTitleMuliTextDto.getType())) {
                                        fixReportTotalTitleFormatDto.setSuffix(fixReportTotalTitleMuliTextDto.getName());
                                    }
                                }
                            }
                        }
                    }
                }
                // The format list is set on the float row even when no title matched, so the row
                // still gets the area's total row formats.
                floatRow.setFormatDtos(totalRowFormatInfos);
            }
        }

        // Rows are numbered only when some area has a sequence column. The first float row's
        // number opens the first group; the counter runs across consecutive FloatRows with the
        // same number and restarts at 0 when it changes. For numbers A, A, B with two numbered
        // rows each, the A rows get 0 to 3 and the B rows 0 and 1.
        if (needSeq) {
            String areaIndex = "";
            Integer count = 0;
            for (FloatRows floatRow : floatRows) {
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(areaIndex))
                    areaIndex = floatRow.getNumber();
                if (!areaIndex.equals(floatRow.getNumber())) {
                    areaIndex = floatRow.getNumber();
                    count = 0;
                }
                Boolean totalRowNeedSeq = totalRowNeedSeqMap.get(areaIndex);
                for (FloatRows.FloatRow row : floatRow.getFloatRows()) {
                    // Rows of range type 0 are always numbered; type 1 rows only when
                    // totalRowNeedSeq is set for the area; other types get no index and do not
                    // advance the counter.
                    if(floatRow.getRangeType() == 1&&totalRowNeedSeq){
                        row.setIndexInArea(count++);
                    }else if(floatRow.getRangeType() == 0){
                        row.setIndexInArea(count++);
                    }
                }
            }
        }
        return true;
    }




}
