/*
 * Converts budget template records while a data model is transferred between systems. On import,
 * it parses the template JSON held in the current line, replaces each source ID with the target
 * system's ID through DataModelImportGetNewValue, and writes the re-serialized JSON back to that
 * line. The IDs replaced are those of the template, catalog, model, dataset, dimension views,
 * dimensions, headers, viewpoint, page and partition members, metrics and custom properties. Other
 * methods build template FID-to-FNUMBER maps from in-memory JSON or encrypted data files,
 * pre-parse templates into the global parameter, and fetch a template's dimension map for export.
 * Three checks warn through the form view when a template with type "4" and status "B" has no
 * export-info record, or has one created before the template's last modification.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 模型传输中预算模板特殊字段的导入导出处理
 *
 */
public class DMSpecialFeildTemplate {

    private static Log log = LogFactory.getLog(DMSpecialFeildTemplate.class);

    /**
     * Java initializes this holder only on the first getInstance call, so the single instance is
     * built lazily, exactly once, and shared by all callers without explicit locking.
     */
    private static class InnerClass {
        private static DMSpecialFeildTemplate instance = new DMSpecialFeildTemplate();
    }

    public static DMSpecialFeildTemplate getInstance() {
        return InnerClass.instance;
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain the object.
     */
    private DMSpecialFeildTemplate() {
    }

    /**
     * 导入时将模板数据中的各类ID替换为目标系统中的ID
     *
     * @param innerParam
     * @param globlaParams
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        // The template JSON is edited in place: it is parsed, its IDs are rewritten on the model
        // objects, and the result is stored back into the same current line with setValue. A null
        // or empty value returns at once and leaves the line untouched.
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // If parsing yields null, the method returns before any setValue, so the line keeps its
        // original source JSON.
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(value.toString());

        BgTemplate baseInfo = null;
        if (templateModel == null) {
            return;
        }
        baseInfo = templateModel.getTemplateBaseInfo();
        if (baseInfo != null) {
            // Each getTargetValue call takes the source ID as a string plus the table it belongs
            // to, and returns the target-system ID for that table, which replaces the field
            // directly.
            baseInfo.setId(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getId().toString(), "t_eb_template", globlaParams, innerParam));
            baseInfo.setCatalog(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getCatalog().toString(), "t_eb_templatecatalog", globlaParams, innerParam));
            baseInfo.setModelID(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getModelID().toString(), "t_eb_model", globlaParams, innerParam));
            baseInfo.setDatasetID(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getDatasetID().toString(), "t_eb_dataset", globlaParams, innerParam));
        }

        // modify dimenview id
        if (templateModel.getDimemsionViews() != null) {
            // Map.Entry.setValue writes through to the dimension-view map, so the view IDs are
            // replaced inside the template model without building a new map.
            for (Map.Entry<String, Long> entry : templateModel.getDimemsionViews().entrySet()) {
                entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_dimensionview", globlaParams, innerParam));
            }
        }

        // 不包含classNameMap时，直接按固定模板格式序列化
        if (!value.toString().contains("classNameMap")) {
            // When the raw JSON has no "classNameMap" marker, the model is written with
            // FixtemplateSerializerUtil and the method returns here. For that format only the base
            // info and dimension views have been remapped; the area, viewpoint, page and partition
            // sections below are not reached.
            currentLine.setValue(FixtemplateSerializerUtil.toJson(templateModel));
            return;
        }

        if (templateModel.getAreaRangeEntry() != null) {
            // row area col area
            for (IDimension dimension : templateModel.getAreaRangeEntry().getRowdimensions()) {
                // The field part is set to the dimension number before the null-ID check, so it
                // changes even for dimensions that are then skipped. The last value set is the one
                // current during each lookup.
                innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                if (dimension.getId() == null) {
                    continue;
                }
                dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                // Custom property IDs are remapped only after the dimension's own ID has been
                // replaced.
                replacePropId(innerParam, globlaParams, dimension);
            }
            for (IDimension dimension : templateModel.getAreaRangeEntry().getColdimensions()) {
                innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                if (dimension.getId() == null) {
                    continue;
                }
                dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                replacePropId(innerParam, globlaParams, dimension);
            }
            // header
            for (IHeaderInfo colHeader : templateModel.getAreaRangeEntry().getColHeaders()) {
                // The lookup table is chosen by header type: "Dimension" maps through
                // t_eb_dimension, and any other type maps through t_eb_customproperty. Headers
                // with a null ID keep their source value and do not change the field part.
                if (colHeader.getId() == null) {
                    continue;
                }
                innerParam.getCurrentLine().setFieldPart(colHeader.getNumber());
                colHeader.setId(DataModelImportGetNewValue.getInstance().getTargetValue(colHeader.getId().toString(), colHeader.getType().equals("Dimension") ? "t_eb_dimension" : "t_eb_customproperty", globlaParams, innerParam));
            }
            for (IHeaderInfo headerInfo : templateModel.getAreaRangeEntry().getRowHeaders()) {
                if (headerInfo.getId() == null) {
                    continue;
                }
                innerParam.getCurrentLine().setFieldPart(headerInfo.getNumber());
                headerInfo.setId(DataModelImportGetNewValue.getInstance().getTargetValue(headerInfo.getId().toString(), headerInfo.getType().equals("Dimension") ? "t_eb_dimension" : "t_eb_customproperty", globlaParams, innerParam));
            }
        }

        // viewpoint dim, member
        for (IViewPointDimensionEntry viewentry : templateModel.getViewpointmembentry()) {
            // For each viewpoint entry the dimension ID is replaced first. Its member is then
            // looked up in the table that DataModelTransEnum derives from the dimension's member
            // model.
            IDimension dimension = viewentry.getDimension();
            if (dimension.getId() == null) {
                continue;
            }
            dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
            IDimensionMember member = viewentry.getMember();

            String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
            if (member != null && member.getId() != null) {
                if ("2".equals(member.getType())) {
                    // A member of type "2" is looked up in t_eb_custompropertyvalue instead of the
                    // table derived from the dimension.
                    memberTableName = "t_eb_custompropertyvalue";
                }
                innerParam.getCurrentLine().setFieldPart(member.getNumber());
                member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
            }

        }
        // page dim, member
        for (IPageDimensionEntry pageentry : templateModel.getPagemembentry()) {
            // Page entries follow the same rules as viewpoint entries, except that each entry
            // carries a list of members and every member with a non-null ID is remapped.
            IDimension dimension = pageentry.getDimension();
            if (dimension.getId() == null) {
                continue;
            }
            dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
            for (IDimensionMember member : pageentry.getMembers()) {
                // The table name is recomputed inside the member loop, so a "2" override for one
                // member does not carry over to the next member of the same dimension.
                String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                if (member != null && member.getId() != null) {
                    if ("2".equals(member.getType())) {
                        memberTableName = "t_eb_custompropertyvalue";
                    }
                    innerParam.getCurrentLine().setFieldPart(member.getNumber());
                    member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                }
            }
        }

        //Partition
        if (templateModel.getPartitionSetting() != null) {
            // Column partitions remap the dimension, then its members, then the dimension view,
            // then custom properties, and after all entries the partition's metric members.
            for (RowColPartition rowColPartition : templateModel.getPartitionSetting().getColPartition()) {
                for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    if (dimension.getId() == null) {
                        continue;
                    }
                    dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                        String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                        if (member != null && member.getId() != null) {
                            innerParam.getCurrentLine().setFieldPart(member.getNumber());
                            if (member.getId() == null) {
                                continue;
                            }
                            if ("2".equals(member.getType())) {
                                memberTableName = "t_eb_custompropertyvalue";
                            }
                            member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                        }
                    }
                    // Only DefaultRowColDimensionEntry carries a view ID. The mapped value is
                    // concatenated with "" because getTargetValue's result is stored back as a
                    // String.
                    if (rowColDimensionEntry instanceof DefaultRowColDimensionEntry) {
                        DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) rowColDimensionEntry;
                        String viewId = defaultRowColDimensionEntry.getViewId();
                        defaultRowColDimensionEntry.setViewId(DataModelImportGetNewValue.getInstance().getTargetValue(viewId, DataModelTransEnum.dimensionview.getTableName(), globlaParams, innerParam) + "");
                    }
                    // Custom properties are replaced after the members and view ID, using the
                    // already remapped dimension object.
                    replacePropId(innerParam, globlaParams, dimension);
                }
                for (IMetricDimMmeber metricDimMmeber : rowColPartition.getMetricDimMmebers()) {
                    if (metricDimMmeber.getId() == null) {
                        continue;
                    }
                    innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                    // Metric members are mapped through t_eb_structofmetric, and the field part is
                    // set to the metric number before each lookup.
                    metricDimMmeber.setId(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam));
                }
            }
            // Row partitions repeat the column-partition handling step for step, so a change to
            // one loop usually has to be made in the other too.
            for (RowColPartition rowColPartition : templateModel.getPartitionSetting().getRowPartition()) {
                for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    if (dimension.getId() == null) {
                        continue;
                    }
                    dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));

                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                        String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                        if (member != null && member.getId() != null) {
                            innerParam.getCurrentLine().setFieldPart(member.getNumber());
                            if (member.getId() == null) {
                                continue;
                            }
                            if ("2".equals(member.getType())) {
                                memberTableName = "t_eb_custompropertyvalue";
                            }
                            member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                        }

                    }
                    if (rowColDimensionEntry instanceof DefaultRowColDimensionEntry) {
                        DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) rowColDimensionEntry;
                        String viewId = defaultRowColDimensionEntry.getViewId();
                        defaultRowColDimensionEntry.setViewId(DataModelImportGetNewValue.getInstance().getTargetValue(viewId, DataModelTransEnum.dimensionview.getTableName(), globlaParams, innerParam) + "");
                    }
                    replacePropId(innerParam, globlaParams, dimension);
                }
                for (IMetricDimMmeber metricDimMmeber : rowColPartition.getMetricDimMmebers()) {
                    // Null metric elements are skipped here, as well as metrics without an ID.
                    if (metricDimMmeber == null || metricDimMmeber.getId() == null) {
                        continue;
                    }
                    innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                    if (metricDimMmeber.getId() == null) {
                        continue;
                    }
                    metricDimMmeber.setId(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam));
                }
            }
        }

        // Templates in the classNameMap format are written back with TemplateModelJSONUtil, unlike
        // the fixed-format path, which uses FixtemplateSerializerUtil.
        value = TemplateModelJSONUtil.toJSONString(templateModel);
        currentLine.setValue(value);
    }

    // 替换自定义属性id
    private void replacePropId(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams, IDimension dimension) {
        // Each custom property of the dimension gets its ID from t_eb_customproperty. A null or
        // empty property list leaves the dimension unchanged.
        List<PropertyEntry> propertyEntries = dimension.getPropertyEntries();
        if (CollectionUtils.isNotEmpty(propertyEntries)) {
            for (PropertyEntry propertyEntry : propertyEntries) {
                propertyEntry.setId(DataModelImportGetNewValue.getInstance().getTargetValue(propertyEntry.getId().toString(), "t_eb_customproperty", globlaParams, innerParam));
            }
        }
    }

    /**
     * 获取导出模板和维度
     *
     * @param obj        要导出的表的DynamicObject
     * @return 模板的维度映射；模板数据为空时返回null
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {
        // The result is null only when the record's "data" field is empty. Otherwise it is this
        // template's entry from the export service, or a new empty map when the service has no
        // entry for this ID.
        Map<String, Set<String>> dimMap = null;
        String tempData = obj.getString("data");
        if (StringUtils.isEmpty(tempData)) {
            return dimMap;
        }
        Long tempId = obj.getLong("id");
        String tempType = obj.getString("templatetype");
        // The service returns maps keyed by template ID, and only the entry for this record's "id"
        // is used.
        Map<Long, Map<String, Set<String>>> tempDimMap = DataModelExportService.getInstance().getTemplateDimMap(tempId, tempType, tempData, modelId);
        dimMap = tempDimMap.get(tempId);
        if (null == dimMap) {
            dimMap = new HashMap<>(16);
        }
        return dimMap;
    }

    // 从json文件位置获取special字段
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        // The result is always a one-element list holding an FID-to-FNUMBER map. The map is empty
        // unless the current line's main table is t_eb_template (compared case-insensitively).
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_template")) {
            // Rows are read from allJsonObject under the current form ID and then under
            // "t_eb_template". If two rows share an FID, the later row's FNUMBER wins.
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_template");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                specialMap.put(fid, jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }

    /**
     * This variant reads the template rows from the data files listed in the import index instead
     * of from one JSON object. When no template files exist it returns an empty list, not a list
     * holding an empty map.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJsonV2(DataModelInnerParam innerParam, DataModelImportParam importParam) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_template")) {
            List<String> templateDataFiles = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(), "eb_templateentity", "t_eb_template");
            if (CollectionUtils.isEmpty(templateDataFiles)) {
                //没有预算模板数据文件
                return returns;
            }
            for (String fileName : templateDataFiles) {
                File datFile = new File(importParam.getTmpDir(), fileName);
                try {
                    // Each file is read as UTF-8, passed through getEncryptJson to obtain the JSON
                    // string, and parsed as an array. Element 0 is skipped, and every later
                    // element is read as a row.
                    String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                    Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                    JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
                    for (int i = 0; i < fileArr.size(); i++) {
                        if (i == 0) {
                            continue;
                        }
                        JSONObject row = (JSONObject) fileArr.get(i);
                        String fid = row.getString("FID");
                        // One map is shared across all files, so an FID repeated in a later file
                        // overwrites the FNUMBER taken from an earlier one.
                        specialMap.put(fid, row.getString("FNUMBER"));
                    }
                } catch (IOException e) {
                    // An IOException on any file is rethrown unchecked, which stops the whole
                    // preparation instead of skipping that file.
                    throw new RuntimeException(e);
                }
            }
        }
        returns.add(specialMap);
        return returns;
    }

    public void prepareTemplate(JSONArray jsonCurTableAllDatas, DataModelGlobalParam globalParam) {
        if (jsonCurTableAllDatas == null)
            return;
        // Each FDATA string is parsed once into an ITemplateModel keyed by FID. The new map
        // replaces the global parameter's template models, and a null input leaves the previous
        // models in place.
        ConcurrentHashMap<Long, ITemplateModel> returns = new ConcurrentHashMap<>(jsonCurTableAllDatas.size());
        for (Object jsonCurLineObj : jsonCurTableAllDatas) {
            JSONObject jsonCurLineDate = (JSONObject) jsonCurLineObj;
            Long tempId = jsonCurLineDate.getLong("FID");
            String dataStr = jsonCurLineDate.getString("FDATA");
            // Rows with empty FDATA or data that does not parse are left out of the map instead of
            // stopping the loop.
            if (StringUtils.isEmpty(dataStr))
                continue;
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(dataStr);
            if (templateModel == null)
                continue;
            // ConcurrentHashMap rejects null keys and values, so a row with no FID throws here.
            returns.put(tempId, templateModel);
        }
        globalParam.setTemplataModels(returns);
    }

    public void importCheckTemplateUpdate(JSONObject allJsonObject, IFormView formView) {
        // Template rows and export-info rows are both read from the combined JSON. If either set
        // is missing, no check runs and no warning is shown.
        JSONArray templateData = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject, "eb_templateentity", "t_eb_template");
        JSONArray templateUpdateData = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject, "eb_templateentity", "t_eb_exportinfo");
        if (templateData == null || templateUpdateData == null) {
            // 无导入模板数据
            return;
        }
        boolean isUpdate = false;
        // Round-tripping through a JSON string turns the export-info array into a typed
        // List<JSONObject> that the stream lookups below can filter.
        List<JSONObject> jsonObjects = JSONObject.parseArray(JSONObject.toJSONString(templateUpdateData), JSONObject.class);

        for (Object jsonCurLineObj : templateData) {
            JSONObject jsonCurLineDate = (JSONObject) jsonCurLineObj;

            Long tempId = jsonCurLineDate.getLong("FID");
            // 模板类型
            String templateType = jsonCurLineDate.getString("FTEMPLATETYPE");
            // 模板状态
            String templateStatus = jsonCurLineDate.getString("FTEMPLATESTATUS");

            Date modifyTime = jsonCurLineDate.getDate("FMODIFYTIME");
            // A row missing its ID, type, status or modify time is ignored, so incomplete rows
            // never trigger the warning.
            if (IDUtils.isNull(tempId) || StringUtils.isEmpty(templateType) || StringUtils.isEmpty(templateStatus) || modifyTime == null) {
                continue;
            }

            // 只检查类型为4且状态为B（待升级）的模板
            if (!"4".equals(templateType) || !"B".equals(templateStatus)) {
                continue;
            }

            // jsonObjects模板ID集合为空, 或不包含当前模板ID
            if (jsonObjects.stream().noneMatch(e -> tempId.equals(e.getLong("FTEMPLATE")))) {
                isUpdate = true;
                break;
            }

            // Only the first export-info row for the template is compared, even if several rows
            // reference it.
            Optional<JSONObject> template = jsonObjects.stream().filter(e -> tempId.equals(e.getLong("FTEMPLATE"))).findFirst();
            if (!template.isPresent()) {
                continue;
            }

            JSONObject jsonObject = template.get();
            Date crateTime = jsonObject.getDate("FCREATETIME");
            // 导出信息创建时间早于模板修改时间
            if (crateTime != null && crateTime.compareTo(modifyTime) < 0) {
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            // The loop stops at the first flagged template, so a single notification is shown
            // however many templates qualify.
            formView.showTipNotification(ResManager.loadKDString("导入内容存在待升级的预算模板，导致后续无法导出预算模板；建议返回源系统预算体系-预算模板，打开任意一张预算模板，点击【预览】按钮弹出页面，点击【升级模板】；升级完毕再导出【模型传输】重新导入。", "DMSpecialFeildTemplate_1", "epm-eb-formplugin"), 10000);
        }
    }

    /**
     * This variant checks data files listed in the import index. All export-info files are loaded
     * into (template ID, create time) pairs first, and then the template files are scanned against
     * them.
     */
    public void importCheckTemplateUpdateV2(DataModelImportParam importParam , IFormView formView) {
        List<String> templateDataFiles = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(), "eb_templateentity", "t_eb_template");
        List<String> exportinfoDataFiles = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(), "eb_templateentity", "t_eb_exportinfo");

