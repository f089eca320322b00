package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

/**
 * The control of a form's operations between a main model and its sub models
 * (eb_mainsubmodel_base: mainmodel, submodel). Data a sub model received from its main model
 * (eb_mainsubmodel_rele: reledataid, the id of the data; reletype, its tree type) is not changed in the sub model, and the number
 * of data a main model handed down is not changed in the main model. A form names the operations it
 * controls (getControlTypeMap), the entity of the data (getDataMeta) and the numbers of the data an
 * operation touches (getNumbers).
 */
public interface BgmdMainSubController {
    String SUB_MODEL_ENTITY = "eb_mainsubmodel_base";
    String RELATION_ENTITY = "eb_mainsubmodel_rele";

    Long getModelId();

    /** The controlled operations: operation (or button) key to how it is controlled. */
    default Map<String, MainSubControlMsg> getControlTypeMap() {
        return Collections.emptyMap();
    }

    /** The entity of the data the operation works on (e.g. eb_templateentity). */
    default String getDataMeta(String controlType) {
        return null;
    }

    /** The form the data is edited in, for messages. */
    default String getBaseName(String controlType) {
        return null;
    }

    /** The numbers of the data the operation works on. */
    default Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        return Collections.emptySet();
    }

    /** Whether the operation changes the data's number (then a main model checks it was not handed down). */
    default Boolean needCheckNumber(String controlType) {
        return Boolean.FALSE;
    }

    /** The number shown for the data in messages. */
    default String getMainSubModelNumber() {
        return "";
    }

    /** What the form hands the control with an operation (otherParams): the data it works on. */
    default Map<String, Object> getMainSubParams(Object obj) {
        return null;
    }

    default void canDoOperation(String controlType) {
        canDoOperation(controlType, null);
    }

    /** Throws when the operation is not allowed on this model's data. */
    default void canDoOperation(String controlType, Map<String, Object> otherParams) {
        MainSubControlMsg msg = getControlTypeMap().get(controlType);
        Long modelId = getModelId();
        String entity = getDataMeta(controlType);
        if (msg == null || modelId == null || entity == null) {
            return;
        }
        if (MainSubControlMsg.FORBID_IN_SUB.equals(msg.getType()) && isSubModel(modelId)) {
            Set<String> numbers = getNumbers(controlType, otherParams);
            if (isHandedDown(entity, Collections.singleton(modelId), numbers)) {
                throw new KDBizException(ResManager.loadResFormat("%1由主体系下发，不能在子体系中修改。",
                        "BgmdMainSubController_0", "epm-eb-formplugin", getMainSubModelNumber()));
            }
        }
        if (Boolean.TRUE.equals(needCheckNumber(controlType))) {
            Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
            Set<String> numbers = getNumbers(controlType, otherParams);
            if (isHandedDown(entity, subIds, numbers)) {
                throw new KDBizException(ResManager.loadResFormat("%1已下发到子体系，不能修改编码。",
                        "BgmdMainSubController_1", "epm-eb-formplugin", getMainSubModelNumber()));
            }
        }
    }

    /** After children were added under the members with these numbers in a main model, their copies in the sub models are no longer leaves. */
    default void updateSubSign(String controlType, String number, Map<String, Object> otherParams) {
        updateSubSign(controlType, Collections.singleton(number), otherParams);
    }

    /**
     * After the main model's record (number, ids) was saved by the control, its copies in the sub
     * models are marked changed (subsign "3").
     */
    default void updateSubSign(String controlType, String number, Set<Long> ids) {
        Long modelId = getModelId();
        String entity = getDataMeta(controlType);
        if (modelId == null || entity == null || ids == null || ids.isEmpty()) {
            return;
        }
        Set<Long> subModelIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
        if (!subModelIds.isEmpty()) {
            BgmdMainSubControlHelper.getInstance().updateSubSign(entity, "3",
                    BgmdMainSubControlHelper.getInstance().getDataIdsByIds(entity, ids, subModelIds));
        }
    }

    default void updateSubSign(String controlType, Collection<String> numbers, Map<String, Object> otherParams) {
        Long modelId = getModelId();
        String entity = getDataMeta(controlType);
        if (modelId == null || entity == null || numbers == null || numbers.isEmpty()) {
            return;
        }
        Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
        if (subIds.isEmpty()) {
            return;
        }
        DynamicObject[] members = BusinessDataServiceHelper.load(entity, "id,number,isleaf", new QFilter[]{
                new QFilter("model", "in", new ArrayList<>(subIds)), new QFilter("number", "in", new ArrayList<>(new HashSet<>(numbers)))});
        for (DynamicObject member : members) {
            member.set("isleaf", Boolean.FALSE);
        }
        if (members.length > 0) {
            SaveServiceHelper.save(members);
        }
    }

    /** Whether the entity's data of these numbers in these models was handed down by a main model (eb_mainsubmodel_rele). */
    private static boolean isHandedDown(String entity, Set<Long> modelIds, Set<String> numbers) {
        MainSubModelEnum type = null;
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            type = value.getEntity().equals(entity) ? value : type;
        }
        if (type == null || modelIds.isEmpty() || numbers.isEmpty()) {
            return false;
        }
        Set<Long> dataIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("model", "in", new ArrayList<>(modelIds)),
                new QFilter("number", "in", new ArrayList<>(numbers))})) {
            dataIds.add(row.getLong("id"));
        }
        return !dataIds.isEmpty() && QueryServiceHelper.exists(RELATION_ENTITY, new QFilter[]{
                new QFilter("reledataid", "in", new ArrayList<>(dataIds)), new QFilter("reletype", "=", type.getTree())});
    }

    static boolean isSubModel(Long modelId) {
        return QueryServiceHelper.exists(SUB_MODEL_ENTITY, new QFilter("submodel", "=", modelId).toArray());
    }
}
