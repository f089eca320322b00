/*
 * Drives a list of dimension matching rule groups (entity eb_adddimmaterule): it gates page
 * opening and toolbar actions by the models the user may access, opens the edit form for add,
 * modify and number-link clicks, and runs delete, enable and disable after a confirmation dialog.
 * Toolbar clicks pass through beforeItemClick for selection checks before itemClick dispatches
 * them, and delete/enable/disable only show a confirm whose callback id routes the real work to
 * confirmCallBack. Filter handling shares state through the page cache: filterContainerInit stores
 * the chosen model filters under "modelfilter" for later F7 lookups on business-model fields, and
 * filterContainerSearchClick stores a rewritten effective-time filter under "schemeQfilter" that
 * setFilter applies on the next query. Row clicks use a "clearSelect" cache flag so a rebuilt
 * selection is not rebuilt again by the following click event.
 */
package kd.epm.eb.formplugin.materule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.control.dimmaterule.DimmateruleUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 维度匹配规则列表
 *
 */
public class DimensionMateRuleListPlugin extends AbstractListPlugin {
    /**
     * Used only to record exceptions swallowed during filter handling, at info level.
     */
    private static final Log log = LogFactory.getLog(DimensionMateRuleListPlugin.class);

    /**
     * Serves as the permission entity number for model lookups, for the permission item map and
     * for the base class through getBGRPSpecialEntity.
     */
    public static final String PERM_METADATA_ID = "eb_dimmaterulelist";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A null result is treated as no restriction; only an empty set, meaning the user holds no
        // model at all, cancels opening with a message.
        Set<Long> permsModelIs = ModelUtil.getModelIdsWithPerm(PERM_METADATA_ID, ApplicationTypeEnum.BGC);
        if (permsModelIs != null && permsModelIs.isEmpty()) {
            e.setCancelMessage(ResManager.loadKDString("您没有维度匹配规则的任何体系的权限。",
                    "DimensionMateRuleListPlugin_33",
                    "epm-eb-formplugin"));
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        // Modify needs exactly one selected row because itemClick reads only the first one;
        // returning after the cancel skips super.beforeItemClick, so no further checks run for a
        // rejected click.
        if ("modify".equals(evt.getItemKey()) && billList.getSelectedRows().size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行修改。",
                    "DimensionMateRuleListPlugin_13",
                    "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        } else if (Arrays.asList(
                "delet",
                "enable",
                "disable")
                .contains(evt.getItemKey())
                && billList.getSelectedRows().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录进行操作。",
                    "DimensionMateRuleListPlugin_29",
                    "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        }

        // Reached only when the selection checks pass.
        super.beforeItemClick(evt);
    }

