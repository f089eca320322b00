/*
 * Sets up the shared receive list for rule records. It queries the origin id, number, name and ext
 * fields, and copies each received row's ext text into the formula display column.
 */
package kd.epm.eb.formplugin.erp.receive.rule;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.formplugin.erp.receive.AbstractErpOtherReceiveListPlugin;

public class ErpReceiveRulePlugin extends AbstractErpOtherReceiveListPlugin {

    /**
     * Grid column key that shows each row's received ext text, which holds the rule formula.
     */
    public static final String FORMULASHOW = "formulashow";

    @Override
    public String getEntityNumber() {
        return BizEntityLoadProperty.RULE_RECORD.getEntityNumber();
    }

    @Override
    public List<String> getQueryReceiveSelectFields() {
        return Lists.newArrayList("originbizid", "origindatanumber", "origindataname", "originext");
    }

    @Override
    public void fillOtherFields(EbReceiveData ebReceiveData, DynamicObject rowObjet, Set<String> controlledNumbers) {
        rowObjet.set(FORMULASHOW, ebReceiveData.getOriginextString());
    }
}
