package kd.epm.eb.spread.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class MergerIntegrationUtils {

    public static boolean canMergerIntegration(IEbSpreadManager arg0, IFormView arg1) {
        throw new UnsupportedOperationException("canMergerIntegration");
    }
}
