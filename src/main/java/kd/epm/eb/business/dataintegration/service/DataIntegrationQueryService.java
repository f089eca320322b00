/*
 * Loads integration schemes through one shared instance. getDataIntegrationObjects filters
 * eb_integration rows by id and direction code, orders them by number, and builds a
 * DataIntegration for each row. It picks BcmDataIntegration when the row's scheme type equals the
 * BCM value. When ranges are asked for, each rangeentry line becomes an IntegrationRange whose
 * value type is looked up by enum name.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * Loads integration schemes (entity eb_integration: number, name, type = input/output code,
 * schemetype = bcm/gl, entry rangeentry with dimnumber and getvaltype).
 */
public class DataIntegrationQueryService {

    static final String ENTITY = "eb_integration";

    private static final DataIntegrationQueryService INSTANCE = new DataIntegrationQueryService();

    public static DataIntegrationQueryService getInstance() {
        return INSTANCE;
    }

    /** The schemes of the given ids and direction; with ranges when asked for. */
    public List<DataIntegration> getDataIntegrationObjects(DataIntegrationType type, Set<Long> schemeIds, boolean withRanges) {
        List<DataIntegration> list = new ArrayList<>();
        // No ids means no query: a null or empty set returns a new empty list instead of loading
        // every scheme.
        if (schemeIds == null || schemeIds.isEmpty()) {
            return list;
        }
        // Both conditions must hold. The direction's code is read here, so a null type throws a
        // NullPointerException before any load.
        QFilter filter = new QFilter("id", "in", schemeIds).and("type", "=", type.getCode());
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,number,name,schemetype,type,rangeentry", new QFilter[]{filter}, "number")) {
            String schemeType = row.getString("schemetype");
            // Any other scheme type, null included, gives the base class, because equals on the
            // BCM value returns false for it.
            DataIntegration integration = IntegrationSchemeType.BCM.getVal().equals(schemeType) ? new BcmDataIntegration() : new DataIntegration();
            integration.setId(row.getLong("id"));
            integration.setNumber(row.getString("number"));
            integration.setName(row.getString("name"));
            integration.setSchemeType(schemeType);
            // Ranges are skipped when not asked for, leaving the scheme's range list empty.
            if (withRanges && row.get("rangeentry") != null) {
                for (DynamicObject entry : row.getDynamicObjectCollection("rangeentry")) {
                    IntegrationRange range = new IntegrationRange();
                    range.setDimNumber(entry.getString("dimnumber"));
                    range.setGetValType(getValType(entry.getString("getvaltype")));
                    integration.getIntegrationRanges().add(range);
                }
            }
            list.add(integration);
        }
        return list;
    }

    /**
     * Compares the stored text with the enum constant names, ignoring case; for example, a stored
     * "abc" would match a constant named ABC. Null or an unknown text gives null, so a range's
     * value type can be null.
     */
    private static DataIntegrationGetValType getValType(String value) {
        for (DataIntegrationGetValType type : DataIntegrationGetValType.values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
