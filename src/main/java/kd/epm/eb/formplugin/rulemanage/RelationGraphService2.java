package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;

/**
 * Links from a figure to the reports it stands in: the report instances (eb_reportprocess) that
 * hold a cell of the figure's members.
 */
public class RelationGraphService2 {

    private static final String FIELDS = "id,model,template,template.number,template.name,entity,entity.number,entity.name,"
            + "period,version,datatype,status";

    /**
     * The report instances of the model for the report's budget period, version and data type
     * (each when the report gives one), of the linked template when one is given, and of the
     * entity among the members (dimension number to member number) when they name one.
     */
    public static List<ReportProcessPojo> getExamineLinkReportProcessPojoList(ReportOrTaskPojo reportOrTaskPojo,
            Map<String, String> dimMemberInfo, Long templateId) {
        QFilter filter = new QFilter("model", "=", reportOrTaskPojo.getModelIdLong());
        and(filter, "period", reportOrTaskPojo.getBudgetPeriodIdLong());
        and(filter, "version", reportOrTaskPojo.getVersionIdLong());
        and(filter, "datatype", reportOrTaskPojo.getDataTypeIdLong());
        and(filter, "template", templateId);
        String entityNumber = dimMemberInfo == null ? null : dimMemberInfo.get(SysDimensionEnum.Entity.getNumber());
        if (entityNumber != null && !entityNumber.isEmpty()) {
            filter.and("entity.number", "=", entityNumber);
        }
        List<ReportProcessPojo> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", FIELDS, filter.toArray(), "template.number,entity.number")) {
            ReportProcessPojo pojo = new ReportProcessPojo();
            pojo.setId(row.getLong("id"));
            pojo.setModelId(row.getLong("model"));
            pojo.setTemplateId(row.getLong("template"));
            pojo.setTemplateNumber(row.getString("template.number"));
            pojo.setTemplateName(row.getString("template.name"));
            pojo.setEntityId(row.getLong("entity"));
            pojo.setEntityNumber(row.getString("entity.number"));
            pojo.setEntityName(row.getString("entity.name"));
            pojo.setPeriodId(row.getLong("period"));
            pojo.setVersionId(row.getLong("version"));
            pojo.setDataTypeId(row.getLong("datatype"));
            pojo.setStatus(row.getString("status"));
            list.add(pojo);
        }
        return list;
    }

    private static void and(QFilter filter, String field, Long id) {
        if (id != null && id != 0L) {
            filter.and(field, "=", id);
        }
    }
}
