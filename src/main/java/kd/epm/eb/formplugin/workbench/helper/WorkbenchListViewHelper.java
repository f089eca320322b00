/*
 * Moves report rows between ReportEntryDto lists and the "billlist_entity" grid of the workbench
 * form, and keeps the status tabs above it labelled with counts. fillBillListEntry writes a list
 * into the grid and can tally rows per status into the caller's map. updateStateCount then turns
 * that map into tab captions, and initStateCount resets all captions to zero. getSelectedEntry
 * reads the selected grid rows back into DTOs, taking ids from each row's "process" object.
 * setStatusColor colours the status cell of a given run of rows.
 */
package kd.epm.eb.formplugin.workbench.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.workbench.ReportStateEnum;
import kd.epm.eb.common.workbench.WorkbenchConstant;

public class WorkbenchListViewHelper {

    /**
     * Returns an empty list when nothing is selected; otherwise it returns one DTO per selected
     * row, in the order the grid reports the selection.
     */
    public static List<ReportEntryDto> getSelectedEntry(IFormView formView) {
        EntryGrid reportLs = (EntryGrid) formView.getControl("billlist_entity");
        int[] selectRows = reportLs.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return Collections.emptyList();
        }

        List<ReportEntryDto> dataList = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            ReportEntryDto entryDto = getEntryInfo(formView, selectRow);
            dataList.add(entryDto);
        }
        return dataList;
    }

    /**
     * All ids and the status come from the referenced "process" object through dotted paths such
     * as "template.id", while the display texts come from the grid row itself. The row's own
     * "reportstatus" is therefore not read here.
     */
    private static ReportEntryDto getEntryInfo(IFormView formView, Integer row) {
        ReportEntryDto reportEntryDto = new ReportEntryDto();

        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity("billlist_entity", row);
        DynamicObject process = entryRowEntity.getDynamicObject("process");

        reportEntryDto.setReportProcessId(process.getLong("id"));
        reportEntryDto.setTemplateId(process.getLong("template.id"));
        reportEntryDto.setEntityId(process.getLong("entity.id"));
        reportEntryDto.setVersionId(process.getLong("version.id"));
        reportEntryDto.setDatatypeId(process.getLong("datatype.id"));
        reportEntryDto.setPeriodId(process.getLong("period.id"));

        reportEntryDto.setTemplateNumber(entryRowEntity.getString("reportnumber"));
        reportEntryDto.setTemplateName(entryRowEntity.getString("reportname"));
        reportEntryDto.setStatus(process.getString("status"));

        reportEntryDto.setSubmitDate(entryRowEntity.getString("submitdate"));
        reportEntryDto.setSubmitUser(entryRowEntity.getString("submituser"));
        reportEntryDto.setSubmitEntity(entryRowEntity.getString("submitentity"));

        reportEntryDto.setApproveDesc(entryRowEntity.getString("approvedesc"));
        reportEntryDto.setApproveBill(entryRowEntity.getString("approvebill"));
        reportEntryDto.setAuditType(entryRowEntity.getString("audittype"));
        reportEntryDto.setAuditor(entryRowEntity.getString("auditor"));
        reportEntryDto.setSplitBills(entryRowEntity.getString("splitbills"));

        reportEntryDto.setRejectOpinion(entryRowEntity.getString("rejectopinion"));
        reportEntryDto.setRejectHasModify(entryRowEntity.getString("rejecthasmodify"));

        reportEntryDto.setModifier(entryRowEntity.getString("modifier"));
        reportEntryDto.setModifyDate(entryRowEntity.getString("modifydate"));

        reportEntryDto.setVersionConstrast(entryRowEntity.getBoolean("versionconstrast"));

        return reportEntryDto;
    }

    /**
     * 填充报表列表分录，并统计各状态数量
     *
     * @param dataModel
     * @param formView
     * @param workbenchReportList
     */
    public static void fillBillListEntry(IDataModel dataModel, IFormView formView, List<ReportEntryDto> workbenchReportList, Map<String, Integer> statusCountMap) {

        // The old rows are removed before the empty check, so an empty or null list leaves the
        // grid with no rows and does not add an ALL entry to statusCountMap.
        dataModel.deleteEntryData("billlist_entity");

        if (CollectionUtils.isEmpty(workbenchReportList)) {
            return;
        }

        // The bulk row creation and the value writes are bracketed by beginInit and endInit, and
        // the grid is refreshed only once, after endInit.
        dataModel.beginInit();
        dataModel.getDataEntity(true);
        dataModel.batchCreateNewEntryRow("billlist_entity", workbenchReportList.size());
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("billlist_entity");
        // Row index i in the model matches index i in the list, because exactly list-size rows
        // were created in one batch just before.
        for (int i = 0; i < workbenchReportList.size(); i++) {
            ReportEntryDto reportEntryDto = workbenchReportList.get(i);
            // 设置需要的bill属性
            dataModel.setValue("process", reportEntryDto.getReportProcessId(), i);
            // 获取实际审核流ID
            dataModel.setValue("approvebill", reportEntryDto.getApproveBillId(), i);
            // 基础属性
            DynamicObject object = entryEntity.get(i);
            // Unlike process and approvebill, which are set through the data model, these fields
            // are written straight onto the row object.
            object.set("reportnumber", reportEntryDto.getTemplateNumber());
            object.set("reportname", reportEntryDto.getTemplateName());
            object.set("entityname", reportEntryDto.getEntityName());
            // 状态
            String status = reportEntryDto.getStatus();
            object.set("reportstatus", status);
            object.set("status", reportEntryDto.getStatusName());
            // 批次三个属性
            object.set("reportperiod", reportEntryDto.getPeriodName());
            object.set("reportversion", reportEntryDto.getVersionName());
            object.set("reportdatatype", reportEntryDto.getDatatypeName());
            // 提交信息
            object.set("submitdate", reportEntryDto.getSubmitDate());
            object.set("submituser", reportEntryDto.getSubmitUser());
            object.set("submitentity", reportEntryDto.getSubmitEntity());
            // 填报信息
            object.set("approvedesc", reportEntryDto.getApproveDesc());
            object.set("audittype", reportEntryDto.getAuditType());
            object.set("auditor", reportEntryDto.getAuditor());
            object.set("splitbills", reportEntryDto.getSplitBills());
            // 退回信息
            object.set("rejectopinion", reportEntryDto.getRejectOpinion());
            object.set("rejecthasmodify", reportEntryDto.getRejectHasModify());
            // 修改信息
            object.set("modifier", reportEntryDto.getModifier());
            object.set("modifydate", reportEntryDto.getModifyDate());
            // 版本报表对比
            object.set("versionconstrast", reportEntryDto.isVersionConstrast());

            // Counts add to whatever the map already holds. For example, statuses A, A, B on an
            // empty map give {A=2, B=1}.
            if (statusCountMap != null) {
                statusCountMap.put(status, statusCountMap.getOrDefault(status, 0) + 1);
            }
        }

        // 最后补上所有状态的数量
        if (statusCountMap != null) {
            // The ALL entry is set to the list size and replaces any earlier value under that key.
            // The example above then also gets ALL=3.
            statusCountMap.put(ReportQueryStatusEnum.ALL.getNumber(), workbenchReportList.size());
        }

        dataModel.endInit();
        formView.updateView("billlist_entity");
    }

    /**
     * Tab pages are matched to TAB_KEYS by position, so the form's tabs must appear in the same
     * order as the keys, and there must be at least as many tabs as keys.
     */
    public static void initStateCount(IFormView formView) {
        Tab tab = (Tab) formView.getControl("tabap");
        List<Control> items = tab.getItems();
        int index = 0;
        for (String tabKey : WorkbenchConstant.TAB_KEYS) {
            TabPage tabPage = (TabPage) items.get(index);
            tabPage.setText(new LocaleString(ReportQueryStatusEnum.getMessage(tabKey, 0)));
            index++;
        }
    }

    public static void updateStateCount(IFormView formView, Map<String, Integer> statusCountMap) {
        // An empty or null map leaves the current captions unchanged rather than zeroing them.
        if (CollectionUtils.isEmpty(statusCountMap)) {
            return;
        }

        Tab tab = (Tab) formView.getControl("tabap");
        List<Control> items = tab.getItems();

        int index = 0;
        for (String tabKey : WorkbenchConstant.TAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(tabKey);
            // A key with no matching enum leaves its tab untouched, but index still advances so
            // the later keys stay aligned with their tabs.
            if (enumByKey != null) {
                // A status that is missing from the map is shown with a count of 0.
                Integer integer = statusCountMap.getOrDefault(enumByKey.getNumber(), 0);
                TabPage tabPage = (TabPage) items.get(index);
                tabPage.setText(new LocaleString(ReportQueryStatusEnum.getMessage(tabKey, integer)));
            }
            index++;
        }
    }

    /**
     * startIndex is the grid row of the first entry in rows, and each following entry takes the
     * next row. For example, startIndex 5 with three rows styles rows 5, 6 and 7. The increments
     * change only the local copy, not the caller's value.
     */
    public static void setStatusColor(IFormView formView, String entryKey, List<RowDataEntity> rows, int startIndex) {
        List<CellStyle> styleList = new ArrayList<>(16);
        for (RowDataEntity rowDataEntity : rows) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            String status = dataEntity.getString("reportstatus");
            String color = ReportStateEnum.getColorByNumber(status);

            CellStyle style = new CellStyle();
            style.setFieldKey("reportstatus");
            style.setRow(startIndex);
            style.setForeColor(color);
            styleList.add(style);

            startIndex++;
        }

        EntryGrid entryGrid = (EntryGrid) formView.getControl(entryKey);
        entryGrid.setCellStyle(styleList);
    }

    /**
     * Returns the report list that the cache helper holds in the page cache, without touching the
     * grid.
     */
    public static List<ReportEntryDto> getReportEntryList(IPageCache pageCache) {
        return WorkbenchCacheHelper.getReportListCache(pageCache);
    }

}
