package kd.epm.eb.common.utils.ApproveBill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The applicant's basic information on a bill form: the company, department and position of the
 * user in "applier" (bos_user: company, dept, position), or those the user picked in the
 * department switch.
 */
public class BasicInfoHelper {

    private BasicInfoHelper() {
    }

    /** Fills company, department and position from the applicant's record; with showTags also their labels. */
    public static void setFormInfo(IDataModel model, IFormView view, boolean showTags) {
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier == null) {
            return;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "company,dept,position", new QFilter("id", "=", applier.getLong("id")).toArray());
        if (user == null) {
            return;
        }
        setInfo(model, view, user.get("company"), user.get("dept"), user.getString("position"), showTags);
    }

    /** Fills company, department and position from the department switch's answer ("company", "dept", "position"). */
    public static void setFormInfo(IDataModel model, IFormView view, Map<String, String> data) {
        setInfo(model, view, id(data, "company"), id(data, "dept"), data.get("position"), true);
    }

    private static Object id(Map<String, String> data, String key) {
        String value = data.get(key) != null ? data.get(key) : data.get(key + ".id");
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    private static void setInfo(IDataModel model, IFormView view, Object company, Object dept, String position, boolean showTags) {
        model.setValue("company", company);
        model.setValue("department", dept);
        model.setValue("position", position);
        if (!showTags) {
            return;
        }
        DynamicObject department = (DynamicObject) model.getValue("department");
        Label deptTag = view.getControl("depttag");
        if (deptTag != null) {
            deptTag.setText(department == null ? "" : department.getString("name"));
        }
        Label positionTag = view.getControl("positiontag");
        if (positionTag != null) {
            positionTag.setText(position == null ? "" : position);
        }
    }
}