        // If either group of files is missing, the method returns without a warning.
        if(CollectionUtils.isEmpty(templateDataFiles)|| CollectionUtils.isEmpty(exportinfoDataFiles)){
            return;
        }
        //Pair<模板ID,导出信息创建时间>
        List<Pair<Long,Date>>  exportinfoTupleList = new ArrayList<Pair<Long,Date>>(10);

        for (String exportinfoDataFile : exportinfoDataFiles) {
            File datFile = new File(importParam.getTmpDir(), exportinfoDataFile);
            try {
                String encodeStr =  FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                JSONArray fileArr = JSONObject.parseArray((String)dataJsonStr);
                for (int i = 0; i < fileArr.size(); i++) {
                    if (i == 0) {
                        continue;
                    }
                    JSONObject row = (JSONObject) fileArr.get(i);
                    // Element 0 of each file is skipped, as in the template files. Pair.of accepts
                    // a null ID or create time, and later comparisons call equals on the template
                    // ID, so null left values never match.
                    exportinfoTupleList.add(Pair.of(row.getLong("FTEMPLATE"),row.getDate("FCREATETIME")));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        boolean isUpdate = false;
        for (String templateDataFile : templateDataFiles) {
            // The inner break only leaves the row loop of one file, so this check stops the file
            // loop once a template has been flagged.
            if (isUpdate){
                break;
            }
            File datFile = new File(importParam.getTmpDir(), templateDataFile);
            try {
                String encodeStr =  FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                JSONArray fileArr = JSONObject.parseArray((String)dataJsonStr);
                for (int i = 0; i < fileArr.size(); i++) {
                    if (i == 0) {
                        continue;
                    }
                    JSONObject jsonCurLineDate= (JSONObject) fileArr.get(i);
                    Long tempId = jsonCurLineDate.getLong("FID");
                    // 模板类型
                    String templateType = jsonCurLineDate.getString("FTEMPLATETYPE");
                    // 模板状态
                    String templateStatus = jsonCurLineDate.getString("FTEMPLATESTATUS");

                    Date modifyTime = jsonCurLineDate.getDate("FMODIFYTIME");
                    if (IDUtils.isNull(tempId) || StringUtils.isEmpty(templateType) || StringUtils.isEmpty(templateStatus) || modifyTime == null) {
                        continue;
                    }

                    // 只检查类型为4且状态为B（待升级）的模板
                    if (!"4".equals(templateType) || !"B".equals(templateStatus)) {
                        continue;
                    }

                    // The flag is set if no export-info pair has this template's ID.
                    if (exportinfoTupleList.stream().noneMatch(e -> tempId.equals(e.getLeft()))) {
                        isUpdate = true;
                        break;
                    }
                    // As in the JSON variant, only the first pair for the template is compared
                    // with its modify time.
                    Optional<Pair<Long, Date>> tempOpt = exportinfoTupleList.stream().filter(e -> tempId.equals(e.getLeft())).findFirst();

                    if (tempOpt.isPresent()) {
                        Pair<Long, Date> rowTuple = tempOpt.get();
                        Date crateTime = rowTuple.getRight();
                        // 导出信息创建时间早于模板修改时间
                        if (crateTime != null && crateTime.compareTo(modifyTime) < 0) {
                            isUpdate = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure on any template file is rethrown unchecked and ends the check
                // without a notification.
                throw new RuntimeException(e);
            }
        }
        if (isUpdate) {
            formView.showTipNotification(ResManager.loadKDString("导入内容存在待升级的预算模板，导致后续无法导出预算模板；建议返回源系统预算体系-预算模板，打开任意一张预算模板，点击【预览】按钮弹出页面，点击【升级模板】；升级完毕再导出【模型传输】重新导入。", "DMSpecialFeildTemplate_1", "epm-eb-formplugin"), 10000);
        }
    }

    public void exportCheckTemplateUpdate(Long modelId, IFormView formView) {
        // The query selects the model's templates with type "4" and status "B" from
        // eb_templateentity. Each template starts on the warning list, and templates whose export
        // info is not older than their modification are then removed.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatetype", "=", "4");
        qFilter.and("templatestatus", "=", "B");
        String selectFields = "id,modifytime";
        DynamicObjectCollection updateTamplate = QueryServiceHelper.query("updateTamplate", "eb_templateentity", selectFields, new QFilter[]{qFilter},null);
        // Only id and modifytime are copied into plain maps, so entries can be removed from the
        // list while the query result stays intact.
        List<Map<String, Object>> templateList = new ArrayList<>(updateTamplate.size());
        if (CollectionUtils.isNotEmpty(updateTamplate)){
            Iterator<DynamicObject> iterator = updateTamplate.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("id",next.getLong("id"));
                temp.put("modifytime",next.getDate("modifytime"));
                templateList.add(temp);
            }
            Set<Long> templateIdSet = updateTamplate.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

            // Export-info rows are fetched in one query for all candidate template IDs with an
            // "in" filter instead of one query per template.
            QFilter qFilter1 = new QFilter("template", "in" ,templateIdSet);
            DynamicObjectCollection exportinfo = QueryServiceHelper.query("exportinfo", "eb_exportinfo", "template,createtime", new QFilter[]{qFilter1}, null);

            if (CollectionUtils.isNotEmpty(exportinfo)){
                // Rows are grouped by template ID, and only the first row of each group, in query
                // order, is compared.
                Map<Long, List<DynamicObject>> exportMap = exportinfo.stream().collect(Collectors.groupingBy(x -> x.getLong("template")));
                Iterator<Map<String, Object>> iterator2 = templateList.iterator();
                while (iterator2.hasNext()) {
                    Map<String, Object> next1 = iterator2.next();
                    // IDUtils.toLong converts the stored id, which was placed in an Object-valued
                    // map, back to the Long key type used by exportMap.
                    List<DynamicObject> dynamicObjects = exportMap.get(IDUtils.toLong(next1.get("id")));
                    if (CollectionUtils.isNotEmpty(dynamicObjects)){
                        DynamicObject dynamicObject = dynamicObjects.get(0);
                        Date createtime = dynamicObject.getDate("createtime");
                        Date modifytime = (Date) next1.get("modifytime");
                        // A template stays on the list when its export info was created before its
                        // modify time, for example createtime 1000 ms and modifytime 2000 ms.
                        // Otherwise, including a null createtime, it is removed. Templates with no
                        // export info are never removed.
                        if (createtime != null && createtime.compareTo(modifytime) < 0){
                            continue;
                        }
                        // Iterator.remove is used so entries can be dropped during iteration
                        // without a ConcurrentModificationException.
                        iterator2.remove();
                    }

                }
            }
        }

        // The warning appears when at least one template remains, that is, one with no export info
        // or with export info older than its last modification.
        if (CollectionUtils.isNotEmpty(templateList)){
            formView.showTipNotification(ResManager.loadKDString("导出内容存在待升级的预算模板，导致后续无法导出预算模板；建议返回源系统预算体系-预算模板，打开任意一张预算模板，点击【预览】按钮弹出页面，点击【升级模板】升级完毕再导出【模型传输】。", "DMSpecialFeildTemplate_2", "epm-eb-formplugin"), 10000);

        }
    }
}
