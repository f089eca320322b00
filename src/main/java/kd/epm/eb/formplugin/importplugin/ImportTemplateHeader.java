/*
 * Builds the column layout, sheet titles, notes and drop-down choices that an ImportEntity carries
 * when members of one dimension are imported or exported. getTemplateData is the entry point. It
 * reuses a Base64-serialized copy from the page cache when one exists; otherwise
 * createTemplateData picks a header builder by the context's dimension number and member model,
 * then adds the notes and drop-down lists. Every header map is a LinkedHashMap keyed by the column
 * index written as a decimal string, so insertion order and key numbers both follow column order.
 * Most builders start from getDefaultHeaderData and extend it, passing a running index between
 * helpers. The enabled-language list, and whether names, short names and descriptions get one
 * column per language, are computed once per instance and kept in fields.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.inte.api.EnabledLang;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * 获取模板数据
 */
public class ImportTemplateHeader {

    /**
     * Page-cache key for the serialized ImportEntity, so later calls on the same page skip
     * rebuilding the headers.
     */
    public static final String CACHE_TEMPLATE_DATA = "templateDataCache";
    /**
     * Source of the dimension number and name, member model, model cache, property cache and
     * optional page cache that every builder reads.
     */
    private final ImportContext context;

    /**
     * Returns a new instance on each call, so the language list and multi-language flag cached in
     * fields start empty every time.
     */
    public static ImportTemplateHeader get(ImportContext context) {
        return new ImportTemplateHeader(context);
    }

    protected ImportContext getContext() {
        return this.context;
    }

    public ImportTemplateHeader(ImportContext context) {
        this.context = context;
    }

    /**
     * With a page cache, only the first call builds the entity and stores it; later calls
     * deserialize the stored copy. Without a page cache, the entity is rebuilt on every call.
     */
    public ImportEntity getTemplateData(boolean isImport) {
        ImportEntity importData;
        if (getContext().getPageCache() != null) {
            String cache = getContext().getPageCache().get(CACHE_TEMPLATE_DATA);
            if (cache != null) {
                importData = SerializationUtils.deSerializeFromBase64(cache);
            } else {
                importData = createTemplateData(isImport);
                // The entity is serialized to Base64 so it fits the page cache's string values;
                // the freshly built object is what this call returns.
                getContext().getPageCache().put(CACHE_TEMPLATE_DATA, SerializationUtils.serializeToBase64(importData));
            }
        } else {
            importData = createTemplateData(isImport);
        }
        return importData;
    }

