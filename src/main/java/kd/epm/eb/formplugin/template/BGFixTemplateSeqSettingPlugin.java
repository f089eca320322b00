/*
 * Backs a dialog that sets the sequence-number column, start value, prefix and suffix texts and
 * total-row flag for one data area of a fixed template. afterCreateNewData fills the form from
 * custom parameters passed by the opener, turning the stored column offset back into column
 * letters and spreading the stored affix entries into multi-language values. propertyChanged
 * checks each new column choice against the area and the template's other areas. On failure it
 * clears the field and sets a "showTip" page-cache flag, which makes beforeClick cancel one OK
 * click. click checks affix lengths, converts the form back into DTOs, returns them to the parent
 * view and closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.Point;
import kd.epm.eb.common.enums.AffixEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * BGFixTemplateSeqSettingPlugin 设置数据区域序列号设置
 */
public class BGFixTemplateSeqSettingPlugin extends AbstractFormPlugin {

    /**
     * Model field keys: SEQCOL holds column letters, SEQSTART an Integer, PREFIX and SUFFIX
     * multi-language texts, TOTALROWNEEDSEQ a Boolean.
     */
    private static String SEQCOL = "seqcol";
    private static String SEQSTART = "seqstart";
    private static String PREFIX = "muliprefix";
    private static String SUFFIX = "mulisuffix";
    private static String TOTALROWNEEDSEQ = "totalRowNeedSeq";

    /**
     * Built lazily by getTemplateModel from the opener's parameters and reused on later calls.
     */
    private ITemplateModel templateModel;

    /**
     * Setting of the edited area, resolved once by getAreaSetting and then cached.
     */
    private IMultiAreaSetting area_Setting;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_cancel","btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // Area range passed by the opener under "arae", such as "C3:F9"; when it is absent no
        // stored settings are loaded.
        Object areaObj = getView().getFormShowParameter().getCustomParam("arae");
        if (areaObj != null) {
            // Also kept in the page cache, because checkSeqRule reads the range from there rather
            // than from the model.
            getPageCache().put("arearange", areaObj.toString());
            this.getModel().setValue("arearange", areaObj);
            Object seqInfoObj = getView().getFormShowParameter().getCustomParam("seqinfo");
            if(seqInfoObj!=null){
                FixReportRowSeqDto fixReportRowSeqDto = (FixReportRowSeqDto) ObjectSerialUtil.deSerializedBytes((String) seqInfoObj);
                if(fixReportRowSeqDto!=null) {
                    if (fixReportRowSeqDto.getSeqcol() != null) {
                        String arearangestr = areaObj.toString();
                        // The stored seqcol is an offset back from the area's start column, so the
                        // column is start minus offset: if pos2X gives 5 for the start and the
                        // offset is 3, the column is 2, which int2pos turns back into letters.
                        int areaStart = ExcelUtils.pos2X(arearangestr.split(":")[0]);
                        Integer rowSeq = areaStart - fixReportRowSeqDto.getSeqcol();
                        String seqColStr = ExcelUtils.int2pos(rowSeq);
                        this.getModel().setValue(SEQCOL, seqColStr);
                    }
                    if (fixReportRowSeqDto.getSeqstart() != null) {
                        this.getModel().setValue(SEQSTART, fixReportRowSeqDto.getSeqstart());
                    }
                    // Set unconditionally, unlike the nullable seqcol and seqstart above.
                    this.getModel().setValue(TOTALROWNEEDSEQ, fixReportRowSeqDto.isTotalRowNeedSeq());
                }
            }
            String floatRowSeqInfoCache = (String) getView().getFormShowParameter().getCustomParam("floatRowSeqInfoCache");
            if (StringUtils.isNotEmpty(floatRowSeqInfoCache)) {
                // Affix entries arrive as a Base64-serialized set; each carries a type (prefix or
                // suffix), a locale id and a text.
                Set<FixReportRowSeqMuliTextDto> floatRowSeqInfo = (Set)SerializationUtils
                        .deSerializeFromBase64(floatRowSeqInfoCache);
                if (CollectionUtils.isNotEmpty(floatRowSeqInfo)) {
                    // Grouping by type separates prefix from suffix entries; a missing group
                    // leaves its map empty.
                    Map<String, List<FixReportRowSeqMuliTextDto>> groupedMap =
                            floatRowSeqInfo.stream().collect(Collectors.groupingBy(FixReportRowSeqMuliTextDto::getType));

                    // 获取 "prefix" 的FixReportRowSeqMuliTextDto name列表
                    List<FixReportRowSeqMuliTextDto> fixReportRowSeqMuliTextDtoList = groupedMap.get(AffixEnum.prefix.getCode());
                    Map<String, String> preMap = new HashMap<>(16);
                    if (CollectionUtils.isNotEmpty(fixReportRowSeqMuliTextDtoList)) {
                        for (FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto : fixReportRowSeqMuliTextDtoList) {
                            // One text per locale id; if two entries share a locale, the one met
                            // later in the set's iteration wins.
                            preMap.put(fixReportRowSeqMuliTextDto.getLocaleid(),fixReportRowSeqMuliTextDto.getName());
                        }
                    }

                    // 获取 "suffix" 的FixReportRowSeqMuliTextDto name列表
                    List<FixReportRowSeqMuliTextDto> suffixDtoList = groupedMap.get(AffixEnum.suffix.getCode());
                    Map<String, String> sufMap = new HashMap<>(16);
                    if (CollectionUtils.isNotEmpty(suffixDtoList)) {
                        for (FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto : suffixDtoList) {
                            sufMap.put(fixReportRowSeqMuliTextDto.getLocaleid(),fixReportRowSeqMuliTextDto.getName());
                        }
                    }

                    this.getModel().setValue(SUFFIX, LocaleString.fromMap(sufMap));
                    this.getModel().setValue(PREFIX, LocaleString.fromMap(preMap));
                }
            }
        }

