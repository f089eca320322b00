package kd.epm.eb.control.utils;

import kd.epm.eb.common.model.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Helpers of budget control: where control records are kept, and checks on control settings.
 */
public class BgControlUtils {
    static final DBRoute EPM = DBRoute.of("epm");
    /** Control records of models without business models. */
    static final String RECORD_TABLE = "t_eb_bgcontrolrecord";
    /** Control records of a business model: this and the business model's id. */
    static final String BIZ_MODEL_RECORD_TABLE = "t_eb_cr";
    /** Longest serialized filter condition a control card can keep. */
    static final int MAX_FILTER_LENGTH = 4000;

    private BgControlUtils() {
    }

    /** The table of the control records of a business model of the model. */
    public static String getBgControlRecordTable(long modelId, Long bizModelId) {
        return bizModelId == null || bizModelId == 0L ? RECORD_TABLE : BIZ_MODEL_RECORD_TABLE + bizModelId;
    }

    /** Whether control records exist for the model's business model. */
    public static boolean hasBgControlRecord(Long modelId, Long bizModelId) {
        String table = getBgControlRecordTable(modelId, bizModelId);
        if (!DB.exitsTable(EPM, table)) {
            return false;
        }
        try (DataSet ds = DB.queryDataSet("hasBgControlRecord", EPM,
                "select fid from " + table + " where fmodelid = ?", modelId)) {
            return ds.hasNext();
        }
    }

    /** Refuses a serialized filter condition too long to be kept. */
    public static void checkSerqfilterLengthString(String serqfilter) {
        if (serqfilter != null && serqfilter.length() > MAX_FILTER_LENGTH) {
            throw new KDBizException(ResManager.loadKDString("过滤条件过长，请减少条件。", "BgControlUtils_0", "epm-eb-business"));
        }
    }

    /** The text cut to at most maxLength characters. */
    public static String subCellString(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * The model a new record of the form is added to: the one the user last chose there, if the
     * user may still add to it, else the first model the user manages; 0 when none.
     */
    public static Long getAddNewPermissionIncludeUserSelectModelId(String formId, IFormView view) {
        Set<Long> managed = MemberPermHelper.getLimitedModelListByUser();
        Long modelId = UserSelectUtils.getUserSelectModelId(view);
        if (modelId != null && managed.contains(modelId)) {
            return modelId;
        }
        if (managed.isEmpty()) {
            return 0L;
        }
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id",
                new QFilter("id", "in", managed).toArray(), "number")) {
            return model.getLong("id");
        }
        return 0L;
    }

    /** The column of a user-defined dimension's member id in the control record tables: "f" + its number + "id". */
    public static String getUserDefinedIdField(kd.epm.eb.common.cache.impl.Dimension dimension) {
        return userDefinedIdField(dimension.getNumber());
    }

    /** The column of a user-defined dimension's member id in the control record tables: "f" + its number + "id". */
    public static String getUserDefinedIdField(Dimension dimension) {
        return userDefinedIdField(dimension.getNumber());
    }

    private static String userDefinedIdField(String dimNumber) {
        return "f" + dimNumber.toLowerCase() + "id";
    }

    /**
     * Sets the model's control dimensions: the dimensions (ids) that eb_bgmcontroldimension names
     * for the model and its control business model; left unset when none are named.
     */
    public static void queryControlDimension(BizModel model) {
        Long bizModelId = model.getControlBusModelId() == null ? 0L : model.getControlBusModelId();
        List<Long> dimIds = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                new QFilter("model", "=", model.getId()).and("businessmodel", "=", bizModelId).toArray())) {
            dimIds.add(row.getLong("entryentity.dimensionid"));
        }
        if (!dimIds.isEmpty()) {
            model.setControlDims(dimIds);
        }
    }

    /** The members of the balance's cell in the dimensions, as "name(number)" joined by ";" (a dimension without one left out). */
    public static String getMemberString(IBudgetBalance balance, boolean controlled, Collection<Dimension> dimensions) {
        StringBuilder text = new StringBuilder();
        if (dimensions != null) {
            for (Dimension dimension : dimensions) {
                Member member = balance.getMember(controlled, dimension.getNumber());
                if (member != null) {
                    text.append(text.length() == 0 ? "" : ";").append(member.getName()).append('(').append(member.getNumber()).append(')');
                }
            }
        }
        return text.toString();
    }
}
