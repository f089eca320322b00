package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** Helpers on the host's objects: flags, page objects passed in a form's parameters, numbers as text. */
public class KdUtils {

    /** Whether the value means yes: true, "true" or "1". */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** The object passed as JSON in the form's parameter named after its class, or null. */
    public static <T> T getParameterPojo(FormShowParameter parameter, Class<T> type) {
        Object json = parameter.getCustomParam(type.getName());
        return json == null ? null : SerializationUtils.fromJsonString(json.toString(), type);
    }

    /** Passes the object serialized (Base64) in the form's parameter named after its class. */
    public static void setSerializeCustomParam(FormShowParameter parameter, Object value) {
        parameter.setCustomParam(value.getClass().getName(), SerializationUtils.serializeToBase64(value));
    }

    public static <T> T getSerializeParameterPojo(FormShowParameter parameter, Class<T> type) {
        Object text = parameter.getCustomParam(type.getName());
        return text == null ? null : SerializationUtils.deSerializeFromBase64(text.toString());
    }

    /**
     * The number as text: with thousands separators, the scale's decimals (all when null), as a
     * percent (times 100, with "%"), and with trailing zeros of the decimals kept or dropped.
     */
    public static String getNumberString(BigDecimal value, boolean thousands, Integer scale, boolean percent, boolean keepZeros) {
        if (value == null) {
            return "";
        }
        BigDecimal number = percent ? value.multiply(BigDecimal.valueOf(100)) : value;
        if (scale != null) {
            number = number.setScale(scale, RoundingMode.HALF_UP);
        }
        if (!keepZeros) {
            number = number.stripTrailingZeros();
        }
        int decimals = Math.max(number.scale(), 0);
        StringBuilder pattern = new StringBuilder(thousands ? "#,##0" : "0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(number) + (percent ? "%" : "");
    }

    /** Marks the record as created (if new) and modified by the current user now. */
    public static void updateCreaterAndModifier(DynamicObject object) {
        Long userId = UserUtils.getUserId();
        Date now = new Date();
        if (object.get("creater") == null) {
            object.set("creater", userId);
            object.set("createdate", now);
        }
        object.set("modifier", userId);
        object.set("modifydate", now);
    }

    /**
     * How the model's rules combine several custom property conditions (model parameter
     * custom_attribute_relation: "intersection" or "union"; union when not set).
     */
    public static CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum(Long modelId) {
        String value = ParamQueryServiceHelper.getRawValue(modelId, "custom_attribute_relation");
        return "intersection".equalsIgnoreCase(value) || "1".equals(value)
                ? CustomAttributeRelationTypeEnum.intersection
                : CustomAttributeRelationTypeEnum.union;
    }

    /** Colours a control on the client: its text (foreColor) and its background (backColor), each when given. */
    public static void setForeOrBackColor(IFormView view, String key, String foreColor, String backColor) {
        Map<String, Object> style = new HashMap<>(4);
        if (foreColor != null) {
            style.put("fc", foreColor);
        }
        if (backColor != null) {
            style.put("bc", backColor);
        }
        if (!style.isEmpty()) {
            view.updateControlMetadata(key, style);
        }
    }
}
