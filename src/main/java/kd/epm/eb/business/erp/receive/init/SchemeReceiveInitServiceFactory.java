package kd.epm.eb.business.erp.receive.init;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * The receiving service of each kind of distributed entity: dimension members are mapped within
 * their dimension, all other base data by number in the model.
 */
public class SchemeReceiveInitServiceFactory {

    private SchemeReceiveInitServiceFactory() {
    }

    public static IErpReceiveInitService getISchemeReceiveService(BizEntityLoadProperty property) {
        if (property == null) {
            return null;
        }
        if (property == BizEntityLoadProperty.MEMBER_VIEWMEMBER) {
            return new ErpDimensionMemberInitServiceImpl();
        }
        return new ErpReceiveInitServiceImpl();
    }
}
