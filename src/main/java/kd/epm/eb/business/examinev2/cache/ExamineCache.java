package kd.epm.eb.business.examinev2.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * The examines of a model, by number and by the templates they check.
 */
public class ExamineCache {

    private final Map<String, ExamineDto> byNumber = new HashMap<>(16);
    private final Map<Long, Set<ExamineDto>> byTemplate = new HashMap<>(16);

    /** Adds an examine that checks the given templates. */
    public void add(String number, ExamineDto examine, Set<Long> templateIds) {
        byNumber.put(number, examine);
        for (Long templateId : templateIds) {
            byTemplate.computeIfAbsent(templateId, k -> new LinkedHashSet<>()).add(examine);
        }
    }

    public ExamineDto getExamineByNumber(String number) {
        return byNumber.get(number);
    }

    /** The examines that check a template (empty when none). */
    public Set<ExamineDto> getExamineByTempId(long templateId) {
        Set<ExamineDto> examines = byTemplate.get(templateId);
        return examines == null ? Collections.emptySet() : examines;
    }
}
