package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * A page that gives control rules the organisations they apply to: the user chooses them in the
 * organisation F7 (its answer comes back as "orgSelect"), the page keeps them (getCheckedOrg),
 * and a rule is checked against the model's other rules and saved with them.
 */
public interface AllotOrg {
    /** The organisations chosen on the page. */
    List<OrgMemberDto> getCheckedOrg();

    /** The business model of the rules; 0 when none. */
    Long getBussModelId();

    /** The model of the rules: the "model" the page was opened with. */
    default Long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }

    IFormView getView();

    /** Opens the organisation F7 of the model's business model, the chosen organisations ticked; the answer goes to the plug-in as "orgSelect". */
    default void showOrgAllotForm(Object plugin) {
        MemberF7Parameter param = NewF7Utils.multipleF7(getModelId(),
                NewF7Utils.getDimension(getModelId(), SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
        param.setBusModelId(getBussModelId());
        param.setMultiSelect(true);
        Set<Long> chosen = new LinkedHashSet<>(16);
        getCheckedOrg().forEach(org -> chosen.add(org.getId()));
        param.setSelectIds(chosen);
        NewF7Utils.openF7(getView(), param, new CloseCallBack(plugin, "orgSelect"));
    }

    /**
     * The conflicts of the rules with the model's others: an account and an organisation that an
     * enabled rule of the same business model already controls in a time that overlaps. Empty when
     * there are none.
     */
    default List<String> valideBeforeSave(DynamicObject[] mains) {
        List<String> errors = new ArrayList<>(4);
        Set<Long> orgIds = new HashSet<>(16);
        getCheckedOrg().forEach(org -> orgIds.add(org.getId()));
        for (DynamicObject main : mains) {
            Object id = main.getPkValue();
            if (Boolean.FALSE.equals(main.get("status"))) {
                continue;
            }
            Set<Long> accounts = new HashSet<>(16);
            for (DynamicObject row : main.getDynamicObjectCollection("accounts")) {
                Object account = row.get("account");
                accounts.add(account instanceof DynamicObject ? ((DynamicObject) account).getLong("id") : row.getLong("account"));
            }
            QFilter sameControl = others(id).and(new QFilter("bussmodel", "=", getBussModelId()))
                    .and(new QFilter("status", "=", true)).and(new QFilter("accounts.account", "in", accounts));
            for (DynamicObject other : QueryServiceHelper.query(ControlRuleHelper.MAIN_ENTITY,
                    "id,number,effectivedate,invaliddate,accounts.account.id", sameControl.toArray())) {
                if (!overlaps(main.getDate("effectivedate"), main.getDate("invaliddate"), other.getDate("effectivedate"),
                        other.getDate("invaliddate"))) {
                    continue;
                }
                for (OrgMemberDto org : ControlRuleHelper.getOrgList(new QFilter("controlrulemainid", "=", other.getLong("id")).toArray())) {
                    if (orgIds.contains(org.getId())) {
                        errors.add(ResManager.loadResFormat("组织“%1”的科目已由控制规则“%2”控制。", "AllotOrg_1", "epm-eb-formplugin",
                                org.getName(), other.getString("number")));
                        break;
                    }
                }
            }
        }
        return errors;
    }

    /** The model's rules other than this one. */
    private QFilter others(Object id) {
        return new QFilter("model", "=", getModelId()).and(new QFilter("id", "!=", id == null ? 0L : id));
    }

    /** Whether two times (an open end: for ever) share a day. */
    static boolean overlaps(Date start, Date end, Date otherStart, Date otherEnd) {
        boolean startsBeforeOtherEnds = start == null || otherEnd == null || !start.after(otherEnd);
        boolean otherStartsBeforeEnd = otherStart == null || end == null || !otherStart.after(end);
        return startsBeforeOtherEnds && otherStartsBeforeEnd;
    }

    /** Keeps the chosen organisations as those of the rule (replacing those it had). */
    default void setOrg(DynamicObject main) {
        Object mainId = main.getPkValue();
        DeleteServiceHelper.delete(ControlRuleHelper.ORG_ENTITY, new QFilter("controlrulemainid", "=", mainId).toArray());
        List<DynamicObject> rows = new ArrayList<>(16);
        for (OrgMemberDto org : getCheckedOrg()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ControlRuleHelper.ORG_ENTITY);
            row.set("controlrulemainid", mainId);
            row.set("memberid", org.getId());
            row.set("number", org.getNumber());
            row.set("name", org.getName());
            row.set("type", org.getType());
            row.set("view", org.getViewId());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
