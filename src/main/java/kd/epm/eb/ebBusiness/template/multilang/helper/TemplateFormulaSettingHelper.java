package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateFormulaSettingContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The formula settings of a template's cells (a formula type and a prefix and suffix text in each
 * language), as the template designer edits them. The template model's formula map holds a cell's
 * texts in the user's language; the texts in every language are kept in eb_template_formulalang
 * (model, template, cell, langnumber, pretext, suftext) and, while the designer edits, in a
 * context in the page cache.
 */
public class TemplateFormulaSettingHelper {

    static final String ENTITY = "eb_template_formulalang";
    private static final String CONTEXT_CACHE = "templateFormulaSettingContext";

    /** Key of the formula type in the map the formula dialog hands back. */
    public static final String FORMULA_TYPE = "formulaType";
    /** Key of the prefix (current language) in the map the formula dialog hands back and in a cell's setting. */
    public static final String PRE_TEXT = "preText";
    /** Key of the suffix (current language) in the map the formula dialog hands back. */
    public static final String SUF_TEXT = "sufText";
    /** Key of the clear flag ("true" when the cell's formula is cleared). */
    public static final String CLEAR = "clear";

    /**
     * The dialog's answer as the designer's cell handling reads it: the formula type and the
     * prefix and suffix in the user's language ("" for none), and whether the formula is cleared.
     */
    public static Map<String, String> getOldFlowFormulaMap(TemplateFormulaSettingReturnPojo returnPojo) {
        Map<String, String> map = new HashMap<>(8);
        boolean clear = returnPojo.getClearBoolean();
        map.put(CLEAR, String.valueOf(clear));
        map.put(FORMULA_TYPE, clear || returnPojo.getFormulaType() == null ? "" : returnPojo.getFormulaType());
        map.put(PRE_TEXT, clear ? "" : text(returnPojo.getPreText()));
        map.put(SUF_TEXT, clear ? "" : text(returnPojo.getSufText()));
        return map;
    }

    private static String text(ILocaleString value) {
        String text = value == null ? null : value.getLocaleValue();
        return text == null ? "" : text;
    }

    /** The designer's context of the formula texts, from the page cache (empty when there is none). */
    public static TemplateFormulaSettingContext getTemplateFormulaSettingContextCache(IPageCache pageCache) {
        String cached = pageCache.get(CONTEXT_CACHE);
        return cached == null || cached.isEmpty() ? new TemplateFormulaSettingContext()
                : SerializationUtils.deSerializeFromBase64(cached);
    }

    /** Keeps the designer's context of the formula texts in the page cache. */
    public static void cacheTemplateFormulaSettingContext(IPageCache pageCache, TemplateFormulaSettingContext context) {
        pageCache.put(CONTEXT_CACHE, SerializationUtils.serializeToBase64(context));
    }

    /** Takes the formula dialog's answer into the context: the texts of the cells of its range, or none when cleared. */
    public static void updateTemplateFormulaSettingContextCache(IPageCache pageCache, TemplateFormulaSettingReturnPojo returnPojo) {
        TemplateFormulaSettingOpenPojo open = returnPojo == null ? null : returnPojo.getTemplateFormulaSettingOpenPojo();
        if (open == null || open.getRectString() == null) {
            return;
        }
        TemplateFormulaSettingContext context = getTemplateFormulaSettingContextCache(pageCache);
        CellArea rect = new CellArea(open.getRectString());
        for (int row = rect.getR(); row < rect.getR() + rect.getRc(); row++) {
            for (int col = rect.getC(); col < rect.getC() + rect.getCc(); col++) {
                String pos = ExcelUtils.xy2Pos(col, row);
                String cell = pos + ":" + pos;
                if (returnPojo.getClearBoolean()) {
                    context.getPreTexts().remove(cell);
                    context.getSufTexts().remove(cell);
                } else {
                    put(context.getPreTexts(), cell, returnPojo.getPreText());
                    put(context.getSufTexts(), cell, returnPojo.getSufText());
                }
            }
        }
        cacheTemplateFormulaSettingContext(pageCache, context);
    }

