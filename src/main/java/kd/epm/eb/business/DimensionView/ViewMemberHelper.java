/*
 * Queries a model's preset members of one dimension at level 2, ordered by dseq, and turns each
 * one into a leaf view member under the parent the caller names. Rows are renumbered in the order
 * the query returns them, and the caller's skip list filters them out.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

/**
 * Members that a dimension view is made of.
 */
public class ViewMemberHelper {

    /**
     * The preset members of the dimension (membersource preset, directly under its root), as view
     * members of the view under the given parent; the numbers in skipNumbers (null for none) are
     * left out.
     */
    public static List<DimensionViewMember> getPersetMembers(Dimension dimension, Long viewId, Long modelId,
            String parentNumber, Long parentId, Long parentMemberId, Collection<String> skipNumbers) {
        List<DimensionViewMember> result = new ArrayList<>(8);
        // A null dimension gives an empty, modifiable list, and no query runs.
        if (dimension == null) {
            return result;
        }
        // The dimension's own member entity is used when it has one; otherwise the entity is
        // looked up from the dimension's number.
        String entity = dimension.getMemberModel() != null ? dimension.getMemberModel()
                : SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
        QFilter filter = new QFilter("model", "=", modelId)
                .and("dimension", "=", dimension.getId())
                .and("level", "=", 2)
                .and("membersource", "=", MemberSourceEnum.PRESET.getIndex());
        // Only rows that are kept get a number, so skipped rows leave no gaps: rows with dseq 3, 5
        // and 9, with 5 skipped, get 1 and 2.
        int seq = 1;
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name,longnumber,level,dseq",
                filter.toArray(), "dseq")) {
            String number = row.getString("number");
            if (skipNumbers != null && skipNumbers.contains(number)) {
                continue;
            }
            DimensionViewMember member = new DimensionViewMember();
            member.setMemberId(row.getLong("id"));
            member.setNumber(number);
            member.setName(row.getString("name"));
            member.setLongNumber(row.getString("longnumber"));
            member.setLevel(row.getInt("level"));
            member.setDseq(seq++);
            // Every member is marked as a leaf, whatever the query returned.
            member.setIsLeaf(true);
            member.setDimension(dimension.getId());
            // A null model id is stored as 0 on the member.
            member.setModel(modelId == null ? 0L : modelId);
            member.setParentId(parentId);
            member.setParentNumber(parentNumber);
            member.setParentMemberId(parentMemberId);
            member.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
            member.setMembersource(MemberSourceEnum.PRESET.getIndex());
            result.add(member);
        }
        return result;
    }
}
