/*
 * Runs the same reflective dispatch to ExcelApiService as the web API, without license checks,
 * compression or response wrapping. invoke calls doInvoke between two ExcelApiCommon.doLog calls
 * and returns the target method's raw result. Any failure is logged and rethrown wrapped in a
 * RuntimeException, so a business exception reaches the caller as the cause rather than as a
 * message map.
 */
package kd.epm.eb.formplugin.excel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExcelApiMsService {
    private static final Log log = LogFactory.getLog(ExcelApiMsService.class);

    private static final String METHOD_NAME = "method";
    private static final String PARAM = "param";

    public Object invoke(Map<String, Object> params){
        ExcelApiCommon.doLog((String) params.get(METHOD_NAME),log);
        try {
            Object backData = doInvoke(params);
            // doLog receives the After_ name only when doInvoke returns normally.
            ExcelApiCommon.doLog("After_"+params.get(METHOD_NAME),log);
            return backData;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private Object doInvoke(Map<String, Object> params) throws Exception {
        String methodName = (String)params.get(METHOD_NAME);
        Object param = params.get(PARAM);
        Object backData = null;
        try {
            //反射
            Class<?> clazz = Class.forName("kd.epm.eb.formplugin.excel.ExcelApiService");
            // A new ExcelApiService is created for each call.
            Object instance = clazz.newInstance();
            // The first public method with this name and a matching argument count is used; the
            // elements of a list or array are passed as its arguments.
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(methodName)) {
                    //匹配参数数量是否一致，我们的方法一般只有一个参数，为了方便，直接params传递参数，放到一个list
                    int count = m.getParameterCount();
                    int paramCount;
                    // A three-element list matches only three-parameter methods. Null matches only
                    // no-parameter methods, so a one-parameter method given null is never called
                    // and null is returned.
                    if (param instanceof List) {
                        paramCount = ((List<?>) param).size();
                    } else if (param instanceof Object[]) {
                        paramCount = ((Object[]) param).length;
                    } else if (param != null) {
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
            // An InvocationTargetException caused by a KDBizException becomes a new KDBizException
            // with the same message, which invoke then wraps in a RuntimeException.
            if (e.getCause() instanceof KDBizException) {
                throw new KDBizException(e.getCause().getMessage());
            } else {
                throw e;
            }
        }
        // Reached when no public method matches both name and argument count; the caller gets null
        // instead of an exception.
        return null;
    }
}
