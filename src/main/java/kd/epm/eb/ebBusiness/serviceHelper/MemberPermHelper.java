package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Set;

/**
 * Model managers, as seen from the business layer; same rules as the model layer's helper.
 */
public class MemberPermHelper {
    private MemberPermHelper() {
    }

    /** The models the current user manages. */
    public static Set<Long> getLimitedModelListByUser() {
        return kd.epm.eb.model.permission.MemberPermHelper.getLimitedModelListByUser();
    }
}
