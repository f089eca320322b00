package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The checks of an edit form before it saves its record (of getEntityId; getPkId the record
 * edited, 0 for a new one): the base checks (a number and a name given, the number not used by
 * another record of the model, among those getExtraFilter keeps), then the form's own
 * (validate). saveValidate gives the message of the first that fails.
 */
public interface SaveCheck {
    String CHECK_NUMBER = "number";
    String CHECK_NAME = "name";
    String CHECK_NUMBER_UNIQUE = "numberUnique";

    IDataModel getModel();

    String getEntityId();

    Long getPkId();

    /** The records the number must be unique among; null: all of the model. */
    default QFilter getExtraFilter() {
        return null;
    }

    /** The checks to run, in order: the base ones and the form's own. */
    List<String> getAllCheckTypes();

    /** The message of the form's own check of the type when it fails; null when it passes. */
    String validate(String checkType);

    default List<String> getBaseCheckTypes() {
        return new ArrayList<>(Arrays.asList(CHECK_NUMBER, CHECK_NAME, CHECK_NUMBER_UNIQUE));
    }

    /** The message of the first check that fails; null when all pass. */
    default String saveValidate() {
        List<String> baseTypes = getBaseCheckTypes();
        for (String checkType : getAllCheckTypes()) {
            String message = baseTypes.contains(checkType) ? baseValidate(checkType) : validate(checkType);
            if (StringUtils.isNotEmpty(message)) {
                return message;
            }
        }
        return null;
    }

    private String baseValidate(String checkType) {
        Object number = getModel().getValue(CHECK_NUMBER);
        if (CHECK_NUMBER.equals(checkType) && (number == null || number.toString().trim().isEmpty())) {
            return ResManager.loadKDString("编码不能为空", "SaveCheck_0", "epm-eb-common");
        }
        Object name = getModel().getValue(CHECK_NAME);
        if (CHECK_NAME.equals(checkType) && (name == null || name.toString().trim().isEmpty())) {
            return ResManager.loadKDString("名称不能为空", "SaveCheck_1", "epm-eb-common");
        }
        if (CHECK_NUMBER_UNIQUE.equals(checkType) && number != null) {
            QFilter filter = new QFilter(CHECK_NUMBER, "=", number.toString().trim());
            Object model = getModel().getValue("model");
            if (model instanceof DynamicObject) {
                filter.and(new QFilter("model", "=", ((DynamicObject) model).getLong("id")));
            }
            Long pkId = getPkId();
            if (pkId != null && pkId != 0L) {
                filter.and(new QFilter("id", "!=", pkId));
            }
            if (getExtraFilter() != null) {
                filter.and(getExtraFilter());
            }
            if (QueryServiceHelper.exists(getEntityId(), filter.toArray())) {
                return ResManager.loadResFormat("编码“%1”已存在", "SaveCheck_2", "epm-eb-common", number);
            }
        }
        return null;
    }
}
