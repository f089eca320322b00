package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * The dimensions whose members carry data permissions in a model (entity eb_permcontroldim:
 * model, dimension, seq); the org (Entity) dimension always does.
 */
public class PermControlDimUtil {

    static final String ENTITY = "eb_permcontroldim";
    static final String ORG_DIM = "Entity";

    private PermControlDimUtil() {
    }

    /** The permission-controlled dimensions of the model, in their order. */
    public static List<Dimension> getPermControlDim(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dims = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "dimension", new QFilter[]{new QFilter("model", "=", modelId)}, "seq")) {
            Dimension dimension = modelCache.getDimension(row.getLong("dimension"));
            if (dimension != null) {
                dims.add(dimension);
            }
        }
        Dimension org = modelCache.getDimension(ORG_DIM);
        if (org != null && dims.stream().noneMatch(d -> ORG_DIM.equals(d.getNumber()))) {
            dims.add(0, org);
        }
        return dims;
    }

    /** Presets the org dimension as permission-controlled when the model has no setting yet. */
    public static void prePermControlDim(Long modelId) {
        if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", modelId)})) {
            return;
        }
        Dimension org = ModelCacheContext.getOrCreate(modelId).getDimension(ORG_DIM);
        if (org == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", modelId);
        row.set("dimension", org.getId());
        row.set("seq", 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
