package kd.epm.eb.spread.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class MergerIntegrationUtils {

    public static boolean canMergerIntegration(IEbSpreadManager ebSpreadManager, IFormView formView) {
        throw new UnsupportedOperationException("canMergerIntegration");
    }
}
