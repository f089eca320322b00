package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.enums.RuleControlTypeEnum;

/**
 * Helpers of the control rules (eb_bgcontrolrulemain): the fields a rule is read with, the control
 * types a rule may take, and the organisations a rule applies to (eb_bgcontrolruleorg:
 * controlrulemainid, memberid, number, name, type, view).
 */
public class ControlRuleHelper {
    /** The fields of a control rule the rule pages read: the rule, its accounts and its user-defined dimensions. */
    public static final String MAIN_SELECTFIELDS = "id,model,number,bussmodel,group,periodclassify,controltype,coefficient,isbeyond,"
            + "isfreetype,effectivedate,invaliddate,status,controlallowance,illustrate,accounts.account.id,"
            + "dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3,dimentions.userdefineddimid4,"
            + "dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7,"
            + "dimentions.userdefined1.id,dimentions.userdefined2.id,dimentions.userdefined3.id,dimentions.userdefined4.id,"
            + "dimentions.userdefined5.id,dimentions.userdefined6.id,dimentions.userdefined7.id";
    /** The organisations of the rules. */
    static final String ORG_ENTITY = "eb_bgcontrolruleorg";
    /** The control rules. */
    static final String MAIN_ENTITY = "eb_bgcontrolrulemain";

    private ControlRuleHelper() {
    }

    /** The control types as combo items, less the excluded ones (by code). */
    public static List<ComboItem> createControlTypeList(List<String> excluded) {
        List<ComboItem> items = new ArrayList<>(RuleControlTypeEnum.values().length);
        for (RuleControlTypeEnum type : RuleControlTypeEnum.values()) {
            if (!excluded.contains(type.getIndex())) {
                items.add(new ComboItem(new LocaleString(type.getName()), type.getIndex()));
            }
        }
        return items;
    }

    /** The organisations of the rules the filters choose (by controlrulemainid), in the order kept. */
    public static List<OrgMemberDto> getOrgList(QFilter[] filters) {
        List<OrgMemberDto> orgs = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ORG_ENTITY, "memberid,number,name,type,view", filters, "id")) {
            orgs.add(new OrgMemberDto(row.getLong("memberid"), row.getString("number"), row.getString("name"),
                    row.getString("type"), row.getLong("view")));
        }
        return orgs;
    }
}
