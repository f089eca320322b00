package kd.epm.eb.business.erp.receive;

import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.list.BillList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;

/**
 * The mappings between distributed records and the records they became in a receiving model
 * (entity eb_erp_mappingrelation). A mapped (received) record is controlled by the distribution:
 * users may not change or delete it.
 * <p>
 * Fields: model, entitynumber (for view members "eb_viewmember_" + view id, for custom property
 * values "eb_custompropertyvalue_" + property id), originbizid, origindatanumber, targetbizid,
 * targetbiznumber.
 */
public class ErpMappingRelationService {

    public static final String ENTITY = "eb_erp_mappingrelation";

    private static final ErpMappingRelationService INSTANCE = new ErpMappingRelationService();

    public static ErpMappingRelationService getInstance() {
        return INSTANCE;
    }

    private boolean exists(QFilter filter) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /** Whether the record of an id is controlled by a distribution. */
    public boolean checkSingleErpControl(Long targetId) {
        return targetId != null && exists(new QFilter("targetbizid", "=", targetId));
    }

    /** Whether a member of a view (entity number + "_" + view id) is controlled in the model. */
    public boolean checkSingleErpControl(long modelId, String entityNumber, long viewId, Long memberId) {
        if (memberId == null) {
            return false;
        }
        return exists(new QFilter("model", "=", modelId).and("entitynumber", "=", entityNumber + "_" + viewId)
                .and("targetbizid", "=", memberId));
    }

    /** Whether a dimension member is controlled in any view. */
    public boolean checkSingleErpControlByMember(Long memberId) {
        return memberId != null && exists(new QFilter("targetbizid", "=", memberId)
                .and("entitynumber", "like", "eb_viewmember_%"));
    }

    /** Whether the model has received anything from a distribution. */
    public boolean isExistErpControl(Long modelId) {
        return modelId != null && exists(new QFilter("model", "=", modelId));
    }

    /** Hides the list's "iserpcontrol" column when the model has received nothing from a distribution. */
    public void setErpControlColumnVisible(Long modelId, BeforeCreateListColumnsArgs args) {
        if (args == null || args.getListColumns() == null || isExistErpControl(modelId)) {
            return;
        }
        for (IListColumn column : args.getListColumns()) {
            if ("iserpcontrol".equals(column.getListFieldKey())) {
                column.setVisible(0);
            }
        }
    }

    /** Whether one record of an entity is controlled in the model. */
    public boolean isErpControlId(Long modelId, String entityNumber, Long id) {
        return id != null && exists(new QFilter("model", "=", modelId).and("entitynumber", "=", entityNumber)
                .and("targetbizid", "=", id));
    }

    /** The models that have received anything from a distribution. */
    public List<Long> getControlModelIds() {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "model", new QFilter[0])) {
            ids.add(row.getLong("model"));
        }
        return new ArrayList<>(ids);
    }

    /** Of the given ids, those controlled; a null model means any model. */
    public Set<Long> getControlledIds(Long modelId, String entityNumber, Collection<Long> ids) {
        Set<Long> controlled = new HashSet<>(16);
        if (ids == null || ids.isEmpty()) {
            return controlled;
        }
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("targetbizid", "in", ids);
        if (modelId != null) {
            filter.and("model", "=", modelId);
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "targetbizid", new QFilter[]{filter})) {
            controlled.add(row.getLong("targetbizid"));
        }
        return controlled;
    }

    /** Of the given local numbers, those of controlled records. */
    public Set<String> getControlledNumbers(String entityNumber, Long modelId, Collection<String> numbers) {
        return numbers(entityNumber, modelId, numbers, "targetbiznumber");
    }

    /** Of the given distributed numbers, those already received into the model. */
    public Set<String> getReceivedNumbers(String entityNumber, Long modelId, Collection<String> numbers) {
        return numbers(entityNumber, modelId, numbers, "origindatanumber");
    }

    private Set<String> numbers(String entityNumber, Long modelId, Collection<String> numbers, String field) {
        Set<String> found = new HashSet<>(16);
        if (numbers == null || numbers.isEmpty()) {
            return found;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("entitynumber", "=", entityNumber).and(field, "in", numbers);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, field, new QFilter[]{filter})) {
            found.add(row.getString(field));
        }
        return found;
    }

    /**
     * Whether members may be added below a member of a view: always when it is not controlled,
     * otherwise only when the model allows it and none of its children is controlled.
     */
    public boolean isAllowAddSub(Long modelId, Long viewMemberId, Long memberId, String entityNumber, Long viewId) {
        if (!checkSingleErpControl(modelId, entityNumber, viewId, memberId)) {
            return true;
        }
        if (!ErpCommonHelper.isAddSub(modelId)) {
            return false;
        }
        List<Long> childIds = new ArrayList<>(16);
        for (DynamicObject child : QueryServiceHelper.query(entityNumber, "memberid", new QFilter[]{new QFilter("parent", "=", viewMemberId)})) {
            childIds.add(child.getLong("memberid"));
        }
        return getControlledIds(modelId, entityNumber + "_" + viewId, childIds).isEmpty();
    }

    /** The mappings of an entity in the model that pass the filter, with the given fields. */
    public List<EbErpMappingrelation> getEbErpMappingrelationList(Long modelId, String entityNumber, String selectFields, QFilter filter) {
        QFilter all = new QFilter("model", "=", modelId).and("entitynumber", "=", entityNumber);
        if (filter != null) {
            all.and(filter);
        }
        List<EbErpMappingrelation> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, selectFields, new QFilter[]{all})) {
            list.add(EbReceiveDataService.toBean(row, EbErpMappingrelation.class));
        }
        return list;
    }

    /** Whether any record selected in the list is controlled by a distribution. */
    public boolean checkBatchErpControl(BillList billList) {
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        if (pks == null || pks.length == 0) {
            return false;
        }
        return exists(new QFilter("targetbizid", "in", pks));
    }
}
