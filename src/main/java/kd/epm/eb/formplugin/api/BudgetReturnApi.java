/*
 * Restores (returns) budgets for records sent by an external system. It mirrors the close service:
 * "data" may be a list of maps or JSON text, and a distributed lock keyed on the first record's
 * bostype and id keeps the same record from being processed twice at once. The records go to
 * BgControlCallerImpl.returnBudget with no applicant argument.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.BgControlCallerImpl;

/**
 * 还原预算接口服务（给外部系统调用）
 */
public class BudgetReturnApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetReturnApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        if(params == null || params.isEmpty()){    //传入参数为空
            result = ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetReturnApi_0", "epm-eb-formplugin", new Object[0]));
            return result;
        }
        try{
            // The list is filled either straight from a List value or by parsing a non-blank JSON
            // string. Any other type throws on the String cast, and the outer catch turns that
            // into an exception result.
            List<Map<String, Object>> ValueMap = null;
            Object obj = params.get("data");    //获取data   接收外部系统的数据字段
            if(obj != null && !Objects.isNull(obj)){
                if(obj instanceof List){
                    ValueMap = (List<Map<String, Object>>) obj;
                }else {
                    String param = (String) obj;    //转字符串
                    if(param != null && !StringUtils.isBlank(param)){
                        ValueMap = (List<Map<String, Object>>) JSON.parse(param);
                    }
                }
            }
            // Reached when "data" is missing, blank or an empty list.
            if(ValueMap == null || ValueMap.isEmpty()){
                result = ApiResult.fail(ResManager.loadKDString("字段为空", "BudgetReturnApi_1", "epm-eb-formplugin", new Object[0]));
                return result;
            }

            //并发控制  相同的单据不能同时提交作业
            String bostype = (String) ValueMap.get(0).get("bostype");
            String billId = (String) ValueMap.get(0).get("id");
            // Example: bostype "B" and id "100" give the key "/BudgetReturnApi/B/100". Only the
            // first record is used, and a non-String value throws on the cast.
            String lockKey = "/BudgetReturnApi/" + bostype + "/" + billId;
            try (DLock lock = DLock.create(lockKey)) {
                try {
                    // A held key makes the call return at once as a "REPEAT-SUBMIT" failure. The
                    // finally block still runs before the return.
                    if (!lock.tryLock()) {
                        result = new ApiResult();
                        result.setErrorCode("REPEAT-SUBMIT");
                        result.setMessage(ResManager.loadKDString("请勿重复提交", "BudgetReturnApi_2", "epm-eb-formplugin", new Object[0]));
                        result.setSuccess(false);
                        return result;
                    }

                    BgControlCallerImpl bc = new BgControlCallerImpl();
                    bc.returnBudget(ValueMap);
                    result = ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());
                }
                catch (Exception ex){
                    // Errors from returnBudget are not rethrown. They become a "fail" result with
                    // the exception message appended.
                    result = ApiResult.fail(ReturnAndCloseEnum.FAIL.getAlis() + ex.getMessage());

                }finally {
                    // Released in every path, so a failed restore does not block later calls for
                    // the same record.
                    lock.unlock();
                }
            }
        }catch (Exception ex) {
            log.info("", ex);
            // All Exceptions caught here are wrapped by ControlException.erorrOther. Unlike the
            // close service, a KDBizException is not passed through unwrapped.
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return result;
    }
}
