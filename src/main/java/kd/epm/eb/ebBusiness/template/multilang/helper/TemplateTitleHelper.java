package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateDynTitleContext;
import kd.epm.eb.ebBusiness.template.multilang.entity.TemplateTitleLangCoreDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynLocalStringTitle;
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

    private static final String CONTEXT_CACHE = "templateDynTitleContext";

    /** The designer's context of the title texts, from the page cache (empty when there is none). */
    public static TemplateDynTitleContext getTemplateDynTitleContextCache(IPageCache pageCache) {
        String cached = pageCache.get(CONTEXT_CACHE);
        return cached == null || cached.isEmpty() ? new TemplateDynTitleContext() : SerializationUtils.deSerializeFromBase64(cached);
    }

    /** Keeps the designer's context of the title texts in the page cache. */
    public static void cacheTemplateDynTitleContext(IPageCache pageCache, TemplateDynTitleContext context) {
        pageCache.put(CONTEXT_CACHE, SerializationUtils.serializeToBase64(context));
    }

    /** Stores the template's title texts in every language: those of the titles its areas still have. */
    public static void saveToDb(TemplateDynTitleContext context, Long modelId, Long templateId, List<IMultiAreaSetting> areaRanges) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("model", "=", modelId).and("template", "=", templateId).toArray());
        if (context == null || areaRanges == null) {
            return;
        }
        Set<String> ranges = new LinkedHashSet<>();
        for (IMultiAreaSetting area : areaRanges) {
            if (area.getFixTemplateDynTitle() != null) {
                area.getFixTemplateDynTitle().forEach(title -> ranges.add(title.getTitleRange()));
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        for (String range : ranges) {
            LocaleString prefix = context.getPrefixes().get(range);
            LocaleString suffix = context.getSuffixes().get(range);
            if (prefix == null && suffix == null) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("model", modelId);
            record.set("template", templateId);
            record.set("titlerange", range);
            record.set("pretext", prefix);
            record.set("suftext", suffix);
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * As the designer opens a template: the title texts of every language into the context, and
     * those of the user's language into the titles of its areas.
     */
    public static void updateTemplateTitle(ITemplateModel templateModel, IPageCache pageCache) {
        Map<String, TemplateTitleLangCoreDto> titleMap = getMultiLangFixTemplateDynTitleMap(templateModel.getModelId(), templateModel.getTemplateIdLong());
        TemplateDynTitleContext context = new TemplateDynTitleContext();
        titleMap.forEach((range, dto) -> {
            context.getPrefixes().put(range, copy(dto.getPreText()));
            context.getSuffixes().put(range, copy(dto.getSufText()));
        });
        if (templateModel.getAreaRanges() != null) {
            for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
                updateMultiLangFixTemplateDynTitle(area.getFixTemplateDynTitle(), titleMap);
            }
        }
        cacheTemplateDynTitleContext(pageCache, context);
    }

    /**
     * The titles' prefixes and suffixes in every language, for the title dialog: those the
     * context holds, else the title's own text in the user's language.
     */
    public static List<FixTemplateDynLocalStringTitle> getFixTemplateDynLocalStringTitleList(IPageCache pageCache, Long modelId,
            Long templateId, List<FixTemplateDynTitle> titles) {
        List<FixTemplateDynLocalStringTitle> list = new ArrayList<>();
        if (titles == null) {
            return list;
        }
        TemplateDynTitleContext context = getTemplateDynTitleContextCache(pageCache);
        for (FixTemplateDynTitle title : titles) {
            FixTemplateDynLocalStringTitle texts = new FixTemplateDynLocalStringTitle();
            texts.setPreTextLocaleString(text(context.getPrefixes().get(title.getTitleRange()), title.getTitlePrefix()));
            texts.setSufTextLocaleString(text(context.getSuffixes().get(title.getTitleRange()), title.getTitleSuffix()));
            list.add(texts);
        }
        return list;
    }

    /** Copies the title texts of each source template to its copy (source id to copy id). */
    public static void copyTemplate(Long modelId, Map<Long, Long> sourceToTarget) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : sourceToTarget.entrySet()) {
            for (TemplateTitleLangCoreDto dto : getMultiLangFixTemplateDynTitleMap(modelId, entry.getKey()).values()) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                record.set("model", modelId);
                record.set("template", entry.getValue());
                record.set("titlerange", dto.getTitleRange());
                record.set("pretext", copy(dto.getPreText()));
                record.set("suftext", copy(dto.getSufText()));
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    private static LocaleString copy(ILocaleString value) {
        if (value == null) {
            return null;
        }
        LocaleString copy = new LocaleString();
        value.forEach(copy::put);
        return copy;
    }

    private static LocaleString text(LocaleString kept, String current) {
        if (kept != null) {
            return kept;
        }
        LocaleString text = new LocaleString();
        if (current != null) {
            text.put(Lang.get().name(), current);
        }
        return text;
    }
}
