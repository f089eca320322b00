/*
 * Shows one control log passed to the form as JSON in the log custom parameter: its message goes
 * into the result field and the keys of its detailbalance detail become options of the dimmaterule
 * combo. Choosing an option refreshes the report; verifyQuery then adds the chosen entry's columns
 * under the billfield and dimmember column groups and hands the entry to the list data plugin
 * through the query's custom parameters. setMergeColums and packageData together merge value cells
 * only within rows that share the same index, using the page cache to remember the previous row's
 * index.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ControlLog;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ControlOperLogResultPlugin extends AbstractReportFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ControlLog log = this.getLog();
        // Without a log, or without a detailbalance detail, the form keeps its defaults and the
        // combo gets no options.
        if (log == null) return;
        this.getModel().setValue("result",log.getShowMessage());
        if (log.getDetailMap() == null) return;
        CommonShowDetail detail = log.getDetailMap().get("detailbalance");
        if (detail == null) return;
        // Each option shows the entry's alias and carries the entry key as its value; the first
        // option is preselected so the first query already has an entry.
        List<ComboItem> items = new ArrayList<>(detail.getEntryMap().size());
        for (String key:detail.getEntryMap().keySet()) {
            items.add(new ComboItem(new LocaleString(detail.getAliasMap().get(key)), key));
        }
        ComboEdit dimmaterule = (ComboEdit)this.getControl("dimmaterule");
        dimmaterule.setComboItems(items);
        if (items.size() >0) this.getModel().setValue("dimmaterule",items.get(0).getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Refreshes the view once data is bound, after afterCreateNewData has preselected a rule.
        this.getView().refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        changeData.getNewValue();
        if ("dimmaterule".equals(propName)) {
            this.getView().refresh();
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Always returns true; the columns and the dimmaterule parameter are added only when the
        // selected key maps to an entry, otherwise the data plugin returns an empty dataset.
        String dimmaterule = (String)this.getModel().getValue("dimmaterule");
        ControlLog log = this.getLog();
        if (log.getDetailMap() == null) return true;
        CommonShowDetail detail = log.getDetailMap().get("detailbalance");
        if (detail== null) return true;
        if (StringUtils.isEmpty(dimmaterule) || detail.getEntryMap() == null || detail.getEntryMap().get(dimmaterule) == null) return true;
        CommonShowDetailEntry entry = detail.getEntryMap().get(dimmaterule);
        ReportList rplist = (ReportList) this.getControl("reportlistap");
        ReportColumnGroup requestCol=null,dimmemberCol=null;
        // Finds the billfield and dimmember column groups by field key; a missing group leaves its
        // reference null.
        for(AbstractReportColumn c:rplist.getColumns()) {
            if (c instanceof ReportColumnGroup) {
                if (((ReportColumnGroup)c).getFieldKey().equals("billfield")) requestCol = (ReportColumnGroup)c;
                else if (((ReportColumnGroup)c).getFieldKey().equals("dimmember")) dimmemberCol=(ReportColumnGroup)c;
            }
        }
        for(CommonShowDetailEntry.Column c:entry.getColumns()) {
            // Only column types 1 and 3 are shown: type 1 goes under billfield, type 3 under
            // dimmember, and a column whose group was not found is dropped; the index column is
            // always hidden.
            if ("1".equals(c.getColumnType()) || "3".equals(c.getColumnType())) {
                ReportColumn reportColumn = new ReportColumn();
                if ("index".equals(c.getColumnKey())) reportColumn.setHide(true);
                reportColumn.setCaption(new LocaleString(c.getColumnAlias()));
                reportColumn.setFieldKey(c.getColumnKey());
                reportColumn.setFieldType("text");
                ColumnStyle columnStyle = new ColumnStyle();
                columnStyle.setTextAlign("center");
                reportColumn.setStyle(columnStyle);
                if ("1".equals(c.getColumnType())) {
                    if (requestCol != null) requestCol.getChildren().add(reportColumn);
                } else if ("3".equals(c.getColumnType())) {
                    // Currency and change-type dimension columns are added but hidden.
                    if (SysDimensionEnum.Currency.getNumber().equalsIgnoreCase(c.getColumnField())
                            || SysDimensionEnum.ChangeType.getNumber().equalsIgnoreCase(c.getColumnField()))
                        reportColumn.setHide(true);
                    if (dimmemberCol!=null) dimmemberCol.getChildren().add(reportColumn);
                }

            }
        }
        // The entry travels to ControlOperLogResultListDataPlugin, which builds the rows from its
        // columns and data.
        queryParam.getCustomParam().put("dimmaterule",entry);
        return true;
    }

    @Override
    public void setMergeColums(List<String> columns) {
        // Marks the index and value columns as mergeable, so equal adjacent cells in them can be
        // merged.
        super.setMergeColums(columns);
        if (columns != null) {
            columns.add("index");
            columns.add("controltype");
            columns.add("groupcontrol");
            columns.add("coefficient");
            columns.add("beyond");
            columns.add("controlallowance");
            columns.add("budget");
            columns.add("balance");
            columns.add("reqvalue");
            columns.add("releasevalue");
            columns.add("requestresult");
            columns.add("writeoffvalue");
            columns.add("afterbalance");
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Acts only on cells of the index column; when a row's formatted index differs from the
        // previous row's, the value columns of that row are marked not to merge, e.g. indexes 1,
        // 1, 2 keep the third row's budget apart even if it equals the budget above.
        super.packageData(packageDataEvent);
        if (packageDataEvent==null) return;
        if (packageDataEvent.getRowData()==null
                || !(packageDataEvent.getSource() instanceof ReportColumn)) return;
        ReportColumn col = (ReportColumn)packageDataEvent.getSource();
        String colKey = col.getFieldKey();
        if (!"index".equals(colKey)) return;
        String index = StringUtils.toNoEmptyString(packageDataEvent.getFormatValue());
        String prowindex = this.getPageCache().get("prev_index");
        // The first row has no stored previous index, so nothing is marked for it.
        if (prowindex !=null && !prowindex.equals(index)) {
            packageDataEvent.getNoMergeKey().add("controltype");
            packageDataEvent.getNoMergeKey().add("groupcontrol");
            packageDataEvent.getNoMergeKey().add("coefficient");
            packageDataEvent.getNoMergeKey().add("beyond");
            packageDataEvent.getNoMergeKey().add("controlallowance");
            packageDataEvent.getNoMergeKey().add("budget");
            packageDataEvent.getNoMergeKey().add("balance");
            packageDataEvent.getNoMergeKey().add("reqvalue");
            packageDataEvent.getNoMergeKey().add("releasevalue");
            packageDataEvent.getNoMergeKey().add("requestresult");
            packageDataEvent.getNoMergeKey().add("writeoffvalue");
            packageDataEvent.getNoMergeKey().add("afterbalance");
        }
        // Remembers this row's index for the comparison on the next row.
        this.getPageCache().put("prev_index",index);
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
    }

    private ControlLog log = null;
    /**
     * Parses the log JSON from the custom parameter once and reuses the result for later calls on
     * this plugin instance.
     */
    public ControlLog getLog() {
        if (log == null) {
            log = JSONUtils.parse((String)this.getView().getFormShowParameter().getCustomParam("log"), ControlLog.class);
        }
        return log;
    }
}
