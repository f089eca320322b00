package kd.epm.eb.spread.template.spreadmanager.dynamic;

import kd.epm.eb.spread.template.ITemplateModel;

public class EbSpreadManagerHelper {

    public static Object getSpreadManager(ITemplateModel arg0, Long arg1, long arg2) {
        throw new UnsupportedOperationException("getSpreadManager");
    }
}
