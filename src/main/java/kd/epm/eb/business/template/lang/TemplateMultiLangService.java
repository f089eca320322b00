/*
 * Keeps the per-language texts of template cells as eb_template_multilan rows, read from maps of
 * cell to language to text. fullUpdate clears all of the template's rows before saving, while
 * update clears only the rows of the cells it touches, so both write onto rows they have just
 * emptied. copyMultiLang reads a source template's rows through the dao and writes them again
 * under its copy's id.
 */
package kd.epm.eb.business.template.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * Saves the texts of template cells in each language; the maps are cell -> language -> text.
 */
public class TemplateMultiLangService {
    /** System parameter that turns on texts in several languages (per model: with ".modelId"). */
    static final String PARAM = "templateMultiLang";

    private static final TemplateMultiLangService INSTANCE = new TemplateMultiLangService();

    public static TemplateMultiLangService getInstance() {
        return INSTANCE;
    }

    /** Whether templates of the model keep texts in several languages. */
    public boolean openMultiLang(Long modelId) {
        // The global parameter's value, itself given "false" as its fallback, is passed as the
        // fallback for the model's own key, such as "templateMultiLang.7".
        String value = ParamServiceHelper.queryParam(PARAM + "." + modelId, ParamServiceHelper.queryParam(PARAM, "false"));
        // Only "true" in any letter case or "1" turns the texts on; any other value, null
        // included, gives false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** Replaces all texts of the template. */
    public void fullUpdate(Long modelId, long templateId, Map<String, Map<String, String>> texts) {
        TemplateMultiLangDao.getInstance().deleteByTemplate(modelId, Collections.singletonList(templateId));
        save(modelId, templateId, texts);
    }

    /** Replaces the texts of the given cells and deletes those of the deleted cells. */
    public void update(long modelId, long templateId, Map<String, Map<String, String>> texts, Set<String> deletedCells) {
        // Both the cells being saved and the deleted cells lose their old rows first. For example,
        // with texts {A1: {zh, en}} and deletedCells {B2}, the rows of A1 and B2 are deleted and
        // A1's two rows are written again, so no stale language row of A1 is left.
        Set<String> cells = new HashSet<>(texts == null ? Collections.emptySet() : texts.keySet());
        if (deletedCells != null) {
            cells.addAll(deletedCells);
        }
        // With no cells, no delete with an empty "in" list is run.
        if (!cells.isEmpty()) {
            DeleteServiceHelper.delete(TemplateMultiLangDao.ENTITY,
                    TemplateMultiLangDao.ofTemplate(modelId, templateId).and("cell", "in", cells).toArray());
        }
        save(modelId, templateId, texts);
    }

    /** Copies the texts of each source template to its copy (source id -> copy id). */
    public void copyMultiLang(Long modelId, Map<Long, Long> sourceToTarget) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Map.Entry<Long, Long> entry : sourceToTarget.entrySet()) {
            // A null language returns every language's rows of the source. The copy's existing
            // rows are not deleted first.
            for (DynamicObject text : TemplateMultiLangDao.getInstance().queryByLang(modelId, entry.getKey(), null)) {
                rows.add(row(modelId, entry.getValue(), text.getString("cell"), text.getString("langnumber"), text.getString("content")));
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private void save(Long modelId, long templateId, Map<String, Map<String, String>> texts) {
        if (texts == null || texts.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(texts.size());
        for (Map.Entry<String, Map<String, String>> cell : texts.entrySet()) {
            for (Map.Entry<String, String> lang : cell.getValue().entrySet()) {
                // Null or empty texts get no row, so after the delete that language of the cell
                // simply has none.
                if (lang.getValue() != null && !lang.getValue().isEmpty()) {
                    rows.add(row(modelId, templateId, cell.getKey(), lang.getKey(), lang.getValue()));
                }
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject row(Long modelId, long templateId, String cell, String lang, String content) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(TemplateMultiLangDao.ENTITY);
        row.set("model", modelId);
        row.set("template", templateId);
        row.set("cell", cell);
        row.set("langnumber", lang);
        row.set("content", content);
        return row;
    }
}
