package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * Base of the budgeting bill and base-data edit forms: the form base, with the helpers that narrow
 * an F7 by the references already chosen on the form.
 */
public abstract class AbstractBasePlugin extends AbstractFormPlugin {
    protected static final Log log = LogFactory.getLog(AbstractBasePlugin.class);


    /**
     * The id of the data the form's reference field refers to, to filter an F7 by it; when the
     * field is empty (or missing) the user is told to fill it first and the F7 does not open.
     */
    public Long getF7FilterId(BeforeF7SelectEvent e, String field) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicProperty property = dataEntity == null ? null : dataEntity.getDynamicObjectType().getProperty(field);
        if (property == null) {
            getView().showTipNotification(ResManager.loadResFormat("不包含字段%1，请检查。", "AbstractBasePlugin_4",
                    "epm-eb-formplugin", field));
            e.setCancel(true);
            return 0L;
        }
        Object value = dataEntity.get(property.getName());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        getView().showTipNotification(ResManager.loadResFormat("请先选择%1", "AbstractBasePlugin_3",
                "epm-eb-formplugin", property.getDisplayName() == null ? field : property.getDisplayName().toString()));
        e.setCancel(true);
        return 0L;
    }

    /** The id of the data that the page's reference field (an F7) holds, or 0 when it holds none. */
    public Long getPageF7Id(String field) {
        Object value = getModel().getValue(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    public void addF7Filter(BeforeF7SelectEvent e, QFilter qFilter) {
        addF7Filters(e, Collections.singletonList(qFilter));
    }

    /**
     * Adds these filters to those of the F7's list (it keeps the ones it has); the F7 lists
     * neither only audited nor only used data.
     */
    public void addF7Filters(BeforeF7SelectEvent e, List<QFilter> filters) {
        if (e == null) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter() == null ? null
                : showParameter.getListFilterParameter().getQFilters();
        List<QFilter> all = qFilters == null ? new ArrayList<>(16) : new ArrayList<>(qFilters);
        if (filters != null) {
            all.addAll(filters);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(all, null));
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
    }

    /**
     * Shows the F7 as the host's tree list F7: the members' tree of the view (0: the dimension's
     * own) on its left, kept while searching and only leaves selectable as the parameter asks.
     */
    public void switchLeftTreeF7(BeforeF7SelectEvent e, long viewId, LeftTreeF7Parameter parameter) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.setFormId("bos_treelistf7");
        showParameter.setCustomParam("viewId", viewId);
        showParameter.setCustomParam("keepTree", parameter.isKeepTree());
        showParameter.setCustomParam("isOnlyLeaf", parameter.isOnlyLeaf());
    }

    /**
     * Whether the form shows the internal company dimension: when the model's adjustment bills
     * (either type) adjust it too.
     */
    public boolean isShowIC() {
        Long modelId = getModelId();
        if (modelId == null || modelId == 0L) {
            return false;
        }
        return ControlParamsSettingUtil.isAdjustInternalCompany(modelId, "1")
                || ControlParamsSettingUtil.isAdjustInternalCompany(modelId, "2");
    }

    /**
     * After a child was added under the member with the number in a main model, the copies of that
     * member (of the form's entity) in its sub models are no longer leaves.
     */
    public void updateSubSign(String controlType, String number, Map<String, Object> otherParams) {
        Long modelId = getModelId();
        if (modelId == null || number == null || number.isEmpty()) {
            return;
        }
        Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
        if (subIds.isEmpty()) {
            return;
        }
        String entity = getModel().getDataEntityType().getName();
        DynamicObject[] members = BusinessDataServiceHelper.load(entity, "id,number,isleaf", new QFilter[]{
                new QFilter("model", "in", new ArrayList<>(subIds)), new QFilter("number", "=", number)});
        for (DynamicObject member : members) {
            member.set("isleaf", Boolean.FALSE);
        }
        if (members.length > 0) {
            SaveServiceHelper.save(members);
        }
    }
}
