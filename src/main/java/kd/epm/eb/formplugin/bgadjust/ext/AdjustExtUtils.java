/*
 * Lets a customer plugin on the mobile adjustment form filter the bill's detail rows. It reads the
 * form configuration of formId plus "_mob" and scans its plugins in order. Disabled entries and
 * the standard overall mobile plugin are skipped. The first class that implements
 * IAdjustMobExtService is instantiated and applied to the details. Errors are logged, never
 * rethrown, so the caller continues with the details as they are.
 */
package kd.epm.eb.formplugin.bgadjust.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.epm.bgmd.formplugin.adjust.IAdjustMobExtService;

public class AdjustExtUtils {
    private static final Log log = LogFactory.getLog(AdjustExtUtils.class);
    private static final String MOB_ADJUST_PLUGIN
        = "kd.epm.eb.formplugin.bgadjust.OverallAdjustMobBillPlugin";

    public static void filterMobAdjustDetails(DynamicObjectCollection adjustDetails, String formId) {
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId + "_mob");
            List<Plugin> plugins = formConfig.getPlugins();
            IAdjustMobExtService service = null;
            for (Plugin p : plugins) {
                if (!p.isEnabled()) {
                    continue;
                }
                // The standard overall mobile plugin is skipped by name, so only other registered
                // plugins are used as the extension.
                if (MOB_ADJUST_PLUGIN.equals(p.getClassName())) {
                    continue;
                }
                try {
                    Class<?> clazz = Class.forName(p.getClassName());
                    if (!IAdjustMobExtService.class.isAssignableFrom(clazz)) {
                        continue;
                    }
                    // Instantiating through the no-argument constructor means an extension class
                    // must provide a public one.
                    service = (IAdjustMobExtService) clazz.newInstance();
                    break;
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                    log.error("filterMobAdjustDetails newInstance error", ex);
                }
            }
            if (service != null) {
                service.filterAdjustDetails(adjustDetails);
            }
        } catch (Exception e) {
            log.error("filterMobAdjustDetails error",e);
        }
    }
}
