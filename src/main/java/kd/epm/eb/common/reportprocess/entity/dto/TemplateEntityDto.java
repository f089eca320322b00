/*
 * Carries one template and organisation pair for report process work, with an optional range index
 * for the organisation and an optional set of organisation ids to leave out; only that set can be
 * changed after construction.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Set;

public class TemplateEntityDto {
    private Set<Long> deleteEntity;
    private Long entityId;
    /**
     * Null stands for the default; saveReportProcess then uses the index of RangeEnum.ONLY.
     */
    private Integer entityRange;
    private Long templateId;

    public TemplateEntityDto(Long templateId, Long entityId) {
        this(templateId, entityId, null);
    }

    public TemplateEntityDto(Long templateId, Long entityId, Integer entityRange) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityRange = entityRange;
    }

    public Set<Long> getDeleteEntity() {
        return deleteEntity;
    }

    public void setDeleteEntity(Set<Long> deleteEntity) {
        this.deleteEntity = deleteEntity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }

    public Long getTemplateId() {
        return templateId;
    }
}
