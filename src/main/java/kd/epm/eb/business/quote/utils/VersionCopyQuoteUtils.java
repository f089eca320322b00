/*
 * Builds reference records that tie each version copy scheme to the versions in its srcversion and
 * tarversion fields, then replaces that scheme's old records. Each version that is present gives
 * one row. The row holds the scheme's model, the version's id and number, member type MEMBER,
 * resource type Scheme, and the scheme's id, number and name. Old Scheme rows of every given
 * scheme are deleted before the save.
 */
package kd.epm.eb.business.quote.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * Reference records (eb_member_quote) of version copy schemes: a scheme refers to its source and
 * target version members, so they cannot be deleted while it exists.
 */
public class VersionCopyQuoteUtils {

    /**
     * Single shared instance; the class holds no other fields.
     */
    private static final VersionCopyQuoteUtils INSTANCE = new VersionCopyQuoteUtils();

    public static VersionCopyQuoteUtils get() {
        return INSTANCE;
    }

    /** Replaces the reference records of each scheme with its source and target versions. */
    public void saveMemberQuote(DynamicObject[] schemes) {
        List<DynamicObject> rows = new ArrayList<>();
        List<Object> schemeIds = new ArrayList<>();
        for (DynamicObject scheme : schemes) {
            // Every scheme id is collected even when the scheme yields no rows, so a scheme with
            // neither version simply loses its earlier records.
            schemeIds.add(scheme.getPkValue());
            // At most two rows per scheme; a field with no version is skipped.
            for (String field : new String[]{"srcversion", "tarversion"}) {
                DynamicObject version = scheme.getDynamicObject(field);
                if (version == null) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_member_quote");
                DynamicObject model = scheme.getDynamicObject("model");
                // A scheme without a model gets a null model.
                row.set("model", model == null ? null : model.getPkValue());
                row.set("memberid", version.getPkValue());
                row.set("membernumber", version.getString("number"));
                row.set("membertype", MemberTypeEnum.MEMBER.name());
                // Resource type Scheme marks the row as held by a scheme; the delete below filters
                // on the same type, so rows of other resource types that share an id are kept.
                row.set("resource", Integer.valueOf(MemberQuoteResourceEnum.Scheme.getType()));
                row.set("resourceid", scheme.getPkValue());
                row.set("quotenumber", scheme.getString("number"));
                row.set("quotename", scheme.getString("name"));
                rows.add(row);
            }
        }
        // The delete runs before the save so it cannot remove the rows just built; it matches on
        // both scheme id and the Scheme type.
        DeleteServiceHelper.delete("eb_member_quote", new QFilter[]{new QFilter("resourceid", "in", schemeIds)
                .and("resource", "=", Integer.valueOf(MemberQuoteResourceEnum.Scheme.getType()))});
        // Skips the save call when no scheme had a version.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