    /** Stores the template's formula texts in every language: those of the cells that still have a formula. */
    public static void saveToDb(TemplateFormulaSettingContext context, Long modelId, Long templateId, Map<String, Map<String, String>> formulaMap) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("model", "=", modelId).and("template", "=", templateId).toArray());
        if (context == null || formulaMap == null) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (String cell : formulaMap.keySet()) {
            LocaleString pre = context.getPreTexts().get(cell);
            LocaleString suf = context.getSufTexts().get(cell);
            Map<String, String> langs = new HashMap<>(8);
            if (pre != null) {
                pre.keySet().forEach(lang -> langs.put(lang, lang));
            }
            if (suf != null) {
                suf.keySet().forEach(lang -> langs.put(lang, lang));
            }
            for (String lang : langs.keySet()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", modelId);
                row.set("template", templateId);
                row.set("cell", cell);
                row.set("langnumber", lang);
                row.set("pretext", pre == null ? null : pre.get(lang));
                row.set("suftext", suf == null ? null : suf.get(lang));
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * As the designer opens a template: the formula texts of every language into the context, and
     * those of the user's language into the formula map.
     */
    public static void updateTemplateFormulaMap(ITemplateModel templateModel, IPageCache pageCache) {
        TemplateFormulaSettingContext context = new TemplateFormulaSettingContext();
        Long templateId = templateModel.getTemplateIdLong();
        if (templateId != null && templateId != 0L) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "cell,langnumber,pretext,suftext",
                    new QFilter("model", "=", templateModel.getModelId()).and("template", "=", templateId).toArray())) {
                context.getPreTexts().computeIfAbsent(row.getString("cell"), k -> new LocaleString()).put(row.getString("langnumber"), row.getString("pretext"));
                context.getSufTexts().computeIfAbsent(row.getString("cell"), k -> new LocaleString()).put(row.getString("langnumber"), row.getString("suftext"));
            }
        }
        applyLanguage(templateModel.getFormulaMap(), context);
        cacheTemplateFormulaSettingContext(pageCache, context);
    }

    /**
     * Moves the context's cells after rows (isRow) or columns were inserted (isInsert) or taken out
     * at the indexes: a cell of a row taken out goes, the others move by the rows before them.
     */
    public static void adjustFormulaSetting(ITemplateModel templateModel, List<Integer> indexes, boolean isRow, boolean isInsert, IPageCache pageCache) {
        if (indexes == null || indexes.isEmpty()) {
            return;
        }
        TemplateFormulaSettingContext context = getTemplateFormulaSettingContextCache(pageCache);
        move(context.getPreTexts(), indexes, isRow, isInsert);
        move(context.getSufTexts(), indexes, isRow, isInsert);
        cacheTemplateFormulaSettingContext(pageCache, context);
    }

    /** Copies the formula texts of each source template to its copy (source id to copy id). */
    public static void copyTemplate(Long modelId, Map<Long, Long> sourceToTarget) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : sourceToTarget.entrySet()) {
            for (DynamicObject text : QueryServiceHelper.query(ENTITY, "cell,langnumber,pretext,suftext",
                    new QFilter("model", "=", modelId).and("template", "=", entry.getKey()).toArray())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", modelId);
                row.set("template", entry.getValue());
                row.set("cell", text.getString("cell"));
                row.set("langnumber", text.getString("langnumber"));
                row.set("pretext", text.getString("pretext"));
                row.set("suftext", text.getString("suftext"));
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static void applyLanguage(Map<String, Map<String, String>> formulaMap, TemplateFormulaSettingContext context) {
        if (formulaMap == null) {
            return;
        }
        String lang = Lang.get().name();
        formulaMap.forEach((cell, setting) -> {
            LocaleString pre = context.getPreTexts().get(cell);
            LocaleString suf = context.getSufTexts().get(cell);
            if (setting != null && pre != null && pre.get(lang) != null) {
                setting.put(PRE_TEXT, pre.get(lang));
            }
            if (setting != null && suf != null && suf.get(lang) != null) {
                setting.put(SUF_TEXT, suf.get(lang));
            }
        });
    }

    private static void put(Map<String, LocaleString> texts, String cell, ILocaleString value) {
        if (value == null) {
            texts.remove(cell);
        } else {
            LocaleString copy = new LocaleString();
            value.forEach(copy::put);
            texts.put(cell, copy);
        }
    }

    private static void move(Map<String, LocaleString> texts, List<Integer> indexes, boolean isRow, boolean isInsert) {
        Map<String, LocaleString> moved = new HashMap<>(texts.size());
        for (Map.Entry<String, LocaleString> entry : texts.entrySet()) {
            CellArea cell = new CellArea(entry.getKey());
            int index = isRow ? cell.getR() : cell.getC();
            if (!isInsert && indexes.contains(index)) {
                continue;
            }
            int shift = 0;
            for (Integer at : indexes) {
                if (isInsert ? at <= index : at < index) {
                    shift++;
                }
            }
            int newIndex = isInsert ? index + shift : index - shift;
            String pos = isRow ? ExcelUtils.xy2Pos(cell.getC(), newIndex) : ExcelUtils.xy2Pos(newIndex, cell.getR());
            moved.put(pos + ":" + pos, entry.getValue());
        }
        texts.clear();
        texts.putAll(moved);
    }

    /** The formula settings of the template's cells (position to formula type, prefix and suffix), as the report shows them. */
    public static Map<String, Map<String, String>> getMultiLangFormulaMap(ITemplateModel templateModel) {
        Map<String, Map<String, String>> formulas = new HashMap<>(16);
        if (templateModel != null && templateModel.getFormulaMap() != null) {
            templateModel.getFormulaMap().forEach((position, formula) -> formulas.put(position, new HashMap<>(formula)));
        }
        return formulas;
    }

    /** Puts the formula settings as the report shows them on the template. */
    public static void updateReportFormulaMap(ITemplateModel templateModel) {
        if (templateModel instanceof DefaultTemplateModel) {
            ((DefaultTemplateModel) templateModel).setFormulaMap(getMultiLangFormulaMap(templateModel));
        }
    }
}