    /**
     * The isImport flag only chooses the resource keys for the template name and sheet title, both
     * formatted with the dimension name; the columns are the same for import and export.
     */
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = new ImportEntity();
        if (isImport) {
            importData.setTemplateName(ResManager.loadResFormat("%1导入模板", "UserDefineMemberImport_14", "epm-eb-formplugin", getContext().getDimName()));
            importData.setSheetTitle(ResManager.loadResFormat("%1—导入", "UserDefineMemberImport_15", "epm-eb-formplugin", getContext().getDimName()));
        } else {
            importData.setTemplateName(ResManager.loadResFormat("%1导出数据", "MemberExport_0", "epm-eb-cube", getContext().getDimName()));
            importData.setSheetTitle(ResManager.loadResFormat("%1—导出", "MemberExport_1", "epm-eb-cube", getContext().getDimName()));
        }
        // The header map must be set before dealDimImportEntity runs, because that method reads it
        // to find which columns get drop-down lists.
        importData.setSheetHeaderMap(getHeaderData());
        // The metric_enum dimension gets two numbered notes joined by CRLF, matching its bare
        // number/name layout. Every other dimension gets the single hint that points users to the
        // header tooltips.
        if (getContext().getDimNumber().equals("metric_enum")) {
            String notes = ResManager.loadKDString("1、红色带星号(*)的字段为必录字段\r\n", "DimMemImportBasePlugin_56", "epm-eb-formplugin");
            StringBuilder stringBuilder = new StringBuilder(notes);
            stringBuilder.append(ResManager.loadKDString("2、导入模板中不允许出现相同编码或者名称的行，否则导入不成功", "ImportTemplateHeader_2", "epm-eb-formplugin"));
            importData.setSheetNotes(stringBuilder.toString());
        } else {
            importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。",
                    "DimMemImportBasePlugin_33", "epm-eb-formplugin"));
        }

        //对下拉进行处理
        dealDimImportEntity(importData);
        return importData;
    }

    /**
     * 各维度中如果出现下拉 则将可选值加入到 combolists中
     */
    protected void dealDimImportEntity(ImportEntity importData) {
        // Builds a lookup from field name to column index. getColumnNum() of each Header gives the
        // field key, such as "aggoprt", and the map key is parsed back to an int. With an EB-model
        // Account and one language, the columns are number=0, name=1, simpleName=2,
        // parent.number=3, aggoprt=4, accounttype=5 and drcrdirect=6, so the aggregation choices
        // are stored under 4.
        Map<Integer, String[]> comboBoxList = importData.getComboBoxList();
        Map<String, Integer> headerMap = Maps.newHashMapWithExpectedSize(importData.getSheetHeaderMap().size());
        for (Map.Entry<String, Header> headerEntry : importData.getSheetHeaderMap().entrySet()) {
            // parseInt relies on keys being decimal strings, which every builder here produces
            // with String.valueOf; a non-numeric key would throw NumberFormatException. If a field
            // name appeared twice, the later column would win.
            headerMap.put(headerEntry.getValue().getColumnNum(), Integer.parseInt(headerEntry.getKey()));
        }

        //聚合算法
        Integer index = headerMap.get("aggoprt");
        // Each block runs only when the chosen header layout contains that field. ChangeType,
        // InternalCompany, Entity and user-defined layouts get only the aggregation list, Account
        // gets all three, and metric_enum gets none.
        if (index != null) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("加(+)", "AccountMemberImport_41", "epm-eb-formplugin"),
                    ResManager.loadKDString("减(-)", "AccountMemberImport_42", "epm-eb-formplugin"),
                    ResManager.loadKDString("忽略(~)", "AccountMemberImport_43", "epm-eb-formplugin")});
        }

        //科目类型
        index = headerMap.get("accounttype");
        // Account type and debit/credit columns exist only in getAccountHeaderData, so these lists
        // apply to the Account dimension alone.
        if (index != null) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("财务类", "AccountMemberImport_20", "epm-eb-formplugin"),
                    ResManager.loadKDString("统计类", "AccountMemberImport_21", "epm-eb-formplugin")
            });
        }

        //借贷
        index = headerMap.get("drcrdirect");
        if (index != null) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("无", "AccountMemberImport_22", "epm-eb-formplugin"),
                    ResManager.loadKDString("借", "AccountMemberImport_23", "epm-eb-formplugin"),
                    ResManager.loadKDString("贷", "AccountMemberImport_24", "epm-eb-formplugin")
            });
        }
    }

    /**
     * Dispatches on the dimension number; switching on a null String throws NullPointerException,
     * so the context must supply a number.
     */
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData;
        switch (getContext().getDimNumber()) {
            case "Entity":
                headerData = getEntityHeaderData();
                break;
            case "Account":
                headerData = getAccountHeaderData();
                break;
            case "ChangeType":
                headerData = getChangeTypeHeaderData();
                break;
            case "metric_enum":
                headerData = getMetricEnumHeaderData();
                break;
            case "InternalCompany":
                headerData = getInternalCompanyHeaderData();
                break;
            default:
                // Dimensions without a dedicated case are told apart by member model: user-defined
                // member trees get the richer layout, all others get number, name and parent only.
                if ("epm_userdefinedmembertree".equals(getContext().getMemberModel())) {
                    headerData = getUserDefinedHeaderData();
                } else {
                    headerData = getDefaultHeaderData();
                }
                break;
        }
        return headerData;
    }

    /**
     * Produces the base columns, and always puts parent.number last under a key equal to the
     * returned map's size minus one. Example, EB model with one language: number at 0, name at 1,
     * parent.number at 2.
     */
    protected Map<String, Header> getDefaultHeaderData() {
        Map<String, Header> headerData = new LinkedHashMap<>();
        // Running column index; every put uses String.valueOf(size) so keys stay contiguous from
        // 0.
        int size = 0;
        // 编码 名称 上级
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("number",
                    ResManager.loadKDString("*编码", "DimMemImportBasePlugin_34", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
        } else {
            headerData.put(String.valueOf(size++), new Header("number",
                    ResManager.loadKDString("*内码", "DimMemImportBasePlugin_50", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
            headerData.put(String.valueOf(size++), new Header("shownumber",
                    ResManager.loadKDString("*编码",
                            "DimMemImportBasePlugin_34", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项",
                            "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
        }
        // In multi-language mode, the name becomes one column per enabled language, starting at
        // the current index, and the returned index is the next free one.
        if (isExportMulLang()) {
            size = dealMulLangFiled(headerData, size, "name", ResManager.loadKDString("名称", "DimMemImportBasePlugin_57", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin"), true);
        } else {
            headerData.put(String.valueOf(size++), new Header("name", ResManager.loadKDString("*名称", "DimMemImportBasePlugin_36", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
        }

        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            // Uses size without incrementing, so the parent column takes the last slot. Builders
            // that start again from size()-1 overwrite this key and re-add the parent further on,
            // which moves it behind the short name. Builders that start from size() append after
            // it.
            headerData.put(String.valueOf(size), new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"), getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size), new Header("parent.number", ResManager.loadKDString("上级内码", "DimMemImportBasePlugin_37", "epm-eb-formplugin"), getParentNumberTips()));
        }
        return headerData;
    }


    /**
     * Writes one column per enabled language, fieldKey.langNumber, starting at curSize. Only the
     * first language gets the asterisk (when mustInput) and the caller's tip; the rest get the
     * "not required" tip. Example: two languages with field "name" and curSize 1 put
     * "name.<first>" at key 1 titled "*名称.<first name>" and the second at key 2, then return 3.
     */
    protected int dealMulLangFiled(Map<String, Header> headerData, int curSize, String filedNum, String name, String tip, boolean mustInput) {
        List<EnabledLang> enabledLangList = getEnabledLangList();
        for (int i = 0; i < enabledLangList.size(); i++) {
            EnabledLang enabledLang = enabledLangList.get(i);
            if (i == 0) {
                // 必填时首个语言加*
                headerData.put(String.valueOf(curSize++), new Header(filedNum + "." + enabledLang.getNumber(), String.format(mustInput ? "*%s.%s" : "%s.%s", name, enabledLang.getName()), tip));
            } else {
                // 其余语言为非必填
                headerData.put(String.valueOf(curSize++), new Header(filedNum + "." + enabledLang.getNumber(), String.format("%s.%s", name, enabledLang.getName()), ResManager.loadKDString("非必填项，默认为空。", "ImportTemplateHeader_3", "epm-eb-formplugin")));
            }
        }
        // The next free index; with an empty language list, nothing is added and curSize comes
        // back unchanged.
        return curSize;
    }

    /**
     * Lazily filled from LanguageHelper on first use and reused for every multi-language field of
     * this instance.
     */
    private List<EnabledLang> enabledLangList = null;

    protected List<EnabledLang> getEnabledLangList() {
        if (enabledLangList == null) {
            enabledLangList = LanguageHelper.getEnabledLangList();
        }
        return enabledLangList;
    }

    /**
     * Null means not yet computed; the boxed Boolean lets the cache tell "not computed" apart from
     * false.
     */
    private Boolean exportMulLang = null;

    public Boolean isExportMulLang() {
        if (exportMulLang == null) {
            // The && short-circuits, so the model-level LanguageHelper check runs only for
            // dimensions that allow multi-language columns.
            exportMulLang = isEnableExportMulLangDim() && LanguageHelper.isExportMulLang(getContext().getModelCache().getModelobj().getId());
        }
        return exportMulLang;
    }

    /**
     * Multi-language columns are allowed only for the Entity, Account and InternalCompany
     * dimensions and for user-defined member trees. Every other dimension keeps single name
     * columns even when the model enables multiple languages.
     */
    public boolean isEnableExportMulLangDim() {
        String dimNumber = getContext().getDimNumber();
        return "Entity".equals(dimNumber) || "Account".equals(dimNumber)
                || "InternalCompany".equals(dimNumber) || "epm_userdefinedmembertree".equals(getContext().getMemberModel());
    }
    /**
     * InternalCompany parents must be one of the two named roots, so its tip differs from the
     * optional-parent default used elsewhere.
     */
    protected String getParentNumberTips() {
        String tips;
        if (StringUtils.equals("InternalCompany", getContext().getDimNumber())) {
            tips = ResManager.loadKDString("填写ICEntity或ICOEntity", "DimMemImportBasePlugin_52", "epm-eb-formplugin");
        } else {
            tips = ResManager.loadKDString("非必填项。默认根节点。", "DimMemImportBasePlugin_38", "epm-eb-formplugin");
        }
        return tips;
    }

    /**
     * Extends the default columns with short name, parent, aggregation, owner and executor,
     * view-only audit columns, custom properties, leaf flag, status and description, in that
     * order.
     */
    protected Map<String, Header> getEntityHeaderData() {
        Map<String, Header> headerData = getDefaultHeaderData();

        // Starts at the parent slot, so addSimpleName overwrites the parent.number entry.
        // LinkedHashMap keeps that key's position, so the short name takes the parent's place and
        // the parent is re-added right after it.
        int size = headerData.size() - 1;
        size = addSimpleName(headerData, size);

        // Re-adds the parent column after the short name, using the same EB/non-EB title choice as
        // the default layout.
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"), getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级内码", "EntityMemberImport_26", "epm-eb-formplugin"), getParentNumberTips()));
        }

        headerData.put(String.valueOf(size++), new Header("aggoprt", ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));
        headerData.put(String.valueOf(size++),
                new Header("owner.name", ResManager.loadKDString("责任人名称", "EntityMemberImport_36", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算管理负责人", "EntityMemberImport_40", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++),
                new Header("owner.number", ResManager.loadKDString("责任人工号", "EntityMemberImport_37", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算管理负责人", "EntityMemberImport_40", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++),
                new Header("executor.name", ResManager.loadKDString("执行人名称", "EntityMemberImport_38", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算编制任务默认执行人", "EntityMemberImport_41", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++),
                new Header("executor.number", ResManager.loadKDString("执行人工号", "EntityMemberImport_39", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算编制任务默认执行人", "EntityMemberImport_41", "epm-eb-formplugin")));
        // Shared tip for columns that are exported only; the offset flag, creator and modification
        // columns all reuse it.
        String comment = ResManager.loadKDString("仅供查看，导入无效。", "EntityMemberExport_19", "epm-eb-cube");
        headerData.put(String.valueOf(size++),
                new Header("isoffsetentry", ResManager.loadKDString("抵销组织", "EntityMemberExport_28", "epm-eb-cube"),
                        comment));
        // One column per custom property of this dimension, in the order the property cache
        // returns them. The tip depends on the property type: date format for DATE, free text for
        // TEXT, and a property-value code for anything else.
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty property : customProperties) {
            String tips;
            if (PropertyEnum.DATE.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写YYYY-MM-DD格式的日期。", "EntityMemberImport_42", "epm-eb-formplugin");
            } else if (PropertyEnum.TEXT.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的文本。", "EntityMemberImport_43", "epm-eb-formplugin");
            } else {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "EntityMemberImport_19", "epm-eb-formplugin");
            }
            // This two-argument Header takes the property name as its field key, which
            // dealDimImportEntity would also see as that column's field name.
            headerData.put(String.valueOf(size++), new Header(property.getName(), tips));
        }
        headerData.put(String.valueOf(size++),
                new Header("creator.name", ResManager.loadKDString("创建人", "EntityMemberExport_15", "epm-eb-cube"),
                        comment));
        headerData.put(String.valueOf(size++),
                new Header("createtime", ResManager.loadKDString("创建时间", "EntityMemberExport_16", "epm-eb-cube"),
                        comment));
        headerData.put(String.valueOf(size++),
                new Header("modifier.name", ResManager.loadKDString("最后修改人", "EntityMemberExport_17", "epm-eb-cube"),
                        comment));
        headerData.put(String.valueOf(size++),
                new Header("modifytime", ResManager.loadKDString("最后修改时间", "EntityMemberExport_18", "epm-eb-cube"),
                        comment));

        headerData.put(String.valueOf(size++), new Header("isleaf", ResManager.loadKDString("是否明细", "DimMemberExportBasePlugin_20", "epm-eb-cube"),
                ResManager.loadKDString("仅供查看，导入无效。", "DimMemberExportBasePlugin_21", "epm-eb-cube")));
        // The index is advanced whether or not addStatus adds a column, so when the member model
        // has no disable state, the description key follows a skipped number.
        addStatus(headerData, size++);
        // The returned index is not used afterwards; description is always the final column group.
        size = addDescription(headerData, size);

        return headerData;
    }

    /**
     * Same pattern as Entity: short name over the parent slot, parent re-added, then aggregation,
     * account type and debit/credit, whose drop-down lists dealDimImportEntity attaches.
     */
    protected Map<String, Header> getAccountHeaderData() {
        Map<String, Header> headerData = getDefaultHeaderData();

        int size = headerData.size() - 1;
        size = addSimpleName(headerData, size);
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"), getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级内码", "AccountMemberImport_66", "epm-eb-formplugin"), getParentNumberTips()));
        }

        headerData.put(String.valueOf(size++), new Header("aggoprt", ResManager.loadKDString("聚合算法", "AccountMemberImport_29", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认+", "AccountMemberImport_30", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++), new Header("accounttype", ResManager.loadKDString("科目类型", "AccountMemberImport_31", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认财务类", "AccountMemberImport_32", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++), new Header("drcrdirect", ResManager.loadKDString("借贷", "AccountMemberImport_33", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认无", "AccountMemberImport_34", "epm-eb-formplugin")));
        // Non-EB models get an extra metrics column that accepts several comma-separated values;
        // EB models skip it, so all later indexes shift down by one there.
        if (!getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("metrics", ResManager.loadKDString("度量", "AccountMemberImport_37", "epm-eb-formplugin"),
                    ResManager.loadKDString("非必填项，默认随科目类型变化，如若导入多个度量，请用英文逗号(,)隔开", "AccountMemberImport_38", "epm-eb-formplugin")));
        }

        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty property : customProperties) {
            String tips;
            if (PropertyEnum.DATE.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写YYYY-MM-DD格式的日期。", "EntityMemberImport_42", "epm-eb-formplugin");
            } else if (PropertyEnum.TEXT.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的文本。", "EntityMemberImport_43", "epm-eb-formplugin");
            } else {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "EntityMemberImport_19", "epm-eb-formplugin");
            }
            headerData.put(String.valueOf(size++), new Header(property.getName(), tips));
        }
        // Leaf flag, status and description close the layout the same way as in Entity.
        headerData.put(String.valueOf(size++),
                new Header("isleaf", ResManager.loadKDString("是否明细", "DimMemberExportBasePlugin_20", "epm-eb-cube"),
                        ResManager.loadKDString("仅供查看，导入无效。", "DimMemberExportBasePlugin_21", "epm-eb-cube")));
        addStatus(headerData, size++);
        size = addDescription(headerData, size);

        return headerData;
    }

    /**
     * Starts from size(), not size()-1, so aggregation is appended after parent.number instead of
     * replacing it. EB-model example: number 0, name 1, parent.number 2, aggoprt 3.
     */
    protected Map<String, Header> getChangeTypeHeaderData() {
        Map<String, Header> headerData = getDefaultHeaderData();

        int size = headerData.size();
        headerData.put(String.valueOf(size), new Header("aggoprt", ResManager.loadKDString("聚合算法", "ChangeTypeMemberImport_12", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认+", "ChangeTypeMemberImport_13", "epm-eb-formplugin")));
        return headerData;
    }

    /**
     * Only code and name, each under a single fixed title: no parent, no shownumber split for
     * non-EB models, and no per-language columns.
     */
    protected Map<String, Header> getMetricEnumHeaderData() {
        Map<String, Header> headerData = new LinkedHashMap<>();
        // 只包含编码和名称
        int size = 0;
        headerData.put(String.valueOf(size++), new Header("number",
                ResManager.loadKDString("*编码", "DimMemImportBasePlugin_34", "epm-eb-formplugin"),
                ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++), new Header("name", ResManager.loadKDString("*名称", "DimMemImportBasePlugin_36", "epm-eb-formplugin"),
                ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));

        return headerData;
    }

    /**
     * Follows the Entity layout without the owner, executor and audit columns: short name over the
     * parent slot, parent, aggregation, custom properties, leaf flag, status and description.
     */
    protected Map<String, Header> getUserDefinedHeaderData() {
        Map<String, Header> headerData = getDefaultHeaderData();

        int size = headerData.size() - 1;
        size = addSimpleName(headerData, size);

        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"), getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级内码", "AccountMemberImport_66", "epm-eb-formplugin"), getParentNumberTips()));
        }
        headerData.put(String.valueOf(size++), new Header("aggoprt", ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));

        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty property : customProperties) {
            String tips;
            if (PropertyEnum.DATE.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写YYYY-MM-DD格式的日期。", "EntityMemberImport_42", "epm-eb-formplugin");
            } else if (PropertyEnum.TEXT.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的文本。", "EntityMemberImport_43", "epm-eb-formplugin");
            } else {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "EntityMemberImport_19", "epm-eb-formplugin");
            }
            headerData.put(String.valueOf(size++), new Header(property.getName(), tips));
        }

        headerData.put(String.valueOf(size++),
                new Header("isleaf", ResManager.loadKDString("是否明细", "DimMemberExportBasePlugin_20", "epm-eb-cube"),
                        ResManager.loadKDString("仅供查看，导入无效。", "DimMemberExportBasePlugin_21", "epm-eb-cube")));

        addStatus(headerData, size++);
        size = addDescription(headerData, size);

        return headerData;
    }

    /**
     * Appends aggregation and custom properties after the default columns without replacing the
     * parent. The name may still be split per language through getDefaultHeaderData, but there is
     * no short-name or description column.
     */
    protected Map<String, Header> getInternalCompanyHeaderData() {
        Map<String, Header> headerData = getDefaultHeaderData();

        int size = headerData.size();
        headerData.put(String.valueOf(size++), new Header("aggoprt", ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));

        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty property : customProperties) {
            String tips;
            if (PropertyEnum.DATE.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写YYYY-MM-DD格式的日期。", "EntityMemberImport_42", "epm-eb-formplugin");
            } else if (PropertyEnum.TEXT.getType().equals(property.getType())) {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的文本。", "EntityMemberImport_43", "epm-eb-formplugin");
            } else {
                tips = ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "EntityMemberImport_19", "epm-eb-formplugin");
            }
            headerData.put(String.valueOf(size++), new Header(property.getName(), tips));
        }
        return headerData;
    }

    /**
     * 状态字段
     */
    private void addStatus(Map<String, Header> headerData, int size) {
        // Adds a column only when the member model supports a disable state; otherwise the given
        // index stays unused.
        if (Dimension.hasDisable(getContext().getMemberModel())) {
            headerData.put(String.valueOf(size),
                    new Header("disable", ResManager.loadKDString("状态", "DimMemberExportBasePlugin_14", "epm-eb-cube"),
                            ResManager.loadKDString("仅供查看，如需修改请使用系统的批量启用禁用功能，导入无效", "DimMemberExportBasePlugin_15", "epm-eb-cube")));
        }
    }

    /**
     * Places the short name at the given index, per language when multi-language mode is on, and
     * returns the next free index. Callers pass the parent slot so the short name takes it over.
     */
    private int addSimpleName(Map<String, Header> headerData, int size) {
        if (isExportMulLang()) {
            size = dealMulLangFiled(headerData, size, "simpleName", ResManager.loadKDString("简称", "UserDefineMemberImport_17", "epm-eb-formplugin"),
                    ResManager.loadKDString("非必填项，默认为空。", "ImportTemplateHeader_3", "epm-eb-formplugin"), false);
        } else {
            headerData.put(String.valueOf(size++), new Header("simpleName", ResManager.loadKDString("简称", "UserDefineMemberImport_17", "epm-eb-formplugin"),
                    ResManager.loadKDString("非必填项，默认为空。", "ImportTemplateHeader_3", "epm-eb-formplugin")));
        }
        return size;
    }

    /**
     * The single-language path does not advance the index, while the multi-language path returns
     * the next free one, so callers must not rely on the result to place more columns.
     */
    private int addDescription(Map<String, Header> headerData, int size) {
        if (isExportMulLang()) {
            size = dealMulLangFiled(headerData, size, "description", ResManager.loadKDString("说明", "EntityMemberExport_20", "epm-eb-cube"),
                    ResManager.loadKDString("非必填项，默认为空。", "ImportTemplateHeader_3", "epm-eb-formplugin"), false);
        } else {
            headerData.put(String.valueOf(size), new Header("description", ResManager.loadKDString("说明", "EntityMemberExport_20", "epm-eb-cube"),
                    ResManager.loadKDString("非必填项，默认为空。", "ImportTemplateHeader_3", "epm-eb-formplugin")));
        }
        return size;
    }
}
