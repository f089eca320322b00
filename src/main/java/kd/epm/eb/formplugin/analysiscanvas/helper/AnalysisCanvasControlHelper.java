package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.utils.UserUtils;

/**
 * Helpers of the edit lock of analysis canvases.
 */
public final class AnalysisCanvasControlHelper {

    private AnalysisCanvasControlHelper() {
    }

    /** Who edits: the current user as {"userId": ..., "userName": ...}, kept in the canvas's lock entry. */
    public static String getUserInfo() {
        JSONObject info = new JSONObject();
        info.put("userId", String.valueOf(UserUtils.getUserId()));
        info.put("userName", UserUtils.getUserName());
        return info.toJSONString();
    }
}
