package kd.epm.eb.business.adjust.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * The bills of a list as their checks read them, one after the other (validateList sets each):
 * the bill's header and detail as stored, its grid built from the detail apart from the bill.
 */
public class AdjustBillOpValidator implements IAdjustValidatorSource {
    private final boolean isEb;
    private DynamicObject bill;
    private final DynamicObjectCollection grid = new DynamicObjectCollection(new DynamicObjectType(AbstractAdjustValidator.GRID), null);

    public AdjustBillOpValidator(boolean isEb) {
        this.isEb = isEb;
    }

    /** The bill checked from now on. */
    void setBill(DynamicObject bill) {
        this.bill = bill;
        grid.clear();
    }

    @Override
    public Long getModelId() {
        return idOf("model");
    }

    @Override
    public Long getBizModelId() {
        return idOf("bizmodel");
    }

    @Override
    public Long getAdjustRuleId() {
        return idOf("adjustrule");
    }

    private Long idOf(String field) {
        Object value = getValue(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    @Override
    public boolean isExpenseBudget() {
        return isEb;
    }

    /** Whether the bill adjusts the internal company: its business model has it and the model's parameter for the bill type says so. */
    @Override
    public boolean isShowIC() {
        if (isEb || getModelId() == 0L) {
            return false;
        }
        boolean hasIC = ModelCacheContext.getOrCreate(getModelId()).getDimensionListByBusModel(getBizModelId()).stream()
                .anyMatch(dim -> SysDimensionEnum.InternalCompany.getNumber().equals(dim.getNumber()));
        return hasIC && ControlParamsSettingUtil.isAdjustInternalCompany(getModelId(), AbstractAdjustValidator.getFormType(this));
    }

    @Override
    public Object getValue(String prop) {
        return bill != null && bill.containsProperty(prop) ? bill.get(prop) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String prop) {
        return AbstractAdjustValidator.GRID.equals(prop) ? grid : bill.getDynamicObjectCollection(prop);
    }

    @Override
    public DynamicObject getEntryRowEntity(String prop, int rowIndex) {
        return getEntryEntity(prop).get(rowIndex);
    }

    @Override
    public void batchCreateNewEntryRow(String prop, int rowCount) {
        for (int i = 0; i < rowCount; i++) {
            getEntryEntity(prop).addNew();
        }
    }

    @Override
    public void deleteEntryData(String prop) {
        getEntryEntity(prop).clear();
    }

    /** A list locks no cells. */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
    }

    @Override
    public DynamicInfoCollection getCustomDimsInfoCache() {
        return AdjustHelper.buildCustomDimInfo(getModelId(), isEb ? null : getBizModelId());
    }
}
