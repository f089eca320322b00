/*
 * Drives a dialog where the user sets, per dimension, a title format and per-language prefix and
 * suffix text for the total rows of a fixed template. All input comes from the show parameter's
 * custom params: dimension numbers, model id, the serialized earlier settings, the float range,
 * the start position and the area range. On new data it fills a dimension combo and one entry row
 * per dimension, then restores the earlier format and affix text. On OK it validates the rows and
 * returns to the parent either a map with "formatInfo" and "muliInfo", or "reset" when the entry
 * is empty.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.AffixEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 固定表合计行格式设置
 */
public class BgFixTemplateTotalRowFormatSetting extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are registered, and click treats every key other than btn_ok as
        // cancel.
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        /*初始化下拉框*/
        List<String> formatDimNumber = getFormatDimNumber();
        // Combo items and entry rows are built only when the dimNumbers param yields at least one
        // dimension.
        if (CollectionUtils.isNotEmpty(formatDimNumber)) {
            this.setDimCombo(formatDimNumber);
        }
        // The float range is stored in the model because click reads it back from the model and
        // splits it on ":".
        Object floatrange = this.getView().getFormShowParameter().getCustomParam("floatrange");
        if (floatrange != null) {
            this.getModel().setValue("floatrange", floatrange);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if ("btn_ok".equals(key)) {
            //业务校验
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {
                // Any row without a dimension blocks submission.
                Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> Objects.equals(x.getString("dimnumber"), null)).findFirst();
                if (dim_combo1.isPresent()) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1", "epm-eb-formplugin"));
                    return;
                }
                // The set collapses repeated dimensions, so more rows than set members means a
                // duplicate; for example, rows A, B, A give the set {A, B}, and 3 > 2 fails.
                Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dimnumber")).collect(Collectors.toSet());
                if (entryentity.size() > dim_combo.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项，再重试。", "FixReportProcessCustomSortPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                // The length check runs before any DTO is built, so an over-long text returns
                // nothing to the parent.
                boolean lengthCheckResult = checkFixLength(entryentity);
                if (!lengthCheckResult) {
                    this.getView().showErrorNotification(ResManager.loadKDString("标题前缀或标题后缀长度不能超过100字符。", "BgFixTemplateTotalRowFormatSetting_0", "epm-eb-formplugin"));
                    return;
                }
                // The map holds both collections by reference, so filling them later in the loop
                // is reflected in what is returned.
                Map<String, Object> resultMap = new HashMap<>(16);
                List<FixReportTotalTitleFormatDto> formatDiminfoDtos = new ArrayList<>(entryentity.size());
                Set<FixReportTotalTitleMuliTextDto> muliTextDtoSet = new HashSet<>(16);
                resultMap.put("formatInfo", formatDiminfoDtos);
                resultMap.put("muliInfo", muliTextDtoSet);

                String floatrange = (String) this.getModel().getValue("floatrange");
                String startPosition = getStartPosition();

                // The row part of a startPosition such as "x:y" is taken from after the colon; it
                // stays 0 when the param is absent or has no colon.
                int startpos_y = 0;
                if (startPosition != null && startPosition.contains(":")) {
                    startpos_y = Integer.parseInt(startPosition.split(":")[1]);
                }
                String areaRange = getAreaRange();
                String[] floatRangeSplit = floatrange.split(":");
                // startRow is the row of the float range's first cell relative to the area range,
                // minus the start row; if the helper's result has 7 after the colon and
                // startPosition is "0:3", startRow is 4.
                String floatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaRange, floatRangeSplit[0]);
                int startRow = 0;
                if (StringUtils.isNotEmpty(floatPosStart) && floatPosStart.contains(":")) {
                    startRow = Integer.parseInt(floatPosStart.split(":")[1]) - startpos_y;
                }

                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    ILocaleString mulisuffix = dynamicObject.getLocaleString("mulisuffix");
                    ILocaleString muliprefix = dynamicObject.getLocaleString("muliprefix");
                    // A format DTO is added only when the row has prefix or suffix text in some
                    // language, so a row with only a format is not returned; its prefix and suffix
                    // slots are blank because the text travels in muliInfo.
                    if (mulisuffix.size() > 0 || muliprefix.size() > 0) {
                        FixReportTotalTitleFormatDto temp = new FixReportTotalTitleFormatDto(dynamicObject.getString("dimnumber"), dynamicObject.getString("format"), "", "");
                        formatDiminfoDtos.add(temp);
                    }
                    // One affix DTO is made per language that has non-empty text, keyed by the
                    // locale id; "GLang" entries are skipped.
                    if (CollectionUtils.isNotEmpty(muliprefix.entrySet())) {
                        for (Map.Entry<String, String> entry : muliprefix.entrySet()) {
                            String value = entry.getValue();
                            if (StringUtils.isEmpty(value) || "GLang".equals(entry.getKey())) {
                                continue;
                            }
                            FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto =
                                    new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.prefix.getCode()
                                            , value, entry.getKey(), dynamicObject.getString("dimnumber"), startRow, 0);

                            muliTextDtoSet.add(fixReportTotalTitleMuliTextDto);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(mulisuffix.entrySet())) {
                        for (Map.Entry<String, String> entry : mulisuffix.entrySet()) {
                            String value = entry.getValue();
                            if (StringUtils.isEmpty(value) || "GLang".equals(entry.getKey())) continue;
                            FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto =
                                    new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.suffix.getCode()
                                            , value, entry.getKey(), dynamicObject.getString("dimnumber"), startRow, 0);
                            muliTextDtoSet.add(fixReportTotalTitleMuliTextDto);
                        }
                    }
                }
                // The data must be returned before the view is closed.
                this.getView().returnDataToParent(resultMap);
                this.getView().close();
            } else {
                // An empty entry sends the string "reset" instead of the map.
                this.getView().returnDataToParent("reset");
                this.getView().close();
            }
        } else {
            // Cancel closes without returning any data.
            this.getView().close();
        }
    }

    /**
     * 标题前缀或后缀不能超过100字符
     */
    private boolean checkFixLength(DynamicObjectCollection entryentity) {
        // Returns false at the first prefix or suffix text over 100 characters in any language;
        // unlike click, "GLang" entries are checked too. Length counts Java chars.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            ILocaleString suffix = dynamicObject.getLocaleString("mulisuffix");
            ILocaleString prefix = dynamicObject.getLocaleString("muliprefix");
            for (Map.Entry<String, String> entry : suffix.entrySet()) {
                if (StringUtils.isNotEmpty(entry.getValue())
                        && entry.getValue().length() > 100) {
                    return false;
                }
            }
            for (Map.Entry<String, String> entry : prefix.entrySet()) {
                if (StringUtils.isNotEmpty(entry.getValue())
                        && entry.getValue().length() > 100) {
                    return false;
                }
            }
        }
        return true;
    }

    // 初始化维度下拉
    private void setDimCombo(List<String> formatDimNumber) {
        // Fills the combo from the model cache, creates one entry row per dimension number, then
        // restores the saved affix text and format into the matching row.
        ComboEdit control = (ComboEdit) this.getControl("dimnumber");
        List<ComboItem> items = new ArrayList<>();
        // Without a model cache the method returns before any entry row is created.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if (orCreate == null) {
            return;
        }
        for (String dimNumber : formatDimNumber) {
            Dimension dimension = orCreate.getDimension(dimNumber);
            // Numbers not found in the cache get no combo item, but they still get an entry row
            // below.
            if (dimension != null) {
                items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        }
        control.setComboItems(items);
        control.setComboInputable(true);
        // 创建分录
        this.getModel().batchCreateNewEntryRow("entryentity", formatDimNumber.size());
        //赋初始值
        Set<FixReportTotalTitleMuliTextDto> affixInfo = getAffixInfo();
        List<FixReportTotalTitleFormatDto> formatInfo = getFormatInfo();
        for (int i = 0; i < formatDimNumber.size(); i++) {
            String dimNumber = formatDimNumber.get(i);
            this.getModel().setValue("dimnumber", dimNumber, i);
            // The saved affix DTOs for this dimension are split by type into prefix and suffix,
            // and each group becomes a locale-id-to-text map for a LocaleString.
            List<FixReportTotalTitleMuliTextDto> collect = affixInfo.stream().filter(x -> x.getDimnumber().equals(dimNumber)).collect(Collectors.toList());
            // The format is restored only inside this branch, so a dimension with no saved affixes
            // gets no format, matching click, which saves a format only with affixes.
            if (CollectionUtils.isNotEmpty(collect)) {
                Map<String, List<FixReportTotalTitleMuliTextDto>> groupedMap = collect.stream().collect(Collectors.groupingBy(FixReportTotalTitleMuliTextDto::getType));
                List<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = groupedMap.get(AffixEnum.prefix.getCode());
                Map<String, String> preMap = new HashMap<>(16);
                if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)) {
                    for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtos) {
                        // When two DTOs share a locale id, the later one overwrites the earlier.
                        preMap.put(fixReportTotalTitleMuliTextDto.getLocaleid(), fixReportTotalTitleMuliTextDto.getName());
                    }
                }
                List<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtossuf = groupedMap.get(AffixEnum.suffix.getCode());
                Map<String, String> sufMap = new HashMap<>(16);
                if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtossuf)) {
                    for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtossuf) {
                        sufMap.put(fixReportTotalTitleMuliTextDto.getLocaleid(), fixReportTotalTitleMuliTextDto.getName());
                    }
                }

                FixReportTotalTitleFormatDto fixReportTotalTitleFormatDto = null;
                // The first format DTO whose dimension matches is used.
                for (FixReportTotalTitleFormatDto reportTotalTitleFormatDto : formatInfo) {
                    if (reportTotalTitleFormatDto.getDimNumber().equals(dimNumber)) {
                        fixReportTotalTitleFormatDto = reportTotalTitleFormatDto;
                        break;
                    }
                }
                if (fixReportTotalTitleFormatDto != null) {
                    this.getModel().setValue("format", fixReportTotalTitleFormatDto.getFormat(), i);
                }
                this.getModel().setValue("mulisuffix", LocaleString.fromMap(sufMap), i);
                this.getModel().setValue("muliprefix", LocaleString.fromMap(preMap), i);
            }
        }
    }


    @Override
    public Long getModelId() {
        // Returns 0 when the dialog was opened without a modelid param.
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid != null) {
            return IDUtils.toLong(modelid);
        }
        return 0L;
    }

    private List<String> getFormatDimNumber() {
        // dimNumbers is expected as a JSON array string of dimension numbers; an empty list is
        // returned when it is absent.
        Object dimNumbers = this.getView().getFormShowParameter().getCustomParam("dimNumbers");
        if (dimNumbers != null) {
            String objectStr = (String) dimNumbers;
            return SerializationUtils.fromJsonString(objectStr, List.class);
        }
        return new ArrayList<>(16);
    }

    private Set<FixReportTotalTitleMuliTextDto> getAffixInfo() {
        // The saved affix DTOs arrive as a Base64-serialized Set; any non-String value yields an
        // empty set.
        Object fixTotalRowFormat = this.getView().getFormShowParameter().getCustomParam("titalMuliTextDtos");
        if (fixTotalRowFormat instanceof String) {
            String objectStr = (String) fixTotalRowFormat;
            Set<FixReportTotalTitleMuliTextDto> list = (Set<FixReportTotalTitleMuliTextDto>) SerializationUtils.deSerializeFromBase64(objectStr);
            return list;
        }
        return new HashSet<>(16);
    }

    private List<FixReportTotalTitleFormatDto> getFormatInfo() {
        // The format DTOs use a different deserializer from the affix DTOs, and any non-null value
        // is cast to String.
        Object fixTotalRowFormat = this.getView().getFormShowParameter().getCustomParam("fixTotalRowFormat");
        if (fixTotalRowFormat != null) {
            String objectStr = (String) fixTotalRowFormat;
            List<FixReportTotalTitleFormatDto> list = (List<FixReportTotalTitleFormatDto>) ObjectSerialUtil.deSerializedBytes(objectStr);
            return list;
        }
        return new ArrayList<>(16);
    }

    private String getStartPosition() {
        // A null result makes click use 0 as the start row.
        Object startPosition = this.getView().getFormShowParameter().getCustomParam("startPosition");
        if (startPosition != null) {
            return (String) startPosition;
        }
        return null;
    }

    // 获取区域范围
    private String getAreaRange() {
        // A null result is passed on as is to the position helper and to every affix DTO.
        Object areaRange = this.getView().getFormShowParameter().getCustomParam("areaRange");
        if (areaRange != null) {
            return (String) areaRange;
        }
        return null;
    }

}
