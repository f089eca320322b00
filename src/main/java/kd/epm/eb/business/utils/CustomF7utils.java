package kd.epm.eb.business.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * Opens the member range picker (custom F7) and hands it what was selected before.
 */
public class CustomF7utils {

    /** The form of the member range picker. */
    static final String RANGE_F7_FORM = "eb_memberrangef7";

    private CustomF7utils() {
    }

    /**
     * Opens the range picker for a dimension of the model in a view: the form the parameter's own
     * show parameter names (with its close callback), else the standard picker, as a dialog, with
     * the model, dimension, view and every setting of the parameter as custom parameters.
     */
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView view, RangeF7Param param) {
        Map<String, Object> settings = settings(param);
        FormShowParameter show = (FormShowParameter) settings.remove("showParameter");
        if (show == null) {
            show = new FormShowParameter();
        }
        if (show.getFormId() == null || show.getFormId().isEmpty()) {
            show.setFormId(RANGE_F7_FORM);
        }
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("modelId", modelId);
        show.setCustomParam("dimNumber", dimNumber);
        show.setCustomParam("viewId", viewId == null ? 0L : viewId);
        show.setCustomParam("rangeF7Param", JSON.toJSONString(settings));
        view.showForm(show);
    }

    /** Sets the picker's view and preselected members from the conditions selected before. */
    public static void loadSelectedData(List<MemberCondition> conditions, MemberF7Parameter param, Dimension dimension) {
        if (conditions == null || conditions.isEmpty()) {
            return;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (MemberCondition condition : conditions) {
            if (condition.getId() != null && !condition.getId().isEmpty()) {
                ids.add(Long.valueOf(condition.getId()));
            }
        }
        String viewId = conditions.get(0).getViewId();
        if (viewId != null && !viewId.isEmpty()) {
            param.setViewId(Long.valueOf(viewId));
        }
        param.setSelectRangeIds(ids);
        param.setMultiSelect(conditions.size() > 1 || param.isMultiSelect());
    }

    /** The parameter's settings by field name. */
    private static Map<String, Object> settings(RangeF7Param param) {
        Map<String, Object> settings = new LinkedHashMap<>();
        if (param == null) {
            return settings;
        }
        for (Field field : RangeF7Param.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(param);
                if (value != null) {
                    settings.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return settings;
    }
}
