package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.ebBusiness.template.multilang.entity.TemplateTitleLangCoreDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * The texts of the dynamic column titles of fixed templates in each language
 * (eb_templatetitle_lang: model, template, titlerange, pretext, suftext), as the reports show them.
 */
public class TemplateTitleHelper {

    private static final String ENTITY = "eb_templatetitle_lang";

    /** The title texts of a template in each language, by the title's range. */
    public static Map<String, TemplateTitleLangCoreDto> getMultiLangFixTemplateDynTitleMap(Long modelId, Long templateId) {
        Map<String, TemplateTitleLangCoreDto> titles = new HashMap<>(16);
        if (modelId == null || templateId == null) {
            return titles;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, "id,titlerange,pretext,suftext",
                new QFilter("model", "=", modelId).and("template", "=", templateId).toArray());
        for (DynamicObject record : records) {
            TemplateTitleLangCoreDto dto = new TemplateTitleLangCoreDto();
            dto.setTitleRange(record.getString("titlerange"));
            dto.setPreText(record.getLocaleString("pretext"));
            dto.setSufText(record.getLocaleString("suftext"));
            titles.put(dto.getTitleRange(), dto);
        }
        return titles;
    }

    /** Puts the prefix and suffix of each title in the user's language, where a text is kept for its range. */
    public static void updateMultiLangFixTemplateDynTitle(List<FixTemplateDynTitle> titles, Map<String, TemplateTitleLangCoreDto> titleMap) {
        if (titles == null || titleMap == null || titleMap.isEmpty()) {
            return;
        }
        for (FixTemplateDynTitle title : titles) {
            TemplateTitleLangCoreDto dto = titleMap.get(title.getTitleRange());
            if (dto == null) {
                continue;
            }
            String preText = localeValue(dto.getPreText());
            if (preText != null) {
                title.setTitlePrefix(preText);
            }
            String sufText = localeValue(dto.getSufText());
            if (sufText != null) {
                title.setTitleSuffix(sufText);
            }
        }
    }

    /** Puts the titles of every area of the template in the user's language, as the report shows them. */
    public static void updateReportTitle(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getAreaRanges() == null) {
            return;
        }
        Map<String, TemplateTitleLangCoreDto> titleMap = getMultiLangFixTemplateDynTitleMap(templateModel.getModelId(), templateModel.getTemplateIdLong());
        for (IMultiAreaSetting areaSetting : templateModel.getAreaRanges()) {
            updateMultiLangFixTemplateDynTitle(areaSetting.getFixTemplateDynTitle(), titleMap);
        }
    }

    private static String localeValue(ILocaleString text) {
        return text == null ? null : text.getLocaleValue();
    }
}
