/*
 * Wraps fastjson's JSON.parseObject; text that fastjson cannot parse makes it throw JSONException.
 */
package kd.epm.eb.common.ebcommon.common.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON 解析
 */
public class JSONObject {

    public static <T> T parseObject(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
