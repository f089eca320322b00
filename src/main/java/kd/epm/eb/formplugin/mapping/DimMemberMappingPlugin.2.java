package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * 维度成员映射表
 */
public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {

    /**
     * 基础资料是否维护层级
     */
    private boolean islevel;

    private void fillBizmember(ClosedCallBackEvent e, String action) {
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // The leaf cache is read before the early return so isLeaf can reuse answers from earlier
        // selections on this page.
        Map<Long, Boolean> leafMap = getLeafMapFromCache();
        if (selectedRowCollection == null || selectedRowCollection.size() == 0) {
            return;
        } else {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected grid row receives the value; if no row is selected,
            // selectRows[0] throws.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
            Long primaryKeyValue = 0L;
            try {
                if (returnData.getPrimaryKeyValue() instanceof String) {
                    // String keys are parsed so that the row always stores a Long; a non-numeric
                    // key drops into the catch and the selection is rejected without writing
                    // anything.
                    primaryKeyValue = Long.parseLong(returnData.getPrimaryKeyValue().toString());
                } else {
                    primaryKeyValue = (Long) returnData.getPrimaryKeyValue();
                }
            } catch (Exception ex) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据的的ID不是整形", "DimMemberMappingPlugin_0", "epm-eb-formplugin"));
                return;
            }
            String FormId = "";
            Object FormId_new = this.getModel().getValue("businessbasedata");
            if (FormId_new != null) {
                FormId = (String) FormId_new;
            }
            if (useMorebussData() && "showbizmember".equals(action)) {
                String bussdataNumber = getBussdataNumber();
                FormId = bussdataNumber;
            }
            if (action.equals("showbizmemberext")) {
                dynamicObject.set("bizmemberext", primaryKeyValue);
                if (getAssistDataValue("usemoreassistdata")) {
                    FormId = getASssistDataNumber();
                } else {
                    FormId = this.getModel().getValue("businessbasedataext").toString();
                }
            } else {
                dynamicObject.set("bizmember", primaryKeyValue);
            }
            List<String> filed = new ArrayList<>(16);
            // The plain org forms are swapped for their structure forms so the level query and the
            // leaf check run against the table that holds the parent field.
            FormId = changeFormId(FormId);
            // isLevelData fills filed with the parent-style field name; getSelectFiled and isLeaf
            // both read filed.get(0), so islevel must be set here before either is called.
            islevel = isLevelData(FormId, filed);
            String selectFiled = getSelectFiled(filed);

            if ((Boolean) this.getModel().getValue("createorg") && BgControlConstant.CREATEORG_BASEDATAS.contains(FormId)) {
                selectFiled += ",createorg";
            }

            DynamicObject doj = null;
            try {
                // The first load is always by the returned primary key; for the two org structure
                // forms it is replaced below by a load keyed on the org number, since the key
                // returned from the list does not identify the structure row.
                doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{new QFilter("id", "=", IDUtils.toLong(returnData.getPrimaryKeyValue()))});
                if (FormId.equals("bos_org_structure")) {
                    // org.id is added because isLeaf keys org structure rows by the org id rather
                    // than the structure row id.
                    selectFiled += ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled,
                            new QFilter[] {
                                    new QFilter("org.number", "=", returnData.getNumber())
                            });
                }
                if ("bos_adminorg_structure".equals(FormId)) {
                    selectFiled += ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled,
                            new QFilter[]{
                                    new QFilter("org.number", "=", returnData.getNumber()).and("view.number", "=", "01")
                            });
                }
            } catch (Exception exception) {
                throw new KDBizException(exception.getMessage());
            }
            // For long keys with a number, the loaded record wins and the list row only fills an
            // empty number or name; otherwise both must come from the loaded record or the
            // selection is refused.
            if (returnData.isPkLongType()) {
                if (returnData.getNumber() == null) {
                    if (failCheckAndSetNameAndNumberBoolean(action, dynamicObject, doj)) return;
                } else {
                    // doj is null when no record matched, so this line throws rather than falling
                    // back to the list values.
                    String number = doj.getString("number");
                    String name = doj.getString("name");
                    if (StringUtils.isEmpty(number)) {
                        number = returnData.getNumber();
                    }
                    if (StringUtils.isEmpty(name)) {
                        name = returnData.getName();
                    }
                    if (action.equals("showbizmemberext")) {
                        dynamicObject.set("biznumberext", number);
                        dynamicObject.set("showbizmemberext", name);
                    } else {
                        if ("assistmorebussdata".equals(action)) {
                            dynamicObject.set("assistmorebussdata", number);
                        } else {
                            dynamicObject.set("biznumber", number);
                            dynamicObject.set("showbizmember", name);
                        }
                    }
                }
            } else {
                if (failCheckAndSetNameAndNumberBoolean(action, dynamicObject, doj)) return;
            }
            // Range and create-org details are only derived for the main business member, not for
            // the extension or assist columns.
            if (action.equals("showbizmember")) {
                boolean leaf = isLeaf(doj, FormId, filed, leafMap);
                setMessageData(leaf, dynamicObject, doj, filed);
                if ((Boolean) this.getModel().getValue("createorg") && BgControlConstant.CREATEORG_BASEDATAS.contains(FormId)) {
                    setCreateorgNameAndNumber(dynamicObject, doj);
                }
            }

            setEntryEntityWildcardForm();

            this.getView().updateView("entryentity");
            setRangeEnable();
        }
    }

    public void setCreateorgNameAndNumber(DynamicObject dynamicObject, DynamicObject doj) {
        if (doj.containsProperty("createorg") && doj.get("createorg") != null) {
            DynamicObject createOrgDynamicObj = doj.getDynamicObject("createorg");
            dynamicObject.set("createorgname", createOrgDynamicObj.getString("name"));
            dynamicObject.set("createorgnumber", createOrgDynamicObj.getString("number"));
        }
    }

    /**
     * Returns true when the caller must stop: the record lacks a number or name, or reading it
     * failed, including a null doj. On false the number and name have been written to the column
     * set chosen by action.
     */
    public boolean failCheckAndSetNameAndNumberBoolean(String action, DynamicObject dynamicObject, DynamicObject doj) {
        try {
            if(doj.getString("number") == null || doj.getString("number").isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据没有“编码”。", "DimMemberMappingPlugin_2", "epm-eb-formplugin"));
                return true;
            }
            if(doj.getString("name") == null || doj.getString("name").isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据没有“名称”。", "DimMemberMappingPlugin_3", "epm-eb-formplugin"));
                return true;
            }
            if (action.equals("showbizmemberext")) {
                dynamicObject.set("biznumberext", doj.getString("number"));
                dynamicObject.set("showbizmemberext", doj.getString("name"));
            } else {
                if ("assistmorebussdata".equals(action)) {
                    dynamicObject.set("assistmorebussdata", doj.getString("number"));
                } else {
                    dynamicObject.set("biznumber", doj.getString("number"));
                    dynamicObject.set("showbizmember", doj.getString("name"));
                }
            }
            return false;
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("数据缺少编码或名称。", "DimMemberMappingPlugin_4", "epm-eb-formplugin"));
            return true;
        }
    }

    private void setRangeEnable() {
    }


    private String changeFormId(String formId) {
        if ("bos_org".equals(formId)) {
            return "bos_org_structure";
        } else if ("bos_adminorg".equals(formId)) {
            return "bos_adminorg_structure";
        } else {
            return formId;
        }
    }

    /**
     * A leaf member maps to itself only; a non-leaf maps to itself only when several business
     * datasets are in use, and otherwise to all its descendants excluding itself, which also flags
     * isexitnoleaf.
     */
    private void setMessageData(boolean leaf, DynamicObject dynamicObject, DynamicObject doj, List<String> filed) {
        if (leaf) {
            dynamicObject.set("range", Integer.valueOf(RangeMappingEnum.ONLY.getIndex()));
        } else {
            Object usemorebussdata = this.getModel().getValue("usemorebussdata");
            if (Boolean.TRUE.equals(usemorebussdata)) {
                dynamicObject.set("range", Integer.valueOf(RangeMappingEnum.ONLY.getIndex()));
            } else {
                dynamicObject.set("range", RangeMappingEnum.ALL_EXCLUDE.getIndex());
                this.getModel().setValue("isexitnoleaf", Boolean.valueOf(true));
            }
        }
    }

    private String getSelectFiled(List<String> levelData) {
        if (islevel) {
            String value = levelData.get(0);
            return "id,name,number," + value;
        } else {
            return "id,name,number";
        }
    }

    /**
     * The cache holds a Base64-serialised map from member id to leaf flag; a missing or unreadable
     * entry gives an empty map, so callers never get null.
     */
    private Map<Long, Boolean> getLeafMapFromCache() {
        String strLeaf = this.getPageCache().get("leafMapCache");
        Map<Long, Boolean> leafMap = null;
        if (strLeaf != null) {
            leafMap = (Map<Long, Boolean>) SerializationUtils.deSerializeFromBase64(strLeaf);
        }
        if (leafMap == null) {
            leafMap = new HashMap<>(16);
        }
        return leafMap;
    }

    private void updateLeafMapToCache(Map<Long, Boolean> leafMap) {
        if (leafMap == null) {
            leafMap = new HashMap<>(16);
        }
        this.getPageCache().put("leafMapCache", SerializationUtils.serializeToBase64(leafMap));
    }

    /**
     * Returns the ids from ids that have children. Cached answers are used first, and only
     * uncached ids are recorded back into the cache after the query.
     */
    private Set<Long> getNoLeafIds(Set<Long> ids, String formId, List<String> filed) {
        Set<Long> result = new HashSet<>(10);
        // Without a level field there is no parent column to query, so every id is treated as a
        // leaf.
        if (!islevel || ids == null || ids.isEmpty() || filed == null || filed.isEmpty()) {
            return result;
        }
        Set<Long> queryIds = new HashSet<>();
        Map<Long, Boolean> leafMap = getLeafMapFromCache();
        Boolean leaf = null;
        for (Long id : ids) {
            leaf = leafMap.get(id);
            if (leaf == null) {
                queryIds.add(id);
            } else if (!leaf) {
                result.add(id);
            }
        }
        if (!queryIds.isEmpty()) {
            String value = filed.get(0);
            QFBuilder qfBuilder = new QFBuilder();
            // The filter uses all of ids, not just queryIds; the result is a set, so cached
            // non-leaves found again are not duplicated.
            qfBuilder.add(new QFilter(value, "in", ids));
            if ("bos_org_structure".equals(formId) || "bos_adminorg_structure".equals(formId)) {
                qfBuilder.add(new QFilter("view", "=", DimMappingImportUtils.getOrgView(formId)));
                // For org structures only unfrozen rows in the form's org view count as children.
                qfBuilder.add(new QFilter("isfreeze", "=", '0'));
            }
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoLeaf", formId, value, qfBuilder.toArray(), null)) {
                while (ds.hasNext()) {
                    result.add(ds.next().getLong(value));
                }
            }
            for (Long id : queryIds) {
                // An id is a leaf when no row names it as parent; e.g. ids {1,2} with a row whose
                // parent is 1 caches 1=false and 2=true.
                leafMap.put(id, !result.contains(id));
            }
            updateLeafMapToCache(leafMap);
        }
        return result;
    }

    /**
     * A member is a non-leaf when any row of the form has it in the parent field. Each answer is
     * written to the page cache so later checks skip the query. Without level data every member is
     * a leaf.
     */
    private boolean isLeaf(DynamicObject doj, String formId, List<String> filed, Map<Long, Boolean> leafMap) {
        if (islevel) {
            if (leafMap == null) {
                leafMap = new HashMap<>(10);
            }
            Long id = null;
            if (!formId.equals("bos_org_structure") && !formId.equals("bos_adminorg_structure")) {
                id = doj.getLong("id");
            } else {
                id = doj.getLong("org.id");
            }
            if (leafMap.containsKey(id)) {
                return leafMap.get(id);
            } else {
                String value = filed.get(0);
                QFBuilder qfBuilder = new QFBuilder();
                if (!formId.equals("bos_org_structure") && !formId.equals("bos_adminorg_structure")) {
                    qfBuilder.add(new QFilter(value, "=", doj.getLong("id")));
                } else {
                    qfBuilder.add(new QFilter(value, "=", doj.getLong("org.id")));
                }
                if (QueryServiceHelper.exists(formId, qfBuilder.toArrays())) {
                    leafMap.put(id, false);
                    updateLeafMapToCache(leafMap);
                    return false;
                } else {
                    leafMap.put(id, true);
                    updateLeafMapToCache(leafMap);
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String action = e.getCallBackId();
        //清空分录确认
        if ("dim_clear_line".equals(action)) {
            // "Yes" clears the entries; any other answer puts back the value cached before the
            // change, since the field already holds the new one.
            if (e.getResultValue().equals("Yes")) {
                //确认 删除分录数据
                clearLine();
            } else {
                //取消 设置维度编码旧值
                setOldData("dimnumber");
            }
        } else if ("biz_clear_line".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                //确认 删除分录和分录扩展数据
                clearLine();
                clearValue();
            } else {
                //取消 设置基础资料
                setOldData("businessbasedata");
            }
        } else if ("biz_clearext_line".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                showdata();
                //删除分录和分录扩展分录
                clearValue();
                clearLine();
            } else {
                setUssistValue("useassistdata");
            }
        } else if ("businessbasedataext".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                //删除分录
                clearLine();
            } else {
                //设置基础资料原值
                setOldData("businessbasedataext");
            }
        } else if ("usemorebussdata".equals(action)) {
            // Confirming clears the entries after switching layout; cancelling flips the checkbox
            // back. In both cases createorg is reset, as several business datasets rule it out.
            if (e.getResultValue().equals("Yes")) {
                showMorebussdata();
                showBnussData();
                clearLine();
            } else {
                setUssistValue("usemorebussdata");
                showBnussData();
            }
            //取消勾选创建组织
            this.getModel().setValue("createorg", false);
        } else if ("usemoreassistdata".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                showdata();
                //删除分录和分录扩展分录
                clearValue();
                clearLine();
            } else {
                setUssistValue("usemoreassistdata");
            }
        } else if ("refreshBaseData_actionId".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                // 刷新基础资料
                if (CacheUtils.getBoolean(this.getPageCache(), "async")) {
                    asyncRefreshBaseData();
                } else {
                    taskRefreshBaseData();
                }
            }
        } else if ("click_confirm".equals(action)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().close();
            }
        }
    }

    /**
     * 取消 设置旧值
     */
    private void setOldData(String businessbasedataext) {
        // beginInit and endInit wrap the restore so that putting back the old value does not raise
        // propertyChanged again and reopen the same confirmation.
        this.getModel().beginInit();
        //设置旧值
        String oldData = (String) this.getPageCache().get("oldData");
        if (oldData != null) {
            this.getModel().setValue(businessbasedataext, oldData);
        }
        this.getView().updateView(businessbasedataext);
        this.getModel().endInit();
    }

    /**
     * 取反复选框的值
     */
    private void setUssistValue(String key) {
        // Toggling inside init undoes the user's click without firing propertyChanged for the
        // checkbox.
        this.getModel().beginInit();
        if (getAssistDataValue(key)) {
            this.getModel().setValue(key, false);
        } else {
            this.getModel().setValue(key, true);
        }
        this.getView().updateView(key);
        this.getModel().endInit();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
            //查询过滤器
            if ("model".equals(basedataEdit.getKey())) {
                beforeF7Select_model(e);
            }else if ("bussmodel".equals(basedataEdit.getKey())){
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bussmodel")).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                // The business model list is limited to records of the currently selected model.
                qFilterList.add(new QFilter("model", "=", getModelId()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    /**
     * 数据模型过滤器
     */
    protected void beforeF7Select_model(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propNmae = e.getProperty().getName();
        switch (propNmae) {
            case "model":
                initDimension(getSelModel());
                break;
            case "dimnumber":
                setLongumberAndNumberToPageChache(propNmae);
                setDataToPageChache(e);
                initDimMember(getDimMapping(e));
                break;
            case "businessbasedata":
                setDataToPageChache(e);
                initBizMember("businessbasedata");
                initBusinessbasedataExt();
                ChangeData[] changeSet = e.getChangeSet();
                Object newValue = changeSet[0].getNewValue();
                // Create org is offered only for data types in the create-org list or when several
                // business datasets are used; when hidden it is unchecked, which fires the
                // createorg branch and clears the names and numbers.
                if ((newValue != null && BgControlConstant.CREATEORG_BASEDATAS.contains(newValue.toString())) || getAssistDataValue("usemorebussdata")) {
                    this.getView().setVisible(true, new String[] {"createorg"});
                } else {
                    this.getView().setVisible(false, new String[] {"createorg"});
                    //隐藏创建组织时 将checkbox取消勾选并触发checkbox事件 清空创建组织的名称和编码。
                    this.getModel().setValue("createorg", false);
                }
                // 任意基础资料下，是否跨组织引用只能为false
                this.getView().setEnable(false, new String[] {"forforeign"});
                // Cross-org reference is forced to false whenever the business data changes.
                this.getModel().setValue("forforeign", false);
                break;
            case "useassistdata":
                initBizMember("useassistdata");
                break;
            case "usemoreassistdata":
                initBizMember("usemoreassistdata");
                break;
            case "assistmorebussdata":
                checkAssistMoreBussData("assistmorebussdata");
                setAssistDataValue(e);
                break;
            case "businessbasedataext":
                setDataToPageChache(e);
                initBizMember("businessbasedataext");
                showTips();
                break;
            case "usemorebussdata":
                setDataToPageChache(e);
                initBizMember("usemorebussdata");
                showBnussData();
                //多业务基础资料启用后创建组织必为false
                this.getModel().setValue("createorg", false);
                this.getView().setEnable(false, new String[] {"forforeign"});
                this.getModel().setValue("forforeign", false);
                break;
            case "morebussdata":
                checkAssistMoreBussData("morebussdata");
                setDataToPageChache(e);
                setbussdatavalue();
                break;
            case "bussmodel":
                setValueNull();
                initDimension(getSelModel());
                break;
            case "bushowdimmember":
            case "showdimmember":
            case "showbizmemberext":
            case "showbizmember":
                setNumberAndIdNull(propNmae, e);
                if ("showbizmember".equals(propNmae)) {
                    this.getView().updateView("entryentity");
                }
                break;
            case "createorg":
                // cache 重设了新值
                if (this.getPageCache().get("resetCreateOrgCache") != null) {
                    this.getPageCache().remove("resetCreateOrgCache");
                    return;
                }
                ChangeData changeData = e.getChangeSet()[0];
                Boolean createOrg = (Boolean) changeData.getNewValue();
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                // 是否更新分录
                if (createOrg) {
                    // Set可去重
                    Map<String, Set<Long>> bizIds = new HashMap<>();
                    // 多业务基础资料启用：遍历分录
                    if (getAssistDataValue("usemorebussdata")) {
                        int count = this.getModel().getEntryRowCount("entryentity");
                        for (int i = 0; i < count; i++) {
                            addToBizIds(bizIds, i);
                        }
                    } else {
                        Object bizBaseData = this.getModel().getValue("businessbasedata");
                        // A true return from addToBizIdsByBizBaseData ends the handler before the
                        // grid and field states below are updated.
                        if (bizBaseData == null || addToBizIdsByBizBaseData(createOrg, bizIds, (String)bizBaseData)) return;
                    }

                    Map<String, Map<Long, DynamicObject>> bizBaseDatas = new HashMap<>(bizIds.size());
                    addToBizBaseDatas(bizIds, bizBaseDatas);
                    if (!bizBaseDatas.isEmpty()) {
                        updateCreateorgNameAndNumber(bizBaseDatas);
                    }

                    this.getView().updateView("entryentity");
                } else {
                    // 取消勾选
                    for (int i = 0; i < rowCount; i ++) {
                        setRowCreateorgNameAndNumber(i);
                    }
                    this.getView().updateView("entryentity");
                }
                this.getView().setVisible(createOrg,new String[] {"createorgname", "createorgnumber"});
                this.getView().setEnable(createOrg,new String[] {"forforeign"});
                // Cross-org reference needs create org, so it is enabled only while create org is
                // checked and is cleared otherwise.
                if (!createOrg) {
                    this.getModel().setValue("forforeign", false);
                }
                setRangeEnable();
                this.getView().updateView("entryentity");
                break;
        }
    }
}
