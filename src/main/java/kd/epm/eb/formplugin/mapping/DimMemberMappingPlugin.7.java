package kd.epm.eb.formplugin.mapping;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, EntryGridBindDataListener,
    IViewPluginAsyncTask {

    private boolean islevel;


    /**
     * 检查通配符是否与其他行存在包含关系，存在时提示并返回false
     */
    private boolean checkWildCardContains(boolean isExt, boolean result,
            Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys, int i,
            DimMappingImportUtils.ItemMappingWildcard card, String type) {
        if (card == null) {
            return result;
        }
        // checkWildcard returns the row whose wildcard overlaps this one, or null when there is no
        // overlap. Row numbers in the message are shown starting from 1.
        DimMappingImportUtils.ItemMappingWildcard cross = card.checkWildcard(isExt, wildcardKeys);
        if (cross != null) {
            result = false;
            this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的%3有包含关系，不允许同时设置通配符。", "DimMemberMappingPlugin_61", "epm-eb-formplugin",
                    new Object[]{Integer.valueOf(i + 1), Integer.valueOf(cross.rowIndex + 1), type}));
        }
        return result;
    }


    private void openReigstBaseDataListPage() {
        ListShowParameter param = new ListShowParameter();
        XKMerge.setMainNewTabPage(this.getView(), param, getBizAppId());
        param.setBillFormId("eb_registmappingbill");
        param.setCloseCallBack(new CloseCallBack(this, "basedatafield"));
        this.getView().showForm(param);
    }


    /**
     * 初始化时存入一些特殊基础资料
     */
    private Map<Object,Object> addInitMap(){
        Map<Object,Object> initMap = new HashMap<Object, Object>(16);
        initMap.put("bos_org", ResManager.loadKDString("业务单元", "DimMemberMappingPlugin_19", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_accountview", ResManager.loadKDString("会计科目", "DimMemberMappingPlugin_20", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_supplier", ResManager.loadKDString("供应商", "DimMemberMappingPlugin_21", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_customer", ResManager.loadKDString("客户", "DimMemberMappingPlugin_22", "epm-eb-formplugin", new Object[0]));
        initMap.put("pa_microenterprisedf", ResManager.loadKDString("小微定义", "DimMemberMappingPlugin_23", "epm-eb-formplugin", new Object[0]));
        initMap.put("er_expenseitemedit", ResManager.loadKDString("费用项目", "DimMemberMappingPlugin_24", "epm-eb-formplugin", new Object[0]));
        initMap.put("bos_org_biz", ResManager.loadKDString("组织业务职能", "DimMemberMappingPlugin_25", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_project", ResManager.loadKDString("项目", "DimMemberMappingPlugin_26", "epm-eb-formplugin", new Object[0]));
        return initMap;
    }

    /**
     * 首次添加初始化数据
     */
    private void firstAddPreset(){
        //不存在业务单元时，添加几个
        if (!QueryServiceHelper.exists("eb_registmappingbill", new QFilter[]{new QFilter("BASEDATAFIELD", "=", "bos_org")})){
            Map<Object,Object> objectObjectMap = addInitMap();
            int i = 0;
            DynamicObject[] dynamicObjects = new DynamicObject[objectObjectMap.size()];
            for (Map.Entry<Object,Object> entry : objectObjectMap.entrySet()){
                Object o = entry.getKey();
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
                dynamicObject.set("basedatafield",o);
                dynamicObject.set("basename",entry.getValue());
                dynamicObjects[i] = dynamicObject;
                i++;
            }

            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(dynamicObjects);
                    writeLog(new MultiLangEnumBridge("保存", "DimMemberMappingPlugin_27", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("保存成功", "DimMemberMappingPlugin_28", "epm-eb-formplugin"));
                } catch (Exception e) {
                    // Marking rollback makes sure that none of the preset rows stay saved when the
                    // batch save fails, and the error is passed back to the user.
                    tx.markRollback();
                    writeLog(new MultiLangEnumBridge("保存", "DimMemberMappingPlugin_27", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("保存失败", "DimMemberMappingPlugin_29", "epm-eb-formplugin"));
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }


    public void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        OperationLogUtil.log(this.getBizAppId(), getBizEntityNumber(), null, null, opName, opDescription, null);
    }

    /**
     * 模型添加控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Replaces the model field's control so that fuzzy search also matches on reporttype and
        // opens F7 and search events through this plugin.
        if (key.equals("model")) {
            BasedataEdit b = new BasedataEdit() {
                @Override
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();
                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    String reportType = "reporttype";
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "DimMemberMappingPlugin_30", "epm-eb-formplugin", new Object[0]), 100.0F);
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "DimMemberMappingPlugin_31", "epm-eb-formplugin", new Object[0]), 100.0F);
                    }
                    ParameterHelper.addItem(setting, reportType, ResManager.loadKDString("应用类型", "DimMemberMappingPlugin_32", "epm-eb-formplugin", new Object[0]), 100.0F);
                    return setting;
                }
            };
            b.setFieldKey(key);
            b.setKey(key);
            b.setDisplayProp("name");
            b.setView(this.getView());
            b.setModel(this.getModel());

            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    /**
     *判断是不是树形结构，是则把上级字段名加入filed
     */
    public boolean isLevelData(String form, List<String> filed) {
        if (StringUtils.isEmpty(form)) { return false; }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(form);
        IDataEntityProperty parent =
            (IDataEntityProperty) dynamicObject.getDynamicObjectType().getProperties().get("parent");
        IDataEntityProperty parentid =
            (IDataEntityProperty) dynamicObject.getDynamicObjectType().getProperties().get("parentid");
        // A type counts as a tree when "parent" or "parentid" has a non-empty alias. "parent" wins
        // when both exist, and only one field name is added to filed.
        if (parent != null && !parent.getAlias().isEmpty() || (parentid != null && !parentid.getAlias().isEmpty())) {
            if (parent != null) {
                filed.add("parent");
            } else if (parentid != null) {
                filed.add("parentid");
            }
            return true;
        }
        return false;
    }


    public void handleData(BasedataFuzzySearchEvent searchEvent){
        List<Object> queryData = searchEvent.getQueryData();
        if (queryData!=null&&queryData.size()>0) {
            for (int i = 0; i < queryData.size(); i++) {
                // Each fuzzy-search row holds the report type at index 3. It is removed and a
                // display label is appended at the end, so the label becomes the last column and
                // the columns after index 3 shift left by one.
                List<String> list = (ArrayList) queryData.get(i);
                String reporttype = list.get(3);
                list.remove(3);
                // Report type "4" is shown as expense budget, and every other value as budget
                // system.
                if ("4".equals(reporttype)) {
                    list.add(ResManager.loadKDString("费用预算", "DimMemberMappingPlugin_33", "epm-eb-formplugin", new Object[0]));
                } else {
                    list.add(ResManager.loadKDString("预算体系", "DimMemberMappingPlugin_34", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }


    /**
     * 按模型的应用类型设置业务模型字段和模型字段的可见性
     */
    private void setDTAndATVisible() {
        DynamicObject model = ModelUtils.getModel(getModelId());
        String reportType = model.getString("reporttype");
        // For BGMD models only bussmodel is shown. For other types "model" keeps whatever
        // visibility it already had.
        if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
            this.getView().setVisible(true, "bussmodel");
            this.getView().setVisible(false, "model");
        } else {
            this.getView().setVisible(false, "bussmodel");
        }
    }


    /**
     * 同步基础资料编码、名称、组织信息
     *
     * @return 失败数据
     */
    private List<String> sysncBaseDataInfo() {
        // Each row describes one member side: [0] "1" when the side is synced at all, [1] "1" when
        // one base-data type is picked for the whole form (arr[2]) and "0" when each row names its
        // own type (arr[3]), then the member id, number and display-name field keys. The business
        // side is always synced; the assist side only when useassistdata is on.
        String[][] arrs ={
            {"1", getAssistDataValue("usemorebussdata") ? "0" : "1", "businessbasedata", "morebussdata", "bizmember", "biznumber", "showbizmember"},
            {getAssistDataValue("useassistdata") ? "1" : "0", getAssistDataValue("usemoreassistdata") ? "0" : "1", "businessbasedataext", "assistmorebussdata", "bizmemberext", "biznumberext",
                "showbizmemberext"}
        };
        List<String> failedNumbers = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int count = this.getModel().getEntryRowCount("entryentity");
        for (String[] arr: arrs) {
            // 判断是否需要根据基础资料ID获取编码、名称
            if ("1".equals(arr[0])) {
                Map<String, Map<Long, DynamicObject>> baseDatas = new HashMap<>(entryEntity.size());
                if ("1".equals(arr[1])) {
                    Object bizBaseData = getModel().getValue(arr[2]);
                    if (bizBaseData == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择基础资料类别。", "DimMemberMappingPlugin_37", "epm-eb-formplugin", new Object[0]));
                        // Returning null rather than an empty list lets callers tell "no type
                        // selected, nothing checked" apart from "checked, nothing failed".
                        return null;
                    }
                    // 获取基础资料ID
                    Set<Long> baseDataIds = entryEntity.stream().map(k -> k.getLong(arr[4])).collect(Collectors.toSet());
                    // 加载数据库中的基础资料
                    DynamicObject[] baseDataMembers = BusinessDataServiceHelper.load(baseDataIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType((String) bizBaseData));
                    // toMap throws on duplicate keys. Ids come from a set, so each id is loaded at
                    // most once.
                    Map<Long, DynamicObject> baseDataMapping = Arrays.stream(baseDataMembers).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    // 存入基础资料编码和资料
                    baseDatas.put((String) bizBaseData, baseDataMapping);
                } else {
                    // 根据各维度获取基础资料实体编码
                    entryEntity.stream().filter(k -> !StringUtils.isEmpty(k.getString(arr[3]))).distinct().forEach(k -> {
                        // 获取基础资料编码
                        String entityNumber = k.getString(arr[3]);
                        // 不存在编码的和名称的则不适用基础资料
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                        // Types without both a number and a name property get no map entry, so all
                        // their rows fall into the failed branch below.
                        if (dataEntityType.getProperty("number") == null || (dataEntityType.getProperty("name") == null)) { return; }
                        // 根据维度获取MemID
                        Set<Long> memberIds = entryEntity.stream().filter(l -> entityNumber.equals(l.getString(arr[3])) && l.getLong(arr[4]) != 0).map(l -> l.getLong(arr[4]))
                            .collect(Collectors.toSet());

                        String fields = "id,number,name";
                        // The org fields are read only for types listed in CREATEORG_BASEDATAS.
                        // Requesting createorg on other types would ask for a field they may not
                        // have.
                        if (BgControlConstant.CREATEORG_BASEDATAS.contains(entityNumber)){
                            fields += ",createorg";
                        }

                        // 根据基础资料编码获取维度成员
                        DynamicObject[] baseDataLists = BusinessDataServiceHelper.load(entityNumber,fields, new QFilter[] {new QFilter("id", "in", memberIds.toArray())});
                        Map<Long, DynamicObject> ids = Arrays.stream(baseDataLists).collect(Collectors.toMap(n -> n.getLong("id"), v -> v));
                        baseDatas.put(entityNumber, ids);
                    });
                }

                for (int i = 0; i < count; i++) {
                    // bizId is unboxed for the comparison with 0, so a row whose member field
                    // holds null throws here instead of being counted as failed.
                    Long bizId = (Long) getModel().getValue(arr[4], i);
                    String entityNumber = "1".equals(arr[1]) ? (String) getModel().getValue(arr[2]) : (String) this.getModel().getValue(arr[3], i);
                    // Rows with no base-data type or an id of 0 cannot be looked up, so their
                    // current number, if not blank, is reported as failed and the row is left
                    // unchanged.
                    if (StringUtils.isEmpty(entityNumber) || bizId == 0) {
                        if (getModel().getValue(arr[5], i) != null && !"".equals(getModel().getValue(arr[5], i))) {
                            failedNumbers.add((String) getModel().getValue(arr[5], i));
                        }
                        continue;
                    } else if (baseDatas.containsKey(entityNumber) && baseDatas.get(entityNumber) != null && baseDatas.get(entityNumber).containsKey(bizId)
                        && baseDatas.get(entityNumber).get(bizId) != null) {
                        DynamicObject baseDatadynamic = baseDatas.get(entityNumber).get(bizId);
                        String updateNumber = baseDatadynamic.getString("number");
                        // 编码不为空时更新成员编码，保留通配符
                        if (!StringUtils.isEmpty(updateNumber)) {
                            // A number that held "%" is rewritten as the new number plus one
                            // trailing "%", so a wildcard row stays a wildcard. For example
                            // "1001%" whose member now has number "2001" becomes "2001%". Any
                            // other text around the "%" is dropped.
                            if (((String) getModel().getValue(arr[5], i)).contains("%")) {
                                getModel().setValue(arr[5], updateNumber + "%", i);
                            } else {
                                getModel().setValue(arr[5], updateNumber, i);
                            }
                        }
                        getModel().setValue(arr[6], baseDatadynamic.getString("name"), i);

                        //更新业务组织信息
                        if ("biznumber".equals(arr[5]) && BgControlConstant.CREATEORG_BASEDATAS.contains(entityNumber) && baseDatadynamic != null){
                            try {
                                DynamicObject createorg = baseDatadynamic.getDynamicObject("createorg");
                                getModel().setValue("createorgname", createorg.getString("name"), i);
                                getModel().setValue("createorgnumber", createorg.getString("number"), i);
                            }catch (Exception e){
                                loggerv.error("update-member-error",e);
                            }

                        }


                    } else {
                        // Rows whose id is no longer found in the loaded base data are reported as
                        // failed, unlike the empty-id branch above, which also skips empty
                        // strings.
                        if (getModel().getValue(arr[5], i) != null) {
                            failedNumbers.add((String) getModel().getValue(arr[5], i));
                        }
                        continue;
                    }
                }
            }
        }
        return failedNumbers;
    }

    private Long getBussModelId() {
        Object bussmodel = this.getModel().getValue("bussmodel");
        // 0 means that no business model is selected.
        if (bussmodel != null) { return ((DynamicObject) bussmodel).getLong("id"); }
        return 0L;
    }

    public String getBizCtrlRangeKey() {
        return "bussmodel";
    }

    public boolean triggerPropChange() {
        return true;
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        List<RowDataEntity> rowDataEntityList = entryGridBindDataEvent.getRows();
        if (CollectionUtils.isEmpty(rowDataEntityList)){
            return;
        }
        List<CellStyle> cellStyleList = new ArrayList<>(rowDataEntityList.size() * 2 );
        Map<Integer, Long> indexAndBizMemberIdLongMap = Maps.newHashMapWithExpectedSize(10);
        boolean useMoreBussDataBoolean = this.useMorebussData();
        for (RowDataEntity row : rowDataEntityList){
            DynamicObject dynamicObject = row.getDataEntity();
            fillInCellStyleList(cellStyleList, dynamicObject, row.getRowIndex());
            if (!useMoreBussDataBoolean){
                Long bizMemberIdLong = ObjUtils.getLong(dynamicObject.get("bizmember"));
                String bizMemberNumberString = dynamicObject.getString("biznumber");
                // Rows whose number ends with "%" are wildcard rows. They are left out of the leaf
                // check, so their range field stays disabled.
                boolean wildcardBoolean = StringUtils.isNotEmpty(bizMemberNumberString) && bizMemberNumberString.endsWith("%");
                if (!wildcardBoolean && ObjUtils.notNullOrZero(bizMemberIdLong)){
                    indexAndBizMemberIdLongMap.put(row.getRowIndex(), bizMemberIdLong);
                }
            }
        }

        Set<Long> noLeafBizMemberIdLongSet = Collections.emptySet();
        if (!useMoreBussDataBoolean){
            String formIdString = ObjUtils.getString(this.getModel().getValue("businessbasedata"));
            formIdString = changeFormId(formIdString);
            List<String> filedStringList = new ArrayList<>(16);
            // This is recomputed on every bind, and the field then reflects the type currently
            // selected.
            islevel = isLevelData(formIdString, filedStringList);
            if (!indexAndBizMemberIdLongMap.isEmpty()){
                noLeafBizMemberIdLongSet = getNoLeafIds(new HashSet<>(indexAndBizMemberIdLongMap.values()), formIdString, filedStringList);
            }
        }
        updateCellStyle(cellStyleList);
        // 仅非叶子成员可编辑范围
        if (!useMoreBussDataBoolean && !CollectionUtils.isEmpty(noLeafBizMemberIdLongSet)){
            for (RowDataEntity row : rowDataEntityList){
                Long bizMemberIdLong = indexAndBizMemberIdLongMap.get(row.getRowIndex());
                if (ObjUtils.notNullOrZero(bizMemberIdLong) && noLeafBizMemberIdLongSet.contains(bizMemberIdLong)){
                    this.getView().setEnable(true, row.getRowIndex(), new String[]{"range"});
                }else {
                    this.getView().setEnable(false, row.getRowIndex(), new String[]{"range"});
                }
            }
        }else {
            for (RowDataEntity row : rowDataEntityList){
                this.getView().setEnable(false, row.getRowIndex(), new String[]{"range"});
            }
        }
    }
}
