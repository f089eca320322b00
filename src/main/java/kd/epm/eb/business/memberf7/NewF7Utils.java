package kd.epm.eb.business.memberf7;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The member selector of dimensions: builds its parameter and opens it. The selector page reads
 * the parameter, as JSON, from its custom parameter Member_F7_Param.
 */
public class NewF7Utils {
    /** Page that selects members. */
    public static final String F7_FORM = "eb_memberf7_view";
    /** Page that selects ranges of members. */
    public static final String F8_FORM = "eb_memberf8";
    public static final String PARAM_KEY = "Member_F7_Param";
    static final String DIMENSION_FIELDS = "id,number,name,shortnumber,membermodel,model";

    private NewF7Utils() {
    }

    /** The dimension of the model with the number (epm_dimension); null when there is none. */
    public static DynamicObject getDimension(Long modelId, String dimNumber) {
        return QueryServiceHelper.queryOne("epm_dimension", DIMENSION_FIELDS,
                new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
    }

    /** The dimension with the id; null when there is none. */
    public static DynamicObject getDimension(Long dimensionId) {
        return QueryServiceHelper.queryOne("epm_dimension", DIMENSION_FIELDS, new QFilter("id", "=", dimensionId).toArray());
    }

    private static MemberF7Parameter parameter(Long modelId, DynamicObject dimension, String returnClassName, boolean multi) {
        MemberF7Parameter param = new MemberF7Parameter();
        param.setModelId(modelId);
        if (dimension != null) {
            param.setDimensionId(dimension.getLong("id"));
            param.setDimensionNumber(dimension.getString("number"));
            param.setDimensionName(dimension.getString("name"));
            param.setEntityNumber(dimension.getString("membermodel"));
        }
        param.setMultiSelect(multi);
        param.setReturnClassName(returnClassName);
        return param;
    }

    /** A selector of one member, giving back a ListSelectedRow. */
    public static MemberF7Parameter singleF7(Long modelId, DynamicObject dimension) {
        return singleF7(modelId, dimension, ListSelectedRow.class.getName());
    }

    public static MemberF7Parameter singleF7(Long modelId, String dimNumber) {
        return singleF7(modelId, getDimension(modelId, dimNumber));
    }

    /** A selector of one member, giving back an object of the named class. */
    public static MemberF7Parameter singleF7(Long modelId, DynamicObject dimension, String returnClassName) {
        return parameter(modelId, dimension, returnClassName, false);
    }

    /** A selector of several members, giving back ListSelectedRows. */
    public static MemberF7Parameter multipleF7(Long modelId, DynamicObject dimension) {
        return multipleF7(modelId, dimension, ListSelectedRowCollection.class.getName());
    }

    /** A selector of several members. */
    public static MemberF7Parameter multipleF7(Long modelId, DynamicObject dimension, String returnClassName) {
        return parameter(modelId, dimension, returnClassName, true);
    }

    /** A selector of several ranges of members. */
    public static MemberF7Parameter multipleF8(Long modelId, DynamicObject dimension, String returnClassName) {
        return parameter(modelId, dimension, returnClassName, true);
    }

    public static MemberF7Parameter multipleF8(Long modelId, String dimNumber) {
        return multipleF8(modelId, getDimension(modelId, dimNumber), ListSelectedRowCollection.class.getName());
    }

    private static void fill(FormShowParameter show, String formId, MemberF7Parameter param, CloseCallBack callBack) {
        show.setFormId(formId);
        show.setCustomParam(PARAM_KEY, JSON.toJSONString(param));
        show.getOpenStyle().setShowType(ShowType.Modal);
        if (callBack != null) {
            show.setCloseCallBack(callBack);
        }
    }

    /** Opens the member selector instead of the field's own. */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param) {
        openF7(evt, param, null);
    }