        // Publishes this dialog's page id under "seq_pageid" in the grandparent view's page cache,
        // whether or not an area was passed.
        IPageCache pageCache = getView().getParentView().getParentView().getService(IPageCache.class);
        if (pageCache != null) {
            pageCache.put("seq_pageid", getView().getPageId());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if ("btn_ok".equals(key)) {
            // A prefix or suffix over 20 characters in any locale blocks saving and keeps the
            // dialog open.
            if (!checkFixLength()) {
                String msg = ResManager.loadKDString("序号前缀或后缀长度不能超过20字符。",
                        "BGFixTemplateSeqSettingPlugin_0","epm-eb-formplugin",new Object[0]);
                getView().showTipNotification(msg);
                return;
            }
            FixReportRowSeqDto fixReportRowSeqDto = new FixReportRowSeqDto();
            String sqlColStr = (String) this.getModel().getValue(SEQCOL);
            String arearangeStr = (String) this.getModel().getValue("arearange");

            if (StringUtils.isNotEmpty(sqlColStr)) {
                // Appending row "1" turns the letters into a cell reference; the saved seqcol is
                // the area start x minus this x, the inverse of the conversion in
                // afterCreateNewData.
                int seqCol = ExcelUtils.pos2X(sqlColStr + "1");
                String[] split = arearangeStr.split(":");
                int areaStart = ExcelUtils.pos2X(split[0]);
                fixReportRowSeqDto.setSeqcol(areaStart - seqCol);
            }else {
                // An empty column sends null to the parent instead of an offset.
                fixReportRowSeqDto.setSeqcol(null);
            }
            fixReportRowSeqDto.setSeqstart((Integer) this.getModel().getValue(SEQSTART));

            ILocaleString prefix = (ILocaleString) this.getModel().getValue(PREFIX);
            ILocaleString suffix = (ILocaleString) this.getModel().getValue(SUFFIX);
            Set<FixReportRowSeqMuliTextDto> fixReportRowSeqMuliTextDtos = new HashSet(16);

            if (prefix != null && prefix.size() > 0) {
                for (Map.Entry<String, String> entry : prefix.entrySet()) {
                    String value = entry.getValue();
                    // Empty texts and the "GLang" entry are left out; each DTO also records the
                    // area range.
                    if (!StringUtils.isEmpty(value) && !"GLang".equals(entry.getKey())) {
                        FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto =
                                new FixReportRowSeqMuliTextDto(arearangeStr, AffixEnum.prefix.getCode(), entry.getValue(), entry.getKey());
                        fixReportRowSeqMuliTextDtos.add(fixReportRowSeqMuliTextDto);
                    }
                }
            }

            if (suffix != null && suffix.size() > 0) {
                for (Map.Entry<String, String> entry : suffix.entrySet()) {
                    String value = entry.getValue();
                    if (!StringUtils.isEmpty(value) && !"GLang".equals(entry.getKey())) {
                        FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto =
                                new FixReportRowSeqMuliTextDto(arearangeStr, AffixEnum.suffix.getCode(), entry.getValue(), entry.getKey());
                        fixReportRowSeqMuliTextDtos.add(fixReportRowSeqMuliTextDto);
                    }
                }
            }

            fixReportRowSeqDto.setTotalRowNeedSeq((Boolean)this.getModel().getValue(TOTALROWNEEDSEQ));
            // The parent reads the FixReportRowSeqDto under "seqInfo" and the set of affix DTOs
            // under "muliInfo".
            Map<String, Object> result = new HashMap<>(2);
            result.put("seqInfo",fixReportRowSeqDto);
            result.put("muliInfo",fixReportRowSeqMuliTextDtos);
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            // propertyChanged sets this flag when it rejects a column; while present, one OK click
            // is cancelled and the flag removed, so the next click goes through.
            String showTip = getPageCache().get("showTip");
            if (StringUtils.isNotEmpty(showTip)) {
                evt.setCancel(true);
                getPageCache().remove("showTip");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        if (SEQCOL.equals(name)) {
            final Object oldValue = e.getChangeSet()[0].getOldValue();
            final Object newValue = e.getChangeSet()[0].getNewValue();
            // Re-entering the same value skips validation, and a null value, such as the cleared
            // field, is not checked.
            if (oldValue != null && oldValue.equals(newValue)) {
                return;
            }
            if (newValue == null) {
                return;
            }

            // Format and position rules come first; on failure the field is cleared and the flag
            // raised for beforeClick.
            String checkResult = checkSeqRule(newValue);
            if (StringUtils.isNotEmpty(checkResult)) {
                getView().showTipNotification(checkResult);
                getModel().setValue(SEQCOL, null);
                getPageCache().put("showTip", "true");
                return;
            }

            // The overlap kind across all the template's areas picks the reserve rule, "row" or
            // "col"; any other result skips the further checks.
            String overlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
            IMultiAreaSetting areaSetting = getAreaSetting();
            String areaRange = areaSetting.getAreaRange();
            // Only the x parts of the area start cell and of the sequence column at row 1 are
            // compared below.
            Point point = ExcelUtils.pos2Point(areaRange.split(":")[0]);
            Point seqPoint = ExcelUtils.pos2Point(newValue + "1");
            if ("row".equals(overlap)) {
                // The sequence column must lie strictly before the area start; an x equal to or
                // past it leaves no room.
                if (point.x <= seqPoint.x) {
                    getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。",
                            "BGFixTemplateSeqSettingPlugin_2","epm-eb-formplugin",new Object[0]));
                    getModel().setValue(SEQCOL, null);
                    getPageCache().put("showTip", "true");
                    return;
                }

                // 其它区域重合问题处理
                List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
                // The edited area is removed so the span check compares only against the others.
                areaRanges.remove(areaSetting);
                if (areaRanges.size() > 0) {
                    // Checks the span from the sequence column at row 1 to the area's start cell,
                    // for example "A1:C3" for column A and area "C3:F9"; only a non-null result
                    // other than "row" is rejected.
                    String overlapOnOther = FixTemplateProcessHelper.checkRowColOverlap(newValue + "1:" + areaRange.split(":")[0], areaRanges);
                    if (overlapOnOther != null && !overlapOnOther.equals("row")) {
                        getView().showTipNotification(ResManager.loadKDString("所选序号列与其它数据区域有重合，请重新选择。",
                                "BGFixTemplateSeqSettingPlugin_3","epm-eb-formplugin",new Object[0]));
                        getModel().setValue(SEQCOL, null);
                        getPageCache().put("showTip", "true");
                        return;
                    }
                }
            } else if ("col".equals(overlap)) {
                // An area starting at x 0 or less is rejected outright, as is a sequence column at
                // or past the start.
                if (point.x <= 0 || (point.x > 0 && point.x <= seqPoint.x)) {
                    getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。",
                            "BGFixTemplateSeqSettingPlugin_2","epm-eb-formplugin",new Object[0]));
                    getModel().setValue(SEQCOL, null);
                    getPageCache().put("showTip", "true");
                }
            }
        }
    }

    /**
     * 校验序列号规则。
     */
    private String checkSeqRule(Object value) {
        // A null value passes with no message.
        if (value == null) {
            return null;
        }
        // Only uppercase letters are accepted, so "a" or "A1" gets the format message.
        String regEx = "^[A-Z]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(value.toString());
        if (!matcher.matches()) {
            return ResManager.loadKDString("请输入正确的列序号、列序号仅支持大写英文字母。",
                    "BGFixTemplateSeqSettingPlugin_1","epm-eb-formplugin",new Object[0]);
        }

        // The letters plus row "0" give the chosen column's x, compared with the x of both ends of
        // the range cached in afterCreateNewData.
        int selectStart = ExcelUtils.pos2X(value + "0");
        String arearange = getPageCache().get("arearange");
        // Without a cached range, only the letter format is checked.
        if (StringUtils.isNotEmpty(arearange)) {
            String[] rangeSplit = arearange.split(":");
            int start = kd.epm.eb.common.utils.ExcelUtils.pos2X(rangeSplit[0]);
            int end = kd.epm.eb.common.utils.ExcelUtils.pos2X(rangeSplit[1]);
            // A column inside the area, ends included, is rejected; one past the end gets the
            // "must be before the start" message, so only a column strictly before the start
            // passes.
            if (start <= selectStart && selectStart <= end) {
                String msg = ResManager.loadKDString("序号列必须在数据区域外，请重新选择", "FixTemplateProcess_57",
                        "epm-eb-formplugin", new Object[] {});
                return msg;
            } else if (selectStart > start) {
                String msg = ResManager.loadKDString("序号列需在数据区域起始位置之前，请重新选择。", "FixTemplateProcess_59",
                        "epm-eb-formplugin", new Object[] {});
                return msg;
            }
        }
        return null;
    }

    /**
     * 检测前缀、后缀超过20的，返回false，其它返回true
     */
    private boolean checkFixLength(){
        ILocaleString suffix = (ILocaleString) this.getModel().getValue("mulisuffix");
        ILocaleString prefix = (ILocaleString) this.getModel().getValue("muliprefix");
        // Each locale value of both texts is measured on its own with String.length, so the limit
        // of 20 applies per language, not to the total.
        for (Map.Entry<String, String> entry : suffix.entrySet()) {
            if (StringUtils.isNotEmpty(entry.getValue()) && entry.getValue().length() > 20) {
                return false;
            }
        }
        for (Map.Entry<String, String> entry : prefix.entrySet()) {
            if (StringUtils.isNotEmpty(entry.getValue()) && entry.getValue().length() > 20) {
                return false;
            }
        }
        return true;
    }

    private ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        String template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        // Without a serialized model, an empty FixTemplateModel is used.
        if (kd.bos.util.StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String baseinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        // Optional template base info, deserialized and attached to the model.
        if (kd.bos.util.StringUtils.isNotEmpty(baseinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo));
        }
        return templateModel;
    }

    private IMultiAreaSetting getAreaSetting() {
        if (area_Setting != null) {
            return area_Setting;
        }
        String area = (String) getView().getFormShowParameter().getCustomParam("arae");
        // An exact match on the range text is tried first.
        area_Setting = getTemplateModel().getAreaRangeByArea(area);
        if (area_Setting == null) {
            // Fallback: take an area whose start cell begins the passed range and whose end-column
            // letters begin the passed end cell; passed "B3:D10" matches stored "B3:D12", since
            // "D10" starts with "D".
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            for (IMultiAreaSetting areaRange : areaRanges) {
                String rangeText = areaRange.getAreaRange();
                String[] rangeParts = rangeText.split(":");
                if (kd.bos.util.StringUtils.isNotEmpty(area) && area.startsWith(rangeParts[0])) {
                    String endChar = rangeParts[1].replaceAll("[^a-zA-Z]", "");
                    String[] areaParts = area.split(":");
                    if (areaParts.length > 1 && areaParts[1].startsWith(endChar)) {
                        area_Setting = areaRange;
                        break;
                    }
                }
            }
        }
        // Stays null when no area matches.
        return area_Setting;
    }
}
