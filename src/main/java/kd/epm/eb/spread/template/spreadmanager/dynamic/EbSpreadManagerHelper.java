package kd.epm.eb.spread.template.spreadmanager.dynamic;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class EbSpreadManagerHelper {

    public static IEbSpreadManager getSpreadManager(ITemplateModel arg0, Long arg1, long arg2) {
        throw new UnsupportedOperationException("getSpreadManager");
    }
}
