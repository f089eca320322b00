/*
 * Loads received records for the examine entity, adding originext to the selected fields and
 * copying its value into each row's formula column after the base row filling.
 */
package kd.epm.eb.formplugin.erp.receive.examine;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.formplugin.erp.receive.AbstractErpOtherReceiveListPlugin;

public class ErpExamineReceiveListPlugin extends AbstractErpOtherReceiveListPlugin {

    @Override
    public void fillOtherFields(EbReceiveData ebReceiveData, DynamicObject rowObjet, Set<String> controlledNumbers) {
        super.fillOtherFields(ebReceiveData, rowObjet, controlledNumbers);
        rowObjet.set("formula",ebReceiveData.getOriginextString());
    }

    @Override
    public List<String> getQueryReceiveSelectFields() {
        List<String> fields = super.getQueryReceiveSelectFields();
        // Without originext in the select list, fillOtherFields would have no originext value to
        // copy into formula.
        fields.add("originext");
        return fields;
    }

    @Override
    public String getEntityNumber() {
        return BizEntityLoadProperty.EB_EXAMINE.getEntityNumber();
    }
}
