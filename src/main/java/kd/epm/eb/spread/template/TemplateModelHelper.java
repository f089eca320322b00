package kd.epm.eb.spread.template;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import java.util.LinkedHashMap;
import java.util.Arrays;
import org.apache.commons.lang3.tuple.Pair;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.common.dimension.property.PropertyObj;
import java.util.List;
import java.util.ArrayList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/** Loads templates (entity eb_templateentity: the model's JSON in "data") and answers questions on them. */
public class TemplateModelHelper {

    private static final String TEMPLATE_ENTITY = "eb_templateentity";

    /** The model of a template and its JSON; (null, null) when there is no such template. */
    public static Pair<ITemplateModel, String> getTemplateModel(String templateId) {
        return getTemplateModel(templateId, true);
    }

    /** The model of a template and its JSON; with withBaseInfo the base information is (re)read from the record. */
    public static Pair<ITemplateModel, String> getTemplateModel(String templateId, boolean withBaseInfo) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return Pair.of(null, null);
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId.trim()), TEMPLATE_ENTITY);
        if (template == null) {
            return Pair.of(null, null);
        }
        String data = template.getString("data");
        ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(data);
        if (model == null) {
            model = TemplateFactory.buildTemplateModel();
        }
        if (withBaseInfo || model.getTemplateBaseInfo() == null) {
            model.setTemplateBaseInfo(getTemplateBaseInfo(template.getLong("id"), template));
        }
        if (model.getModelId() == null && model.getTemplateBaseInfo() != null) {
            model.setModelId(model.getTemplateBaseInfo().getModelID());
        }
        return Pair.of(model, data);
    }

    /** The base information of a template from its record. */
    public static BgTemplate getTemplateBaseInfo(long templateId, DynamicObject template) {
        BgTemplate info = new BgTemplate();
        info.setId(templateId);
        if (template == null) {
            return info;
        }
        info.setNumber(template.getString("number"));
        info.setName(template.getString("name"));
        info.setModelID(refId(template, "model"));
        Long dataset = refId(template, "dataset");
        if (dataset != null) {
            info.setDatasetID(dataset);
        }
        info.setBizModel(refId(template, "bizmodel"));
        info.setCatalog(refId(template, "catalog"));
        info.setTemplatetype(template.getInt("templatetype"));
        info.setIsReadOnly(template.getString("isreadonly"));
        info.setRptReadOnly(template.getBoolean("rptreadonly"));
        info.setDataunit(template.getString("dataunit"));
        info.setVarBase(template.getString("varbase"));
        info.setStatus(template.getString("status"));
        return info;
    }

    private static Long refId(DynamicObject record, String field) {
        Object v = record.get(field);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).get("id");
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        if (v == null || v.toString().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the template has floating rows: an area with float settings, or a floating row/column dimension. */
    public static boolean hasFloat(ITemplateModel model) {
        if (model == null) {
            return false;
        }
        for (IMultiAreaSetting area : model.getAreaRanges()) {
            if (!area.getFloatInfos().isEmpty()) {
                return true;
            }
        }
        IPartitionSetting partitions = model.getPartitionSetting();
        if (partitions != null) {
            for (RowColPartition p : partitions.getRowPartition()) {
                for (IRowColDimensionEntry e : p.getRowColDimensionEntries()) {
                    if (e.isFloat()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The page members of a dimension of the template, variables replaced by their real members. */
    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, long templateId, ITemplateModel model, String dimNumber,
            Map<String, Map<String, String>> varValues) {
        Set<IDimensionMember> members = new LinkedHashSet<>();
        if (model == null) {
            return members;
        }
        for (IPageDimensionEntry e : model.getPagemembentry()) {
            if (e.getDimension() == null || !dimNumber.equals(e.getDimension().getNumber())) {
                continue;
            }
            for (IDimensionMember m : e.getMembers()) {
                if (TemplateVarUtil.checkIsVar(m, dimNumber)) {
                    String real = ReportVarUtil.getRealDimByVar(modelId, m.getNumber(), dimNumber, varValues);
                    DefaultDimMember copy = new DefaultDimMember(m.getId(), m.getName(), real, m.getScope());
                    members.add(copy);
                } else {
                    members.add(m);
                }
            }
        }
        return members;
    }

    /**
     * The custom properties of the row and column dimensions of a template being designed (the
     * panel's entries: id and number of each dimension), by dimension id.
     */
    public static Map<Long, List<PropertyObj>> getDimensionPropertys(Long modelId, List<Map<String, String>> rowDims, List<Map<String, String>> colDims) {
        Map<String, Long> ids = new LinkedHashMap<>();
        for (List<Map<String, String>> dims : Arrays.asList(rowDims, colDims)) {
            if (dims != null) {
                for (Map<String, String> dim : dims) {
                    if (dim.get("number") != null && dim.get("id") != null) {
                        ids.put(dim.get("number"), Long.valueOf(dim.get("id")));
                    }
                }
            }
        }
        Map<Long, List<PropertyObj>> result = new LinkedHashMap<>();
        DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(modelId, new ArrayList<>(ids.keySet()))
                .forEach((number, properties) -> result.put(ids.get(number), properties));
        return result;
    }

    /**
     * Gives the member the values it holds of the dimension's properties, in the order of the
     * dimension's property entries (null for a property it holds no value of).
     */
    public static void setMemProperty(DefaultDimMember member, Map<Long, List<PropertyObj>> memberProperties, List<PropertyEntry> propertyEntries) {
        if (member == null || propertyEntries == null) {
            return;
        }
        List<PropertyObj> held = memberProperties == null ? null : memberProperties.get(member.getId());
        List<PropertyValueEntry> values = member.getPropertyValueEntries();
        values.clear();
        for (PropertyEntry entry : propertyEntries) {
            PropertyValueEntry value = null;
            if (entry != null && held != null) {
                for (PropertyObj property : held) {
                    if (entry.getNumber() != null && entry.getNumber().equals(property.getNumber())
                            && property.getPropertyValueEntries() != null && !property.getPropertyValueEntries().isEmpty()) {
                        PropertyMemObj first = property.getPropertyValueEntries().get(0);
                        value = new PropertyValueEntry(first.getId(), first.getName(), first.getNumber(), first.getDseq());
                        break;
                    }
                }
            }
            values.add(value);
        }
    }

    /** Gives the dimension the properties chosen for it (from the map of dimension id to properties). */
    public static void setDimProperty(DefaultDimension dimension, Map<Long, List<PropertyObj>> dimProperties) {
        if (dimension == null || dimProperties == null) {
            return;
        }
        List<PropertyObj> props = dimProperties.get(dimension.getId());
        List<PropertyEntry> entries = new ArrayList<>();
        if (props != null) {
            for (PropertyObj p : props) {
                entries.add(new PropertyEntry(p.getId(), p.getName(), p.getNumber()));
            }
        }
        dimension.setPropertyEntries(entries);
    }

    /**
     * The ids of the organizations the template is filled for in a process: in a task (processId
     * the task), the organizations of its task processes of the template (eb_taskprocess: task,
     * org, template); in a report scheme assignment (processId the assignment), the organizations
     * of the reports of the template made by it (eb_reportprocess: schemeassign, template, entity).
     */
    public static Set<Long> parseOrgIdRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processType) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : queryOrgs(modelId, templateId, processId, processType, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The numbers of the organizations the template is filled for in the process (see parseOrgIdRange). */
    public static Set<String> parseOrgNumberRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processType) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : queryOrgs(modelId, templateId, processId, processType, "number")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    private static DynamicObjectCollection queryOrgs(Long modelId, Long templateId, Long processId, ProcessTypeEnum processType, String field) {
        if (processType == ProcessTypeEnum.TASK) {
            return QueryServiceHelper.query("eb_taskprocess", "org." + field + " as " + field,
                    new QFilter("task", "=", processId).and("template", "=", templateId).toArray());
        }
        return QueryServiceHelper.query("eb_reportprocess", "entity." + field + " as " + field,
                new QFilter("model", "=", modelId).and("template", "=", templateId).and("schemeassign", "=", processId).toArray());
    }
}
