// Stand-in for the suite's shared services: the base of a dimension panel of a report form: a picker
// field per dimension of the model (custom parameter "model"), the picked members kept per dimension,
// and the answer to the parent page's "queryValidate" message: the picked members by dimension.
package kd.epm.epbs.formplugin.common.reportform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractDimCotrolPanelPlugin extends AbstractFormPlugin implements IConsumerService {
    /** The container the fields are shown in. */
    protected static final String PANEL = "dimpanel";
    private static final String KEY_PREFIX = "dim_";
    private static final String MEMBER_CACHE = "dimmembers_";

    /** The dimensions the panel offers. */
    protected abstract List<Dimension> getDimensionList();

    /** The text the field shows for the picked members (a JSON array of {id, number, name}). */
    protected abstract Object formatControlValue(Dimension dim, Object value);

    /** Opens the member picker of the dimension for the field; its close comes back under the field's key. */
    protected abstract void openF7(String f7Key, String dimNumber);

    /** The model of the panel: page cache "model", else the custom parameter "model". */
    protected Long getModelId() {
        String cached = getPageCache().get("model");
        Object value = cached != null ? cached : getView().getFormShowParameter().getCustomParam("model");
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /** The field of a dimension. */
    protected TextEditElement createElement(String number, String name, String entitynumber) {
        return new TextEditElement(KEY_PREFIX + number.toLowerCase(), name, entitynumber);
    }

    /** The members picked for the dimension, as a JSON array of {id, number, name}; null when none. */
    protected JSONArray getMemberJSONDataCache(String dimNumber) {
        String json = getPageCache().get(MEMBER_CACHE + dimNumber);
        return json == null ? null : JSONArray.parseArray(json);
    }

    /** The dimension's picked members as the query takes them. */
    protected Object getdimMembers(Dimension dim) {
        return getMemberJSONDataCache(dim.getNumber());
    }

    /**
     * The picked members by dimension number, for the dimensions with a pick; on "queryValidate" a
     * required field without a pick makes it fail.
     */
    protected EpbsOperationResult queryValidateAndResolve(IContext context) {
        Map<String, Object> data = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        for (Map.Entry<Dimension, TextEditElement> field : fields().entrySet()) {
            Dimension dim = field.getKey();
            JSONArray picked = getMemberJSONDataCache(dim.getNumber());
            if (picked == null || picked.isEmpty()) {
                if (field.getValue().isMustInput()) {
                    missing.add(dim.getName());
                }
                continue;
            }
            data.put(dim.getNumber(), getdimMembers(dim));
        }
        if ("queryValidate".equals(context.getOpKey()) && !missing.isEmpty()) {
            return new EpbsOperationResult(false, "Please choose: " + String.join(", ", missing));
        }
        EpbsOperationResult result = new EpbsOperationResult(true, null);
        result.setData(data);
        return result;
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        return queryValidateAndResolve(context);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getModelId() == null) {
            return;
        }
        for (TextEditElement element : fields().values()) {
            addClickListeners(element.getKey());
        }
    }

    /** Shows the panel's fields. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModelId() == null) {
            return;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (TextEditElement element : fields().values()) {
            items.add(element.toMetadata());
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("items", items);
        getView().updateControlMetadata(PANEL, meta);
    }

    /** A field's button opens the picker of its dimension. */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        Dimension dim = dimensionOf(key);
        if (dim != null) {
            openF7(key, dim.getNumber());
        }
    }

    /** The picker of a field closed: keeps the picked members and shows them in the field. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Dimension dim = dimensionOf(e.getActionId());
        if (dim == null || e.getReturnData() == null) {
            return;
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        if (e.getReturnData() instanceof ListSelectedRow) {
            rows.add((ListSelectedRow) e.getReturnData());
        } else if (e.getReturnData() instanceof List) {
            for (Object row : (List<?>) e.getReturnData()) {
                if (row instanceof ListSelectedRow) {
                    rows.add((ListSelectedRow) row);
                }
            }
        }
        JSONArray members = new JSONArray();
        for (ListSelectedRow row : rows) {
            JSONObject member = new JSONObject();
            member.put("id", row.getPrimaryKeyValue());
            member.put("number", row.getNumber());
            member.put("name", row.getName());
            members.add(member);
        }
        if (members.isEmpty()) {
            getPageCache().remove(MEMBER_CACHE + dim.getNumber());
            getModel().setValue(e.getActionId(), null);
        } else {
            getPageCache().put(MEMBER_CACHE + dim.getNumber(), members.toJSONString());
            getModel().setValue(e.getActionId(), formatControlValue(dim, members));
        }
    }

    /** The panel's dimensions with their fields. */
    private Map<Dimension, TextEditElement> fields() {
        Map<Dimension, TextEditElement> fields = new LinkedHashMap<>();
        List<Dimension> dims = getDimensionList();
        if (dims != null) {
            for (Dimension dim : dims) {
                fields.put(dim, createElement(dim.getNumber(), dim.getName(), dim.getMemberModel()));
            }
        }
        return fields;
    }

    private Dimension dimensionOf(String key) {
        for (Map.Entry<Dimension, TextEditElement> field : fields().entrySet()) {
            if (field.getValue().getKey().equals(key)) {
                return field.getKey();
            }
        }
        return null;
    }
}
