/*
 * Holds one report process: its ids, status, submit details and display names. Two instances are
 * equal when their combination keys match, the key being the model, template, entity, period, data
 * type and version ids joined by underscores. createProcessFromDynamicObjectV2 fills an instance
 * from a query row, and addOtherMessage later fills names still blank, with one query per name.
 * buildReportProcessCombination yields a key-only instance for lookups in sets or maps. The key is
 * built in the constructor, or lazily on the first getCombination. Later id setters do not rebuild
 * it, so ids must be settled before the key is first read.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * 编制实例（eb_reportprocess）：某模板在某组织、期间、数据类型、版本下的一次编制
 */
public class ReportProcess implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database row id. It is not part of equality, so two rows with the same combination
     * compare equal.
     */
    private Long id;
    private Long templateId;
    private String status;
    private Long periodId;
    private Long entityId;
    private Long versionId;
    private Long dataTypeId;
    private String templateName;
    private String entityNumber;
    private Long approveBillId;
    /**
     * Where the process comes from. It is not part of the key, and neither factory here fills it.
     */
    private ReportProcessQuote processQuote;
    private Date submitDate;
    private String submitUserName;
    private String submitEntityName;
    private String entityName;
    private Long modelId;
    private String billno;
    /**
     * Cached key, e.g. "1_2_3_4_5_6". equals and hashCode reach it through getCombination, which
     * builds it if it is still null.
     */
    private String combination;
    private boolean readOnly;
    /**
     * Id of the submitting entity. addOtherMessage resolves it to submitEntityName.
     */
    private Long submitEntity;

    /**
     * Leaves every field null and readOnly false, so getCombination later builds the key
     * "null_0_0_0_0_0".
     */
    public ReportProcess() {
    }

    /** 按组合（体系、模板、组织、期间、数据类型、版本）建的实例，用作组合的键 */
    public ReportProcess(Long modelId, long templateId, long entityId, long periodId, long dataTypeId, long versionId,
                         StringBuilder builder) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        // Builds the key now, reusing the caller's builder. A null model id appears in it as the
        // text "null".
        this.combination = combination(modelId, templateId, entityId, periodId, dataTypeId, versionId, builder);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public ReportProcessQuote getProcessQuote() {
        return processQuote;
    }

    public void setProcessQuote(ReportProcessQuote processQuote) {
        this.processQuote = processQuote;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Long getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(Long submitEntity) {
        this.submitEntity = submitEntity;
    }

    /**
     * The process of a row of eb_reportprocess (id, model, template, entity, period, datatype,
     * version, status, approvebill, submitdate, submituser, submitentity), keyed by its combination.
     */
    public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject row, StringBuilder builder) {
        // Each reference column may hold a DynamicObject or a raw number, and idOf unwraps both.
        // nvl turns a missing id into 0 for the key, while the model stays a nullable Long.
        ReportProcess process = new ReportProcess(idOf(row.get("model")), nvl(idOf(row.get("template"))),
                nvl(idOf(row.get("entity"))), nvl(idOf(row.get("period"))), nvl(idOf(row.get("datatype"))),
                nvl(idOf(row.get("version"))), builder);
        // Row id and status are read as plain fields and do not touch the key.
        process.id = row.getLong("id");
        process.status = row.getString("status");
        process.approveBillId = idOf(row.get("approvebill"));
        process.submitDate = row.getDate("submitdate");
        process.submitEntity = idOf(row.get("submitentity"));
        // A missing or zero submit user runs no query. Otherwise the name is read from bos_user,
        // one query per row.
        Long submitUser = idOf(row.get("submituser"));
        if (submitUser != null && submitUser != 0L) {
            process.submitUserName = name("bos_user", "name", submitUser, null);
        }
        return process;
    }

    /**
     * Returns a DynamicObject's primary key or a Number as a long. A null, a non-numeric key or
     * any other value gives null.
     */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /** 只用组合作键的实例（见 equals） */
    public static ReportProcess buildReportProcessCombination(Long modelId, Long templateId, Long entityId, Long periodId,
                                                             Long dataTypeId, Long versionId, StringBuilder builder) {
        // Null ids become 0 here, so a null id and a 0 id build the same key. For example, (5,
        // null, 7, 8, 9, 10) gives "5_0_7_8_9_10".
        return new ReportProcess(modelId, nvl(templateId), nvl(entityId), nvl(periodId), nvl(dataTypeId), nvl(versionId), builder);
    }

    /** 补上编制信息：模板名、组织编码与名称、审批单号、提交人与提交组织的名称 */
    public static void addOtherMessage(List<ReportProcess> processes) {
        // A null list is ignored. The elements themselves must not be null.
        if (processes == null) {
            return;
        }
        // Each name is queried only while it is still null and its id is non-zero. Values already
        // set are therefore kept, and a second call repeats no query for names found the first
        // time.
        for (ReportProcess process : processes) {
            process.templateName = name("eb_templateentity", "name", process.templateId, process.templateName);
            // The number and name of the same entity come from two separate queries.
            process.entityNumber = name("epm_entitymembertree", "number", process.entityId, process.entityNumber);
            process.entityName = name("epm_entitymembertree", "name", process.entityId, process.entityName);
            process.submitEntityName = name("epm_entitymembertree", "name", process.submitEntity, process.submitEntityName);
            process.billno = name("eb_approvebill", "billno", process.approveBillId, process.billno);
        }
    }

    /** 浅拷贝 */
    @Override
    public ReportProcess clone() throws CloneNotSupportedException {
        // The copy shares the processQuote and submitDate objects and the cached combination
        // string with the original.
        return (ReportProcess) super.clone();
    }

    /** 组合键 */
    public String getCombination() {
        // Built lazily for instances made by the no-arg constructor. Once set it is never rebuilt,
        // even if an id setter runs afterwards.
        if (combination == null) {
            combination = combination(modelId, nvl(templateId), nvl(entityId), nvl(periodId), nvl(dataTypeId), nvl(versionId),
                    new StringBuilder());
        }
        return combination;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the key alone, so instances with different id or status but the same
        // six ids are equal. A null or a non-ReportProcess gives false.
        return obj instanceof ReportProcess && getCombination().equals(((ReportProcess) obj).getCombination());
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the same key gives the same hash. Because the key stays cached,
        // later id setters leave the hash unchanged inside sets.
        return getCombination().hashCode();
    }

    private static String combination(Long modelId, long templateId, long entityId, long periodId, long dataTypeId,
                                      long versionId, StringBuilder builder) {
        // A shared builder lets a caller reuse one buffer across many rows. One builder must not
        // be used by two threads at once.
        StringBuilder sb = builder == null ? new StringBuilder() : builder;
        // Clearing first keeps any old content of a reused builder out of the key.
        sb.setLength(0);
        // Model 1, template 2, entity 3, period 4, data type 5 and version 6 give "1_2_3_4_5_6".
        sb.append(modelId).append('_').append(templateId).append('_').append(entityId).append('_').append(periodId)
                .append('_').append(dataTypeId).append('_').append(versionId);
        return sb.toString();
    }

    private static long nvl(Long value) {
        // Null maps to 0, so these five ids never show as "null" in the key.
        return value == null ? 0L : value;
    }

    private static String name(String entity, String field, Long id, String current) {
        // Returns the current value unchanged, with no query, when a value is already present or
        // the id is null or 0.
        if (current != null || id == null || id == 0L) {
            return current;
        }
        // Looks up one row by id in the given entity, selecting only the one field.
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", id).toArray());
        // No matching row gives null, so the name stays null and a later call will query again.
        return row == null ? null : row.getString(field);
    }
}