    /**
     * 功能权限校验
     */
    @Override
    public void checkPermission(IFormView view, String itemKey) {
        // Permission items for this entity map a toolbar key to an '@'-separated string: part 1 is
        // the permission item used for the org lookup, parts 0 and 2 build the description's
        // resource key and default text.
        Long userId = getUserId();
        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItemsMap();
        Map<String, String> permExcMaps = permItemsMap.get(PERM_METADATA_ID);
        if (permExcMaps != null && permExcMaps.get(itemKey) != null) {
            String permItem = permExcMaps.get(itemKey);
            String[] items = permItem.split("@");
            // Keys without a mapping, or mappings with fewer than three parts, pass without any
            // check.
            if (items.length >= 3) {

                HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(
                        userId, getBizAppId(), PERM_METADATA_ID, items[1]);
                // Holding every org for the item ends the check early, before any selected row is
                // loaded.
                if (permOrgResult.hasAllOrgPerm()) {
                    return;
                }

                //校验主页面所有权限
                boolean hasPerm = true;

                // Creating, modifying or copying only requires that the user hold at least one
                // model for this item.
                if (Arrays.asList(
                        "btn_add",
                        "modify",
                        "btn_copy")
                        .contains(itemKey)) {
                    //新增、修改、复制 校验体系权限
                    hasPerm = permOrgResult.getHasPermOrgs() != null && permOrgResult.getHasPermOrgs().size() > 0;

                } else if (Arrays.asList(
                        "delet",
                        "enable",
                        "disable")
                        .contains(itemKey)) {
                    //删除、启用、禁用 校验体系权限
                    BillList billList = this.getControl("billlistap");
                    //需要删除规则ID.
                    Object[] deleteIds = billList.getSelectedRows().getPrimaryKeyValues();
                    DynamicObject[] checkDyn = BusinessDataServiceHelper.load(deleteIds,
                            MetadataServiceHelper.getDataEntityType("eb_adddimmaterule"));
                    for (DynamicObject dynamicObject : checkDyn) {
                        if (dynamicObject.getDynamicObjectCollection("cardentity")
                                .stream()
                                .anyMatch(k -> !permOrgResult.getHasPermOrgs().contains(k.getLong("model.id")))) {
                            //只要有一个没有该规则的其中一个体系权限， 禁止操作
                            hasPerm = false;
                            break;
                        }

                    }
                }

                // A failure throws KDBizException, which aborts the click; the message combines
                // the entity's display name with the localized item description.
                if (!hasPerm) {
                    MainEntityType met = EntityMetadataCache.getDataEntityType(PERM_METADATA_ID);
                    String descKey = items[0] + "#" + itemKey + "#" + items[1];
                    String permItemDesc = ResManager.loadKDString(items[2], descKey, "epm-eb-common");
                    String errMessage = ResManager.loadResFormat("暂无“%1”的“%2”操作权限。",
                            "EBPermission_1",
                            "epm-eb-common",
                            met.getDisplayName(),
                            permItemDesc);
                    throw new KDBizException(errMessage);
                }
            }
        }
    }


    /**
     * 操作权限校验
     *
     * @param entityNumber 实体标识
     * @param permItemId   权限项标识
     * @param permItemDesc 权限项描述
     */
    @Override
    public void doEBCheckPermission(String entityNumber, String permItemId, String permItemDesc) {
        // Unlike checkPermission, this check ignores the selected rows: holding any model for the
        // item is enough.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(
                getUserId(), getBizAppId(), PERM_METADATA_ID, permItemId);
        if (permOrgResult.hasAllOrgPerm()) {
            return;
        }

        //校验主页面所有权限
        boolean hasPerm = permOrgResult.getHasPermOrgs() != null && permOrgResult.getHasPermOrgs().size() > 0;

