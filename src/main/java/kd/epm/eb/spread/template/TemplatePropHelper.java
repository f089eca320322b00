package kd.epm.eb.spread.template;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

public class TemplatePropHelper {

    private Object byPropValueIdOrNumberPropMemberList;

    public Object getByPropValueIdOrNumberPropMemberList(MemberPropCache arg0, IModelCacheHelper arg1, String arg2, long arg3, Long arg4, String arg5, Long arg6) {
        throw new UnsupportedOperationException("getByPropValueIdOrNumberPropMemberList");
    }

    private static final TemplatePropHelper INSTANCE = new TemplatePropHelper();

    public static TemplatePropHelper getInstance() {
        return INSTANCE;
    }
}
