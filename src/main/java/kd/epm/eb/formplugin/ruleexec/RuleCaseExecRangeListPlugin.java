/*
 * Adds toolbar actions, computed display columns and a range drill-down to the list of rule case
 * execution ranges. "Set default" takes exactly one selected range, finds every range that shares
 * its rule cases, and marks only the selected one as default. The enable and disable schedule
 * actions set the schedule flag on all selected rows with one SQL update, write an operation log
 * and refresh the list. A custom data provider fills two display columns for each loaded page: the
 * linked case names, and readable text built from the stored range JSON by parserRange2Show.
 * Clicking the range column shows that same text in a popup instead of the default hyperlink
 * action.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleCaseExecRangeListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what routes the bar_* item keys into itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKey = evt.getItemKey();

            switch (itemKey) {
                case "bar_defaultshow" :
                    this.setDefaultShow();
                    break;

                case "bar_scheduleenable" :
                    this.setScheduleEnable();
                    break;

                case "bar_scheduleunable" :
                    // Disabling the schedule is handled inline and mirrors setScheduleEnable, but
                    // writes '0' and logs the "disable" operation.
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if (selectedRows.size() < 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。",
                                "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin"));
                        break;
                    }

                    Object[] ids = selectedRows.getPrimaryKeyValues();

                    List<Object> params = new ArrayList<>(ids.length + 2);
                    params.add(UserUtils.getUserId());
                    params.add(new Date());
                    params.addAll(Arrays.asList(ids));
                    // The parameter order matches the statement: the user id and date fill the two
                    // SET placeholders, and the selected ids fill the IN list.
                    String sql1 = "update t_eb_rulecaseexecrange set fschedulestatus='0',fmodifierfield=?,fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ");";
                    DB.execute(BgBaseConstant.epm, sql1, params.toArray());

                    MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用定时任务", "RuleCaseExecRangeListPlugin_4", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("规则执行方案执行范围禁用定时任务成功。", "RuleCaseExecRangeListPlugin_5", "epm-eb-formplugin");
                    this.writeLog("disable", opName, opDesc);
                    billList.refreshData();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeListPlugin#itemClick", e);
        }
    }

    private void setDefaultShow() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one row is required because only one range per case group may be the default.
        if (selectedRows.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "DataIntegrationQueryListPlugin_1",
                    "epm-eb-formplugin"));
            return;
        }

        Object pk = selectedRows.getPrimaryKeyValues()[0];

        // Two hops: first the cases of the selected range, then all ranges of those cases. For
        // example, range 10 linked to cases A and B, where A and B also own ranges 11 and 12,
        // yields ranges 10, 11 and 12.
        List<Long> ruleCaseIdsByExecRange = getRuleCaseIdsByExecRange((Long) pk);
        List<Long> execRangeIdsByRuleCases = ExecuteRuleCaseUtils.getExecRangeIdsByRuleCases(ruleCaseIdsByExecRange);

        // An empty result, for example a selected range with no linked cases, leaves the list and
        // the log unchanged.
        if (execRangeIdsByRuleCases.size() == 0) {
            return;
        }

        List<Object[]> upValues = new ArrayList<>(execRangeIdsByRuleCases.size());
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        for (Long execRangeId : execRangeIdsByRuleCases) {
            // Each row sets the flag to true only for the selected id, so the batch in the example
            // writes (true,…,10), (false,…,11) and (false,…,12).
            upValues.add(new Object[]{execRangeId.equals(pk), userId, now, execRangeId});
        }

        String sql = "update t_eb_rulecaseexecrange set fdefaultshowstatus= ?,fmodifierfield=?,fmodifydatefield=? where fid=?;";
        DB.executeBatch(BgBaseConstant.epm, sql, upValues);
        billList.refreshData();

        MultiLangEnumBridge opName = new MultiLangEnumBridge("设置默认", "RuleCaseExecRangeListPlugin_0", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("规则执行方案执行范围设置为默认条件成功。", "RuleCaseExecRangeListPlugin_1", "epm-eb-formplugin");
        this.writeLogWithEntityNumber("eb_rulecaseexecrange", null, "update", opName, opDesc, null);
    }

    private List<Long> getRuleCaseIdsByExecRange(Long execRangeIds) {
        // A range with no linked cases, or one that is no longer found, gives an empty list
        // instead of null.
        return this.getRuleCaseIdsByExecRange(Collections.singletonList(execRangeIds)).getOrDefault(execRangeIds, new ArrayList<>(16));
    }

    /**
     * 根据规则执行范围标识获取关联的规则执行方案标识
     * @param execRangeIds 规则执行范围标识
     * @return (规则执行范围标识, List<规则执行方案标识>)
     */
    private Map<Long, List<Long>> getRuleCaseIdsByExecRange(Collection<Long> execRangeIds) {
        Map<Long, List<Long>> result = new HashMap<>(execRangeIds.size());

        // Selecting the multi-value field's base data id flattens it, so the query returns one row
        // per range and case pair, which the loop then groups by range id.
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_rulecaseexecrange", "id,ruleexeccaseids.fbasedataid_id as ruleexeccaseid", new QFilter("id", "in", execRangeIds).toArray());
        for (DynamicObject obj : objects) {
            Long execRangeId = obj.getLong("id");
            Long ruleRangeId = obj.getLong("ruleexeccaseid");

            result.computeIfAbsent(execRangeId, key -> new ArrayList<>(16)).add(ruleRangeId);
        }

        return result;
    }

    private void setScheduleEnable() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。",
                    "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin"));
            return;
        }

        // The schedule flag is set to '1' for all selected rows at once, using the same parameter
        // layout as the disable action.
        Object[] ids = selectedRows.getPrimaryKeyValues();

        List<Object> params = new ArrayList<>(ids.length + 2);
        params.add(UserUtils.getUserId());
        params.add(new Date());
        params.addAll(Arrays.asList(ids));
        String sql1 = "update t_eb_rulecaseexecrange set fschedulestatus='1',fmodifierfield=?,fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ");";
        DB.execute(BgBaseConstant.epm, sql1, params.toArray());

        MultiLangEnumBridge opName = new MultiLangEnumBridge("启用定时任务", "RuleCaseExecRangeListPlugin_2", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("规则执行方案执行范围设置为定时任务成功。", "RuleCaseExecRangeListPlugin_3", "epm-eb-formplugin");
        this.writeLogWithEntityNumber("eb_integration_query", null, "update", opName, opDesc, null);
        billList.refreshData();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        try {
            super.beforeCreateListDataProvider(args);

            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

            // This wraps the default provider, so paging and filtering stay standard and only the
            // rows of the requested page are decorated.
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection rows = super.getData(start, limit);

                    // The page rows are indexed by id so the fully loaded objects below can be
                    // matched back to the rows being displayed.
                    Map<Long, DynamicObject> rowMap = new HashMap<>(rows.size());
                    rows.forEach(row -> rowMap.put(row.getLong("id"), row));

                    // An empty page skips the load, so no query is made with an empty id list.
                    if (notEmpty(rowMap)) {
                        // A full load, not a flat query, is used so each case's base data object
                        // and its name can be reached.
                        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_rulecaseexecrange", "id,ruleexeccaseids,execrange", new QFilter("id", "in", rowMap.keySet()).toArray());

                        // One builder is reused for every object and reset after each row is
                        // written.
                        StringBuilder sb = new StringBuilder();
                        for (DynamicObject obj : objects) {
                            // 规则执行方案
                            DynamicObjectCollection ruleExecCaseList = obj.getDynamicObjectCollection("ruleexeccaseids");
                            ruleExecCaseList.forEach(op -> {
                                DynamicObject intObj = op.getDynamicObject("fbasedataid");
                                if (intObj != null) {
                                    // Names are joined with a trailing comma, which is trimmed
                                    // later; cases "X" and "Y" give "X,Y," and then "X,Y".
                                    sb.append(intObj.getString("name")).append(',');
                                }
                            });

                            // 方案执行范围展示
                            String execRangeStr = obj.getString("execrange");
                            // The stored JSON maps a dimension number to that dimension's member
                            // conditions.
                            Map<String, List<MemberCondition>> memberListMap = JsonUtils.readValue(execRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {});
                            DynamicObject cRow = rowMap.get(obj.getLong("id"));
                            cRow.set("execjsonshow", parserRange2Show(memberListMap, modelCacheHelper));

                            // A range with no resolvable case names leaves caseshowstr unset.
                            if (sb.length() > 0) {
                                sb.setLength(sb.length() - 1);
                                cRow.set("caseshowstr", sb.toString());
                                sb.setLength(0);
                            }
                        }
                    }

                    return rows;
                }
            });
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeListPlugin#beforeCreateListDataProvider", e);
        }
    }

    /**
     * 解析方案执行范围JSON至展示内容
     *
     * @param memberListMap    方案执行范围中各维度筛选条件
     * @param modelCacheHelper 缓存助手类
     * @return 展示内容
     */
    private String parserRange2Show(Map<String, List<MemberCondition>> memberListMap, IModelCacheHelper modelCacheHelper) {
        StringBuilder sb = new StringBuilder();

        // The business model id comes from the form's custom parameter "bizmodelid" and limits
        // which dimensions are shown.
        Long bizModelId = this.getBizModelId();
        // 根据业务模型标识获取方案执行范围中可选的维度
        List<String> dimNumberList = modelCacheHelper.getDimensionListByBusModel(bizModelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (String dimNumber : dimNumberList) {
            List<MemberCondition> memberConditions = memberListMap.get(dimNumber);
            if (CollectionUtils.isEmpty(memberConditions)) {
                continue;
            }

            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            sb.append(dimension.getName()).append('：');
            for (MemberCondition memberCondition : memberConditions) {
                // Each condition becomes number_name(range name); for example, two members give
                // "Entity：E01_HQ(rangeName),E02_Branch(rangeName)；" once the last comma is cut.
                // The range text must parse as an integer.
                sb.append(memberCondition.getNumber()).append('_').append(memberCondition.getName()).append('(').append(RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName()).append(')').append(',');
            }
            // This drops the trailing comma, and it is safe because the empty case was skipped
            // above, so at least one condition was written.
            sb.setLength(sb.length() - 1);
            sb.append('；');
        }

        return sb.toString();
    }

    @Override
    public Long getModelId() {
        // The model id is read from the custom parameter "modelId", which is a different key style
        // from "bizmodelid".
        return IDUtils.toLong(this.getCustomFormParam("modelId"));
    }

    public Long getBizModelId() {
        return IDUtils.toLong(this.getCustomFormParam("bizmodelid"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            super.billListHyperLinkClick(args);

            String fieldName = args.getFieldName();

            if ("execjsonshow".equals(fieldName)) {
                LambdaUtils.run(() -> {
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    // The clicked row is taken from the list's focused row primary key.
                    Long execRangeId = ObjUtils.getLong(billList.getFocusRowPkId());
                    DynamicObject obj = QueryServiceHelper.queryOne("eb_rulecaseexecrange", "execrange", new QFilter("id", "=", execRangeId).toArray());
                    // A range deleted since the list was loaded shows nothing.
                    if (obj == null) {
                        return;
                    }

                    Map<String, List<MemberCondition>> memberListMap = JsonUtils.readValue(obj.getString("execrange"), new TypeReference<Map<String, List<MemberCondition>>>() {});
                    // The text is rebuilt from the stored JSON rather than read from the list
                    // cell.
                    String execRangeStr = parserRange2Show(memberListMap, this.getIModelCacheHelper());

                    EASDataIntegrationUtil.showExecuteRangeInfo(execRangeStr, this.getView());
                });
                // Cancelling stops the platform's default hyperlink handling, so only the range
                // popup appears.
                args.setCancel(true);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeListPlugin#billListHyperLinkClick", e);
        }
    }
}
