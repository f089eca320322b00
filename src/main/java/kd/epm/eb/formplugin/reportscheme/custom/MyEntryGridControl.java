/*
 * Shows a paged grid of report process rows for a report preparation list. On each page fetch it
 * asks the ReportPreparationListPlugin for that page's process ids, then queries those records. It
 * sorts them by template and organization order, passes them through the approval and
 * version-contrast helpers, and writes them as entry rows with paging state. Changing page size or
 * page index refreshes the view and reselects rows whose process ids are kept in the page cache
 * under "totalSelect". schemeObj must be set before any page is rendered, because the model id and
 * org view id are read from it.
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.constant.ReportPreparationListConstans;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MyEntryGridControl extends EntryGrid {
    @SdkDeprecated
    public MyEntryGridControl() {
    }

    private String cacheId = "";

    public DynamicObject getSchemeObj() {
        return schemeObj;
    }

    public void setSchemeObj(DynamicObject schemeObj) {
        this.schemeObj = schemeObj;
    }

    /**
     * Read by renderEntryByPage for its model_id and orgview_id, and also written into the scheme
     * column of every rendered row; a null value fails there.
     */
    private DynamicObject schemeObj;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    /**
     * With a name, looks the plugin up by that name; with an empty name, falls back to the first
     * plugin registered on the view, or null if there are none.
     */
    private IFormPlugin getFormPlugin(IFormView view, String pluginName) {
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        if (StringUtils.isNotEmpty(pluginName))
            plugin = pluginProxy.getPlugin(pluginName);
        else if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0)
            plugin = pluginProxy.getPlugIns().get(0);
        return plugin;
    }

    /**
     * Resolved lazily from the view and then reused.
     */
    private ReportPreparationListPlugin reportPreparationListPlugin;

    /**
     * 获取主插件引用
     */
    public ReportPreparationListPlugin getReportPreparationListPlugin() {
        // A null lookup result is not cached, so the lookup is repeated on each call until a
        // plugin is found.
        if (reportPreparationListPlugin != null) {
            return reportPreparationListPlugin;
        }
        reportPreparationListPlugin = (ReportPreparationListPlugin) getFormPlugin(this.getView(), "kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin");
        return reportPreparationListPlugin;
    }

    /**
     * pageIndex is 1-based, so page 3 with 20 rows gives startRowIndex 40. Returns false and
     * leaves the current rows untouched when the page has no process ids.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        int startRowIndex = (pageIndex - 1) * pageRows;  // 开始行
        ReportPreparationListPlugin reportPreparationListPlugin = getReportPreparationListPlugin();
        if (reportPreparationListPlugin == null) {
            // With no plugin on the view, a standalone one is built over the same view, model and
            // page cache, and is kept for later calls.
            reportPreparationListPlugin = new ReportPreparationListPlugin(this.getView(), getView().getModel(), getView().getPageCache());
            this.reportPreparationListPlugin = reportPreparationListPlugin;
        }
        List<Long> reportListByPage = reportPreparationListPlugin.initReportProcessList(pageIndex, pageRows, true);  // 当前页需要显示的流程ID
        // The total is read after initReportProcessList has run for this page.
        int rowCount = reportPreparationListPlugin.getReportPreparationListLocalSmall().getTotalRowCount();
        if (CollectionUtils.isEmpty(reportListByPage)) {
            return false;
        }
        // Old rows are cleared only after a non-empty page is known, so consecutive pages do not
        // pile up.
        deleteEntryData();
        // The set removes duplicate ids; row order is set afterwards by sorting, not by the page
        // list's order.
        Set<Long> ids = new HashSet<>(reportListByPage);
        List<DynamicObject> reportProcessDynamicList = getReportProcessDynamicList(ids);
        getModel().beginInit();
        // Rows are created while the paging state holds a zero row count and zero start; the real
        // count and start are applied only after the new rows exist.
        setEntryPageInfo(pageRows, 0, 0);
        getModel().endInit();

        getModel().beginInit();
        this.renderEntryByPage(reportProcessDynamicList);
        setEntryPageInfo(pageRows, rowCount, startRowIndex);
        getModel().endInit();
        return true;
    }


    /**
     * The empty and zero literal columns give every row the approvedesc, audittype, auditor,
     * rejectopinion, rejecthasmodify, splitbills and versionconstrast fields that
     * renderEntryByPage reads.
     */
    public List<DynamicObject> getReportProcessDynamicList(Set<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess",
                "id, template.name, template.id,template.number, entity, entity.name, entity.number, status, modifydate, modifier.name, submituser.name, submitentity, submitentity.name, submitdate, approvebill, '' as approvedesc, '' as audittype, '' as auditor, '' as rejectopinion, '' as rejecthasmodify, '' as splitbills, 0 as versionconstrast",
                filter.toArray());
        // key: processId   value: templateId
        Map<Long, Long> processTemplateMap = new HashMap<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        Map<Long, Integer> orgSeqOfDeep = getReportPreparationListPlugin().getOrgSeqOfDeep();
        Long schemeAssignId = getReportPreparationListPlugin().getCurrentSchemeAssignId();
        Set<Long> templateIdSet = getReportPreparationListPlugin().getReportPreparationListLocal().getTemplateIdSet();
        Map<Long, Integer> templateSortMap = ReportSchemeTemplateSortService.getInstance().getTemplateSortMap(schemeAssignId, templateIdSet);
        // Only processes with a non-empty template number go into the process-to-template map and
        // the approval bill id set.
        for (DynamicObject process : reportProcessDynamicList) {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(process.getString("template.number"))) {
                processTemplateMap.put(process.getLong("id"), process.getLong("template.id"));
                approveBillIds.add(process.getLong("approvebill"));
            }
        }
        // Rows without a template number sort last. Otherwise template numbers compare as strings,
        // unless both templates have an entry in templateSortMap, in which case their positions
        // decide. For example, "T01" at position 5 and "T02" at position 3 give 5 - 3 = 2, so T02
        // comes first.
        List<DynamicObject> processDynamics = reportProcessDynamicList.stream().sorted((o1, o2) -> {
            String templateNum1 = o1.getString("template.number");
            String templateNum2 = o2.getString("template.number");
            long templateId1 = o1.getLong("template.id");
            long templateId2 = o2.getLong("template.id");
            if (org.apache.commons.lang3.StringUtils.isEmpty(templateNum1) && org.apache.commons.lang3.StringUtils.isEmpty(templateNum2)) {
                return 0;
            } else if (org.apache.commons.lang3.StringUtils.isEmpty(templateNum1)) {
                return 1;
            } else if (org.apache.commons.lang3.StringUtils.isEmpty(templateNum2)) {
                return -1;
            } else {
                int seq = templateNum1.compareTo(templateNum2);
                if (templateSortMap != null && templateSortMap.size() > 0) {
                    Integer templateSeq1 = templateSortMap.get(templateId1);
                    Integer templateSeq2 = templateSortMap.get(templateId2);
                    if (templateSeq1 != null && templateSeq2 != null) {
                        seq = templateSeq1 - templateSeq2;
                    }
                }
                // Ties on template go to the organization sequence. Organizations missing from the
                // sequence map sort after known ones.
                if (seq == 0 && orgSeqOfDeep != null) {
                    Integer entitySeq1 = orgSeqOfDeep.get(o1.getLong("entity"));
                    Integer entitySeq2 = orgSeqOfDeep.get(o2.getLong("entity"));
                    if (entitySeq1 == null && entitySeq2 == null) {
                        return 0;
                    } else {
                        if (entitySeq1 == null) {
                            return 1;
                        } else if (entitySeq2 == null) {
                            return -1;
                        } else {  // 正序排列
                            return entitySeq1.compareTo(entitySeq2);
                        }
                    }
                }
                return seq;
            }
        }).collect(Collectors.toList());
        // Both helpers receive the already sorted list, and it is returned in that order.
        ApproveUtils.getInstance().updateProcessDynamics(processDynamics, processTemplateMap, approveBillIds);
        new VersionConstrastHelper().updateProcessDynamics(processDynamics);
        return processDynamics;
    }


    /**
     * After a page-size change, refreshes the grid and reapplies the cached selection as page
     * index 0.
     */
    @Override
    public void setPageRows(int rows) {
        super.setPageRows(rows);
        this.getView().updateView(key);
        this.selectRow(0);
        return;
    }

    //字段顺序需与addRow中的取值顺序保持一致。
    @SdkDeprecated
    public void renderEntryByPage(List<DynamicObject> reportProcessDynamicList) {
        // Each added row is positional against the twenty field names below.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        TableValueSetter vs = new TableValueSetter(new String[]{"scheme", "process", "reportnumber", "reportname",
                "approvedesc", "entityname", "entityshownumber", "status", "modifydate", "modifier",
                "submituser", "submitentity", "submitdate", "approvebill", "audittype",
                "rejecthasmodify", "auditor", "rejectopinion", "splitbills", "versionconstrast"});
        int i = 0;
        // The scheme's model selects the member cache, and its org view scopes the entity members
        // looked up below.
        long modelId = schemeObj.getLong("model_id");
        long viewId = schemeObj.getLong("orgview_id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Entity ids are de-duplicated, so each organization is looked up once.
        List<Long> entityIds = reportProcessDynamicList.stream().map(obj -> obj.getLong("entity")).distinct().collect(Collectors.toList());
        List<Member> entityMembers = modelCacheHelper.getMembers(SysDimensionEnum.Entity.getNumber(),viewId,entityIds);

        Map<Long/*组织id*/, String/*组织shownumber*/> entityIdMapShowNumber = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(entityMembers)) {
            // If a member id occurs twice, the later show number wins instead of toMap throwing on
            // the duplicate key.
            entityIdMapShowNumber = entityMembers.stream().collect(Collectors.toMap(k -> k.getId(), v -> v.getShowNumber(), (o, n) -> n));
        }

        for (DynamicObject processObj : reportProcessDynamicList) {
            // An entity missing from the view leaves its show number null. Status goes through
            // getBgTaskStateDesc, and both dates are reformatted from their string form.
            vs.addRow(new Object[]{schemeObj, processObj.getLong("id"), processObj.getString("template.number"),
                    processObj.getString("template.name"), processObj.getString("approvedesc"), processObj.getString("entity.name"),entityIdMapShowNumber.get(processObj.getLong("entity")),
                    getBgTaskStateDesc(processObj.getString("status")), DateTimeUtils.formatFromStr(processObj.getString("modifydate")),
                    processObj.getString("modifier.name"), processObj.getString("submituser.name"), processObj.getString("submitentity.name"),
                    DateTimeUtils.formatFromStr(processObj.getString("submitdate")), processObj.getLong("approvebill"), processObj.getString("audittype"),
                    processObj.getString("rejecthasmodify"), processObj.getString("auditor"),processObj.getString("rejectopinion"),processObj.getString("splitbills"),processObj.getBoolean("versionconstrast")});
        }
        // All rows are created in one batch on the BILLLIST_ENTITY entry.
        model.batchCreateNewEntryRow(ReportPreparationListConstans.BILLLIST_ENTITY, vs);
        return;
    }

    /**
     * INCOMPLETE is shown as a localized text rather than its enum name. Any status with no
     * matching enum number, including null, gives an empty string.
     */
    private String getBgTaskStateDesc(String status) {
        if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
            return ResManager.loadKDString("审核未通过", "ReportPreparationListPlugin_55", "epm-eb-formplugin",new Object[0]);
        }

        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if(StringUtils.equals(value.getNumber(),status)){
                return value.getName();
            }
        }
        return "";
    }


    /**
     * Stores page size, total row count and start index in the data entity state, keyed by this
     * grid's key.
     */
    public void setEntryPageInfo(int pageSize, int rowCount, int startRowIndex) {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageSize);
        billObj.getDataEntityState().setEntryRowCount(this.getKey(), rowCount);
        billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
    }

    public void deleteEntryData() {
        this.getModel().deleteEntryData(this.getKey());
    }

    /**
     * The parameter is a zero-based page number. A row at offset j on it maps to the absolute
     * index pageIndex * pageRow + j; for example, page 1 with 20 rows and j = 3 gives 23.
     */
    public void selectRow(int pageIndex) {
        int pageRow = getPageRow();
        // "totalSelect" holds a Base64-serialized set of selected process ids that spans pages.
        // When it is absent, nothing is selected.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            processIds = SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);
        List<Integer> containIndex = new ArrayList<>(16);
        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if (dynamicObject != null) {
                long processId;
                // Under the "template_entity" key the process id is read from tprocess; under any
                // other key it comes from process.
                if (StringUtils.equals("template_entity", key)) {
                    processId = dynamicObject.getLong("tprocess.id");
                } else {
                    processId = dynamicObject.getLong("process.id");
                }
                if (processIds.contains(processId)) {
                    containIndex.add(pageIndex * pageRow + j);
                }
            }
        }
        if (containIndex.size() > 0) {
            int rows[] = new int[containIndex.size()];
            for (int i = 0; i < containIndex.size(); i++) {
                rows[i] = containIndex.get(i);
            }
            // Selection is applied only when at least one row matches. The first matched index is
            // also passed as the second argument.
            this.selectRows(rows, rows[0]);
        }
        return;
    }

    /**
     * pageIndex is 1-based: it is shifted to zero-based for selectRow and recorded as text under
     * "currentPageIndex" in the page cache.
     */
    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        this.getView().updateView(key);
        this.selectRow(pageIndex - 1);
        this.getView().getPageCache().put("currentPageIndex", String.valueOf(pageIndex));
        return;
    }
}
