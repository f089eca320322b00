/*
 * Renames budget organization members so that they match enabled source organizations with the
 * same number. The source is administrative organizations, business units or cost centers, chosen
 * by updateType. beforeAction asks the user to confirm and hands the plugin a callback id for that
 * source. doAction loads the source rows, builds a number-to-name map, and rewrites the names of
 * member tree records and view members that differ, then writes an operation log with the count.
 * afterAction refreshes the manager form, updates the dimension version, and reads the size field
 * that doAction set to choose its message.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Because verifyPerm returns false, the member-level permission checks inherited from
 * MemberPermAction are skipped and only the base pre-checks run.
 */
public class MemberNameUpAction extends MemberPermAction {

    public MemberNameUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    public MemberNameUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo, String updateType) {
        // This constructor must be used before beforeAction or doAction run, because both switch
        // on updateType and a switch on a null String throws NullPointerException.
        this(view, plugin, dataModel, pageCache, dimInfo);
        this.updateType = updateType;
    }

    /**
     * Returning false makes MemberPermAction.beforeAction return right after its isBeforeAction
     * check, so no member id, view lookup or manager permission check applies to this bulk rename.
     */
    @Override
    protected boolean verifyPerm() {
        return false;
    }

    @Override
    public boolean isCallBack() {
        return true;
    }

    /**
     * Holds the button key that selects the source: "btn_adminorg", "btn_busorg" or "btn_costorg".
     */
    private String updateType = null;

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (!this.isBeforeAction()) {
            return;
        }

        String description;
        ConfirmCallBackListener callBackListener;
        // Each known key picks a prompt and a callback id for the plugin; any other key returns
        // here with no dialog shown.
        switch (this.updateType) {
            case "btn_adminorg":
                description = ResManager.loadKDString("按行政组织信息，更新同编码的预算组织名称，确定执行？", "MemberNameUpAction_0", "epm-eb-formplugin");
                callBackListener = new ConfirmCallBackListener("updateNameByAdminConfirmBack", this.getPlugin());
                break;
            case "btn_busorg":
                description = ResManager.loadKDString("按业务单元信息，更新同编码的预算组织名称，确定执行？", "MemberNameUpAction_1", "epm-eb-formplugin");
                callBackListener = new ConfirmCallBackListener("updateNameByBusConfirmBack", this.getPlugin());
                break;
            case "btn_costorg":
                description = ResManager.loadKDString("按成本中心更新相同编码的预算组织名称，是否确定执行？", "MemberNameUpAction_2", "epm-eb-formplugin");
                callBackListener = new ConfirmCallBackListener("updateNameByCostConfirmBack", this.getPlugin());
                break;
            default:
                return;
        }
        // Only the OK/Cancel dialog is shown here; the rename runs in doAction, not in this
        // method.
        this.getView().showConfirm(description, MessageBoxOptions.OKCancel, callBackListener);

    }

    /**
     * Count of member tree records renamed by the last doAction. afterAction reads it, so doAction
     * must run first for the message to reflect the update; view-member updates are not included.
     */
    private int size = 0;

    @Override
    public void doAction() {
        super.doAction();
        //更新操作日志
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-update-member-name.");
        AppLogInfo logInfo = null;
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("组织更新", "MemberNameUpAction_3", "epm-eb-formplugin");
        String bizAppId = getView().getFormShowParameter().getAppId();


        try {
            // Each branch runs one update and builds a log entry whose description takes the
            // renamed count as its only argument.
            switch (updateType) {
                case "btn_adminorg": // 按行政组织
                    size = doUpdateByAdmin();
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("按行政组织更新当前组织成员的名称，共更新%1$s个。", "MemberNameUpAction_4", "epm-eb-formplugin");
                    logInfo = OperationLogUtil.buildLogInfo(bizAppId,
                            SysDimensionEnum.Entity.getMemberTreemodel(),
                            null,
                            "save",
                            opNameBridge,
                            opDescBridge,
                            new String[]{String.valueOf(size)}
                    );
                    break;
                case "btn_busorg": // 按业务组织
                    size = doUpdateByBusinessOrg();
                    opDescBridge = new MultiLangEnumBridge("按业务单元更新当前组织成员的名称，共更新%1$s个。", "MemberNameUpAction_5", "epm-eb-formplugin");
                    logInfo = OperationLogUtil.buildLogInfo(bizAppId,
                            SysDimensionEnum.Entity.getMemberTreemodel(),
                            null,
                            "save",
                            opNameBridge,
                            opDescBridge,
                            new String[]{String.valueOf(size)}
                    );
                    break;
                case "btn_costorg":// 按成本中心
                    size = doUpdateByCostCenter();
                    opDescBridge = new MultiLangEnumBridge("按成本中心更新当前组织成员的名称，共更新%1$s个。", "MemberNameUpAction_6", "epm-eb-formplugin");
                    logInfo = OperationLogUtil.buildLogInfo(bizAppId,
                            SysDimensionEnum.Entity.getMemberTreemodel(),
                            null,
                            "save",
                            opNameBridge,
                            opDescBridge,
                            new String[]{String.valueOf(size)}
                    );
                    break;
            }
            // Reached only when the update finished without an exception, so failed runs write no
            // operation log.
            OperationLogUtil.log(logInfo);
        } catch (Exception ex) {
            log.error("update-member-name-error:", ex);
            this.getView().showErrorNotification(ex.getMessage());
        } finally {
            stats.addInfo("end-update-member-name.");
            log.info(stats.toString());
        }
    }

    // 按行政组织
    private int doUpdateByAdmin() {
        // Selects enabled organizations flagged as administrative within the administrative
        // structure view.
        QFBuilder builder = new QFBuilder();
        builder.add("enable", "=", '1');
        builder.add("fisadministrative", "=", '1');
        builder.add("structure.view", "=", OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType());
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(
                "bos_adminorg",
                "id,number,name",
                builder.toArray());
        // With no source organizations, the member queries are skipped and 0 is reported.
        if (ArrayUtils.isEmpty(dynamicObjectArray)) {
            return 0;
        }
        return updateEntityName(getResultList(dynamicObjectArray));
    }

    // 按业务组织
    private int doUpdateByBusinessOrg() {
        QFBuilder builder = new QFBuilder();
        builder.add("enable", "=", '1');
        // Business units are filtered by the org-unit structure view only, with no administrative
        // flag.
        builder.add("structure.view", "=", OrgViewTypeEnum.IS_ORGUNIT.getViewType());
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(
                "bos_org",
                "id,number,name",
                builder.toArray());
        if (ArrayUtils.isEmpty(dynamicObjectArray)) {
            return 0;
        }
        return updateEntityName(getResultList(dynamicObjectArray));
    }

    // 按成本中心
    private int doUpdateByCostCenter() {
        // Cost centers are filtered only on the enable flag, with no structure view condition.
        QFilter filter = new QFilter("enable", "=", '1');
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(
                "bos_costcenter",
                "id,number,name",
                filter.toArray());

        if (ArrayUtils.isEmpty(dynamicObjectArray)) {
            return 0;
        }
        return updateEntityName(getResultList(dynamicObjectArray));
    }

    /**
     * Each row becomes a three-entry map. The name is kept as the raw field value, which may be a
     * String or an ILocaleString, and getNeedUpdateBoolean handles both.
     */
    private List<Map<String, Object>> getResultList(DynamicObject[] dynamicObjectArray)
    {
        return Arrays.stream(dynamicObjectArray)
                .map(item -> {
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
                    map.put("id", item.get("id"));
                    map.put("number", item.get("number"));
                    map.put("name", item.get("name"));
                    return map;
                }).collect(Collectors.toList());
    }

    /**
     * Collects the numbers of every tree or view member renamed. Nothing in this class clears it,
     * so repeated runs on one instance accumulate numbers, and the getter returns the live set.
     */
    private final Set<String> updateNumber = new HashSet<>();

    public Set<String> getUpdateNumber()
    {
        return updateNumber;
    }

    /*
     * 返回被跟新的数量
     * */
    private int updateEntityName(List<Map<String, Object>> orgUnits) {
        if (null != orgUnits && !orgUnits.isEmpty()) {
            // Number maps to name; when two source rows share a number the later one wins, e.g.
            // rows ("A","X") then ("A","Y") leave A→Y.
            Map<String, Object> orgUnitMap = new HashMap<>(orgUnits.size());
            for (Map<String, Object> _orgUnit : orgUnits) {
                orgUnitMap.put((String) _orgUnit.get("number"), _orgUnit.get("name"));
            }

            int size = 0;
            List<DynamicObject> updates = Lists.newArrayListWithExpectedSize(orgUnits.size());
            // The request's language name is the key used to read the localized source name in
            // getNeedUpdateBoolean.
            String currLangString = RequestContext.get().getLang().name();
            QFBuilder builder = new QFBuilder();
            // Limits the match to the current model and dimension and to members whose number
            // appears among the source organizations.
            builder.add("model", "=", getDimInfo().getModelId());
            builder.add("dimension", "=", getDimInfo().getDimensionId());
            builder.add("number", "in", orgUnitMap.keySet());
            DynamicObject[] members = BusinessDataServiceHelper.load(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,name", builder.toArrays());
            if (null != members && members.length > 0) {
                for (DynamicObject _member : members) {
                    Object nameObject = orgUnitMap.get(_member.getString("number"));
                    // Only members whose name actually differs are changed, so rerunning with
                    // unchanged sources updates nothing and returns 0.
                    if (getNeedUpdateBoolean(_member, nameObject, currLangString)) {
                        _member.set("name", nameObject);
                        getUpdateNumber().add(_member.getString("number"));
                        updates.add(_member);
                    }
                }

                if (!updates.isEmpty()) {
                    // The returned count comes from this tree-member batch alone.
                    size = updates.size();
                    DynamicObjectUtils.update(updates);
                }
            }

            // The list is emptied so the view-member batch below saves only view members.
            updates.clear();

			// The same filter is reused on eb_viewmember, so view members with the same model,
			// dimension and number receive the same new name.
			DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember",
					"id,number,name", builder.toArrays());
            // The view-member pass runs only when the member tree query returned rows.
            if (null != members && members.length > 0) {
                for (DynamicObject _member : viewMembers) {
                    Object nameObject = orgUnitMap.get(_member.getString("number"));
                    if (getNeedUpdateBoolean(_member, nameObject, currLangString)) {
                        _member.set("name", nameObject);                        
                        getUpdateNumber().add(_member.getString("number"));
                        updates.add(_member);
                    }
                }
                if (!updates.isEmpty()) {
                    DynamicObjectUtils.update(updates);
                }
            }
            // Returns only the tree-member count, e.g. 3 tree members and 5 view members renamed
            // gives 3.
            return size;
        }
        return 0;
    }


    /**
     * 判断是否需要更新视图成员名称
     */
    public static boolean getNeedUpdateBoolean(DynamicObject _member, Object nameObject, String currLangNameString) {
        if (nameObject == null) {
            return false;
        }
        if (nameObject instanceof String) {
            String orgUnitName = (String) nameObject;
            if (StringUtils.isNotEmpty(orgUnitName) && !StringUtils.equals(_member.getString("name"), orgUnitName)) {
                return true;
            }
            return false;
        }
        if (nameObject instanceof ILocaleString) {
            ILocaleString nameLocaleString = (ILocaleString) nameObject;
            if (nameLocaleString.size() == 0) {
                return false;
            }
            String currentNameString = nameLocaleString.get(currLangNameString);
            if (org.apache.commons.lang3.StringUtils.isBlank(currentNameString)) {
                return false;
            }
            Object memberNameObject = _member.get("name");
            if (!(memberNameObject instanceof ILocaleString)) {
                // 成员不是多语
                return true;
            }
            ILocaleString memberNameLocaleString = (ILocaleString) memberNameObject;
            if (memberNameLocaleString.size() == 0) {
                return true;
            }
            // Only languages present in the source name are compared; extra languages held only by
            // the member are ignored.
            for (Map.Entry<String, String> entry : nameLocaleString.entrySet()) {
                if (!StringUtils.equals(entry.getValue(), memberNameLocaleString.get(entry.getKey()))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }


    @Override
    public void afterAction() {
        super.afterAction();
        // Form refreshing is done only when the plugin is a dimension manager; the version update
        // and notification below run for any plugin.
        if (getPlugin() instanceof BaseDimensionManager) {
            // Dimensions without views, and eb models, reload the whole member tree; other
            // dimensions refresh the list or view node stored in the page cache under
            // "currentNodeKey" and "tag".
            if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber())
                    || getDimInfo().getModel().isEb()) {
                ((BaseDimensionManager) getPlugin()).refreshMember();
            } else {
                String tag = getPageCache().get("tag");
                String currentNodeKey = getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            }
            ((BaseDimensionManager) getPlugin()).clearCache();
        }

        // Runs on every completion, even when nothing was renamed.
        CubeUtils.updateDimensionVersion(getDimInfo().getModelId(), getDimInfo().getDimensionId());
        // A positive count shows the success message and zero shows the no-change message, each
        // for 1000 ms.
        if (size > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "MemberNameUpAction_3", "epm-eb-cube"), 1000);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("预算组织对应的业务组织无变化，无需更新。", "MemberNameUpAction_7", "epm-eb-formplugin"), 1000);
        }
    }
}
