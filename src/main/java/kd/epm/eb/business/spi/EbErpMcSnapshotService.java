package kd.epm.eb.business.spi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.service.ErpSchemeCheckService;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The snapshot of a distribution scheme: each detail of the scheme (entity epbs_mc_disschemedetail:
 * scheme, strategy, bizid, entitynumber) with the number of its record as the store now holds it.
 * A detail whose record no longer exists, and a member range that the scheme replaces with a tip
 * (eb_erp_memberreplace), are problems of the scheme.
 */
public class EbErpMcSnapshotService {

    private static final String DETAIL = "epbs_mc_disschemedetail";

    /**
     * Takes the snapshot of the scheme for the batch and tenant given (either may be null). With
     * check, a scheme with problems fails: the message says so and the data lists the problems,
     * one a line; else the data is the snapshot (JSON).
     */
    public EpbsOperationResult<String> createSnapshot(Long batchId, String tenant, Long schemeId, boolean check) {
        List<Map<String, Object>> snapshot = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        for (DynamicObject detail : QueryServiceHelper.query(DETAIL, "strategy,bizid,entitynumber",
                new QFilter("scheme", "=", schemeId).toArray(), "id")) {
            String entity = detail.getString("entitynumber");
            DynamicObject record = BusinessDataServiceHelper.loadSingle(detail.get("bizid"), entity);
            if (record == null) {
                problems.add(ResManager.loadResFormat("分发对象%1（%2）已不存在。", "EbErpMcSnapshotService_0",
                        "epm-eb-business", entity, detail.get("bizid")));
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("batchid", batchId);
            item.put("tenant", tenant);
            item.put("strategy", detail.getString("strategy"));
            item.put("entitynumber", entity);
            item.put("bizid", detail.get("bizid"));
            item.put("number", record.getString("number"));
            snapshot.add(item);
        }
        for (ErpDisMemberReplaceDto replaced : ErpSchemeCheckService.getInstance().getErpDisMemberReplaceDtoList(schemeId)) {
            if (replaced.getTipString() != null && !replaced.getTipString().isEmpty()) {
                problems.add(replaced.getNumber() + "：" + replaced.getTipString());
            }
        }
        if (check && !problems.isEmpty()) {
            EpbsOperationResult<String> result = new EpbsOperationResult<>(false,
                    ResManager.loadKDString("方案检查未通过。", "EbErpMcSnapshotService_1", "epm-eb-business"));
            result.setData(String.join("\n", problems));
            return result;
        }
        EpbsOperationResult<String> result = new EpbsOperationResult<>(true, null);
        result.setData(JSON.toJSONString(snapshot));
        return result;
    }
}
