package kd.epm.eb.business.erp.receive.init;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.common.ebcommon.common.Tuple;

/**
 * Takes in received dimension members: a member is looked up in the local dimension its received
 * dimension maps to, and (rows of t_eb_receive_data) are re-mapped when that mapping changes: a
 * member of the same number is referenced, the others are to be added.
 */
public class ErpDimensionMemberInitServiceImpl extends ErpReceiveInitServiceImpl {

    static final DBRoute EPM = DBRoute.of("epm");

    /** Maps the member to the member of the same number in the dimension its received dimension maps to. */
    @Override
    protected void mapLocal(IModelCacheHelper modelCache, BizEntityLoadProperty property,
                            McSchemeNoticeBean notice, String number, DynamicObject receiveData) {
        Long originDimension = receiveData.get("origindimensionnid") == null ? null : receiveData.getLong("origindimensionnid");
        Long localDimension = schemeContext == null || originDimension == null ? null
                : schemeContext.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), originDimension);
        Tuple<Long, String, Long> member = localDimension == null || number == null ? null
                : queryMemberMap(modelCache, localDimension).get(number);
        if (member != null) {
            receiveData.set("mappingrelation", member.p1);
            receiveData.set("targetbizname", member.p2);
            receiveData.set("tips", ReceiveTypeEnum.REFERENCE.getValue());
        } else {
            receiveData.set("tips", ReceiveTypeEnum.NEEDNEW.getValue());
        }
    }

    /** Member number to (id, name, parent id) of the members of a local dimension. */
    public static Map<String, Tuple<Long, String, Long>> queryMemberMap(Object modelCacheHelper, Long dimensionId) {
        Map<String, Tuple<Long, String, Long>> members = new HashMap<>(64);
        DynamicObject dimension = QueryServiceHelper.queryOne(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                "id,membermodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dimension == null || dimension.getString("membermodel") == null) {
            return members;
        }
        for (DynamicObject member : QueryServiceHelper.query(dimension.getString("membermodel"), "id,number,name,parent",
                new QFilter[]{new QFilter("dimension", "=", dimensionId)})) {
            members.put(member.getString("number"), new Tuple<>(member.getLong("id"), member.getString("name"), member.getLong("parent")));
        }
        return members;
    }

    /**
     * Maps one received member row (fid, ftips, forigindatanumber) onto the local members: the
     * member of the same number is referenced, else the row is to be added. Rows already marked
     * for adding keep their mark and number. The update (mapping, target number, tips, fid) goes
     * to the list.
     */
    public static void processMapping(Row row, Map<String, Tuple<Long, String, Long>> memberMap, List<Object[]> updateMappings,
                                      Long dimensionId, String dimensionNumber, long defaultId) {
        String number = row.getString("forigindatanumber");
        Tuple<Long, String, Long> member = memberMap.get(number);
        String tips = row.getString("ftips");
        if (member != null) {
            updateMappings.add(new Object[]{member.p1, number, ReceiveTypeEnum.REFERENCE.getValue(), row.getLong("fid")});
        } else if (!ReceiveTypeEnum.MARKEDNEW.getValue().equals(tips)) {
            updateMappings.add(new Object[]{defaultId, " ", ReceiveTypeEnum.NEEDNEW.getValue(), row.getLong("fid")});
        }
    }

    /** Writes the collected member mappings. */
    public static void updateMappingsHasMemberMap(List<Object[]> updateMappings) {
        if (!updateMappings.isEmpty()) {
            DB.executeBatch(EPM, "update t_eb_receive_data set fmappingrelation = ?, ftargetbiznumber = ?, ftips = ? where fid = ?",
                    new ArrayList<>(updateMappings));
        }
    }

    /**
     * The local dimension has no members: every received member of the old dimension in the batch
     * is to be added.
     */
    public static void updateMappingsNoMemberMap(Long batchId, Object tenant, Long originDimensionId,
                                                 Map<String, Tuple<Long, String, Long>> memberMap, Long dimensionId) {
        DB.update(EPM, "update t_eb_receive_data set fmappingrelation = ?, ftargetbiznumber = ?, ftips = ? "
                        + "where fbatchid = ? and fentitynumber = ? and forigindimensionnid = ? and ftips <> ?",
                0L, " ", ReceiveTypeEnum.NEEDNEW.getValue(), batchId, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                originDimensionId, ReceiveTypeEnum.MARKEDNEW.getValue());
    }
}
