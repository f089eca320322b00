package kd.epm.eb.common.ebcommon.common.json;

public class JSONObject {
}
