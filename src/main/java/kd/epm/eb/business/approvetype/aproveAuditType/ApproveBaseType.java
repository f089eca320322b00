/*
 * Builds the scope of an approval type on its edit form and keeps it in step with the allocation
 * grid. loadTree fills the template, member and custom-property trees and caches each one as JSON
 * in the page cache. checkedData later reads the ticked nodes back from that cache, so loadTree
 * has to run before any selection method. toAllocate crosses the ticked templates with the ticked
 * entities into records keyed by a "template#entity#class" sign, filter drops records that other
 * approval types already cover, and addRows writes the rest into the grid. fillAllocateEntry and
 * getMemberQuotes turn records and rows into stored rows and member quotes; viewId feeds the
 * member lookups, so set it before building member trees.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApprovalTypeScopeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;

/**
 * The scope of an approval type on its edit form, by its audit type (ApprovalTypeScopeEnum):
 * templates, members of the main dimension, or both. It loads the trees to pick from (temp_tree:
 * the business model's budget and apply templates; member_tree: the main dimension's members in
 * the view; custom_tree: its custom properties and their values), turns what is ticked into
 * allocation records, and keeps the allocated ones in the grid entryentity_allocate (allocatesign,
 * tempnumber, tempname, temptype, entity_number, entity_name, entityrange) and the stored rows
 * (template, templatetype, entity, entitytypeclass, entity_range, audittype, dataversion).
 */
public class ApproveBaseType {
    /**
     * Grid of allocated records; its rows hold only display fields and the sign, and the ids are
     * read back from the sign.
     */
    static final String ALLOCATE = "entryentity_allocate";
    static final String TEMP_TREE = "temp_tree";
    static final String MEMBER_TREE = "member_tree";
    static final String CUSTOM_TREE = "custom_tree";
    /**
     * Entity class for members of the main dimension; it is also the default when a stored row has
     * no class.
     */
    static final String MEMBER_CLASS = "epm_entitymembertree";
    /**
     * Entity class for custom property values; loadTree also queries this entity for each
     * property's values.
     */
    static final String PROPERTY_CLASS = "eb_custompropertyvalue";
    /**
     * Id of every tree's root node. checkedData skips it, and node() treats a parent of ROOT as
     * marking a property rather than a property value.
     */
    static final String ROOT = "0";

    private final String auditType;
    private final IFormView view;
    private final IDataModel model;
    /**
     * Dimension view for member lookups and scopes; it stays null until setViewId is called.
     */
    private Long viewId;

    public ApproveBaseType(String auditType, IFormView view, IDataModel model) {
        this.auditType = auditType;
        this.view = view;
        this.model = model;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    private boolean useTemp() {
        // True for every audit type except the ORG code, so a type scoped only by organization
        // skips templates.
        return !ApprovalTypeScopeEnum.ORG.getCode().equals(auditType);
    }

    private boolean useDim() {
        // True for every audit type except the TEMP code, so a type scoped only by template skips
        // members.
        return !ApprovalTypeScopeEnum.TEMP.getCode().equals(auditType);
    }

    /** Without a business model there is no scope to pick: the scope's panel is hidden too. */
    public void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels, Long bizModelId) {
        // A null id and a zero id both count as having no business model.
        if (bizModelId == null || bizModelId == 0L) {
            visiblePanels.remove("auditrange");
            unVisiblePanels.add("auditrange");
        }
    }

