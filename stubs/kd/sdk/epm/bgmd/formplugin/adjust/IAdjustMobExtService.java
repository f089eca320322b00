// Stand-in for the host platform: the extension point that filters the details of a mobile adjust bill.
package kd.sdk.epm.bgmd.formplugin.adjust;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IAdjustMobExtService {
    DynamicObjectCollection filterAdjustDetails(DynamicObjectCollection details);
}
