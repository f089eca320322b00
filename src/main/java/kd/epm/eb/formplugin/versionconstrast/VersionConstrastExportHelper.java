package kd.epm.eb.formplugin.versionconstrast;

import kd.bos.list.BillList;
import kd.bos.form.control.EntryGrid;
import kd.bos.entity.datamodel.IDataModel;
import java.util.Set;
import java.util.LinkedHashSet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * Exports the version comparison results (eb_versionconstrast_result) of reports to an Excel file
 * that the page downloads: one row per compared member of each report.
 */
public class VersionConstrastExportHelper {
    private final String exportType;
    private final boolean withTitle;
    private final boolean onlyDifference;
    private final Long orgViewId;

    /**
     * @param exportType the kind of export ("0": the results of the reports)
     * @param withTitle whether the sheet starts with a title row
     * @param onlyDifference whether only members whose values differ are written
     * @param orgViewId the organization view the reports' entities are shown in
     */
    public VersionConstrastExportHelper(String exportType, boolean withTitle, boolean onlyDifference, Long orgViewId) {
        this.exportType = exportType;
        this.withTitle = withTitle;
        this.onlyDifference = onlyDifference;
        this.orgViewId = orgViewId;
    }

    /** Exports the results of the reports; a tip when none of them has results. */
    public void export(AbstractFormPlugin plugin, Collection<Long> reportIds) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(VersionConstrastHelper.RESULT,
                "reportprocess.template.name,reportprocess.entity.name,member,basevalue,comparevalue,difference",
                new QFilter("reportprocess", "in", reportIds).toArray())) {
            if (!onlyDifference || row.getBigDecimal("difference") != null && row.getBigDecimal("difference").signum() != 0) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选报表没有版本对比结果。", "VersionConstrastExportHelper_0", "epm-eb-formplugin"));
            return;
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(exportType);
        int r = 0;
        if (withTitle) {
            write(sheet.createRow(r++), ResManager.loadKDString("报表", "VersionConstrastExportHelper_1", "epm-eb-formplugin"),
                    ResManager.loadKDString("组织", "VersionConstrastExportHelper_2", "epm-eb-formplugin"),
                    ResManager.loadKDString("成员", "VersionConstrastExportHelper_3", "epm-eb-formplugin"),
                    ResManager.loadKDString("基准值", "VersionConstrastExportHelper_4", "epm-eb-formplugin"),
                    ResManager.loadKDString("对比值", "VersionConstrastExportHelper_5", "epm-eb-formplugin"),
                    ResManager.loadKDString("差异", "VersionConstrastExportHelper_7", "epm-eb-formplugin"));
        }
        for (DynamicObject row : rows) {
            write(sheet.createRow(r++), row.getString("reportprocess.template.name"), row.getString("reportprocess.entity.name"),
                    row.getString("member"), row.getString("basevalue"), row.getString("comparevalue"), row.getString("difference"));
        }
        try {
            String url = ImportAndExportUtil.writeFile(workbook, ResManager.loadKDString("版本对比", "VersionConstrastExportHelper_8", "epm-eb-formplugin") + "_" + orgViewId + ".xlsx");
            plugin.getView().download(url);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadResFormat("导出失败：%1", "VersionConstrastExportHelper_9", "epm-eb-formplugin", e.getMessage()));
        }
    }

    private static void write(Row row, String... values) {
        for (int c = 0; c < values.length; c++) {
            row.createCell(c).setCellValue(values[c]);
        }
    }

    /**
     * Exports the results of the reports selected on the page: the rows selected in its report list
     * (entryentity, their reportprocess), else in its bill list (billlist_entity); a tip when none is.
     */
    public void exportBatch(AbstractFormPlugin plugin, IDataModel model) {
        Set<Long> reportIds = new LinkedHashSet<>();
        Object control = plugin.getView().getControl("entryentity");
        if (control instanceof EntryGrid && ((EntryGrid) control).getSelectRows() != null) {
            for (int row : ((EntryGrid) control).getSelectRows()) {
                DynamicObject report = model.getEntryRowEntity("entryentity", row).getDynamicObject("reportprocess");
                if (report != null) {
                    reportIds.add(report.getLong("id"));
                }
            }
        }
        control = plugin.getView().getControl("billlist_entity");
        if (reportIds.isEmpty() && control instanceof BillList && ((BillList) control).getSelectedRows() != null) {
            ((BillList) control).getSelectedRows().forEach(row -> reportIds.add(Long.valueOf(row.getPrimaryKeyValue().toString())));
        }
        if (reportIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "VersionConstrastExportHelper_10", "epm-eb-formplugin"));
            return;
        }
        export(plugin, reportIds);
    }
}
