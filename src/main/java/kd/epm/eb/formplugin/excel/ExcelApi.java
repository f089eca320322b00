/*
 * Handles a custom web API call by checking the license, then calling the public ExcelApiService
 * method named by the "method" parameter through reflection, with "param" giving its arguments.
 * doCustomService runs the license check first (none for checkLicense), then calls invoke,
 * optionally gzips the result as JSON, and places it in an ApiResponseModel inside the ApiResult.
 * Business exceptions become a map keyed by ExcelApiCommon.KEY_ERROR. Any other exception marks
 * the response unsuccessful and returns a message string.
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.ebBusiness.model.excel.ApiResponseModel;
import kd.epm.eb.formplugin.regularreport.helper.ReportingTaskServiceHelper;

/**
 * 自定义WebApi
 *
 */
public class ExcelApi extends AbstractBillWebApiPlugin {

    private static final String METHOD_NAME = "method";
    private static final String PARAM = "param";
    public static final String ISGZIP = "isGzip";
    private static Log log = LogFactory.getLog(ExcelApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ExcelApiCommon.doLog((String) params.get(METHOD_NAME),log);
        ApiResult result = new ApiResult();
        ApiResponseModel response = new ApiResponseModel();

        Object backData;
        try {
            String methodName =(String) params.get(METHOD_NAME);
            //checkLicense 本身不做许可校验
            if(!methodName.equalsIgnoreCase("checkLicense")) {
                ExcelApiService service = new ExcelApiService();
                // These five names are checked against the BGMD application license and all others
                // against the service's own check, so adding a name here changes which license
                // gates that method.
                List<String> jqMethodNames = Arrays.asList("getUser","getModels", "getReportingTasks","getJqMembers","getDownloadParams");

                LicenseCheckResult checkResult = null;
                if(jqMethodNames.contains(methodName)){
                    checkResult = ReportingTaskServiceHelper.checkLicense(ApplicationTypeEnum.BGMD);
                }else{
                    checkResult = service.checkLicense();
                }

                // A failed check throws before invoke runs, and the first catch turns the check's
                // message into an error map.
                if (!checkResult.getHasLicense()) {
                    throw new KDBizException(checkResult.getMsg());
                }
            }
            backData = invoke(params);
            //压缩
            if(params.containsKey(ISGZIP)&&(boolean)params.get(ISGZIP) && null != backData){
                backData = ObjectSerialUtil.compress4GZip(JSON.toJSONStringWithDateFormat(backData,"yyyy-MM-dd HH:mm:ss"));
            }
            ExcelApiCommon.doLog("After_"+(String) params.get(METHOD_NAME),log);
            response.setBackData(backData);

            //b 如果服务调用出现错误，提示错误信息
        } catch (KDBizException e) {
            // Success is left untouched for business errors. When the message is empty, text that
            // ThrowableHelper builds from the exception is used instead.
            if (StringUtils.isNotEmpty(e.getMessage())) {
                backData = e.getMessage();
            } else {
                backData = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20);
            }
            Map<String, Object> data = new HashMap<>(2);
            data.put(ExcelApiCommon.KEY_ERROR, backData);
            response.setBackData(data);
            //b 如果服务调用出现无法处理的异常，提示异常信息
        } catch (Exception e) {
            // Non-business failures, including those rethrown from invoke, reach this branch and
            // produce a plain string prefixed with errorMessage:.
            response.setSuccess(false);
            backData = "errorMessage:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20);
            response.setBackData(backData);
        }
        //e 如果服务调用出现错误，提示错误信息
        result.setData(response);
        return result;
    }

    /**
     * Returns the result of the first method whose name and argument count both match. If no
     * method matches, it returns null, so a misspelled method gives a null backData rather than an
     * error.
     */
    private Object invoke(Map<String, Object> params) throws Exception {
        String methodName = (String) params.get(METHOD_NAME);
        Object param = params.get(PARAM);
        Object backData = null;
        try {
            //反射
            Class<?> clazz = Class.forName("kd.epm.eb.formplugin.excel.ExcelApiService");
            // A fresh service instance is made for each call, so no instance state carries over
            // between requests.
            Object instance = clazz.newInstance();
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(methodName)) {
                    //匹配参数数量是否一致，我们的方法一般只有一个参数，为了方便，直接params传递参数，放到一个list
                    int count = m.getParameterCount();
                    int paramCount;
                    // A list or array argument counts as its size, and its elements are passed as
                    // the method's arguments.
                    if (param instanceof List) {
                        // For example, the list ["m1", 5] gives a count of 2 and matches only
                        // two-parameter methods, which are called with m1 and 5. A one-element
                        // list passes its element, not the list itself.
                        paramCount = ((List<?>) param).size();
                    } else if (param instanceof Object[]) {
                        paramCount = ((Object[]) param).length;
                    } else if (param != null) {
                        // A non-null map or scalar counts as one argument and is passed whole.
                        // Null matches only no-parameter methods.
                        paramCount = 1;
                    } else {
                        paramCount = 0;
                    }
                    if (count == paramCount) {
                        if (count == 0) {
                            backData = m.invoke(instance);
                        } else {
                            backData = m.invoke(instance, param instanceof List ? ((List<?>) param).toArray()
                                    : param instanceof Object[] ? (Object[]) param : new Object[]{param});
                        }
                        return backData;
                    }
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | InstantiationException e) {
            log.error(e.getMessage(), e);
            // Reflection wraps exceptions thrown by the target method in
            // InvocationTargetException. Unwrapping a KDBizException here lets doCustomService
            // show its message as a business error instead of the generic errorMessage.
            if (e.getCause() instanceof KDBizException) {
                throw new KDBizException(e.getCause().getMessage());
            } else {
                throw e;
            }
        }
        return null;
    }

}
