package kd.epm.eb.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;

/**
 * The check report of a distribution scheme: the member ranges of distributed objects that the
 * scheme replaces (entity eb_erp_memberreplace: scheme, bizentitynumber, number, name, dimension,
 * view, originrange, replacerange, tips).
 */
public class ErpSchemeCheckService {

    static final String ENTITY = "eb_erp_memberreplace";

    private static final ErpSchemeCheckService INSTANCE = new ErpSchemeCheckService();

    public static ErpSchemeCheckService getInstance() {
        return INSTANCE;
    }

    /** The replaced ranges of a scheme, by object type and number. */
    public List<ErpDisMemberReplaceDto> getErpDisMemberReplaceDtoList(Long schemeId) {
        List<ErpDisMemberReplaceDto> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "bizentitynumber,number,name,dimension,view,originrange,replacerange,tips",
                new QFilter[]{new QFilter("scheme", "=", schemeId)}, "bizentitynumber,number")) {
            ErpDisMemberReplaceDto dto = new ErpDisMemberReplaceDto();
            dto.setBizEntityNumber(row.getString("bizentitynumber"));
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            dto.setDimId(row.getLong("dimension"));
            dto.setViewId(row.getLong("view"));
            dto.setOriginRangeMember(row.getString("originrange"));
            dto.setReplaceRangeMember(row.getString("replacerange"));
            dto.setTipString(row.getString("tips"));
            list.add(dto);
        }
        return list;
    }
}
