/*
 * Closes budgets for records sent by an external system. The "data" parameter may be a list of
 * maps or a JSON string of one, and "budgetappliernumber" is read next to it. A distributed lock
 * named after the first record's bostype and id lets only one call at a time work on the same
 * record. Inside the lock the records are passed to BgControlCallerImpl.closeBudget, and any error
 * thrown there is returned as a failure message, not rethrown.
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;

/**
 * 关闭预算接口服务（给外部系统调用）
 */
public class BudgetCloseApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetCloseApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        // A null or empty parameter map fails here before any lock or parsing.
        if(params == null || params.isEmpty()){    //传入参数为空
            result = ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetCloseApi_0", "epm-eb-formplugin", new Object[0]));
            return result;
        }
        try{
            // Holds the records from "data", whether they arrived as an already parsed List or as
            // JSON text. A value that is neither List nor String fails the String cast, and the
            // outer Throwable handler reports it.
            List<Map<String, Object>> ValueMap = null;
            Object obj = params.get("data");    //获取data
            String budgetappliernumber = StringUtils.toNoEmptyString(params.get("budgetappliernumber"));  //预算申请人
            if(obj != null && !Objects.isNull(obj)){
                if(obj instanceof List){
                    ValueMap = (List<Map<String, Object>>) obj;
                }else {
                    String param = (String) obj;    //转字符串
                    // Blank text leaves ValueMap null, so it gets the same "empty value" failure
                    // as a missing or empty list.
                    if(param != null && !kd.bos.util.StringUtils.isBlank(param)){
                        ValueMap = (List<Map<String, Object>>) JSON.parse(param);
                    }
                }
            }
            if(ValueMap == null || ValueMap.isEmpty()){
                result = ApiResult.fail(ResManager.loadKDString("字段值为空", "BudgetCloseApi_1", "epm-eb-formplugin", new Object[0]));
                return result;
            }

            // Only the first record names the lock, e.g. bostype "B" and id "100" give
            // "/BudgetCloseApi/B/100". Other records in the same call add nothing to the key.
            String bostype = (String) ValueMap.get(0).get("bostype");
            String billId = (String) ValueMap.get(0).get("id");
            String lockKey = "/BudgetCloseApi/" + bostype + "/" + billId;
            try (DLock lock = DLock.create(lockKey)) {
                try {
                    // When the key is already held, the caller gets errorCode "REPEAT-SUBMIT" and
                    // success false. The finally block still runs on this return.
                    if (!lock.tryLock()) {
                        result = new ApiResult();
                        result.setErrorCode("REPEAT-SUBMIT");
                        result.setMessage(ResManager.loadKDString("请勿重复提交", "BudgetReturnApi_2", "epm-eb-formplugin", new Object[0]));
                        result.setSuccess(false);
                        return result;
                    }

                    BgControlCallerImpl bc = new BgControlCallerImpl();
                    bc.closeBudget(ValueMap, budgetappliernumber);
                    result = ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());
                }catch (Exception ex){
                    // Catches every Exception from closeBudget, so the result is "fail" followed
                    // by the exception text. The outer handlers only see errors raised before the
                    // lock or Throwables that are not Exceptions.
                    result = ApiResult.fail(ReturnAndCloseEnum.FAIL.getAlis() + ex.getMessage());
                }finally {
                    // Releases the key whether closing succeeded or failed, so a later call for
                    // the same record can proceed.
                    lock.unlock();
                }
            }
        } catch (KDBizException ex) {
            log.info("BudgetCloseApi-Exception", ex);
            // A KDBizException keeps its own message, while any other Throwable is wrapped by
            // ControlException.erorrOther first.
            result = ApiResult.ex(ex);
        } catch (Throwable ex) {
            log.info("BudgetCloseApi-Exception", ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return result;
    }
}
