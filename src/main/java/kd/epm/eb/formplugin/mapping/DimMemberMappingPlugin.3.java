package kd.epm.eb.formplugin.mapping;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维度成员映射插件
 */
public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,ClickListener,BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {

    public void updateCreateorgNameAndNumber(Map<String, Map<Long, DynamicObject>> bizBaseDatas) {
        int count = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
            String baseDataType = getAssistDataValue("usemorebussdata") ? entryRowEntity.getString("morebussdata") : (String)getModel().getValue("businessbasedata");
            // The data type comes from the row's own morebussdata when usemorebussdata is on,
            // otherwise from the header businessbasedata. A row is filled only if its bizmember is
            // a non-zero id found in the loaded map for that type. Other rows keep their current
            // createorg name and number.
            if (StringUtils.isNotEmpty(baseDataType) && entryRowEntity.get("bizmember") != null && entryRowEntity.getLong("bizmember") != 0 && bizBaseDatas.containsKey(baseDataType)  && bizBaseDatas.get(baseDataType) != null && bizBaseDatas.get(baseDataType).containsKey(entryRowEntity.getLong("bizmember"))) {
                DynamicObject dynamicObject = bizBaseDatas.get(baseDataType).get(entryRowEntity.getLong("bizmember"));
                if (dynamicObject != null && dynamicObject.containsProperty("createorg")) {
                    DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
                    if (createorg != null) {
                        entryRowEntity.set("createorgname", createorg.getString("name"));
                        entryRowEntity.set("createorgnumber", createorg.getString("number"));
                    }
                }
            }
        }
    }

    public void addToBizBaseDatas(Map<String, Set<Long>> bizIds, Map<String, Map<Long, DynamicObject>> bizBaseDatas) {
        for (Map.Entry<String, Set<Long>> entry : bizIds.entrySet()) {
            String baseData = entry.getKey();
            Set<Long> memberbizIds = entry.getValue();
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(baseData, "createorg", new QFilter[]{new QFilter("id", "in", memberbizIds)});
            // If two loaded objects share an id, the merge function keeps the later one, so toMap
            // never throws on duplicate keys. Each result holds only the ids the cache returned,
            // so ids that were not found are simply absent.
            Map<Long, DynamicObject> ids = dynamicObjectMap.values().stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
            // An earlier map for the same base data key is replaced, not merged.
            bizBaseDatas.put(baseData, ids);
        }
    }

    /**
     * Returns true when the caller should stop: either the base data type has no create-org
     * support, or a row uses a wildcard. Returns false only after the ids have been put into
     * bizIds.
     */
    public boolean addToBizIdsByBizBaseData(Boolean createOrg, Map<String, Set<Long>> bizIds, String bizBaseData) {
        if (!BgControlConstant.CREATEORG_BASEDATAS.contains(bizBaseData)) {
            return true;
        }
        //校验是否含有通配符
        int count = getModel().getEntryRowCount("entryentity");
        // Sized to the row count, because each row adds at most one id.
        Set<Long> baseDataIds = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
            // Null and zero bizmember values are skipped, so the set holds only real ids.
            if (entryRowEntity.get("bizmember") != null && entryRowEntity.getLong("bizmember") != 0) {
                baseDataIds.add(entryRowEntity.getLong("bizmember"));
            }
            // A "%" in biznumber marks a wildcard row. A create-org match is per member id, so
            // wildcard rows block enabling createorg.
            if (StringUtils.isNotEmpty(entryRowEntity.getString("biznumber")) && entryRowEntity.getString("biznumber").contains("%")) {
                getView().showTipNotification(ResManager.loadResFormat("第%1$s行业务基础资料有开启通配符，开启“创建组织”请先取消通配符。", "DimMemberMappingPlugin_77", "epm-eb-formplugin", i + 1));
                // The flag lets the createorg change handler tell that the following setValue is
                // this revert and not a user edit.
                getPageCache().put("resetCreateOrgCache", "1");
                // Sets createorg to the opposite of the incoming value, which reverts the user's
                // change. The loop stops at the first wildcard row, so only that row is reported.
                getModel().setValue("createorg", !createOrg);
                return true;
            }
        }
        bizIds.put(bizBaseData, baseDataIds);
        return false;
    }

    /**
     * Per-row variant for multi base data mode. The row's morebussdata chooses the bucket, and
     * rows whose type has no create-org support add nothing.
     */
    public void addToBizIds(Map<String, Set<Long>> bizIds, int i) {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
        String moreBaseData = entryRowEntity.getString("morebussdata");
        if (!BgControlConstant.CREATEORG_BASEDATAS.contains(moreBaseData)) {
            return;
        }
        if (StringUtils.isNotEmpty(moreBaseData)) {
            if (!bizIds.containsKey(moreBaseData)) {
                bizIds.put(moreBaseData, new HashSet<>());
            }
            Set<Long> baseDataIds = bizIds.get(moreBaseData);
            // The id is added even if bizmember is empty, so the set can contain 0.
            baseDataIds.add(entryRowEntity.getLong("bizmember"));
        }
    }

    /**
     * Clears only the two display fields. bizmember is left as it is.
     */
    public void setRowCreateorgNameAndNumber(int i) {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
        entryRowEntity.set("createorgname", null);
        entryRowEntity.set("createorgnumber", null);
    }

    private void setAssistDataValue(PropertyChangedArgs e) {

        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();

        // When the call comes from a property change, the changed rows replace the grid selection.
        if (e != null && e.getChangeSet() != null) {
            selectRows = new int[e.getChangeSet().length];
            for (int i = 0; i < e.getChangeSet().length; i++) {
                selectRows[i] = e.getChangeSet()[i].getRowIndex();
            }
        }
        if (selectRows.length < 1) {
            return;
        }
        // Only the first affected row is cleared, even when several rows changed.
        getModel().setValue("showbizmemberext", null, selectRows[0]);
        getModel().setValue("biznumberext", null, selectRows[0]);
        getModel().setValue("bizmemberext", null, selectRows[0]);
    }

    private void checkAssistNumber(String key, String indexStr) {
        // indexStr must be a decimal row index, otherwise parseInt throws NumberFormatException.
        int index = Integer.parseInt(indexStr);
        String bizMemberRangeExtKey = null;
        Object bizNumberObj = getModel().getValue("biznumber", index);
        Object bizNumberExtObj = getModel().getValue("biznumberext", index);

        // The check runs only when the edited row has both biznumber and biznumberext.
        if (bizNumberObj != null && bizNumberExtObj != null) {
            DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
            // 记录已出现的组合键及其所在行，再次出现即为重复
            Map<String, Integer> bizMemberRangeExtMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(entrys)) {
                return;
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String bizNumber = entry.getString("biznumber");
                String range = entry.getString("range");
                String bizNumberExt = entry.getString("biznumberext");

                // Rows missing either number take no part in duplicate detection.
                if (!StringUtils.isNotEmpty(bizNumber) || !StringUtils.isNotEmpty(bizNumberExt)) {
                    continue;
                }
                String baseDataType;
                if (getAssistDataValue("usemorebussdata")) {
                    baseDataType = entry.getString("morebussdata");
                }else {
                    baseDataType = (String)getModel().getValue("businessbasedata");
                }
                if ((Boolean)getModel().getValue("createorg")) {
                    // With createorg on, uniqueness is by member id plus create-org number, so the
                    // same number under different orgs is allowed. The parts are joined with no
                    // separator.
                    bizMemberRangeExtKey = entry.getString("bizmember") + entry.getString("createorgnumber") + range + bizNumberExt;
                }else {
                    bizMemberRangeExtKey = bizNumber + range + bizNumberExt;
                }
                // Each duplicate is reported against the first row that had the key, because later
                // duplicates never overwrite the stored index.
                if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)) {
                    int rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey);
                    if ((Boolean)getModel().getValue("createorg")) {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料ID+范围+创建组织编码+辅助业务基础资料重复，同一业务基础资料ID+范围+创建组织编码+辅助业务基础资料不允许映射多个维度成员。", "DimMemberMappingPlugin_72", "epm-eb-formplugin", i + 1, rowIndex + 1));
                    }else {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料编码+范围+辅助业务基础资料重复，同一业务基础资料编码+范围+辅助业务基础资料不允许映射多个维度成员。", "DimMemberMappingPlugin_71", "epm-eb-formplugin", i + 1, rowIndex + 1));
                    }
                    //缓存需要清空的分录行
                    getPageCache().put("clearEntryRow", IDUtils.toString(index));

                    // bizMemberExt相关
                    if ("showbizmemberext".equals(key)) {
                        // The edited field and its number are cleared on the edited row, not on
                        // the duplicate row i.
                        getModel().setValue(key, null, index);
                        getModel().setValue("biznumberext", null, index);
                    }
                    // bizMember相关
                    else if ("showbizmember".equals(key)) {
                        getModel().setValue(key, null, index);
                        getModel().setValue("biznumber", null, index);
                        getModel().setValue("range", null, index);
                    }
                }else {
                    bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
                }
            }
        }
    }

    private void checkAssistMoreBussData(String key) {

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int i = 0;
        // With no selection the check falls back to row 0.
        if (selectRows.length != 0) {
            i = selectRows[0];
        }

        if ("assistmorebussdata".equals(key)) {
            Object assistData = getModel().getValue("assistmorebussdata", i);
            if (assistData != null) {
                Object bizBaseData = getModel().getValue("businessbasedata");
                Object moreBussData = getModel().getValue("morebussdata", i);
                // In single base data mode the assist type is compared with the header type. In
                // multi mode it is compared with the row's morebussdata.
                if (bizBaseData != null && !this.getAssistDataValue("usemorebussdata")) {
                    if (StringUtils.equals(bizBaseData.toString(), assistData.toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与业务基础资料一致。", "DimMemberMappingPlugin_56", "epm-eb-formplugin", new Object[0]));
                        getModel().setValue("assistmorebussdata", null, i);
                    }
                } else if (moreBussData != null && StringUtils.equals(assistData.toString(), moreBussData.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    getModel().setValue("assistmorebussdata", null, i);
                }
            }
        } else if ("morebussdata".equals(key)) {
            Object moreBussData = getModel().getValue("morebussdata", i);
            if (moreBussData != null) {
                // The row type is compared with the header assist type and then with the row
                // assist type. Either match clears it.
                if (getModel().getValue("businessbasedataext") != null && moreBussData.equals(getModel().getValue("businessbasedataext"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    getModel().setValue("morebussdata", null, i);
                }

                Object assistData = getModel().getValue("assistmorebussdata", i);
                if (assistData != null && StringUtils.equals(moreBussData.toString(), assistData.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    getModel().setValue("morebussdata", null, i);
                }
            }
        }
    }

    private void setNumberAndIdNull(String key, PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Expects a non-empty change set, and only the first change is read.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        String newValue_s = "";
        String oldValue_s = "";
        if (newValue != null) {
            newValue_s = newValue.toString();
        }

        if (oldValue != null) {
            oldValue_s = oldValue.toString();
        }
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        int index = 0;
        // Clears dependents only when the value goes from empty to set or from set to empty.
        // Changing one non-empty value to another keeps the ids.
        if ((newValue_s.isEmpty() && !oldValue_s.isEmpty()) || (!newValue_s.isEmpty() && oldValue_s.isEmpty())) {
            if ("bushowdimmember".equals(key)) {
                getModel().setValue("budimmember", null);
                getModel().setValue("budimmemnumber", null);
            } else if ("showdimmember".equals(key)) {
                getModel().setValue("dimmember", null);
                getModel().setValue("dimmemnumber", null);
            } else if ("showbizmemberext".equals(key)) {
                if(selectRows.length > 0){
                    index = selectRows[0];
                    getModel().setValue("biznumberext", null, index);
                    getModel().setValue("bizmemberext", null, index);
                }else if (StringUtils.isNotEmpty(getPageCache().get("clearEntryRow"))) {
                    index = Integer.parseInt(getPageCache().get("clearEntryRow"));
                    getModel().setValue("biznumberext", null, index);
                    getModel().setValue("bizmemberext", null, index);
                }else {
                    getModel().setValue("biznumberext", null);
                    getModel().setValue("bizmemberext", null);
                }
            } else if ("showbizmember".equals(key)) {
                if(selectRows.length > 0){
                    index = selectRows[0];
                    getModel().setValue("biznumber", null, index);
                    getModel().setValue("bizmember", null, index);
                    getModel().setValue("range", null, index);
                }else if (StringUtils.isNotEmpty(getPageCache().get("clearEntryRow"))) {
                    index = Integer.parseInt(getPageCache().get("clearEntryRow"));
                    getModel().setValue("biznumber", null, index);
                    getModel().setValue("bizmember", null, index);
                    getModel().setValue("range", null, index);
                }else {
                    getModel().setValue("biznumber", null);
                    getModel().setValue("bizmember", null);
                    getModel().setValue("range", null);
                }
                // range was just cleared, so its enabled state is refreshed.
                setRangeEnable();
            }
        }
    }

    private void setValueNull() {

        getModel().setValue("dimnumber", null);
        // Changing the dimension drops every mapping row, because those rows refer to members of
        // the old dimension.
        getModel().deleteEntryData("entryentity");

    }

    private void setbussdatavalue() {

        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        // Expects at least one selected row, because selectRows[0] is read with no length check.
        getModel().setValue("showbizmember", null, selectRows[0]);
        getModel().setValue("biznumber", null, selectRows[0]);
        getModel().setValue("bizmember", null, selectRows[0]);

    }

    private void showMorebussdata() {
        Object value = getModel().getValue("usemorebussdata");
        if (value != null) {
            if ((Boolean)value) {
                this.getView().setVisible(true, new String[]{"morebussdata"});
                this.getView().setVisible(false, new String[]{"businessbasedata"});
                initBusinessbasedata("morebussdata");
            } else {
                this.getView().setVisible(false, new String[]{"morebussdata"});
                this.getView().setVisible(true, new String[]{"businessbasedata"});
                // Leaving multi mode resets the header type to an empty string.
                getModel().setValue("businessbasedata", "");
            }
        }
    }

    private void setLongumberAndNumberToPageChache(String propNmae) {

    }

    private void setDataToPageChache(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only a non-null old value from the first change is cached. A null old value leaves any
        // earlier oldData in place.
        if (changeSet != null && changeSet[0].getOldValue() != null) {
            this.getPageCache().put("oldData", changeSet[0].getOldValue().toString());
        }
    }

    private void showTips() {
        Object value = getModel().getValue("businessbasedata");
        Object valueExt = getModel().getValue("businessbasedataext");
        // An assist type without a business type is rejected and cleared, except in multi base
        // data mode.
        if (value == null && valueExt != null && !useMorebussData()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_36", "epm-eb-formplugin", new Object[0]));
            getModel().setValue("businessbasedataext", null);
        }
        // The assist member columns stay visible while an assist type is set or assist data is
        // enabled.
        if (valueExt == null && !getAssistDataValue("useassistdata")) {
            this.getView().setVisible(false, new String[]{"showbizmemberext", "biznumberext"});
        } else {
            this.getView().setVisible(true,new String[]{"showbizmemberext", "biznumberext"});
        }
    }

    private void clearValue() {

        this.getModel().setValue("businessbasedataext", null);
    }

    private void showdata() {

        //如果启用辅助业务基础资料
        if (getAssistDataValue("useassistdata") && getAssistDataValue("usemoreassistdata")) {
            this.getView().setVisible(true, new String[]{"usemoreassistdata", "assistmorebussdata"
                    , "showbizmemberext", "biznumberext"});
            this.getView().setVisible(false, new String[]{"businessbasedataext"});
        } else if (getAssistDataValue("useassistdata") && !getAssistDataValue("usemoreassistdata")) {
            this.getView().setVisible(true, new String[]{"usemoreassistdata", "businessbasedataext"
                    , "showbizmemberext", "biznumberext"});
            this.getView().setVisible(false, new String[]{"assistmorebussdata"});
        } else {
            this.getView().setVisible(false, new String[]{"usemoreassistdata", "assistmorebussdata"
                    , "businessbasedataext", "showbizmemberext", "biznumberext"});
        }

    }
}
