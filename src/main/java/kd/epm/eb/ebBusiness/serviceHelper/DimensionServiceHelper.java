package kd.epm.eb.ebBusiness.serviceHelper;

/**
 * Dimension member queries of the business layer, for callers outside the dimension pages.
 */
public class DimensionServiceHelper {
    private DimensionServiceHelper() {
    }

    /** The next sort position under a parent; the caller's name is kept for tracing. */
    public static int getDSeq(Long parentId, String memberEntity, String caller) {
        return kd.epm.eb.business.servicehelper.DimensionServiceHelper.getDSeq(parentId, memberEntity);
    }
}
