package kd.epm.eb.common.cache.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/** A budget model. */
public class Model extends BaseCache {
    private static final long serialVersionUID = 1L;

    private String reportType;
    private Long levelLong;

    public static Model of(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Model m = new Model();
        m.setId(row.getLong("id"));
        m.setNumber(row.getString("number"));
        m.setName(row.getString("name"));
        m.reportType = row.getString("reporttype");
        Object level = row.get("level");
        m.levelLong = level instanceof Number ? ((Number) level).longValue() : null;
        return m;
    }

    /** The model's level: 1 for a main model, more for its sub-models; null when not known. */
    public Long getLevelLong() {
        return levelLong;
    }

    public String getReportType() {
        return reportType;
    }

    /** Whether the model is one of the budget management application (BGM). */
    public boolean isModelByNewEB() {
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType);
    }

    public boolean isModelByBGMD() {
        return ApplicationTypeEnum.isBGMD(reportType);
    }

    /** Whether the model is one of the budget application (EB). */
    public boolean isModelByEB() {
        return reportType == null || ApplicationTypeEnum.isEB(reportType);
    }

    /** The dimensions of the model. */
    public List<Dimension> getDimension() {
        return ModelCacheContext.getOrCreate(getId()).getDimensionList();
    }

    public Dimension getDimension(String number) {
        return ModelCacheContext.getOrCreate(getId()).getDimension(number);
    }
}
