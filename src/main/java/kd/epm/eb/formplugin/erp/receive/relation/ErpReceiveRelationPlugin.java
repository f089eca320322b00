/*
 * Receive list for dimension relation schemes; only the entity number differs, taken from
 * DIM_RELATION_SCHEME.
 */
package kd.epm.eb.formplugin.erp.receive.relation;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.formplugin.erp.receive.AbstractErpOtherReceiveListPlugin;

public class ErpReceiveRelationPlugin extends AbstractErpOtherReceiveListPlugin  {
    @Override
    public String getEntityNumber() {
        return BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber();
    }
}