    /** Opens the member selector instead of the field's own, with a close callback. */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter show = evt.getFormShowParameter();
        if (show == null) {
            show = new FormShowParameter();
            evt.setFormShowParameter(show);
        }
        fill(show, F7_FORM, param, callBack);
    }

    /** Opens the member selector from the page. */
    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter show = new FormShowParameter();
        fill(show, F7_FORM, param, callBack);
        view.showForm(show);
    }

    /** Opens the member range selector from the page. */
    public static void openF8(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter show = new FormShowParameter();
        fill(show, F8_FORM, param, callBack);
        view.showForm(show);
    }

    /** Marks the field's current values as selected in the list selector. */
    public static void dealSelectRows(ListShowParameter show, BeforeF7SelectEvent evt) {
        List<?> selected = evt.getSelectedIds();
        if (selected != null && !selected.isEmpty()) {
            show.setSelectedRows(selected.toArray());
        }
    }

    /**
     * What the selector gives back: the selected members (id, number "nu", name "na", range "sc", type "ty",
     * excluded "ex") as rows of the parameter's return class (data entities with id, mid, number, name,
     * scope, type and exclude for a DynamicObject class, else ListSelectedRows with scope and exclude in
     * their data), all of them for a selector of several or a collection class, else the first.
     */
    public static Object returnData(MemberF7Parameter param, Map<String, Map<String, String>> selectData, Map<String, Object> dataParams) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        DynamicObjectCollection objects = new DynamicObjectCollection(returnType(), null);
        if (selectData != null) {
            for (Map.Entry<String, Map<String, String>> entry : selectData.entrySet()) {
                Map<String, String> data = entry.getValue() == null ? Collections.emptyMap() : entry.getValue();
                ListSelectedRow row = new ListSelectedRow(Long.valueOf(entry.getKey()));
                row.setNumber(data.containsKey("nu") ? data.get("nu") : data.get("number"));
                row.setName(data.containsKey("na") ? data.get("na") : data.get("name"));
                row.getDataMap().put("scope", data.get("sc"));
                row.getDataMap().put("exclude", "1".equals(data.get("ex")));
                rows.add(row);
                DynamicObject object = objects.addNew();
                object.set("id", row.getPrimaryKeyValue());
                object.set("mid", row.getPrimaryKeyValue());
                object.set("number", row.getNumber());
                object.set("name", row.getName());
                object.set("scope", data.get("sc"));
                object.set("type", data.get("ty"));
                object.set("exclude", "1".equals(data.get("ex")));
            }
        }
        String returnClass = param.getReturnClassName();
        List<?> result = returnClass != null && returnClass.startsWith(DynamicObject.class.getName()) ? objects : rows;
        if (param.isMultiSelect() || DynamicObjectCollection.class.getName().equals(returnClass)) {
            return result;
        }
        return result.isEmpty() ? null : result.get(0);
    }

    private static DynamicObjectType returnType() {
        DynamicObjectType type = new DynamicObjectType("eb_memberf7_return");
        type.registerProperty(new DynamicSimpleProperty("id", Long.class));
        type.registerProperty(new DynamicSimpleProperty("mid", Long.class));
        type.registerProperty(new DynamicSimpleProperty("number", String.class));
        type.registerProperty(new DynamicSimpleProperty("name", String.class));
        type.registerProperty(new DynamicSimpleProperty("scope", String.class));
        type.registerProperty(new DynamicSimpleProperty("type", String.class));
        type.registerProperty(new DynamicSimpleProperty("exclude", Boolean.class));
        return type;
    }

    /** The ids of the members of the dimension (in the view) with the given numbers. */
    public static Set<Long> transMemberNumber(String dimNumber, Long viewId, Set<String> numbers, IModelCacheHelper cache) {
        Set<Long> ids = new LinkedHashSet<>();
        if (numbers == null) {
            return ids;
        }
        for (String number : numbers) {
            Member member = cache.getMember(dimNumber, viewId, number);
            if (member != null) {
                ids.add(member.getId());
            }
        }
        return ids;
    }
}
