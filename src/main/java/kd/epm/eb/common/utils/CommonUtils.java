package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

/**
 * The settings of a model: parameters kept in eb_param (number, value) for the model (model) or
 * for all models (model 0), and the model's application (epm_model.reporttype).
 */
public class CommonUtils {

    /** The model of the number (epm_model.number, else shownumber); null when there is none. */
    public static BizModel getModel(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", new QFilter("number", "=", number).toArray());
        if (row == null) {
            row = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", new QFilter("shownumber", "=", number).toArray());
        }
        return row == null ? null : new BizModel(row);
    }

    /** The member of the number in the dimension of the model (the dimension's member entity). */
    public static Member getMemberByNumber(Dimension dimension, Long modelId, String number) {
        if (dimension == null || number == null) {
            return null;
        }
        String entity = dimension.getMemberModel() != null ? dimension.getMemberModel()
                : SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", number));
        if (dimension.getId() != null) {
            filter.and(new QFilter("dimension", "=", dimension.getId()));
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,number,name,longnumber,isleaf", filter.toArray());
        if (row == null) {
            return null;
        }
        Member member = new Member(row.getLong("id"), row.getString("name"), row.getString("number"));
        member.setLongNumber(row.getString("longnumber"));
        member.setLeaf(row.getBoolean("isleaf"));
        member.setDimension(dimension);
        return member;
    }

    /** The model's adjustment settings (parameter BG010, a JSON: canunsubmit...). */
    public static AdjustParam getAdjustParam(Long modelId) {
        Object canUnsubmit = ParamQueryServiceHelper.getChildValue(modelId == null ? 0L : modelId, ParamEnum.BG010, "canunsubmit");
        return new AdjustParam(Boolean.TRUE.equals(canUnsubmit) || "true".equalsIgnoreCase(String.valueOf(canUnsubmit))
                || "1".equals(String.valueOf(canUnsubmit)));
    }

    /** The model's value of the parameter, else the one for all models, else the default. */
    private static String modelParam(Long modelId, String number, String defaultValue) {
        String value = ParamQueryServiceHelper.getRawValue(modelId, number);
        return value == null ? defaultValue : value;
    }

    private static boolean modelSwitch(Long modelId, String number, boolean defaultValue) {
        String value = modelParam(modelId, number, String.valueOf(defaultValue));
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static String reportType(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter("id", "=", modelId).toArray());
        return row == null ? null : row.getString("reporttype");
    }

    public static boolean isBgmdModel(Long modelId) {
        return ApplicationTypeEnum.isBGMD(reportType(modelId));
    }

    /** Whether the model is one of the budget management application. */
    public static boolean isBgModel(Long modelId) {
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType(modelId));
    }

    /** Whether the model has business models. */
    public static boolean hasBusinessModel(Long modelId) {
        return QueryServiceHelper.exists("eb_businessmodel", new QFilter("model", "=", modelId).toArray());
    }

    /** The data set of each business model of the model (business model id to data set id). */
    public static Map<Long, Long> getAllBusmodelandDataset(Long modelId) {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,businessmodel", new QFilter("model", "=", modelId).toArray())) {
            map.put(row.getLong("businessmodel"), row.getLong("id"));
        }
        return map;
    }

    /** "1" when reports use the user's colours. */
    public static String getReportColorType(Long modelId) {
        return modelParam(modelId, "reportcolortype", "0");
    }

    /** The order of the dimensions on the workbench (dimension numbers joined by commas), or null. */
    public static String getWorkbenchDimSort(Long modelId) {
        return modelParam(modelId, "workbenchdimsort", null);
    }

    public static String getWorkbenchShowType(Long modelId) {
        return modelParam(modelId, "workbenchshowtype", "0");
    }

    /** Whether a report opens with the page members last selected. */
    public static boolean lastSelectPageMem(Long modelId) {
        return modelSwitch(modelId, "lastselectpagemem", false);
    }

    public static boolean btnReCalcVisible(Long modelId) {
        return modelSwitch(modelId, "btnrecalcvisible", false);
    }

    public static boolean integraitonFilterswitch(Long modelId) {
        return modelSwitch(modelId, "integrationfilterswitch", false);
    }

    /** Whether reports in approval may be adjusted. */
    public static boolean approveAdjust(Long modelId) {
        return modelSwitch(modelId, "approveadjust", false);
    }

    public static boolean approveEditNoLeafCell(Long modelId) {
        return modelSwitch(modelId, "approveeditnoleafcell", false);
    }

    public static boolean editNoLeafCell(Long modelId) {
        return modelSwitch(modelId, "editnoleafcell", false);
    }

    /** Whether exported values keep their display format. */
    public static boolean exportFormatValue(Long modelId) {
        return modelSwitch(modelId, "exportformatvalue", false);
    }

    /**
     * The value of the field kept in the entity's record (e.g. eb_global_param), of the type of
     * the default; the default when there is none.
     */
    public static Object getMetaDataFieldDefaultValue(String entity, String field, Supplier<Object> defaultValue) {
        Object fallback = defaultValue.get();
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, null);
        Object value = row == null ? null : row.get(field);
        if (value == null || "".equals(value)) {
            return fallback;
        }
        String text = value.toString();
        if (fallback instanceof Boolean) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        if (fallback instanceof Integer) {
            return Integer.valueOf(text.trim());
        }
        if (fallback instanceof Long) {
            return Long.valueOf(text.trim());
        }
        return value;
    }

    /** The numbers of the dimensions of the model (epm_dimension). */
    public static List<String> getAllDimNumber(Long modelId) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number", new QFilter("model", "=", modelId).toArray())) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }
}
