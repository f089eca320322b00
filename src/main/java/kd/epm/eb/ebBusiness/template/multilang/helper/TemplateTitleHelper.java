package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateDynTitleContext;
import kd.epm.eb.ebBusiness.template.multilang.entity.TemplateTitleLangCoreDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynLocalStringTitle;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * The dynamic titles of a fixed template's areas in each language (eb_template_titlelang: model,
 * template, titlerange, langnumber, prefix, suffix): a title's prefix and suffix as the user's
 * language gives them.
 */
public class TemplateTitleHelper {

    static final String ENTITY = "eb_template_titlelang";
    private static final String CONTEXT_CACHE = "templateDynTitleContext";

    /** The template's titles in the user's language, by title range. */
    public static Map<String, TemplateTitleLangCoreDto> getMultiLangFixTemplateDynTitleMap(Long modelId, Long templateId) {
        Map<String, TemplateTitleLangCoreDto> titles = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "titlerange,prefix,suffix",
                new QFilter("model", "=", modelId).and("template", "=", templateId).and("langnumber", "=", Lang.get().name()).toArray())) {
            titles.put(row.getString("titlerange"), new TemplateTitleLangCoreDto(row.getString("titlerange"),
                    row.getString("prefix"), row.getString("suffix")));
        }
        return titles;
    }

    /** Gives the titles the prefix and suffix of their translation, where the map has one. */
    public static void updateMultiLangFixTemplateDynTitle(List<FixTemplateDynTitle> titles, Map<String, TemplateTitleLangCoreDto> multiLangTitles) {
        if (titles == null || multiLangTitles == null || multiLangTitles.isEmpty()) {
            return;
        }
        for (FixTemplateDynTitle title : titles) {
            TemplateTitleLangCoreDto translated = multiLangTitles.get(title.getTitleRange());
            if (translated != null) {
                title.setTitlePrefix(translated.getPrefix());
                title.setTitleSuffix(translated.getSuffix());
            }
        }
    }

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
        Set<String> ranges = new HashSet<>();
        for (IMultiAreaSetting area : areaRanges) {
            if (area.getFixTemplateDynTitle() != null) {
                area.getFixTemplateDynTitle().forEach(title -> ranges.add(title.getTitleRange()));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (String range : ranges) {
            LocaleString prefix = context.getPrefixes().get(range);
            LocaleString suffix = context.getSuffixes().get(range);
            Set<String> langs = new HashSet<>();
            if (prefix != null) {
                langs.addAll(prefix.keySet());
            }
            if (suffix != null) {
                langs.addAll(suffix.keySet());
            }
            for (String lang : langs) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", modelId);
                row.set("template", templateId);
                row.set("titlerange", range);
                row.set("langnumber", lang);
                row.set("prefix", prefix == null ? null : prefix.get(lang));
                row.set("suffix", suffix == null ? null : suffix.get(lang));
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * As the designer opens a template: the title texts of every language into the context, and
     * those of the user's language into the titles of its areas.
     */
    public static void updateTemplateTitle(ITemplateModel templateModel, IPageCache pageCache) {
        TemplateDynTitleContext context = new TemplateDynTitleContext();
        Long templateId = templateModel.getTemplateIdLong();
        if (templateId != null && templateId != 0L) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "titlerange,langnumber,prefix,suffix",
                    new QFilter("model", "=", templateModel.getModelId()).and("template", "=", templateId).toArray())) {
                context.getPrefixes().computeIfAbsent(row.getString("titlerange"), k -> new LocaleString()).put(row.getString("langnumber"), row.getString("prefix"));
                context.getSuffixes().computeIfAbsent(row.getString("titlerange"), k -> new LocaleString()).put(row.getString("langnumber"), row.getString("suffix"));
            }
        }
        String lang = Lang.get().name();
        Map<String, TemplateTitleLangCoreDto> current = new HashMap<>(16);
        context.getPrefixes().keySet().forEach(range -> current.put(range, new TemplateTitleLangCoreDto(range,
                context.getPrefixes().get(range).get(lang), context.getSuffixes().getOrDefault(range, new LocaleString()).get(lang))));
        if (templateModel.getAreaRanges() != null) {
            for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
                updateMultiLangFixTemplateDynTitle(area.getFixTemplateDynTitle(), current);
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
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : sourceToTarget.entrySet()) {
            for (DynamicObject text : QueryServiceHelper.query(ENTITY, "titlerange,langnumber,prefix,suffix",
                    new QFilter("model", "=", modelId).and("template", "=", entry.getKey()).toArray())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", modelId);
                row.set("template", entry.getValue());
                row.set("titlerange", text.getString("titlerange"));
                row.set("langnumber", text.getString("langnumber"));
                row.set("prefix", text.getString("prefix"));
                row.set("suffix", text.getString("suffix"));
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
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
