/*
 * Edits, for each mapped template and formula scheme, a table of rows that pair an examine record
 * with a jqexamine value, formula and type, and saves the rows through RpaFormulaDao. The model id
 * and the integration id come from the form's custom parameters. The model id is copied into the
 * page cache on creation and read back from there, and the page cache also holds the ids of rows
 * deleted since the last load. The integration sheets feed a left tree of templates, and the
 * focused tree node plus the selected scheme decide which rows refreshBillList loads. Toolbar
 * buttons, tree clicks and scheme changes all lead back to refreshBillList, which clears the table
 * and the pending deletions before reloading.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaFormulaDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaFormula;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 公式映射
 */
public class RpaFormulaMappingListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(RpaFormulaMappingListPlugin.class);

    // 按钮
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_SCHEME = "btn_scheme";
    private static final String BTN_REFRESH = "btn_refresh";

    // 控件
    private static final String TOOLBARID = "toolbarap";
    private static final String TEMPLATE_TREE = "templatetree";
    private static final String FORMULA_SCHEME = "formulascheme";
    private static final String EXAMINE = "examine";
    private static final String EXAMINE_NAME = "examinename";
    private static final String EXAMINE_FORMULA = "examineformula";
    private static final String JQ_EXAMINE = "jqexamine";
    private static final String JQ_EXAMINE_FORMULA = "jqexamineformula";
    private static final String JQ_EXAMINE_TYPE = "jqexaminetype";
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Page cache key holding the JSON set of ids of saved rows removed since the last refresh;
     * saveData passes them for deletion and refreshBillList drops them.
     */
    private static final String DELETE_DATA_KEY = "remove_data_key";

    /**
     * Matches a bracketed number followed by a comma and then either two single quotes or an
     * asterisk, or a bracketed number alone; "[2,*]", "[2,'']" and "[5]" all match.
     */
    private static final String COLUMN_TYPE_REGEX = "(\\[\\d+,(''|\\*)\\]|\\[\\d+\\])";

    /**
     * Matches the reverse order, with the quote pair or asterisk before the number, so "[*,4]" and
     * "['',4]" match but "[4,*]" does not.
     */
    private static final String ROW_TYPE_REGEX = "\\[(''|\\*),\\d+\\]";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("KEY_MODEL_ID");
        // Must come first because getModelId reads only this cache entry, and the scheme creation
        // and lookups below depend on it.
        getPageCache().put("model", String.valueOf(modelId));

        this.initDefaultFormulaScheme();
        // When no scheme is flagged as default, the DAO's default-number scheme is used instead,
        // and its id becomes the selected formula scheme.
        DynamicObject defaultScheme = RpaFormulaSchemeDao.getInstance().getDefaultScheme(this.getModelId(), this.getRpaIntegrationId());
        if (defaultScheme == null) {
            defaultScheme = RpaFormulaSchemeDao.getInstance().getDefaultNumberScheme(this.getModelId(), this.getRpaIntegrationId());
        }
        this.getModel().setValue(FORMULA_SCHEME, defaultScheme.getLong("id"));

        // 公式表格映射
        Map<Long, DynamicObject> mappingTemplate = this.getMappingTemplate();
        // With no mapped templates the tree would have no node to focus and getTemplateId would
        // throw inside refreshBillList, so only a tip is shown and loading is skipped.
        if (MapUtils.isEmpty(mappingTemplate)) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8fdb\u884c\u8868\u683c\u6620\u5c04\u3002", "RpaFormulaMappingPlugin_11", "epm-eb-formplugin"));
            return;
        }
        this.loadData();
    }

    /**
     * 创建默认的映射方案
     */
    private void initDefaultFormulaScheme() {
        RpaFormulaSchemeDao.getInstance().createDefault(getModelId(), getRpaIntegrationId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARID);
        BasedataEdit formula = (BasedataEdit) this.getControl(FORMULA_SCHEME);
        formula.addBeforeF7SelectListener(this);
        BasedataEdit examine = (BasedataEdit) this.getControl(EXAMINE);
        examine.addBeforeF7SelectListener(this);

        TreeView tview = this.getControl(TEMPLATE_TREE);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The root node is built with an empty id, so clicking it reloads nothing; only
                // template nodes trigger refreshBillList.
                if (Objects.isNull(evt.getNodeId()) || StringUtils.isBlank(evt.getNodeId().toString())) {
                    return;
                }
                refreshBillList();
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case BTN_SAVE:
                // 保存
                saveData();
                break;
            case BTN_SCHEME:
                // 方案
                openFormulaScheme();
                break;
            case BTN_REFRESH:
                // 刷新
                loadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The scheme picker gets the model and integration ids both as custom parameters for the
        // opened list and as filters, so only schemes of this model and integration are offered.
        if (FORMULA_SCHEME.equals(name)) {
            evt.getFormShowParameter().setCustomParam("KEY_MODEL_ID", this.getModelId());
            evt.getFormShowParameter().setCustomParam("integrationId", this.getRpaIntegrationId());
            evt.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
            evt.addCustomQFilter(new QFilter("rpainte", "=", this.getRpaIntegrationId()));
        } else if (EXAMINE.equals(name)) {
            // Examine records are limited to this model and to groups whose business model equals
            // the bizmodel custom parameter.
            evt.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
            evt.addCustomQFilter(new QFilter("group.businessmodel", "=", this.getBizModelId()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Picking a scheme reloads the tree and rows; clearing it does nothing here, and
        // refreshBillList later reports the missing scheme.
        if (FORMULA_SCHEME.equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                this.loadData();
            }
        } else if (EXAMINE.equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            // Unchanged values are ignored, so reassigning the same examine does not rewrite the
            // row.
            if (Objects.equals(changeData.getNewValue(), changeData.getOldValue())) {
                return;
            }

            int rowIndex = changeData.getRowIndex();
            // Clearing the examine also clears its name and displayed formula in the same row,
            // keeping the three columns consistent.
            if (changeData.getNewValue() == null) {
                this.getModel().setValue(EXAMINE_NAME, null, rowIndex);
                this.getModel().setValue(EXAMINE_FORMULA, null, rowIndex);
            } else {
                DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newVal != null) {
                    // The examine record is passed to the parser directly, so
                    // parseFormulaToMemberName reads its own formula and maindimension fields
                    // rather than the examine-prefixed paths; if parsing fails, the raw formula is
                    // shown.
                    Map<String, String> formulaMap = this.parseFormulaToMemberName(new DynamicObject[]{newVal});
                    this.getModel().setValue(EXAMINE_NAME, newVal.getString("name"), rowIndex);
                    String formula = newVal.getString("formula");
                    this.getModel().setValue(EXAMINE_FORMULA, formulaMap.getOrDefault(formula, formula), rowIndex);
                }
            }
        } else if (JQ_EXAMINE_FORMULA.equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];

            if (Objects.equals(changeData.getNewValue(), changeData.getOldValue())) {
                return;
            }
            int rowIndex = changeData.getRowIndex();
            if (changeData.getNewValue() != null) {
                Object typeValue = this.getModel().getValue(JQ_EXAMINE_TYPE, rowIndex);
                if (Objects.isNull(typeValue) || StringUtils.isBlank(typeValue.toString())) {//用户没有去设置它，去默认它的值
                    // The type is only defaulted when the row has none yet, so a type the user
                    // chose is never overwritten. setValue is called with the edited row's index here.
                    this.getModel().setValue(JQ_EXAMINE_TYPE, determineType(changeData.getNewValue().toString()), rowIndex);
                }
            }
        }
    }

    /**
     * Picks the type from the first pattern found anywhere in the text, trying the column pattern
     * first: "A+[3]" gives COL, "B-[*,2]" gives ROW, "C*2" gives NORMAL, and a text holding both
     * patterns gives COL.
     */
    private String determineType(String input) {
        if (matches(input, COLUMN_TYPE_REGEX)) {
            return RpaConstants.JQExamineType.COL.getValue();
        } else if (matches(input, ROW_TYPE_REGEX)) {
            return RpaConstants.JQExamineType.ROW.getValue();
        } else {
            return RpaConstants.JQExamineType.NORMAL.getValue();
        }
    }

    private boolean matches(String input, String regex) {
        // find is used rather than a whole-string match, so a pattern inside a longer formula is
        // enough; the pattern is compiled on each call.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        evt.getActionId();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Ids of removed rows that were already saved are merged with the ids from earlier
        // deletions in the page cache; unsaved rows have no id and are skipped.
        Set<Long> deleteSet = this.getDeleteData();
        Arrays.stream(e.getRowIndexs()).forEach(rowIndex -> {
            Object id = this.getModel().getValue("id", rowIndex);
            if (Objects.nonNull(id)) {
                deleteSet.add(IDUtils.toLong(id));
            }
        });
        this.getPageCache().put(DELETE_DATA_KEY, SerializationUtils.toJsonString(deleteSet));
    }

    private Set<Long> getDeleteData() {
        String cacheStr = this.getPageCache().get(DELETE_DATA_KEY);
        // No cache entry means nothing has been deleted since the last refresh, so an empty set is
        // returned.
        if (StringUtils.isBlank(cacheStr)) {
            return new HashSet<>(16);
        }
        return SerializationUtils.fromJsonString(cacheStr, Set.class);
    }

    /**
     * 保存数据
     */
    private void saveData(){
        // Builds one RpaFormula per row that has an examine, putting rows with an id into the
        // update list and the rest into the insert list, then saves both together with the cached
        // deletions.
        DynamicObjectCollection dataList = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<RpaFormula> insertList = new ArrayList<>(dataList.size());
        List<RpaFormula> updateList = new ArrayList<>(dataList.size());
        if (CollectionUtils.isNotEmpty(dataList)) {
            long modelId = this.getModelId();
            long rpaInteId = this.getRpaIntegrationId();
            long templateId = this.getTemplateId();
            // These values are read only when the table has rows; getTemplateId throws a business
            // error when no template node is focused, before any row is read.
            long formulaSchemeId = ((DynamicObject) this.getModel().getValue(FORMULA_SCHEME)).getLong("id");

            Set<Long> examineSet = new HashSet<>(dataList.size());
            Set<String> jqExamineSet = new HashSet<>(dataList.size());
            dataList.forEach(dataObj -> {
                DynamicObject examineObj = dataObj.getDynamicObject(EXAMINE);
                // Rows with no examine chosen are left out of both lists and skip the uniqueness
                // check.
                if (examineObj == null) {
                    return;
                }

                Long id = dataObj.getLong("id");
                RpaFormula formula = new RpaFormula();
                formula.setModel(modelId);
                formula.setRpaInteId(rpaInteId);
                formula.setTemplate(templateId);
                formula.setFormulaScheme(formulaSchemeId);
                formula.setExamine(examineObj.getLong("id"));
                formula.setJqExamine(dataObj.getString(JQ_EXAMINE));
                formula.setJqExamineFormula(dataObj.getString(JQ_EXAMINE_FORMULA));
                formula.setJqExamineType(dataObj.getString(JQ_EXAMINE_TYPE));

                // Keeps the pairing one-to-one: each examine may appear once, and each non-blank
                // jqexamine once, while blank jqexamine values may repeat. With rows (examine 10,
                // "A") and (examine 11, "A"), the second row fails on the jqexamine set. A
                // repeated examine fails before its jqexamine is recorded.
                if (examineSet.add(formula.getExamine()) && (!StringUtils.isNotBlank(formula.getJqExamine()) || jqExamineSet.add(formula.getJqExamine()))) {
                    if (IDUtils.isNotEmptyLong(id)) {
                        formula.setId(id);
                        updateList.add(formula);
                    } else {
                        insertList.add(formula);
                    }
                } else {
                    // Throwing inside forEach stops the whole save before the DAO is called, so
                    // nothing is written when any pair repeats.
                    throw new KDBizException(ResManager.loadResFormat("\u4e45\u5176\u516c\u5f0f\uff1a%1 \u4e0e\u661f\u701a\u516c\u5f0f\uff1a%2 \u53ea\u5141\u8bb8\u4e00\u5bf9\u4e00\u6620\u5c04\u3002",
                            "RpaFormulaMappingPlugin_12", "epm-eb-formplugin", formula.getJqExamine(), examineObj.getString("number")));
                }
            });
        }

        // Also runs when the table is empty, in which case only the cached deletions are applied.
        RpaFormulaDao.getInstance().save(insertList, updateList ,this.getDeleteData());
        this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "RpaFormulaMappingPlugin_7", "epm-eb-formplugin"));

        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u4fdd\u5b58\u516c\u5f0f\u6620\u5c04","RpaFormulaMappingPlugin_9", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u4fdd\u5b58\u6210\u529f\u3002","RpaFormulaMappingPlugin_7", "epm-eb-formplugin");
        this.writeLog("save", opName, opDesc);

        // Reloading drops the deletion cache and refills the rows from storage, so newly inserted
        // rows come back with their ids.
        this.refreshBillList();
    }


    private Long getTemplateId(){
        TreeView orgTree = this.getControl(TEMPLATE_TREE);
        // The template id is taken from the focused node of the left tree, the node that
        // initLeftTree focuses on load.
        Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
        if(MapUtils.isEmpty(focusNode)){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5de6\u6811\u4e00\u4e2a\u6620\u5c04\u8868\u3002", "RpaFormulaMappingPlugin_8", "epm-eb-formplugin"));
        }
        return IDUtils.toLong(focusNode.get("id").toString());
    }


    /**
     * 加载数据
     */
    private void loadData() {
        // The tree is rebuilt first because it focuses the first template, which refreshBillList
        // then needs for getTemplateId.
        this.initLeftTree();
        this.refreshBillList();
    }

    /**
     * 初始化左树
     */
    private void initLeftTree() {
        TreeNode rootNode = new TreeNode();
        rootNode.setText(ResManager.loadKDString("\u516c\u5f0f\u6620\u5c04", "RpaFormulaMappingPlugin_1", "epm-eb-formplugin"));
        // The empty id marks the root, and the node click listener ignores it.
        rootNode.setId("");
        rootNode.setParentid("");

        Map<Long, DynamicObject> mappingTemplate = this.getMappingTemplate();
        if (MapUtils.isNotEmpty(mappingTemplate)) {
            mappingTemplate.values().forEach(dyObj -> {
                TreeNode treeNode = new TreeNode();
                // Child node ids are template ids as strings; getTemplateId converts the focused
                // one back to a long.
                treeNode.setText(dyObj.getString("number") + " " + dyObj.getString("name"));
                treeNode.setId(String.valueOf(dyObj.getLong("id")));
                rootNode.addChild(treeNode);
            });
        }
        TreeView treeview = this.getControl(TEMPLATE_TREE);
        treeview.addNode(rootNode);
        // Only the first template in number order gets the focus; with no templates nothing is
        // focused.
        if (CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            treeview.focusNode(rootNode.getChildren().get(0));
        }
    }

    /**
     * 获取已映射公式表格
     *
     * @return Map<Long, DynamicObject>
     */
    private Map<Long, DynamicObject> getMappingTemplate() {
        Map<Long, DynamicObject> templateMap = Collections.emptyMap();
        // Template ids are gathered from the integration's sheets into a set, so a template used
        // by several sheets appears once.
        List<RpaIntegrationSheet> dataList = RpaIntegrationSheetDao.getInstance().load(this.getRpaIntegrationId());
        if (CollectionUtils.isEmpty(dataList)) {
            return templateMap;
        }
        Set<Long> templateIdSet = new HashSet<>(dataList.size());
        for (RpaIntegrationSheet sheet : dataList) {
            templateIdSet.add(sheet.getTemplateId());
        }

        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("id", "in", templateIdSet);
        // Only templates of the current model are kept, ordered by number.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity",
                "id, number, name", new QFilter[]{qFilter}, "number");
        if (CollectionUtils.isNotEmpty(query)) {
            // The LinkedHashMap keeps the query's number order for the tree, and on a repeated id
            // the later row wins; an empty result leaves the immutable empty map.
            templateMap =
                    query
                            .stream()
                            .collect(Collectors.toMap(k -> k.getLong("id"),
                                    v -> v,
                                    (o1, o2) -> o2,
                                    LinkedHashMap::new));
        }
        return templateMap;
    }

    private void refreshBillList() {
        // Pending deletions and the table are cleared before anything else, so a reload discards
        // unsaved deletions and edits.
        this.getPageCache().remove(DELETE_DATA_KEY);
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        long modelId = this.getModelId();
        long rpaInteId = this.getRpaIntegrationId();
        // Throws a business error when no template node is focused; by then the table is already
        // cleared.
        long templateId = this.getTemplateId();

        DynamicObject formulaSchemeObj = (DynamicObject) this.getModel().getValue(FORMULA_SCHEME);
        // A missing scheme leaves the table empty and only shows a tip.
        if (formulaSchemeObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u516c\u5f0f\u65b9\u6848\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u65b9\u6848\u3002",
                    "RpaFormulaMappingPlugin_13", "epm-eb-formplugin"));
            return;
        }
        long formulaSchemeId = formulaSchemeObj.getLong("id");

        DynamicObject[] dataList = RpaFormulaDao.getInstance().load(modelId, rpaInteId, templateId, formulaSchemeId);
        if (ArrayUtils.isNotEmpty(dataList)) {
            Map<String, String> formulaInfoMap = this.parseFormulaToMemberName(dataList);
            // Rows are created in one batch and filled by index between beginInit and endInit, and
            // updateView then sends the entry to the view.
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dataList.length);

            for (int i = 0; i < dataList.length; i++) {
                DynamicObject dyObj = dataList[i];
                this.getModel().setValue("id", dyObj.getLong("id"), i);
                this.getModel().setValue(EXAMINE, dyObj.getLong("examine.id"), i);
                this.getModel().setValue(EXAMINE_NAME, dyObj.getString("examine.name"), i);
                String formula = dyObj.getString("examine.formula");
                // Shows the parsed formula when parsing produced one for this text, otherwise the
                // stored formula.
                this.getModel().setValue(EXAMINE_FORMULA, formulaInfoMap.getOrDefault(formula, formula), i);
                this.getModel().setValue(JQ_EXAMINE, dyObj.getString(JQ_EXAMINE), i);
                this.getModel().setValue(JQ_EXAMINE_FORMULA, dyObj.getString(JQ_EXAMINE_FORMULA), i);
                this.getModel().setValue(JQ_EXAMINE_TYPE, dyObj.getString(JQ_EXAMINE_TYPE), i);

            }
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 解析公式信息，将非组名称更换为成员名称
     */
    private Map<String, String> parseFormulaToMemberName(DynamicObject[] dataList) {
        // Maps each raw formula string to its display form, so duplicate formulas share one entry.
        Map<String, String> formulaInfoMap = new HashMap<>(dataList.length);

        try {
            // Member references from every formula are gathered first, so dimension members are
            // resolved in one batch rather than once per row.
            List<String> memInfoStrList = new ArrayList<>(16);
            // 解析公式提取维度成员
            for(DynamicObject row : dataList){
                String formulaStr = "";
                // Loaded mapping rows reach the formula through their examine reference, while
                // examine records passed from propertyChanged carry the field themselves.
                if("eb_rpa_inte_formula".equals(row.getDataEntityType().getName())){
                    formulaStr = row.getString("examine.formula");
                }else{
                    formulaStr = row.getString("formula");
                }
                ExamineServiceHelper.findMembInfoStr(memInfoStrList, formulaStr);
            }

            Long modelId = this.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 〖维度编码，[uid]〗
            Map<String, Set<ExamineViewMember>> dimMapMemNums = ExamineServiceHelper.mapDimMembNums(null, memInfoStrList, null, null);
            // 〖维度编码，{非组成员集合}〗
            Map<String, DynamicInfoCollection> dimMemFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMemNums, modelId);
            Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(modelId);

            for(DynamicObject row : dataList){
                String formulaStr = "";
                String mainDimension = "";
                if("eb_rpa_inte_formula".equals(row.getDataEntityType().getName())){
                    formulaStr = row.getString("examine.formula");
                    mainDimension = row.getString("examine.maindimension");
                }else{
                    formulaStr = row.getString("formula");
                    mainDimension = row.getString("maindimension");
                }

                String dimNum;
                // Without a main dimension the Account dimension is used; otherwise the second
                // hyphen-separated part is taken, so "p-q" gives "q".
                if(StringUtils.isBlank(mainDimension)){
                    dimNum = SysDimensionEnum.Account.getNumber();
                }else{
                    dimNum = mainDimension.split("-")[1];
                }

                // The display form is built from the batch-resolved members, the model's template
                // info and the dimension chosen above.
                formulaInfoMap.put(formulaStr, ExamineServiceHelper.changeFormulaShow(formulaStr, dimMemFullInfo, templateInfoMap,
                        modelCache.getDimension(dimNum)));
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return formulaInfoMap;
    }

    private void openFormulaScheme() {
        Long integrationId = this.getRpaIntegrationId();

        // The page id joins the current page id and the integration id, so each integration gets
        // its own scheme list page id.
        String pageId = this.getView().getPageId() + integrationId + "actionFormulaSchemeList";
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setPageId(pageId);

        XKMerge.setMainNewTabPage(getView(), showParameter, this.getBizAppId());

        showParameter.setBillFormId("eb_rpa_inte_formula_sche");
        // The scheme list receives the same model and integration parameters that this form was
        // opened with.
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCustomParam("integrationId", integrationId);
        this.getView().showForm(showParameter);
    }

    private Long getRpaIntegrationId() {
        // The integration id is converted through IDUtils from the form's custom parameter.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("integrationId"));
    }

    private Long getBizModelId() {
        // The bizmodel parameter is cast directly, so it has to be passed as a Long or null.
        return (Long) this.getView().getFormShowParameter().getCustomParam("bizmodel");
    }

    @Override
    public Long getModelId() {
        // Reads the model id cached by afterCreateNewData, not the form parameter.
        return IDUtils.toLong(this.getPageCache().get("model"));
    }

}
