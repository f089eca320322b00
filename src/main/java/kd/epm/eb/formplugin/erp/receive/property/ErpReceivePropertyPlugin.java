/*
 * Receive list for custom properties; it differs from the shared list only in using
 * CUSTOM_PROPERTY's entity number.
 */
package kd.epm.eb.formplugin.erp.receive.property;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.formplugin.erp.receive.AbstractErpOtherReceiveListPlugin;

public class ErpReceivePropertyPlugin extends AbstractErpOtherReceiveListPlugin  {
    @Override
    public String getEntityNumber() {
        return BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber();
    }
}