        if (!hasPerm) {
            MainEntityType met = EntityMetadataCache.getDataEntityType(PERM_METADATA_ID);
            // Without entity metadata the message falls back to a form that names only the item
            // description.
            if (null != met) {
                throw new KDBizException(ResManager.loadResFormat("暂无“%1”的“%2”操作权限。",
                        "EBPermission_1",
                        "epm-eb-common",
                        met.getDisplayName(),
                        permItemDesc));
            } else {
                throw new KDBizException(ResManager.loadResFormat("暂无“%1”的操作权限。",
                        "EBPermission_5",
                        "epm-eb-common",
                        permItemDesc));
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        BaseShowParameter showParameter = null;
        DynamicObject rule = null;
        switch (key) {
            case "btn_add":
                // 新增
                showParameter = openFormPage(null);
                this.getView().showForm(showParameter);
                break;
            case "modify":
                // 编辑
                Object primaryKeyValue = billList.getSelectedRows().get(0).getPrimaryKeyValue();
                rule = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eb_adddimmaterule");
                // When no record is loaded for the key, a tip is shown instead of opening the
                // form.
                if (rule != null) {
                    getView().showForm(openFormPage(rule));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择“维度匹配关系”。",
                            "DimensionMateRuleListPlugin_1",
                            "epm-eb-formplugin"));
                }
                break;

            case "delet":
                // Only asks for confirmation; the deletion itself runs in confirmCallBack under
                // callback id "del".
                getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？",
                                "DimMemberMappingListPlugin_34",
                                "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("del"));
                break;

            // The key is matched as "refesh" and must equal the toolbar item key.
            case "refesh":
                // 刷新
                refreshData();
                break;
            case "enable":
            case "disable":
                String tips = "enable".equals(key) ? ResManager.loadKDString("是否启用规则组？",
                        "DimensionMateRuleListPlugin_17",
                        "epm-eb-formplugin") :
                        ResManager.loadKDString("是否禁用规则组？",
                                "DimensionMateRuleListPlugin_18",
                                "epm-eb-formplugin");
                // The toolbar key is used as the callback id so confirmCallBack can tell enable
                // from disable.
                getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                break;
            case "upgrade":
                DimmateruleUtils.getInstance().ruleBillUpgrade(null);
                break;

            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        BillList billList = this.getControl("billlistap");
        // Deletion runs in stages: a per-group model permission check, a per-bill check that
        // enabled unique-match groups are not all that remain, and a check for references from
        // other groups, the last two repeated until stable, followed by the delete and a report.
        if ("del".equals(callBackId) && MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
            //需要删除规则ID.
            Object[] deleteIds = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] checkDyn = BusinessDataServiceHelper.load(deleteIds,
                    MetadataServiceHelper.getDataEntityType("eb_adddimmaterule"));
            //最终后面删除使用的ID
            Set<Long> delIds = new HashSet<>(checkDyn.length);
            //按单据分组的规则组，用于唯一匹配规则是否可以删除的校验
            Map<Long, List<DynamicObject>> billGrps = Arrays.stream(checkDyn).collect(
                    Collectors.groupingBy(k -> k.getLong("bill.id"), Collectors.toList()));
            //有操作权限的体系
            Set<Long> modelIds = ModelUtil.getModelIds(getView(), false);
            //异常信息
            List<String> errInfos = new ArrayList<>(checkDyn.length);

            for (DynamicObject dynamicObject : checkDyn) {
                //规则对象 检测是否存在对应体系无权限
                if (dynamicObject.getDynamicObjectCollection("cardentity")
                        .stream()
                        .anyMatch(k -> !modelIds.contains(k.getLong("model.id")))) {
                    //只要有一个没有该规则的其中一个体系权限， 禁止操作
                    errInfos.add(ResManager.loadResFormat("部分匹配规则无操作权限，不允许删除规则组%1，请先删除匹配规则",
                            "DimensionMateRuleListPlugin_19",
                            "epm-eb-formplugin", dynamicObject.getString("number")));
                } else {
                    delIds.add(dynamicObject.getLong("id"));
                }
            }

            // Removing a group in one stage can make others fail in a later pass, because it stays
            // among the enabled groups of its bill and becomes a referencer that is no longer
            // pending; the loop repeats until a pass removes nothing.
            int before;
            do {
            before = delIds.size();
            //唯一匹配规则组校验
            for (Map.Entry<Long, List<DynamicObject>> billGrp : billGrps.entrySet()) {
                // The status values come from the selected groups as loaded, so a bill whose
                // selected groups are all disabled skips this check.
                if (billGrp.getValue().stream().allMatch(k -> !k.getBoolean("status"))) {
                    //规划全部是未启用状态，都可以删除
                    continue;
                }
                // Selected groups of this bill that are still pending deletion.
                List<Long> grpIds = billGrp.getValue().stream().map(k -> k.getLong("id"))
                        .filter(delIds::contains).collect(Collectors.toList());
                //同一单据下已启用的规则组集合
                DynamicObject[] dimmateruleGrp = BusinessDataServiceHelper.load(
                        "eb_adddimmaterule",
                        "isonlycheck",
                        new QFBuilder("bill.id", "=", billGrp.getKey())
                                .and("status", "=", true)
                                .toArray());
                // Rejects only when at least one enabled group would remain and all remaining ones
                // are unique-match; e.g. deleting enabled A while enabled unique-match B stays
                // behind fails, and deleting every enabled group of the bill passes because
                // nothing remains.
                if (Arrays.stream(dimmateruleGrp)
                        .filter(k -> !grpIds.contains(k.getLong("id")))
                        .count() > 0
                        && Arrays.stream(dimmateruleGrp)
                        .filter(k -> !grpIds.contains(k.getLong("id")))
                        .allMatch(k -> k.getBoolean("isonlycheck"))
                ) {
                    //异常：剩余的已启用规则组全部为唯一匹配规则组
                    billGrp.getValue().stream().forEach(dynamicObject -> {
                        if (delIds.contains(dynamicObject.getLong("id"))) {
                            errInfos.add(ResManager.loadResFormat("唯一匹配规则组必须记录实际数，不允许删除规则组%1",
                                    "DimensionMateRuleListPlugin_23",
                                    "epm-eb-formplugin", dynamicObject.getString("number")));
                            delIds.remove(dynamicObject.getLong("id"));
                        }
                    });

                }
            }

            //剩余全部可删除的规则组ID.  检测上游规划单据是否使用到此规则组
            if (!delIds.isEmpty()) {
                // Finds groups whose sourcegroup multi-basedata field points at a pending id;
                // refMap maps each referenced id to the ids of the groups referring to it.
                QFilter filter = new QFilter("sourcegroup.fbasedataid", "in", delIds);
                Map<Long, Set<Long>> refMap = new HashMap<>();
                //查询单据中 使用规划
                try (DataSet rs = QueryServiceHelper.queryDataSet("queryrefdimmate",
                        "eb_adddimmaterule",
                        "id,sourcegroup.fbasedataid",
                        filter.toArray(), null)) {
                    // Guards against a null result set before iterating.
                    while (rs != null && rs.hasNext()) {
                        Row r = rs.next();
                        refMap.computeIfAbsent(r.getLong("sourcegroup.fbasedataid"),
                                f -> new HashSet<>(10)).add(r.getLong("id"));
                    }
                }
                //存在引用时，需递归校验引用方是否也在删除范围内
                if (!refMap.isEmpty()) {
                    // Checked only for groups still pending, so a group already rejected in this
                    // pass is not reported twice.
                    for (DynamicObject dynamicObject : checkDyn) {
                        Long id = dynamicObject.getLong("id");
                        if (delIds.contains(id) && !canDelete(id, delIds, refMap)) {
                            //异常：维度匹配规则组被关联上游单据规则组引用
                            errInfos.add(ResManager.loadResFormat("维度匹配规则组被关联上游单据规则组引用，不允许删除规则组%1，请先删除引用关系",
                                    "DimensionMateRuleListPlugin_31",
                                    "epm-eb-formplugin", dynamicObject.getString("number")));
                            // Removing it here can make groups that it references fail in the next
                            // pass of the outer loop.
                            delIds.remove(id);
                        }
                    }
                }
            }
            } while (delIds.size() != before);

            //最终删除
            if (!delIds.isEmpty()) {
                //删除
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_adddimmaterule"), delIds.toArray());
                //刷新
                refreshData();

                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除",
                        "DimensionMateRuleListPlugin_15",
                        "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除成功",
                        "DimensionMateRuleListPlugin_10",
                        "epm-eb-formplugin");
                writeLogWithEntityNumber("eb_adddimmaterule", null,
                        "delete", opName, opDesc, null);
            }
            //反馈日志与提示
            if (errInfos.size() > 0) {
                //共{0}张条数据,成功{1}条,失败{2}条 " title
                String title = ResManager.loadResFormat("共%1$s张条数据，成功%2$s条，失败%3$s条",
                        "DimensionMateRuleListPlugin_24", "epm-eb-formplugin",
                        checkDyn.length, delIds.size(), errInfos.size());
                CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(),
                        errInfos, ResManager.loadKDString("删除结果",
                                "DimensionMateRuleListPlugin_28",
                                "epm-eb-formplugin"), title);

                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除",
                        "DimensionMateRuleListPlugin_15",
                        "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("共%1$s张条数据，成功%2$s条，失败%3$s条",
                        "DimensionMateRuleListPlugin_32",
                        "epm-eb-formplugin");
                writeLogWithEntityNumber("eb_adddimmaterule", null,
                        "delete", opName, opDesc,
                        ObjUtils.getStringArray(checkDyn.length, delIds.size(), errInfos.size()));

            } else {
                // 删除成功
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "DimensionMateRuleListPlugin_10",
                        "epm-eb-formplugin"));
            }
        } else if (("enable".equals(callBackId) || "disable".equals(callBackId))
                && MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
            // Reloads the selected groups through the entity type of a freshly created empty
            // object.
            Object[] pkIds = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] updateObjs = BusinessDataServiceHelper.load(pkIds,
                    BusinessDataServiceHelper.newDynamicObject("eb_adddimmaterule").getDataEntityType());
            //启用或禁用
            MultiLangEnumBridge opName = "enable".equals(callBackId) ?
                    new MultiLangEnumBridge("启用",
                            "DimensionMateRuleListPlugin_20",
                            "epm-eb-formplugin") :
                    new MultiLangEnumBridge("禁用",
                            "DimensionMateRuleListPlugin_21",
                            "epm-eb-formplugin");
            // 操作失败的数据
            List<String> errInfos = new ArrayList<>(updateObjs.length);
            // Each group is handled alone: the new status is set, checkGroup returns a non-empty
            // message when the group may not take that status, and only groups without a message
            // are saved, each in its own save, so earlier saves stay when later groups fail.
            for (DynamicObject updateObj : updateObjs) {
                updateObj.set("status", "enable".equals(callBackId));
                String checkSameDimension = DimmateruleUtils.getInstance().checkGroup(updateObj);
                if (StringUtils.isNotEmpty(checkSameDimension)) {
                    // {0}{1}失败，{2}
                    errInfos.add(ResManager.loadResFormat("%1%2失败，%3",
                            "DimensionMateRuleListPlugin_27",
                            "epm-eb-formplugin",
                            updateObj.getString("number"), opName.loadKDString(),
                            checkSameDimension));
                } else {
                    //更新
                    SaveServiceHelper.save(new DynamicObject[]{updateObj});
                }
            }
            //反馈日志与提示
            if (errInfos.size() > 0) {
                //共{0}张条数据,成功{1}条,失败{2}条 " title
                String title = ResManager.loadResFormat("共%1$s张条数据，成功%2$s条，失败%3$s条",
                        "DimensionMateRuleListPlugin_24", "epm-eb-formplugin",
                        updateObjs.length, updateObjs.length - errInfos.size(), errInfos.size());
                CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(),
                        errInfos,
                        ResManager.loadKDString("提交结果", "DimensionMateRuleListPlugin_25", "epm-eb-formplugin"), title);

                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("共%1$s张条数据，成功%2$s条，失败%3$s条",
                        "DimensionMateRuleListPlugin_32",
                        "epm-eb-formplugin");
                writeLogWithEntityNumber("eb_adddimmaterule", null,
                        "enable_or_unenable", opName, opDesc,
                        ObjUtils.getStringArray(updateObjs.length, updateObjs.length - errInfos.size(), errInfos.size()));
            } else {
                //XX(启用|禁用)成功
                this.getView().showSuccessNotification(
                        ResManager.loadResFormat("%1$s成功",
                                "DimensionMateRuleListPlugin_26", "epm-eb-formplugin",
                                opName.loadKDString()));
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("成功",
                        "OperationLogUtil_0001",
                        "epm-eb-common");
                writeLogWithEntityNumber("eb_adddimmaterule", null,
                        "enable_or_unenable", opName, opDesc, null);
            }
            //刷新
            refreshData();

        }
    }

    /**
     * 递归判断是否可以删除
     *
     * @param delIds 要删除的ID集合
     * @param refMap 规划的引用关系
     */
    private boolean canDelete(Long id, Set<Long> delIds, Map<Long, Set<Long>> refMap) {
        // A null id, a missing map or an id that no group refers to can be deleted.
        if (IDUtils.isNull(id) || refMap == null || refMap.get(id) == null || refMap.get(id).isEmpty()) {
            //无引用返回可以删除
            return true;
        }
        Set<Long> refids = refMap.get(id);
        //查询引用的子子关联id是否 在待删除的表格内
        for (Long refid : refids) {
            if (delIds.contains(refid)) {
                //当前ID 是否 可以删除
                if (!canDelete(refid, delIds, refMap)) {
                    //存在不能删除的
                    return false;
                }
            } else {
                //存在不能删除的
                return false;
            }
        }

        //全部可以删除
        return true;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // 同一单据只保留当前点击的行为选中状态
        if (this.getPageCache().get("clearSelect") == null && evt.getCurrentListSelectedRow() != null
                && this.getView().getFormShowParameter().getCustomParam("singleBill") != null) {
            ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
            Long selectId = (Long) currentClickRow.getPrimaryKeyValue();
            BillList billList = this.getControl("billlistap");
            // Loads the selected rows to learn each one's bill number.
            DynamicObject[] selectedRows = BusinessDataServiceHelper.load(
                    billList.getSelectedRows().getPrimaryKeyValues(),
                    MetadataServiceHelper.getDataEntityType("eb_adddimmaterule"));
            Map<Long, String> billMap = Arrays.stream(selectedRows)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("bill.number")));
            ArrayList<Integer> s = new ArrayList<>();
            int focus = 0;
            for (int i = 0; i < billList.getCurrentListAllRowCollection().size(); i++) {
                Long id = (Long) billList.getCurrentListAllRowCollection().get(i).getPrimaryKeyValue();
                // Keeps the clicked row plus selected rows of other bills; with A and B of bill X
                // and C of bill Y selected, clicking B keeps B and C and drops A.
                if (id.equals(selectId) || (billMap.get(id) != null && !billMap.get(id).equals(billMap.get(selectId)))) {
                    s.add(i);
                }
                // The clicked row's index becomes the focus row passed to selectRows.
                if (id.equals(selectId)) {
                    focus = i;
                }
            }
            billList.clearPageSelection();
            billList.selectRows(s.stream().mapToInt(k -> k).toArray(), focus);
            // Marks that the selection was just rebuilt, so the next row click event clears the
            // flag instead of rebuilding again.
            this.getPageCache().put("clearSelect", "true");

        } else {
            this.getPageCache().remove("clearSelect");
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // Only scheme columns on model fields are collected; their chosen values become "in"
        // filters on the same field.
        List<FilterColumn> modelFilters = schemeFilterColumns.stream()
                .filter(k -> k.getFieldName().startsWith("model."))
                .collect(Collectors.toList());
        List<QFilter> listQfilter = new ArrayList<>();
        for (FilterColumn modelFilter : modelFilters) {
            ControlFilters controlFilters = modelFilter.getContext().getControlFilters();
            if (controlFilters != null && !controlFilters.getFilter(modelFilter.getFieldName()).isEmpty()) {
                listQfilter.add(new QFilter(modelFilter.getFieldName(), "in",
                        controlFilters.getFilter(modelFilter.getFieldName()).toArray()));
            }

        }

        // The serialized filters are read by filterContainerBeforeF7Select for business-model
        // fields; clearing the key when none are chosen makes that lookup refuse to open.
        if (!listQfilter.isEmpty()) {
            this.getPageCache().put("modelfilter", SerializationUtils.serializeToBase64(listQfilter));
        } else {
            this.getPageCache().remove("modelfilter");
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        args.getCurrentCommonFilter();
        super.filterContainerSearchClick(args);

        // Each scheme filter row is inspected; certain comparison ids are refused for every field
        // with a message naming the field.
        if (args.getFilterValues() != null && args.getFilterValues().containsKey("schemefilter")) {
            for (Map<String, List<Object>> schemefilter : (List<Map<String, List<Object>>>) (List) args.getFilterValues()
                    .get("schemefilter")) {
                String compareId = schemefilter.get("Compare").get(0).toString();
                if (Arrays.asList("-1", "-2", "-3", "-4", "-5", "-6", "37", "9").contains(compareId)) {
                    throw new KDBizException(ResManager.loadResFormat("字段%1不支持该条件",
                            "DimensionMateRuleListPlugin_22", "epm-eb-formplugin",
                            schemefilter.get("FieldName")));
                }
                try {
                    List<String> compareIds = Arrays.asList("13", "11", "10", "61", "63", "92", "51", "24", "77", "78", "66", "68", "25", "73", "8", "52", "26", "79", "69");
                    // For the effectivetime field with one of the listed comparison ids, the
                    // filter is rewritten by dealTimeQfilter and cached under "schemeQfilter" for
                    // setFilter, and the method returns after the first such row.
                    if (schemefilter.get("FieldName") != null && "effectivetime".equals(schemefilter.get("FieldName").get(0))) {
                        if (compareIds.contains(compareId)) {
                            dealTimeQfilter(args.getQFilter("effectivetime"));
                            this.getPageCache().put("schemeQfilter", SerializationUtils.serializeToBase64(args.getQFilter("effectivetime")));
                            return;
                        } else {
                            // Any other comparison on effectivetime clears the cached filter so
                            // setFilter stops applying an old one.
                            this.getPageCache().remove("schemeQfilter");
                        }
                    }
                } catch (Exception e) {
                    log.info("" + e);
                }
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Model lookups are limited to models the user may access.
        if (args.getFieldName().startsWith("model.")) {
            args.setCustomQFilters(ModelUtil.getModelFilter(getView()));
            args.getCustomParams().put("callFromRefBillEdit", Boolean.TRUE);
        } else if (args.getFieldName().startsWith("bussmodel.")) {
            // Business-model lookups are limited to the models chosen in the scheme filter and
            // refused with a tip until a model condition is set.
            if (this.getPageCache().get("modelfilter") != null) {
                List<QFilter> modelFilter = (List<QFilter>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("modelfilter"));
                args.setCustomQFilters(modelFilter);
            } else {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先设置体系条件。",
                        "DimensionMateRuleListPlugin_30",
                        "epm-eb-formplugin"));
            }

        } else if (args.getFieldName().startsWith("bill.")) {
            // Bill lookups only list records whose billtype is "bill".
            args.setCustomQFilters(Lists.newArrayList(new QFilter("billtype", "=", "bill")));
        }
    }

    /**
     * 设置列表过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // A cached effective-time filter replaces any filter on the same property, so the
        // rewritten form is the only one applied.
        if (this.getPageCache().get("schemeQfilter") != null) {
            try {
                QFilter qFilter = (QFilter) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("schemeQfilter"));
                e.getQFilters().removeIf(k -> qFilter.getProperty().equals(k.getProperty()));
                e.getQFilters().add(qFilter);
            } catch (Exception exception) {
                log.info("" + exception);
            }

        }
        //控制可操作体系
        Set<Long> modelIds = ModelUtil.getModelIds(getView(), false);
        QFilter permModelFilters = new QFilter("cardentity.model.id", "in", modelIds.toArray());
        e.getQFilters().add(permModelFilters);
    }

    /**
     * 刷新
     */
    protected void refreshData() {
        BillList billList = this.getControl("billlistap");
        // Clears the selection before reloading so stale selected keys do not survive the refresh.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 打开edit页面 ，新增编辑时候使用
     *
     * @param rule 单挑对象
     */
    private BaseShowParameter openFormPage(DynamicObject rule) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("eb_adddimmaterule");
        // Editing passes the record key and this list's page id; adding opens an empty form in
        // add-new status.
        if (rule != null) {
            //编辑时列表页面id
            formShowParameter.setCustomParam("pageid", this.getView().getPageId());
            formShowParameter.setPkId(rule.getLong("id"));
            formShowParameter.setBillStatus(BillOperationStatus.EDIT);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("修改维度匹配规则",
                    "DimensionMateRuleListPlugin_3",
                    "epm-eb-formplugin"));
        } else {
            formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("新增维度匹配规则",
                    "DimensionMateRuleListPlugin_4",
                    "epm-eb-formplugin"));
        }
        //tab页多次打开
        formShowParameter.setCustomParam("parentid", this.getView().getPageId());
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, this.getBizAppId());
        //关闭回调，刷新
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "closerefreshkey"));
        return formShowParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes only when the edit form closes returning "success", so a cancelled edit leaves
        // the list as it was.
        if ("closerefreshkey".equals(closedCallBackEvent.getActionId())
                && "success".equals(closedCallBackEvent.getReturnData())) {
            refreshData();
        }

    }

    private void dealTimeQfilter(QFilter oldFilter) {
        // Turns a comparison on the effective time into a test against the validity span: the
        // start must not be after the value and the end must not be before it or be empty.
        switch (oldFilter.getCP()) {
            case ">":
            case ">=":
            case "=":
                // For >, >= and =, effective time D becomes effective time <= D and (invalidtime
                // >= D or invalidtime is null).
                oldFilter.__setCP("<=");
                if (oldFilter.getNests(false) == null || oldFilter.getNests(false).isEmpty()) {
                    QFilter andQf = new QFilter("cardentity.invalidtime", ">=", oldFilter.getValue());
                    andQf.or("cardentity.invalidtime", "is null", null);
                    oldFilter.and(andQf);
                } else {
                    // When nests already exist, only the first one is followed, and only if it
                    // also filters cardentity.effectivetime.
                    QFilter.QFilterNest filterNest = oldFilter.getNests(false).get(0);
                    QFilter nestfilter = filterNest.getFilter();
                    if (nestfilter != null && "cardentity.effectivetime".equals(nestfilter.getProperty())) {
                        dealTimeQfilter(nestfilter);
                    }
                }
                break;
            case "<":
            case "<=":
                // For < and <=, effective time <= D becomes invalidtime >= D or invalidtime is
                // null, comparing the end of the span instead of its start.
                oldFilter.__setProperty("cardentity.invalidtime");
                oldFilter.__setCP(">=");
                oldFilter.or("cardentity.invalidtime", "is null", null);
                break;
            default:
                break;
        }
        List<QFilter.QFilterNest> nests = oldFilter.getNests(false);
        // Sets the first nested filter's property to cardentity.invalidtime; in both branches that
        // add a nest it already holds that property.
        nests.get(0).getFilter().__setProperty("cardentity.invalidtime");
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // A click on the number column opens the edit form for that row, and cancelling the event
        // stops the default handling.
        if ("number".equals(args.getFieldName())) {
            Object pkId = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent())
                    .getCurrentRow().getPrimaryKeyValue();
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(pkId, "eb_adddimmaterule");
            BaseShowParameter showParameter = openFormPage(rule);
            this.getView().showForm(showParameter);
            args.setCancel(true);
        }
    }

    @Override
    public String getBGRPSpecialEntity() {
        // Gives the base list plugin the same entity number used for permission checks here.
        return PERM_METADATA_ID;
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }
}
