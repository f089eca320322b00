/*
 * Handles clicks in the dynamic entry list of a report cell's rules. Only the match_rule column
 * counts. The clicked row's value is read from the pojo's row maps by row index and looked up as a
 * rule number in eb_bizruleset, and the matching rule opens modally in its bill form. Every step
 * returns without a message when its input is missing or out of range.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicInterface;

/** In the rules of a report cell, a click on a row's rule number opens that rule to view. */
public class ReportShowBizRuleDynamicInterfaceImpl implements DynamicInterface {
    private static final String RULE_COLUMN = "match_rule";

    @Override
    public void hyperLinkClick(DynamicEntryEntityPojo dynamicEntryEntityPojo, HyperLinkClickEvent hyperLinkClickEvent,
            IFormView view) {
        if (!RULE_COLUMN.equals(hyperLinkClickEvent.getFieldName())) {
            return;
        }
        List<Map<String, String>> rows = dynamicEntryEntityPojo.getRowMapList();
        int row = hyperLinkClickEvent.getRowIndex();
        // Guards a null row list and a stale index. Example: index 3 with 3 rows returns here.
        if (rows == null || row < 0 || row >= rows.size()) {
            return;
        }
        // The row maps are keyed by field name, so the column key also reads the cell's value.
        String ruleNumber = rows.get(row).get(RULE_COLUMN);
        if (ruleNumber == null || ruleNumber.isEmpty()) {
            return;
        }
        // The lookup is by number alone, with no model filter.
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", "id",
                new QFilter("number", "=", ruleNumber).toArray());
        // A row without a rule shows a placeholder text, which matches no rule.
        if (rule == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eb_bizruleset");
        // The bill opens on the queried id as its primary key.
        parameter.setPkId(rule.get("id"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
