package kd.epm.eb.formplugin.importplugin;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/** What an import of dimension members works with: the page, the model, the dimension and its member entity. */
public class ImportContext {
    private final IPageCache pageCache;
    private final IModelCacheHelper modelCache;
    private final String dimNumber;
    private final String dimName;
    private final String memberModel;

    public ImportContext(IPageCache pageCache, IModelCacheHelper modelCache, String dimNumber, String dimName,
            String memberModel) {
        this.pageCache = pageCache;
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.memberModel = memberModel;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    /** The entity of the dimension's members, e.g. epm_userdefinedmembertree. */
    public String getMemberModel() {
        return memberModel;
    }

    /** The custom properties of the model's members. */
    public MemberPropCache getPropCache() {
        return MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
    }
}