    /** Loads the trees the audit type picks from, for the business model. */
    public void loadTree(Long bizModelId) {
        if (useTemp()) {
            TreeNode root = root(ResManager.loadKDString("全部模板", "ApproveBaseType_0", "epm-eb-business"));
            for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,number,name,dataset",
                    new QFilter("model", "=", modelId()).toArray(), "number")) {
                // A budget template reaches its business model through its dataset, which the
                // model cache resolves. A null bizModelId lists every template of the model.
                if (bizModelId == null || bizModelId.equals(modelCache().getBusModelByDataSet(template.getLong("dataset")))) {
                    // "0" marks a budget template and "1" an apply template; bindAllocateRecord
                    // reads these codes back to choose which entity to query.
                    addTemplate(root, template, "0");
                }
            }
            for (DynamicObject template : QueryServiceHelper.query("eb_applytemplate", "id,number,name,bizmodel",
                    new QFilter("model", "=", modelId()).toArray(), "number")) {
                // An apply template stores its business model directly, so no cache lookup is
                // needed.
                if (bizModelId == null || bizModelId == template.getLong("bizmodel")) {
                    addTemplate(root, template, "1");
                }
            }
            // The count is the number of templates added under the root, or zero when none were
            // added.
            showTree(TEMP_TREE, root, "label_temp_all", root.getChildren() == null ? 0 : root.getChildren().size());
        }
        if (useDim()) {
            // The count is every member the view returns for the dimension, at any depth.
            showTree(MEMBER_TREE, memberTree(), "label_entity_all_member", members().size());
            TreeNode root = root(ResManager.loadKDString("自定义属性", "ApproveBaseType_1", "epm-eb-business"));
            int count = 0;
            // valueId returns 0 when no dimension is chosen, so the query then matches on
            // dimension id 0.
            for (DynamicObject property : QueryServiceHelper.query("eb_customproperty", "id,number,name",
                    new QFilter("dimension", "=", valueId("dimlist")).toArray(), "number")) {
                // Property nodes hang off ROOT, so their data gets no "property" key and
                // toAllocate skips them.
                TreeNode propertyNode = node(property.getString("id"), ROOT, property.getString("name"), property);
                root.addChild(propertyNode);
                for (DynamicObject value : QueryServiceHelper.query(PROPERTY_CLASS, "id,number,name",
                        new QFilter("property", "=", property.getLong("id")).toArray(), "number")) {
                    propertyNode.addChild(node(value.getString("id"), propertyNode.getId(), value.getString("name"), value));
                    // Only property values are counted, not the properties themselves.
                    count++;
                }
            }
            showTree(CUSTOM_TREE, root, "label_entity_all_custom", count);
        }
    }

    /** The member tree shows its members by number ("0"), name ("1"), or both (else). */
    public void updateTreeShowType(String showType) {
        if (useDim()) {
            // A null label key leaves the count label and its cached value as they were.
            showTree(MEMBER_TREE, memberTree(showType), null, 0);
        }
    }

    private TreeNode memberTree() {
        Object showType = model.getValue("showtype");
        return memberTree(showType == null ? null : showType.toString());
    }

    private TreeNode memberTree(String showType) {
        TreeNode root = root(ResManager.loadKDString("成员资源库", "ApproveBaseType_2", "epm-eb-business"));
        // First pass: build every node keyed by its id, so the second pass can attach children in
        // any order the members arrive.
        Map<String, TreeNode> nodes = new HashMap<>(16);
        List<Member> members = members();
        for (Member member : members) {
            // For example, with showType null, member number "A1" with name "East" is shown as "A1
            // East".
            String text = "0".equals(showType) ? member.getNumber() : "1".equals(showType) ? member.getName()
                    : member.getNumber() + " " + member.getName();
            Map<String, String> data = new HashMap<>(4);
            data.put("id", String.valueOf(member.getId()));
            data.put("number", member.getNumber());
            data.put("name", member.getName());
            TreeNode node = new TreeNode(null, String.valueOf(member.getId()), text);
            node.setData(data);
            nodes.put(node.getId(), node);
        }
        for (Member member : members) {
            TreeNode node = nodes.get(String.valueOf(member.getId()));
            // A member without a parent, or whose parent is not among the members, goes under the
            // root with ROOT as its parent id.
            TreeNode parent = member.getParentId() == null ? null : nodes.get(String.valueOf(member.getParentId()));
            node.setParentid(parent == null ? ROOT : parent.getId());
            (parent == null ? root : parent).addChild(node);
        }
        return root;
    }

    private List<Member> members() {
        Object dimension = model.getValue("dimlist");
        // When no dimension object is chosen, the result is an empty list, which gives an empty
        // tree and a count of zero.
        return dimension instanceof DynamicObject ? modelCache().getMembers(viewId, ((DynamicObject) dimension).getString("number")) : new ArrayList<>();
    }

    /** The allocation grid shows the stored rows of the scope. */
    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId) {
        AllocateRecord record = new AllocateRecord();
        for (DynamicObject row : entryEntity) {
            // The stored ids become number and name by querying. An id of 0 skips the query and
            // leaves number and name null.
            long templateId = idOf(row.get("template"));
            // A missing template type counts as a budget template ("0").
            String templateType = row.getString("templatetype") == null ? "0" : row.getString("templatetype");
            DynamicObject template = templateId == 0L ? null : QueryServiceHelper.queryOne("1".equals(templateType) ? "eb_applytemplate" : "eb_templateentity",
                    "number,name", new QFilter("id", "=", templateId).toArray());
            long entityId = idOf(row.get("entity"));
            // A null or empty class falls back to the member class.
            String entityClass = row.getString("entitytypeclass") == null || row.getString("entitytypeclass").isEmpty() ? MEMBER_CLASS : row.getString("entitytypeclass");
            DynamicObject entity = entityId == 0L ? null : QueryServiceHelper.queryOne(entityClass, "number,name", new QFilter("id", "=", entityId).toArray());
            // put keys by sign, so stored rows with the same template, entity and class collapse
            // into one grid row.
            put(record, templateId, template == null ? null : template.getString("number"), template == null ? null : template.getString("name"),
                    templateType, entityId, entity == null ? null : entity.getString("number"), entity == null ? null : entity.getString("name"),
                    entityClass, row.getString("entity_range"));
        }
        addRows(record);
    }

    /** The scope of the allocated records (null when there are none). */
    public ApproveTypeScope buildHasAllocateRecords() {
        // A null filter makes filter() return at once, so every grid row is kept.
        AllocateRecord record = buildHasAllocateRecords(null);
        return record.isEmpty() ? null : scopeOf(record.getRecords().values());
    }

    /** The allocated records, less those that the other approval types the filter finds cover. */
    public AllocateRecord buildHasAllocateRecords(QFilter otherTypes) {
        AllocateRecord record = new AllocateRecord();
        for (DynamicObject row : model.getEntryEntity(ALLOCATE)) {
            // The -1 limit keeps a trailing empty class, so "12#0#" splits to ["12","0",""] rather
            // than two parts.
            String[] sign = row.getString("allocatesign").split("#", -1);
            Map<String, Object> values = new LinkedHashMap<>(16);
            for (String key : new String[]{"allocatesign", "tempnumber", "tempname", "temptype", "entity_number", "entity_name", "entityrange"}) {
                values.put(key, row.get(key));
            }
            values.put("template", Long.valueOf(sign[0]));
            values.put("entity", Long.valueOf(sign[1]));
            values.put("entitytypeclass", sign[2]);
            // Records are keyed by sign, so duplicate grid rows collapse into one.
            record.getRecords().put(row.getString("allocatesign"), values);
        }
        filter(record, otherTypes);
        return record;
    }

    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        return allocateRecord == null || allocateRecord.isEmpty();
    }

    /** The approval type's rows of the version: one per record. */
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
        for (Map<String, Object> values : allocateRecord.getRecords().values()) {
            // Each record adds one row. Template fields are set only when the template id is
            // non-zero, and entity fields only when the entity id is non-zero, so an
            // organization-only record leaves the template empty.
            DynamicObject row = records.addNew();
            // The casts hold because put and buildHasAllocateRecords store these keys as Long.
            long templateId = (Long) values.get("template");
            long entityId = (Long) values.get("entity");
            if (templateId != 0L) {
                row.set("template", templateId);
                row.set("templatetype", values.get("temptype"));
            }
            if (entityId != 0L) {
                row.set("entity", entityId);
                row.set("entitytypeclass", values.get("entitytypeclass"));
                row.set("entity_range", values.get("entityrange"));
            }
            row.set("audittype", type);
            row.set("dataversion", curDataVersion);
        }
    }

    /** The members of the main dimension that the approval type's rows quote. */
    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        Set<Long> memberIds = new LinkedHashSet<>();
        for (DynamicObject row : records) {
            long entityId = idOf(row.get("entity"));
            String entityClass = row.getString("entitytypeclass");
            // Only members of the main dimension are quoted, whether their class is blank or the
            // member class; custom property values are left out. The set drops duplicates and
            // keeps first-seen order.
            if (entityId != 0L && (entityClass == null || entityClass.isEmpty() || MEMBER_CLASS.equals(entityClass))) {
                memberIds.add(entityId);
            }
        }
        List<MemberQuoteDao> quotes = new ArrayList<>(1);
        if (!memberIds.isEmpty()) {
            // One quote carries every member, with the business model and dimension ids taken from
            // the form (0 when unset).
            quotes.add(new MemberQuoteDao(modelId, valueId("bizmodel"), valueId("dimlist"), memberIds, MemberQuoteResourceEnum.APPROVE_TYPE, pkId));
        }
        return quotes;
    }

    /** The ticked templates (the root left out), each kept in templateBaseInfo by its id too. */
    public List<TemplateEntryPojo> getSelectedTemplates(Map<Long, TemplateEntryPojo> templateBaseInfo) {
        List<TemplateEntryPojo> templates = new ArrayList<>(16);
        for (Map<String, String> data : checkedData(TEMP_TREE)) {
            TemplateEntryPojo pojo = new TemplateEntryPojo(Long.valueOf(data.get("id")), data.get("number"), data.get("name"),
                    data.getOrDefault("templatetype", "0"));
            templates.add(pojo);
            // When two ticked nodes share an id, the later one replaces the earlier in
            // templateBaseInfo.
            templateBaseInfo.put(pojo.getId(), pojo);
        }
        return templates;
    }

    /** The scope of what is ticked to allocate. */
    public ApproveTypeScope buildApproveTypeScope() {
        return scopeOf(toAllocate().getRecords().values());
    }

    /** The records of what is ticked (each template with each member), less those the other approval types the filter finds cover. */
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter otherTypes) {
        AllocateRecord record = toAllocate();
        filter(record, otherTypes);
        return record;
    }

    /** Leaves out of the records those already allocated. */
    public void removeHasAllocateRecords(AllocateRecord toAllocateRecord) {
        for (DynamicObject row : model.getEntryEntity(ALLOCATE)) {
            // Matching is by sign, so only a record with the same template, entity and class is
            // dropped.
            toAllocateRecord.getRecords().remove(row.getString("allocatesign"));
        }
    }

    /** Adds the records to the allocation grid. */
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {
        for (Map<String, Object> values : toAllocateRecord.getRecords().values()) {
            // Records whose template id is not in the map keep the template fields they already
            // had.
            TemplateEntryPojo template = templateBaseInfo.get((Long) values.get("template"));
            if (template != null) {
                values.put("tempnumber", template.getNumber());
                values.put("tempname", template.getName());
                values.put("temptype", template.getTemplateType());
            }
        }
        addRows(toAllocateRecord);
    }

    private AllocateRecord toAllocate() {
        List<Map<String, String>> templates = useTemp() ? checkedData(TEMP_TREE) : Collections.singletonList(null);
        List<Object[]> entities = new ArrayList<>();
        if (useDim()) {
            checkedData(MEMBER_TREE).forEach(data -> entities.add(new Object[]{data, MEMBER_CLASS}));
            for (Map<String, String> data : checkedData(CUSTOM_TREE)) {
                // Only property values carry a "property" key, so ticked property nodes add
                // nothing.
                if (data.containsKey("property")) {
                    entities.add(new Object[]{data, PROPERTY_CLASS});
                }
            }
        } else {
            entities.add(new Object[]{null, ""});
        }
        AllocateRecord record = new AllocateRecord();
        // Every template is paired with every entity. For example, 2 templates and 3 entities give
        // 6 records, and an ORG type with 2 members gives 2 records with template 0.
        for (Map<String, String> template : templates) {
            for (Object[] entity : entities) {
                @SuppressWarnings("unchecked")
                Map<String, String> member = (Map<String, String>) entity[0];
                // Each member gets the RangeEnum.ONLY index as its range; a record with no entity
                // gets a null range.
                put(record, template == null ? 0L : Long.parseLong(template.get("id")), template == null ? null : template.get("number"),
                        template == null ? null : template.get("name"), template == null ? null : template.getOrDefault("templatetype", "0"),
                        member == null ? 0L : Long.parseLong(member.get("id")), member == null ? null : member.get("number"),
                        member == null ? null : member.get("name"), (String) entity[1], member == null ? null : String.valueOf(RangeEnum.ONLY.getIndex()));
            }
        }
        return record;
    }

    private static void put(AllocateRecord record, long templateId, String tempNumber, String tempName, String tempType,
            long entityId, String entityNumber, String entityName, String entityClass, String range) {
        // Template 5 with member 9 gives "5#9#epm_entitymembertree", and template 5 with no entity
        // gives "5#0#". The class is blanked when the entity is 0, so equal pairs always give
        // equal signs.
        String sign = templateId + "#" + entityId + "#" + (entityId == 0L ? "" : entityClass);
        Map<String, Object> values = new LinkedHashMap<>(16);
        values.put("allocatesign", sign);
        values.put("tempnumber", tempNumber);
        values.put("tempname", tempName);
        values.put("temptype", tempType);
        values.put("entity_number", entityNumber);
        values.put("entity_name", entityName);
        values.put("entityrange", range);
        values.put("template", templateId);
        values.put("entity", entityId);
        values.put("entitytypeclass", entityId == 0L ? "" : entityClass);
        // A later record with the same sign replaces the earlier one.
        record.getRecords().put(sign, values);
    }

    /** Leaves out the records that an other approval type (found by the filter) covers. */
    private void filter(AllocateRecord record, QFilter otherTypes) {
        if (otherTypes == null || record.isEmpty()) {
            return;
        }
        // The other types' scopes are fetched once. Each record is then checked on its own, and
        // any conflict removes it.
        List<ApproveTypeScope> others = ApproveTypeServiceHelper.getHistoryApproveTypeScope(otherTypes);
        record.getRecords().values().removeIf(values -> !ApproveTypeServiceHelper
                .checkApproveTypeConflict(scopeOf(Collections.singletonList(values)), others, modelId()).isEmpty());
    }

    private ApproveTypeScope scopeOf(Iterable<Map<String, Object>> records) {
        ApproveTypeScope scope = new ApproveTypeScope();
        // The scope takes the form's number, and the distinct non-null template and entity numbers
        // of the records; a property value's number counts as a member number too.
        Object number = model.getValue("number");
        scope.setNumber(number == null ? null : number.toString());
        scope.setAuditType(auditType);
        scope.setDimViewId(viewId);
        Set<String> temps = new LinkedHashSet<>();
        Set<String> members = new LinkedHashSet<>();
        for (Map<String, Object> values : records) {
            if (values.get("tempnumber") != null) {
                temps.add(values.get("tempnumber").toString());
            }
            if (values.get("entity_number") != null) {
                members.add(values.get("entity_number").toString());
            }
        }
        scope.setTempNumbers(temps);
        scope.setDimMemNumbers(members);
        return scope;
    }

    private void addRows(AllocateRecord record) {
        if (record.isEmpty()) {
            return;
        }
        // All rows are created in one batch and then filled by index, in the records' iteration
        // order.
        int[] rows = model.batchCreateNewEntryRow(ALLOCATE, record.getRecords().size());
        int i = 0;
        for (Map<String, Object> values : record.getRecords().values()) {
            for (String key : new String[]{"allocatesign", "tempnumber", "tempname", "temptype", "entity_number", "entity_name", "entityrange"}) {
                model.setValue(key, values.get(key), rows[i]);
            }
            i++;
        }
        // Refreshes the grid so that the values set through the model are shown.
        view.updateView(ALLOCATE);
    }

    /** The data of the ticked nodes of the tree (its root left out), from the tree kept in the page cache. */
    private List<Map<String, String>> checkedData(String treeKey) {
        List<Map<String, String>> result = new ArrayList<>(16);
        String json = view.getPageCache().get(treeKey);
        TreeView tree = view.getControl(treeKey);
        // Both the cached tree and its control are needed; without either, the result is empty.
        if (json == null || tree == null) {
            return result;
        }
        TreeNode root = SerializationUtils.fromJsonString(json, TreeNode.class);
        for (String id : tree.getTreeState().getCheckedNodeIds()) {
            // The root is skipped; a ticked id not found in the cached tree yields nothing.
            TreeNode node = ROOT.equals(id) ? null : root.getTreeNode(id, 20);
            if (node != null && node.getData() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> data = (Map<String, String>) node.getData();
                result.add(data);
            }
        }
        return result;
    }

    private TreeNode root(String text) {
        TreeNode root = new TreeNode(null, ROOT, text);
        // The root is opened so its children show at once.
        root.setIsOpened(true);
        return root;
    }

    private static TreeNode node(String id, String parentId, String text, DynamicObject row) {
        TreeNode node = new TreeNode(parentId, id, text);
        Map<String, String> data = new HashMap<>(4);
        data.put("id", id);
        data.put("number", row.getString("number"));
        data.put("name", row.getString("name"));
        // Only a property value records its property's id, which toAllocate uses to tell it apart
        // from the property.
        if (!ROOT.equals(parentId)) {
            data.put("property", parentId);
        }
        node.setData(data);
        return node;
    }

    private static void addTemplate(TreeNode root, DynamicObject template, String templateType) {
        TreeNode node = new TreeNode(ROOT, template.getString("id"), template.getString("name"));
        Map<String, String> data = new HashMap<>(4);
        data.put("id", template.getString("id"));
        data.put("number", template.getString("number"));
        data.put("name", template.getString("name"));
        data.put("templatetype", templateType);
        node.setData(data);
        root.addChild(node);
    }

    /** Shows the tree, keeps it in the page cache under its key, and its count of nodes to pick under the label's key. */
    private void showTree(String treeKey, TreeNode root, String countLabel, int count) {
        TreeView tree = view.getControl(treeKey);
        if (tree != null) {
            tree.deleteAllNodes();
            tree.addNode(root);
        }
        // The tree is cached even when its control is missing, because checkedData resolves ticked
        // ids against this cached copy.
        view.getPageCache().put(treeKey, SerializationUtils.toJsonString(root));
        if (countLabel != null) {
            // The count is cached as text under the label's key, next to the label itself.
            view.getPageCache().put(countLabel, String.valueOf(count));
            Label label = view.getControl(countLabel);
            if (label != null) {
                label.setText(String.valueOf(count));
            }
        }
    }

    private IModelCacheHelper modelCache() {
        return ModelCacheContext.getOrCreate(modelId());
    }

    private Long modelId() {
        return valueId("model");
    }

    private Long valueId(String key) {
        Object value = model.getValue(key);
        // Any value that is not an object counts as id 0.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // The value may be an object, a number or numeric text. Null or empty text gives 0, and
        // other non-numeric text throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
