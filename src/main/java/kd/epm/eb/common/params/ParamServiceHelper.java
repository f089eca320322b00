package kd.epm.eb.common.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数（eb_param：编码 number，值 value）
 */
public class ParamServiceHelper {

    /** 参数值；没有该参数时返回默认值 */
    public static String queryParam(String number, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("eb_param", "value", new QFilter("number", "=", number).toArray());
        return param == null ? defaultValue : param.getString("value");
    }
}
