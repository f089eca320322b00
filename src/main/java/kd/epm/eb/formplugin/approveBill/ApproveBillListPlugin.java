/*
 * Drives the budget approval-bill list page. It scopes the list to one model, turns the page's
 * filters into a query, loads the full result, fills in display columns, applies string quick
 * searches in memory and then pages the rows. setFilter and getNewData share state through the
 * page cache: the selected "modelId", and the serialized quick-search filters under "fastQFilter",
 * which setFilter writes and getNewData and filterData read. Toolbar and operation handlers check
 * selections before submit, audit, export and examine actions, and run post-submit updates inside
 * one transaction. Dialog results come back through confirmCallBack and closedCallBack, keyed by
 * callback ids set when the dialogs are opened.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.PinnedCondition;
import kd.bos.filter.PinnedConditionCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approveBill.ApproveUpdata;
import kd.epm.eb.business.approveBill.filter.ApproveBillFilterFactory;
import kd.epm.eb.business.approveBill.filter.ApproveBillFilterService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.ApproveBillFilterDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveBillListPlugin extends filterContainerModelListPlugin implements ClickListener, BeforeF7SelectListener, CommonMethod {

    /**
     * Logger used for timing lines in setFilter and filterContainerInit and for the LogStats
     * summary and errors in getNewData.
     */
    private static final Log log = LogFactory.getLog(ApproveBillListPlugin.class);
    /**
     * Entity dimension of the current model, loaded on first use by getEntityCache and then reused
     * by getRptName for every row of this plugin instance.
     */
    private Dimension entityCache;
    /**
     * Bill statuses whose rows are left out of the next-auditor lookup in extractPkIds, even when
     * they use workflow auditing.
     */
    private List<String> excludeStatus = Arrays.asList("A", "E", "F");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // The model chosen in the filter panel takes priority. It is cached by filterContainerInit
        // and by filterContainerSearchClick when the user changes model.
        String modelCache = this.getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelCache)) {
            // With no cached model, the model is read from the bill of the focused list row; this
            // costs one single-row database load.
            BillList billlist = this.getControl("billlistap");
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
            if (row != null) {
                DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
                return load.getLong("modelid.id");
            } else {
                // No cached model and no focused row gives 0, which IDUtils.isNull callers such as
                // the audit button treat as no model chosen.
                return 0L;
            }
        } else {
            return ConvertUtils.toLong(modelCache);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        long startTime = System.currentTimeMillis();
        // The parent builds the default filters first; everything below edits the list it left in
        // the event.
        super.setFilter(e);
        String pageId = "eb_approvebill";
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            // The entity name comes from the list control, so a list bound to another entity skips
            // the approval-bill specific steps below.
            pageId = billList.getEntityType().getName();
        }

        if ("eb_approvebill".equals(pageId)) {
            // 审批单不需要数据权限
            e.setDataPermQFilters(new ArrayList<>(1));
        }
        // In lookup mode the filters are left as the parent built them: no model scope, no discard
        // exclusion and no quick-search extraction.
        if (isLookUp()) {
            return;
        }
        if ("eb_approvebill".equals(pageId)) {
            Long modelId = this.getModelId();

            QFilter newFilter = new QFilter("modelid.id", "=", modelId);
            // 处理人过滤字段不属于审批单字段，先提取过滤条件（合并前），转换为“handlers.fbasedataid”字段过滤
            QFilter handlerFilter = getQFilterForHandler(e);
            // parseQFilter folds every remaining condition except model and qrytype into
            // newFilter, and returns the query type and any create-date range.
            ApproveBillFilterDto filterDto = parseQFilter(e, newFilter);

            // 清空原来的filter，给定一个合法的filter
            e.getQFilters().clear();
            e.getQFilters().add(newFilter);

            // The active tab picks the bill scope: the waiting tab maps to "pending", the done tab
            // to "processed", and any other tab or a missing tab control to "all".
            String tabType = "all";
            Tab tab = this.getControl("tabap");
            if (tab != null) {
                String currentTab = tab.getCurrentTab();
                if ("tabpageap_wait".equals(currentTab)) {
                    tabType = "pending";
                } else if ("tabpageap_done".equals(currentTab)) {
                    tabType = "processed";
                }
            }
            // Candidate bill ids for the model and tab. This also throws when the create-date
            // range spans more than 10 years.
            List<String> billIds = getBillsByModel(modelId, tabType, filterDto.getCreateDateFilter());
            //使用工厂创建自定义过滤器实例
            ApproveBillFilterService filterService = ApproveBillFilterFactory.getInstance(filterDto.getQryType(), tabType);
            //根据查询类型生成审批单过滤条件
            QFilter qFilter = filterService.getQFilter(modelId, billIds);
            // The strategy from ApproveBillFilterFactory, chosen by query type and tab, turns the
            // candidate ids into the condition that decides which bills the user sees.
            e.getQFilters().add(qFilter);

            if (handlerFilter != null) {
                // The rewritten handler condition targets the multi-valued handlers field, so it
                // is applied alongside the other conditions and not inside newFilter.
                e.getQFilters().add(handlerFilter);
            }
        }

        List<QFilter> qFilters = e.getQFilters();
        // Discarded bills are excluded for every list entity that reaches this point, not only the
        // approval bill.
        qFilters.add(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        //提取快速查询条件，存入pageCache
        Iterator<QFilter> iterator = qFilters.iterator();
        List<QFilter> fastQFilter = new ArrayList<>(qFilters.size());
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            String cp = next.getCP();
            String property = next.getProperty();
            //字符串快速查询条件
            if ("1".equals(property) && "ftlike".equals(cp)) {
                fastQFilter.add(next);
                // Removing through the iterator is what keeps this loop free of
                // concurrent-modification errors while the list shrinks.
                iterator.remove();
            }
        }
        //字符串快速查询保存
        e.setQFilters(qFilters);
        if (fastQFilter.isEmpty()) {
            // An empty string marks "no quick search", which makes getNewData page before
            // enriching rows and makes filterData return at once.
            this.getPageCache().put("fastQFilter", "");
        } else {
            // The list is stored in Base64 so filterData can restore the QFilter objects on a
            // later request for the same page.
            this.getPageCache().put("fastQFilter", SerializationUtils.serializeToBase64(fastQFilter));
        }
        long endTime = System.currentTimeMillis();
        log.info("ApproveBillList#setFilter costTime={}ms", (endTime - startTime));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        //通过标识来标识主动撤回，还是因为关闭单据页面形成撤回
        if ("btn_cancel".equals(evt.getItemKey())) {
            // A per-user flag marks a revoke started from the cancel button; it expires after 30
            // seconds so a revoke caused by closing a bill page later does not see it.
            Cache.get().set("cache_bill_revoke_" + UserUtils.getUserId(), "1", 30, TimeUnit.SECONDS);
        } else {
            // Any other toolbar item clears the flag at once, so a stale flag from an earlier
            // click cannot linger.
            Cache.get().remove("cache_bill_revoke_" + UserUtils.getUserId());
        }
        // These row-based actions need at least one selected row; without one the click is
        // cancelled before the parent or the admin-mode check runs.
        if (Arrays.asList("btn_delete", "btn_submit", "btn_cancel", "btn_viewflow", "btn_unaudit")
                .contains(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billlist.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApproveBillListPlugin_22", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            checkApproveBillStatus(listSelectedRows);
        }

        super.beforeItemClick(evt);

        // 管理模式下，部分操作按钮不允许执行，直接提示并退出
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("btn_close"));
    }

    private void checkApproveBillStatus(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider replaces database paging: it always loads from row 0 up to the provider's
        // maximum count, then getNewData enriches, filters and cuts out the requested page in
        // memory.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Loading everything is what lets quick-search matches on computed columns, such
                // as the source name and handler text, be counted before paging.
                DynamicObjectCollection collection = super.getData(0, this.getMaxCount());
                return getNewData(collection, start, limit);
            }
        });
    }

    /**
     * 设置待审批人、来源名称和组织长名称
     */
    private void setOtherInfoAndFilterDataByFastQFilter(DynamicObjectCollection collection, Set<String> pkIds) {
        // 待审批人
        Map<String, String> auditorsNameMap = ApproveUtils.getInstance().getNextAuditor(pkIds);
        // 机构成员长名
        Map<String, String> orgLongNameMap = getOrgLongNameMap(collection);
        // Each row's source id may point to a data scheme or to a task list, so one id set is
        // looked up in both tables.
        Set<Object> sourceIds = collection.stream().map(row -> row.getLong("source_id")).collect(Collectors.toSet());
        // 来源：数据方案或任务清单
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        // loadFromCache returns maps keyed by record id, holding only the name field;
        // setSourceName reads each row's source name from them.
        Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "name", qFilter.toArray());
        Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "name", qFilter.toArray());
        Iterator<DynamicObject> iterator = collection.iterator();
        // The rows are updated in place. For an unfiltered page these are the only rows returned,
        // so the new values reach the grid directly.
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            setNextAuditor(next, auditorsNameMap);
            setSourceName(next, scheme, taskList);
            setLongName(next, orgLongNameMap);
        }
    }

    private void setLongName(DynamicObject next, Map<String, String> orgLongNameMap) {
        String orgId = next.getString("eborgid.id");
        String viewId = next.getString("orgviewid.id");
        // The key format "viewId_orgId" must match the one built in getOrgLongNameMap, or no long
        // name is found.
        String value = orgLongNameMap.get(String.format("%s_%s", viewId, orgId));
        // Rows whose org could not be resolved keep their stored orglongname.
        if (value != null) {
            next.set("orglongname", value);
        }

    }

    private Map<String, String> getOrgLongNameMap(DynamicObjectCollection collection) {
        // Builds one long name per view and org pair by joining ancestor names with "_" in the
        // order getParentsByOrder returns them. For example, a chain Entity, East, Shanghai gives
        // "East_Shanghai".
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        Map<String, String> viewOrgLongNameMap = new HashMap<>(16);
        StringBuilder builder = new StringBuilder();
        for (DynamicObject object : collection) {
            long orgViewId = object.getLong("orgviewid.id");
            long orgId = object.getLong("eborgid.id");
            Member member = cacheHelper.getMember("Entity", orgViewId, orgId);
            if (member == null) {
                // An org missing from the model cache gets no map entry; the builder is cleared so
                // that nothing carries over to the next row.
                builder.setLength(0);
                continue;
            }
            List<Member> allMembers = cacheHelper.getParentsByOrder(orgViewId, member, true);
            for (Member mem : allMembers) {
                // The dimension root, whose number is "Entity", is left out of the long name.
                if ("Entity".equals(mem.getNumber())) {
                    continue;
                }
                // The separator goes only between names, so the result has no leading or trailing
                // "_".
                if (builder.length() != 0) {
                    builder.append("_");
                }
                builder.append(mem.getName());
            }
            // Rows that share a view and org overwrite the same entry with the same value.
            viewOrgLongNameMap.put(String.format("%s_%s", orgViewId, orgId), builder.toString());
            builder.setLength(0);
        }
        return viewOrgLongNameMap;
    }


    private String getRptName(DynamicObject row) {
        // The template name is the base. For a central bill, meaning one with a central org id
        // set, it is combined with the central org's name by ApproveUtils.buildCentralBillRptName.
        Long centralOrgId = row.getLong("centralorg.id");
        String tempName;
        DynamicObject tempObj = row.getDynamicObject("entryentity.tempid");
        if (tempObj != null) {
            tempName = tempObj.getString("name");
        } else {
            // A row with no template gives an empty base name, not null, so the string checks in
            // filterDataByFastQFilter still work.
            tempName = "";
        }
        if (this.notEmpty(centralOrgId)) {
            Long orgViewId = row.getLong("orgviewid.id");
            String orgName = null;
            // The org name is looked up in the org view stored on the row; a missing dimension or
            // member falls back to an empty name.
            Dimension entityCache = this.getEntityCache();
            if (entityCache != null) {
                Member member = entityCache.getMember(orgViewId, centralOrgId);
                if (member != null) {
                    orgName = member.getName();
                }
            }
            if (orgName == null) {
                orgName = "";
            }
            tempName = ApproveUtils.getInstance().buildCentralBillRptName(tempName, orgName);
        }
        return tempName;
    }

    private boolean filterDataByFastQFilter(DynamicObject next, DataEntityPropertyCollection properties, List<QFilter> qFilters) {
        // Returns true when the row fails a quick-search condition and should be removed. With no
        // conditions, every row is kept.
        if (CollectionUtils.isEmpty(qFilters)) {
            return false;
        }
        boolean needRemove = false;
        for (QFilter qFilter : qFilters) {
            boolean filterValid = false;
            String value = (String) qFilter.getValue();
            // Each value has the form "fields#terms". A value that does not split into exactly two
            // parts stops the check, and the row is kept.
            String[] split = value.split("#");
            if (split.length != 2) {
                // 快速查询值格式为 字段#查询值
                break;
            }
            String keyStr = split[0];
            String queryValues = split[1];
            // Terms are separated by the backspace character "\b", not by a regex word boundary,
            // because String.split treats this one char as a literal. A row passes a condition
            // when any term matches any field.
            String[] values = queryValues.split("\b");
            for (String queryValue : values) {
                // A field is checked only when the key names it and the row's type has the
                // property, so a list without that column never tries to read it.
                if (keyStr.contains("billno") && properties.containsKey("billno")) {
                    String tem = next.getString("billno");
                    if (tem.contains(queryValue)) {
                        filterValid = true;
                        break;
                    }
                }
                // The report name is rebuilt with getRptName, so the match is made on the same
                // text that packageData shows.
                if (keyStr.contains("entryentity.tempid.name") && properties.containsKey("entryentity.tempid")) {
                    String tem = getRptName(next);
                    if (tem.contains(queryValue)) {
                        filterValid = true;
                        break;
                    }
                }
                // The source name is checked for every key, because its check does not test
                // keyStr.
                if (properties.containsKey("sourcename")) {
                    String tem = next.getString("sourcename");
                    if (tem.contains(queryValue)) {
                        filterValid = true;
                        break;
                    }
                }
                // The handler quick search is matched against handlertext, the next-auditor names
                // filled in by setNextAuditor, not against a handler field in the database.
                if (keyStr.contains("handler.name") && properties.containsKey("handlertext")) {
                    String tem = next.getString("handlertext");
                    if (tem.contains(queryValue)) {
                        filterValid = true;
                        break;
                    }
                }
            }
            // 表示 需要过滤
            if (!filterValid) {
                needRemove = true;
                return needRemove;
            }
        }
        return needRemove;
    }

    private void setNextAuditor(DynamicObject next, Map<String, String> auditorsNameMap) {
        String pkIdTemp = String.valueOf(next.getPkValue());
        String handlerText = auditorsNameMap.get(pkIdTemp);
        // The stored handler text is kept when no auditor was found, or when the bill's status is
        // "A".
        if (handlerText != null && !"A".equals(next.getString("billstatus"))) {
            next.set("handlertext", handlerText);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        super.filterContainerSearchClick(args);
        if (isLookUp()) {
            return;
        }
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Only a search whose first field name is "modelid.id" is treated as a model change. That
        // model is saved as the user's choice and cached for getModelId.
        if (currentCommonFilter != null && "modelid.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
            UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);
            getPageCache().put("modelId",modelId.toString());
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        long startTime = System.currentTimeMillis();
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the common filter column for the model name is set up here. A list without it keeps
        // the parent's set-up and no model is cached.
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("modelid.name")).collect(Collectors.toList());
        if (filterCol == null || filterCol.isEmpty()) {
            return;
        }
        CommonFilterColumn cfc = (CommonFilterColumn) filterCol.get(0);
        cfc.getComboItems().clear();
        // The model combo is rebuilt from scratch with only the models that ModelUtil's filter
        // allows for this view.
        List<QFilter> modelQFilters = new ArrayList(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache("epm_model", "id,name", modelQFilters.toArray(new QFilter[0]));
        List<ComboItem> modelList = new ArrayList(modelMap.size());
        Set<Long> modelIds = new HashSet<>(modelMap.size());
        modelMap.values().forEach(e -> {
            modelIds.add(e.getLong("id"));
            modelList.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
        });
        if (!CollectionUtils.isNotEmpty(modelList)) {
            // With no usable model the page cannot be scoped, so opening it fails with a business
            // error.
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            cfc.setComboItems(modelList);
            // Default model order: the "model" custom parameter when present; else the user's last
            // saved choice if it is among the allowed models; else the first combo item.
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            String modelIdStr;
            if (IDUtils.isNull(modelId)) {
                modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),"model",false);
                if(IDUtils.isNotNull(modelId) && modelIds.contains(modelId)){
                    modelIdStr = modelId.toString();
                }else{
                    modelIdStr = modelList.get(0).getValue();
                }
            } else {
                modelIdStr = modelId.toString();
            }
            cfc.setDefaultValue(modelIdStr);
            // Caching the default here lets getModelId return it on the first setFilter call,
            // before any row is selected.
            getPageCache().put("modelId",modelIdStr);
            // The pinned label is shown only when the model map has an entry for modelId itself;
            // choosing the first combo item does not update modelId.
            DynamicObject selectModel = modelMap.get(modelId);
            if (selectModel != null) {
                FilterContainer fc = this.getControl("filtercontainerap");
                PinnedConditionCollection pinnedConditionCollection = new PinnedConditionCollection();
                PinnedCondition pinnedCondition = new PinnedCondition(ResManager.loadKDString("预算体系", "DataModelTransEnum_0", "epm-eb-formplugin", new Object[0]), selectModel.getString("name"));
                pinnedConditionCollection.addPinnedCondtion(pinnedCondition);
                fc.setPinnedCondition(pinnedConditionCollection);
            }

            long endTime = System.currentTimeMillis();
            log.info("ApproveBillList#filterContainerInit costTime={}ms", (endTime - startTime));
        }
    }

    private List<String> getBillsByModel(Long modelId, String tabType, QFilter createDateFilter) {
        List<String> list = new ArrayList<>(16);
        // With no model, the result is an empty id list, and the filter service builds its
        // condition from that.
        if (IDUtils.isNull(modelId)) {
            return list;
        } else {
            QFilter qFilter = new QFilter("modelid", "=", modelId);
            // The pending tab keeps saved, submitted and rejected bills; every other tab keeps all
            // bills except discarded ones.
            if ("pending".equals(tabType)) {
                qFilter.and("billstatus", "in", new Object[]{ApproveBillStatus.SAVE.getNumber(), ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.REJECT.getNumber()});
            } else {
                qFilter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
            }
            if (createDateFilter != null) {
                // 检查创建日期的范围，若超过10年，提示用户
                validateCreateData(createDateFilter);

                qFilter.and(createDateFilter);
            }

            // Only the keys of the returned map are used; they become string ids for the filter
            // service.
            Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache("eb_approvebill", qFilter.toArray());
            for (Object billId : billMap.keySet()) {
                list.add(billId.toString());
            }

            return list;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Org, template and approval-type pickers are limited to the current model, so the user
        // cannot pick members of another model.
        if (!args.getFieldName().equals("modelid.id") && !args.getFieldName().equals("modelid.name")) {
            if ("eborgid.name".equals(args.getFieldName()) || "tempid.name".equals(args.getFieldName()) || "approvetype.name".equals(args.getFieldName())) {
                args.getQfilters().add(new QFilter("model", "=", this.getModelId()));
            }
        } else {
            Object specialApp = this.getView().getFormShowParameter().getCustomParam("app_special");
            // The "app_special" parameter from this page is passed on to the model picker.
            if (specialApp != null) {
                args.addCustomParam("app_special", specialApp);
            }

            // The permitted-model condition is computed and added only while modelIdSet, a field
            // inherited from the parent plugin, is null or empty.
            if (modelIdSet == null || modelIdSet.size() == 0) {
                DynamicObject[] modelList = queryHasPremModel();
                modelIdSet = getPermModelIdSet(modelList);
                args.getQfilters().add(new QFilter("id", "in", modelIdSet));
            }
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "submit" operation type gets the checks below. Each failing check cancels the
        // operation or throws before any data changes.
        String operation = (((FormOperate) args.getSource()).getType());
        if ("submit".equals(operation)) {
            // 若存在退回审批单的情况，优先校验退回审批单中的报表是否均已处理完成
            ListSelectedRowCollection selectedData = args.getListSelectedData();
            List<Long> approveIds = selectedData.stream().map(e -> {
                return ConvertUtils.toLong(e.getPrimaryKeyValue());
            }).collect(Collectors.toList());
            // With no selected rows there is nothing to check, and the parent's handling continues
            // unchanged.
            if (approveIds.size() == 0) {
                return;
            }
            ApproveUtils instance = ApproveUtils.getInstance();
            //收集拒绝审批单流转报表id
            Set<Long> processIds = new HashSet<>(16);
            // processIds is filled by getInRejectApproveBills as a side effect, with the report
            // processes of the rejected bills among the selection.
            List<Long> inRejectApproveBills = instance.getInRejectApproveBills(approveIds, processIds);
            //包含驳回审批单 加上驳回审批单引用的报表流程id
            if (inRejectApproveBills.size() != 0) {
                // Report processes that rejected bills point to are added, so the
                // unfinished-process check covers them as well.
                processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
            }

            DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));

            // 提交时仅对于非子单据进行校验是否重复提交
            Set<Long> filterApproveIds = Arrays.stream(approveBills)
                    .filter(dynamicObject -> !CentralBillType.Child.getNumber().equals(dynamicObject.getString("centralbilltype")))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toSet());
            // 只有非子单据，才进行校验
            if (CollectionUtils.isNotEmpty(filterApproveIds)) {
                Pair<String, Set<Long>> pair = ApproveUtils.getInstance().validateApproveBillCanSubmit(filterApproveIds);
                // 存在此前已提交的报表
                if (pair != null) {
                    // Reports that were submitted before need user confirmation. The operation is
                    // cancelled now, and confirmCallBack removes them if the user agrees.
                    this.getView().showConfirm(ResManager.loadResFormat("当前选择审批单包含的%1，本次提交将不再重复提交，请知悉。", "ApproveBillListPlugin_42", "epm-eb-formplugin", new Object[]{pair.p1}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("submitDelete", this));
                    args.setCancel(true);
                    // The ids are stored so confirmCallBack can use them; the selection is read
                    // again from the list at that time.
                    this.getPageCache().put("hasSubmitReportProcessIds", SerializationUtils.serializeToBase64(pair.p2));
                    return;
                }
            }

            // 校验审批单中是否存在待提交的报表
            StringBuilder notNeedSubmit = new StringBuilder();
            for (DynamicObject approveBill : approveBills) {
                DynamicObjectCollection entryentity = approveBill.getDynamicObjectCollection("entryentity");
                // A bill with no report entries has nothing to submit. All such bill numbers are
                // joined with "、" and named in one message.
                if (CollectionUtils.isEmpty(entryentity)) {
                    notNeedSubmit.append(approveBill.getString("billno")).append("、");
                }
            }

            if (StringUtils.isNotEmpty(notNeedSubmit)) {
                args.setCancel(true);
                // The substring drops the trailing "、". For example, "B001、B002、" is shown as
                // "B001、B002".
                this.getView().showTipNotification(ResManager.loadResFormat("提交失败，审批单%1中不存在未提交的报表，请检查单据。", "ApproveBillListPlugin_40", "epm-eb-formplugin", new Object[]{notNeedSubmit.substring(0, notNeedSubmit.length() - 1)}));
                return;
            }

            DynamicObject[] dynamicObjects = Arrays.stream(approveBills).filter(dynamicObject -> filterApproveIds.contains(dynamicObject.getLong("id"))).toArray(DynamicObject[]::new);
            // Non-child bills that share a report cannot be submitted together; this case throws,
            // it does not just cancel.
            boolean containRepeat = ApproveUtils.getInstance().validateApproveBillReportRepeat(dynamicObjects);
            if (containRepeat) {
                throw new KDBizException(ResManager.loadKDString("当前选择审批单报表存在交集，请检查。", "ApproveBillListPlugin_41", "epm-eb-formplugin", new Object[0]));
            }

            // 所有审批流程为：已处理完成，审批单才可以允许提交重新发起审批
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, approveIds);
            if (notAllDealProcesses.size() != 0) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("提交失败，当前单据存在如下未处理完成的驳回报表：%s。", "ApproveBillListPlugin_20", "epm-eb-formplugin", new Object[]{String.join("\r\n", notAllDealProcesses)}));
            }

            OperateOption option = ((FormOperate) args.getSource()).getOption();
            // The "fromApprove" option variable is set on the operation, so it travels with the
            // submit.
            option.setVariableValue("fromApprove", "true");
            ((FormOperate) args.getSource()).setOption(option);
        }
    }

    /**
     * 确认跳过已提交报表后的回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("submitDelete".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            // Only Yes deletes the already-submitted reports from the selected bills and
            // refreshes. No leaves the bills as they are, and the submit stays cancelled.
            if (result == MessageBoxResult.Yes) {
                //执行删除报表逻辑
                String hasSubmitReportProcessIds = this.getPageCache().get("hasSubmitReportProcessIds");
                Set<Long> reportProcessIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(hasSubmitReportProcessIds);
                BillList billlistap = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                ApproveUtils.getInstance().deleteHasSubmitReport(reportProcessIds, (Set) selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet()));
                this.getView().invokeOperation("refresh");
            }
            // The stored ids are cleared whatever the answer, so a later confirm cannot reuse
            // them.
            this.getPageCache().remove("hasSubmitReportProcessIds");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operation = (((FormOperate) args.getSource()).getType());
        String operateKey = args.getOperateKey();
        // The list is refreshed after every submit-type operation, whether or not it succeeded.
        if ("submit".equals(operation)) {
            //刷新列表
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            if ("submit".equals(operateKey)) {
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
                    // Only bills that the operation reports as successful get the post-submit
                    // updates.
                    Set<Long> approveIds = operationResult.getSuccessPkIds().stream().map(IDUtils::toLong).collect(Collectors.toSet());
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveIds);
                    //增加事务，保证各段内容的完成
                    try (TXHandle th = TX.required()) {
                        try {
                            //自动补充收集范围组织
                            ApproveBillSubmitHelper.getInstance().autoAddBailOrg(approveIds, getModelId());
                            //保存提交人员和提交时间
                            ApproveUtils.getInstance().saveSubmitInfos(approveIds);
                            //保存审批单审核方式
                            ApproveUtils.getInstance().saveApproveBillAuditType(approveIds);
                            //重新提交，更新驳回数据状态
                            ApproveUtils.getInstance().updateRejectBillStatus(approveIds, reportProcessIds);
                        } catch (Exception e) {
                            th.markRollback();
                            throw e;
                        }
                    }
                }
                if (operationResult != null) {
                    String remindMesStr = ((FormOperate) args.getSource()).getOption().getVariables().get("remindMes");
                    // "remindMes" holds a JSON list of strings. Each becomes an Info-level entry
                    // with pk value 0 in the operation result, so it shows with the outcome and is
                    // not treated as an error.
                    if (notEmpty(remindMesStr)) {
                        List<String> mesList = (List<String>) SerializationUtils.fromJsonString(remindMesStr, List.class);
                        mesList.forEach(mes -> {
                            OperateErrorInfo operateInfo = new OperateErrorInfo();
                            operateInfo.setErrorLevel(ErrorLevel.Info.name());
                            operateInfo.setMessage(mes);
                            operateInfo.setPkValue(0L);
                            operationResult.getAllErrorInfo().add(operateInfo);
                        });
                    }
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        //注册提交回调事件，用来刷新列表
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "submit"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "submit":
                // The bill page signals a successful submit by returning "success"; any other
                // return data leaves the list as it is.
                if (StringUtils.equals("success", String.valueOf(closedCallBackEvent.getReturnData()))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
                    this.getBillListControl().refresh();
                }
                break;
            case "btn_batchapprove":
                // isApproveConfirm decides from the dialog's return data whether the batch audit
                // went through; only then is a log written and the list reset.
                if (ApproveOptimization.getInstance().isApproveConfirm(closedCallBackEvent.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("审核成功", "ApproveBillListPlugin_27", "epm-eb-formplugin"));
                    Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    String approveDecision = (String) returnData.get("approveDecision");
                    MultiLangEnumBridge desc = new MultiLangEnumBridge("单据：%1$s审核成功。", "ApproveBillListPlugin_29", "epm-eb-formplugin");
                    // The approve decision picks the log text: task rejection, rejection by
                    // report, or plain approval by default.
                    if (ApproveDecisionEnum.REJECT_TASK.getIndex().equals(approveDecision)) {
                        desc = new MultiLangEnumBridge("单据：%1$s驳回成功。", "ApproveBillListPlugin_44", "epm-eb-formplugin");
                    } else if (ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(approveDecision)) {
                        desc = new MultiLangEnumBridge("单据：%1$s按表驳回成功。", "ApproveBillListPlugin_45", "epm-eb-formplugin");
                    }
                    // The logged bill numbers come from the list selection, so clearSelection must
                    // run after writeLog, not before.
                    writeLog("audit", new MultiLangEnumBridge("审核", "ApproveBillListPlugin_28", "epm-eb-formplugin"), desc, String.join("、", this.getSelectBillNos()));
                    this.getBillListControl().clearSelection();
                    this.getBillListControl().refresh();
                }
                break;
            case "reportExportAddActionId":
                // The export dialog's return data is handled by ApproveOptimization, and an export
                // log entry is written each time that callback fires.
                ApproveOptimization.getInstance().handleCloseCallback(this.getView(),
                        getModelId(),
                        closedCallBackEvent.getReturnData());
                writeLog("export",
                        new MultiLangEnumBridge("导出数据", "AdjustBillListPlugin_23", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("审核管理-导出数据", "ApproveBillListPlugin_46", "epm-eb-formplugin"));
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the items of the "_toolbar_" control, so itemClick receives the toolbar clicks
        // handled below.
        addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "updata":
                //数据迁移
                boolean updata = ApproveUpdata.getInstance().updata();
                if (updata) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "BizRuleGroupListPlugin2_9", "epm-eb-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("升级失败,无旧数据或查看日志。", "ApproveBillListPlugin_43", "epm-eb-formplugin"));
                }
                break;
            case "btn_audit":

                Long modelId = getModelId();
                // Batch audit needs a model. getModelId returns 0 when neither a cached model nor
                // a focused row is available.
                if (IDUtils.isNull(modelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个体系。", "ApproveBillListPlugin_30", "epm-eb-formplugin"));
                    return;
                }
                ApproveOptimization.getInstance().batchApprove(getView(), "", this.getPluginName(), modelId, true, true);

                break;
            case "btn_exportdata":
                beforeExportData();
                break;

            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                break;
            case "examinecheck":
                doExamineCheck();
                break;
            default:
                break;
        }

    }

    private void doExamineCheck() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> approveBillIds = new HashSet<>(16);
        Map<Long, String> billIdNumberMap = new HashMap<>(16);
        // Every selected id is recorded with its bill number, so bills deleted since the list
        // loaded can be named.
        selectedRows.forEach(e -> {
            Long id = IDUtils.toLong(e.getPrimaryKeyValue());
            approveBillIds.add(id);
            billIdNumberMap.put(id, e.getNumber());
        });
        if(approveBillIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApproveBillListPlugin_audit_6", "epm-eb-formplugin"));
            return;
        }
        // The fields loaded are the ones the examine check reads from each bill.
        DynamicObject[] billObjs = BusinessDataServiceHelper.load("eb_approvebill", "id,source,rptprocesstype,modelid,eborgid,dim_period,dim_datatype,dim_version,billstatus,entryentity.tempid", new QFilter("id", "in", approveBillIds).toArray());
        for(DynamicObject obj : billObjs) {
            // Ids that still load are struck off; what remains are selected bills that no longer
            // exist.
            billIdNumberMap.remove(obj.getLong("id"));
        }
        // If any selected bill is gone, the check stops and names the missing bill numbers;
        // nothing is checked.
        if(billIdNumberMap.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("单据%s已不存在，请刷新后重试。", "ApproveOptimization_38", "epm-eb-formplugin",billIdNumberMap.values().toString()));
            return;
        }
        if(billObjs.length == 0) {
            return;
        }
        // All loaded bills are checked in one batch, and the results go to CommitExaminCheck with
        // the in-list check type.
        List<ExamineCheckReport> examineCheckReports = ApproveBillSubmitHelper.getInstance()
                                                                               .batCheckExamine(Arrays.asList(billObjs), null);
        // 处理校验返回，系统校验，不需要关闭
        new CommitExaminCheck().handleCheckReport(examineCheckReports, this.getView(),
                null, this, ExamineExecTypeEnum.CheckInList);
    }

    private void beforeExportData(){
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> approveBillIds = new HashSet<>(16);
        selectedRows.forEach(e -> approveBillIds.add(IDUtils.toLong(e.getPrimaryKeyValue())));
        // Export works on exactly one bill; zero rows, or several distinct bills, stop with a
        // prompt.
        if(approveBillIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApproveBillListPlugin_audit_1", "epm-eb-formplugin"));
            return;
        }
        // The "reportExportAddActionId" callback returns the export dialog's result to
        // closedCallBack for handling and logging.
        ApproveOptimization.getInstance().openExportPageFromList(getView(),
                new CloseCallBack(this, "reportExportAddActionId"),
                approveBillIds.iterator().next(), getModelId());
    }

    private Set<String> getSelectBillNos() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A set, so a bill number is logged only once even if it repeats among the selected rows.
        Set<String> approveBillNos = new HashSet<>(16);
        selectedRows.forEach(e -> approveBillNos.add(e.getNumber()));
        return approveBillNos;
    }

    /**
     * @param next
     * @param scheme   数据方案
     * @param taskList 任务清单
     */
    private void setSourceName(DynamicObject next, Map<Object, DynamicObject> scheme, Map<Object, DynamicObject> taskList) {
        DynamicObject sourceObj = null;
        // Data schemes are checked first; the task list is tried only when no scheme has that id.
        sourceObj = scheme.get(next.getLong("source_id"));
        if (sourceObj == null) {
            sourceObj = taskList.get(next.getLong("source_id"));
        }

        // Rows whose source is in neither table keep their stored sourcename.
        if (sourceObj != null) {
            next.set("sourcename", sourceObj.getString("name"));
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // In admin mode the link is blocked, and the utility shows the reason to the user.
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
            return;
        }

        super.hyperLinkClick(hyperLinkClickEvent);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {

        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
            evt.setCancel(true);
            return;
        }

        // In lookup mode the row link does nothing, so clicking a row does not open the bill.
        if (isLookUp()) {
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        String columnKey = ((AbstractColumnDesc) e.getSource()).getKey();
        // The template column shows the report name from getRptName, so central bills show the
        // template and central org together.
        if ("tempid.name".equals(columnKey)) {
            e.setFormatValue(this.getRptName(e.getRowData()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    private Dimension getEntityCache() {
        // The dimension is fetched once from the model cache helper and then reused for each row
        // that getRptName formats.
        if (entityCache == null) {
            entityCache = this.getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());
        }
        return entityCache;
    }

    private boolean isLookUp() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            // Only a list opened with ListShowParameter can be in lookup mode; any other show
            // parameter counts as not lookup.
            return listShowParameter.isLookUp();
        }
        return false;
    }

    @Override
    protected Boolean checkDataRulePerm() {
        return true;
    }

    /**
     * 获取审批人过滤条件
     *
     * @param evt
     * @return
     */
    private QFilter getQFilterForHandler(SetFilterEvent evt) {
        QFilter handlerFilter = null;
        // Finds the first handler condition, by id or by name, and rebuilds it on the matching
        // handlers.fbasedataid sub-field with the same operator and value.
        for (QFilter qFilter : evt.getQFilters()) {
            String property = qFilter.getProperty();
            if ("handler.id".equals(property)) {
                evt.getQFilters().remove(qFilter);
                handlerFilter = new QFilter("handlers.fbasedataid.id", qFilter.getCP(), qFilter.getValue());
                // Breaking right after remove ends the for-each before its iterator sees the
                // changed list, which keeps it free of a concurrent-modification error.
                break;
            } else if ("handler.name".equals(property)) {
                evt.getQFilters().remove(qFilter);
                handlerFilter = new QFilter("handlers.fbasedataid.name", qFilter.getCP(), qFilter.getValue());
                break;
            }
        }
        return handlerFilter;
    }


    /**
     * 检查创建日期的范围，若超过10年，提示用户
     *
     * @param createDateFilter
     */
    private void validateCreateData(QFilter createDateFilter) {
        if (createDateFilter == null) {
            return;
        }
        Date startDate = null;
        // The start date is the value of the first date condition; the end date is taken from the
        // last nested condition whose value is a Date.
        if (createDateFilter.getValue() instanceof Date) {
            startDate = (Date) createDateFilter.getValue();
        }
        Date endDate = null;
        List<QFilter.QFilterNest> qFilterNestList = createDateFilter.getNests(true);
        for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
            QFilter filter = qFilterNest.getFilter();
            if (filter != null && filter.getValue() instanceof Date) {
                endDate = (Date) filter.getValue();
            }
        }
        // When either end of the range is missing, the span is not limited.
        if (startDate != null && endDate != null) {
            LocalDate localStartDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate localEndDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // YEARS.between counts whole years in the system time zone. For example, 2010-01-01 to
            // 2021-01-01 gives 11 and throws, while 2010-01-01 to 2020-12-31 gives 10 and is
            // allowed.
            long yearsBetween = ChronoUnit.YEARS.between(localStartDate, localEndDate);
            if (yearsBetween > 10) {
                throw new KDBizException(ResManager.loadKDString("创建日期查询范围不可超过10年，请重新选择后进行查询。",
                        "ApproveBillListPlugin_47",
                        "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 补充展示信息，按快速检索过滤并分页
     *
     * @param collection
     * @param start
     * @param limit
     * @return
     */
    private DynamicObjectCollection getNewData(DynamicObjectCollection collection, int start, int limit) {
        LogStats stats = new LogStats("getNewData-log:");
        stats.addInfo("getNewData-start. collectionSize=" + collection.size());
        // An empty result is returned as is; this is also what makes the get(0) in filterData safe
        // on the quick-search path.
        if (collection.isEmpty()) {
            return collection;
        }

        String fastQFilter = this.getPageCache().get("fastQFilter");
        DynamicObjectCollection dynamicObjects;
        // 有字符串快速检索时先处理全部数据，过滤后再分页
        if (StringUtils.isNotEmpty(fastQFilter)) {
            // 需要过滤
            dynamicObjects = collection;
        } else {
            // Without a quick search, only the requested page is cut out and enriched, so lookups
            // for auditors, sources and org names cover just those rows.
            dynamicObjects = getSubCollection(collection, start, limit);
        }
        Set<String> pkIds = extractPkIds(dynamicObjects);
        try {
            // A failed enrichment is logged and not rethrown, so the list still shows its rows,
            // with any unset columns left at their stored values.
            setOtherInfoAndFilterDataByFastQFilter(dynamicObjects, pkIds);
            stats.add("setOtherInfoAndFilterDataByFastQFilter end. pkIds size=" + pkIds.size());
        } catch (Exception e) {
            log.error("getNewData error", e);
        }
        // The rows are filtered in place; filterData returns at once when no quick search is
        // cached.
        filterData(dynamicObjects);
        stats.add("filterData end. bill size=" + collection.size());
        if (StringUtils.isNotEmpty(fastQFilter)) {
            // Paging after filtering keeps, for example, page 2 of 20 pointing at matches 21 to 40
            // and not at rows 21 to 40 before the filter.
            dynamicObjects = getSubCollection(dynamicObjects, start, limit);
        }
        stats.addInfo("getNewData-end.");
        log.info(stats.toString());
        return dynamicObjects;
    }

    /**
     * 过滤复合条件的数据
     *
     * @param collection
     */
    private void filterData(DynamicObjectCollection collection) {
        String fastQFilter = this.getPageCache().get("fastQFilter");
        if (StringUtils.isEmpty(fastQFilter)) {
            // 无快速检索条件，不需要过滤
            return;
        }
        // The list is the one setFilter serialized, so the two methods must agree on the
        // page-cache key and the format.
        List<QFilter> fastQFilterList = (List<QFilter>) SerializationUtils.deSerializeFromBase64(fastQFilter);
        if (CollectionUtils.isEmpty(fastQFilterList)) {
            //无字符串检索
            return;
        }
        // The property set comes from the first row. This path is reached only with a quick
        // search, where the collection is the full non-empty result.
        DataEntityPropertyCollection properties = collection.get(0).getDynamicObjectType().getProperties();

        Iterator<DynamicObject> iterator = collection.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (filterDataByFastQFilter(next, properties, fastQFilterList)) {
                iterator.remove();
            }
        }
    }

    /**
     * 获取子列表
     *
     * @param collection
     * @param start
     * @param limit
     * @return
     */
    private DynamicObjectCollection getSubCollection(DynamicObjectCollection collection, int start, int limit) {
        // The copy keeps the type and parent of the source collection, so the sub-list is accepted
        // where the full list would be.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(collection.getDynamicObjectType(), collection.getParent());
        // A start past the end falls back to the last full multiple of limit. For example, 45 rows
        // with start 50 and limit 20 give start 40 and rows 40 to 44, and 40 rows with start 40
        // give an empty page.
        int startIndex = (collection.size() > start ? start : (collection.size()/limit) * limit);
        dynamicObjects.addAll(collection.subList(startIndex, Math.min(start + limit, collection.size())));
        return dynamicObjects;
    }
    /**
     * 提取ID值
     *
     * @param collection
     * @return
     */
    private Set<String> extractPkIds(DynamicObjectCollection collection) {

        Set<String> pkIds = new HashSet<>(16);
        collection.forEach(v -> {
            String auditType = v.getString("audittype");
            String billStatus = v.getString("billstatus");
            // Only workflow-audited bills have a next auditor to look up; bills with statuses in
            // excludeStatus are skipped as well.
            if (AuditTypeEnum.WORKFLOW.getType().equals(auditType) && !excludeStatus.contains(billStatus)) {
                pkIds.add(String.valueOf(v.getPkValue()));
            }
        });
        return pkIds;
    }

    /**
     * 解析查询参数
     *
     * @param evt
     * @param newFilter
     */
    private ApproveBillFilterDto parseQFilter(SetFilterEvent evt, QFilter newFilter) {
        QFilter createDateFilter = null;
        String qryType = "0";
        for (QFilter qFilter : evt.getQFilters()) {
            // Model conditions are skipped because setFilter builds the model condition itself.
            if ("modelid".equals(qFilter.getProperty()) || "modelid.id".equals(qFilter.getProperty())) {
                continue;
            }
            // Create-date conditions are both collected for the 10-year check and, through the
            // else branch below, added to the query.
            if ("createdate".equals(qFilter.getProperty())) {
                if (createDateFilter == null) {
                    createDateFilter = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
                } else {
                    createDateFilter.and(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
                }
            }
            // qrytype is not a bill field; it only picks the filter strategy. The last value seen
            // wins, and "0" is the default.
            if ("qrytype".equals(qFilter.getProperty())) {
                qryType = (String) qFilter.getValue();
            } else {
                newFilter.and(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
            }
            // Nested conditions are unpacked one level: each is added to newFilter with AND or OR
            // to match its link. Nested qrytype conditions are only read, never added.
            List<QFilter.QFilterNest> qFilterNestList = qFilter.getNests(true);
            if (CollectionUtils.isEmpty(qFilterNestList)) {
                continue;
            }
            for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                QFilter filter = qFilterNest.getFilter();
                if (filter == null) {
                    continue;
                }
                String property = filter.getProperty();

                if ("qrytype".equals(property)) {
                    qryType = (String) filter.getValue();
                    continue;
                } else if ("createdate".equals(property)) {
                    if (createDateFilter == null) {
                        createDateFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
                    } else {
                        createDateFilter.and(filter.getProperty(), filter.getCP(), filter.getValue());
                    }
                }
                if (qFilterNest.isAnd()) {
                    newFilter.and(filter);
                } else {
                    newFilter.or(filter);
                }
            }
        }
        ApproveBillFilterDto approveBillFilter = new ApproveBillFilterDto();
        approveBillFilter.setQryType(qryType);
        approveBillFilter.setCreateDateFilter(createDateFilter);
        return approveBillFilter;
    }

}
