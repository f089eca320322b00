/*
 * A stateless singleton that the fixed template dimension setting plugin calls for its viewpoint
 * dimensions. loadViewPointEntryVar lists the template's viewpoint dimensions and builds their
 * controls. initDataViewpintVar shows and caches each current member, and getControlViewpointVar
 * makes the clickable text control. openSingleViewpointF7 opens the member selector, and
 * getViewpointClosedCallBack stores the picked member. The two fillBack methods check the choice
 * and write it back to the template. All these steps share state only through the plugin's page
 * cache, keyed by each control's sign, which also serves as the control key and the selector's
 * action id.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * The viewpoint dimensions of the fixed template's dimension setting (panel1, controls signed
 * member model + seq + "s"): one member each, which may be a variable. Each chosen member is kept
 * in the page cache under the control's sign as [{id, scope, number, name}].
 */
public class BgFixTemplateDimSettingVarPlugin {

    /**
     * Holds only static constants, so one instance serves every page; all per-page state is passed
     * in through the plugin.
     */
    private static final BgFixTemplateDimSettingVarPlugin INSTANCE = new BgFixTemplateDimSettingVarPlugin();

    /**
     * Suffix that ends every viewpoint sign; getViewpointClosedCallBack uses it to recognize a
     * viewpoint selector's callback. Member model "M" and dSeq 2 give the sign "M2s".
     */
    private static final String VIEWSIGN = "s";

    /** The scope of a viewpoint member: the member only. */
    private static final String ONLY = "10";

    public static BgFixTemplateDimSettingVarPlugin getInstance() {
        return INSTANCE;
    }

    /** The viewpoint dimensions of the template, as the page keeps them (map of the dimension, sign, panel). */
    private List<Map<String, String>> viewpointDims(ITemplateModel template, BgFixTemplateDimSettingPlugin plugin) {
        List<Map<String, String>> list = new ArrayList<>();
        for (IViewPointDimensionEntry entry : template.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            IDimension dimension = plugin.getDimByNumber(dimNumber);
            // A dimension is skipped when the plugin cannot resolve it or it is not among the
            // plugin's dimension numbers.
            if (dimension != null && plugin.getDimNumbers().contains(dimNumber)) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dimension.getId() + "");
                map.put("name", dimension.getName());
                map.put("number", dimNumber);
                map.put("shortnumber", dimension.getShortNumber());
                map.put("entity", dimension.getMemberModel());
                // Kept as text in the map; fillBack2TemplateModelPutViewPanelVar parses it back
                // with Integer.valueOf.
                map.put("seq", dimension.getDSeq() + "");
                map.put("sign", dimension.getMemberModel() + dimension.getDSeq() + VIEWSIGN);
                map.put("panel", BgFixTemplateDimSettingPlugin.VIEWPANEL);
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Editing: the template's viewpoint dimensions start the page's dimensions (the page and area
     * dimensions join them next) and get their controls in the view panel.
     */
    public void loadViewPointEntryVar(ITemplateModel template, BgFixTemplateDimSettingPlugin plugin) {
        FlexPanelAp viewpanel = new FlexPanelAp();
        viewpanel.setKey("viewpanel");
        List<Map<String, String>> list = viewpointDims(template, plugin);
        // This replaces the cached list, so at this point it holds only the viewpoint dimensions.
        plugin.getPageCache().put(BgFixTemplateDimSettingPlugin.ALL, SerializationUtils.toJsonString(list));
        plugin.addF7Items(viewpanel, list, false, false);
        plugin.updateControlMetadata("viewpanel", viewpanel.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : viewpanel.getItems()) {
            // Only keys that pass checkControlKey are recorded, joined by ";", for example "a;b"
            // for keys a and b.
            if (plugin.checkControlKey(ap.getKey())) {
                sb.append(sb.length() > 0 ? ";" : "").append(ap.getKey());
            }
        }
        plugin.getPageCache().put("viewFields", sb.toString());
    }

    /** Editing: each viewpoint dimension shows and keeps the template's member (a variable by its own id and name). */
    public void initDataViewpintVar(Map<String, Map<String, String>> varNumberNameMap, BgFixTemplateDimSettingPlugin plugin, IDataModel model) {
        ITemplateModel template = plugin.getTemplateModel();
        for (IViewPointDimensionEntry entry : template.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            IDimension dimension = plugin.getDimByNumber(dimNumber);
            IDimensionMember member = entry.getMember();
            if (dimension == null || member == null || !plugin.getDimNumbers().contains(dimNumber)) {
                continue;
            }
            // Looked up by number to get the stored id and name; when nothing is found, null is
            // passed on to getVarNameID.
            DynamicObject stored = QueryDimensionServiceHelper.getMemberMsgByNumber(template.getModelId(), member.getNumber(),
                    dimension.getMemberModel(), dimension.getId());
            Map<String, String> map = new HashMap<>(16);
            map.put("scope", ONLY);
            map.put("number", member.getNumber());
            // The same call gives the id when its first argument is false and the name when it is
            // true, resolving variables through varNumberNameMap.
            map.put("id", TemplateVarUtil.getVarNameID(false, dimNumber, member.getNumber(), stored == null ? null : stored.getString("id"), varNumberNameMap));
            map.put("name", TemplateVarUtil.getVarNameID(true, dimNumber, member.getNumber(), stored == null ? null : stored.getString("name"), varNumberNameMap));
            String sign = dimension.getMemberModel() + dimension.getDSeq() + VIEWSIGN;
            // An empty name leaves the control's value unchanged, but the member is still cached
            // under the sign below.
            if (StringUtils.isNotEmpty(map.get("name"))) {
                model.setValue(sign, map.get("name"));
            }
            List<Map<String, String>> list = new ArrayList<>(1);
            list.add(map);
            plugin.getPageCache().put(sign, SerializationUtils.toJsonString(list));
        }
    }

    /** A viewpoint control: a text that opens the member selector when clicked, and moves between the panels. */
    public void getControlViewpointVar(OnGetControlArgs e, Long modelID, BgFixTemplateDimSettingPlugin plugin, IDataModel model) {
        TextEdit edit = new TextEdit();
        edit.setKey(e.getKey());
        edit.setModel(model);
        edit.setView(plugin.getView());
        edit.setDraggable(true);
        edit.setDroppable(true);
        edit.addClickListener(plugin);
        e.setControl(edit);
        // String.valueOf turns a null model id into the text "null".
        plugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));
    }

    /** Opens the selector of one member of the dimension, variables among them, the chosen one marked. */
    public void openSingleViewpointF7(Long modelId, String dimNumber, Set<Long> selectIds, BgFixTemplateDimSettingPlugin plugin,
                                      CloseCallBack closeCallBack, long viewId) {
        MemberF7Parameter param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        param.setBusModelId(plugin.getTemplateModel().getTemplateBaseInfo().getBizModel());
        if (IDUtils.isNotNull(viewId)) {
            param.setViewId(viewId);
        }
        // selectIds must not be null, since isEmpty is called on it; an empty set leaves the
        // selector with nothing marked.
        if (!selectIds.isEmpty()) {
            param.setSelectIds(selectIds);
        }
        param.setShowVariable(true);
        param.setEnableView(true);
        param.setVerifyPermission(false);
        NewF7Utils.openF7(plugin.getView(), param, closeCallBack);
    }

    /** The member chosen for a viewpoint control: shown and kept; false when the callback is not a viewpoint's selector's. */
    public boolean getViewpointClosedCallBack(String actionId, ClosedCallBackEvent event, BgFixTemplateDimSettingPlugin plugin, IDataModel model) {
        Object data = event.getReturnData();
        // The callback is left to other handlers unless its action id ends with the viewpoint
        // suffix and it returns a single row or a row collection.
        if (!actionId.endsWith(VIEWSIGN) || !(data instanceof ListSelectedRow || data instanceof ListSelectedRowCollection)) {
            return false;
        }
        // From a collection only the first row is used; an empty collection yields null.
        ListSelectedRow row = data instanceof ListSelectedRow ? (ListSelectedRow) data
                : ((ListSelectedRowCollection) data).isEmpty() ? null : ((ListSelectedRowCollection) data).get(0);
        if (row == null) {
            // Returns true with nothing changed, so the caller treats an empty pick as handled.
            return true;
        }
        Map<String, String> map = new HashMap<>(16);
        // The primary key becomes text; a null key is stored as "null".
        map.put("id", String.valueOf(row.getPrimaryKeyValue()));
        map.put("scope", ONLY);
        map.put("number", row.getNumber());
        map.put("name", row.getName());
        List<Map<String, String>> list = new ArrayList<>(1);
        list.add(map);
        model.setValue(actionId, row.getName());
        plugin.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
        return true;
    }

    /** A viewpoint dimension needs its member before the setting is taken; then it is visible and written back. */
    public boolean fillBack2TemplateModelCheckViewPanelVar(Map<String, String> map, List<Map<String, String>> view, Set<String> visibleDims,
                                                           BgFixTemplateDimSettingPlugin plugin) {
        // No cached member, or no sign, means an empty list here, which blocks taking the setting.
        if (members(plugin, map.get("sign")).isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择视点维成员。", "BgFixTemplateDimSettingPlugin_15", "epm-eb-formplugin"));
            return false;
        }
        view.add(map);
        visibleDims.add(map.get("number"));
        return true;
    }

    /** Writes a viewpoint dimension with its member (and the view chosen for it) back to the template. */
    public boolean fillBack2TemplateModelPutViewPanelVar(Map<String, String> entry, BgFixTemplateDimSettingPlugin plugin) {
        ITemplateModel template = plugin.getTemplateModel();
        List<Map<String, String>> members = members(plugin, entry.get("sign"));
        if (members.isEmpty()) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请选择视点维成员。", "BgFixTemplateDimSettingPlugin_15", "epm-eb-formplugin"));
            return false;
        }
        // Only the first cached member is written; the lists stored by this class hold one entry
        // each.
        Map<String, String> member = members.get(0);
        IViewPointDimensionEntry dimensionEntry = new DefaultViewPointDimensionEntry();
        dimensionEntry.setDimension(new DefaultDimension(IDUtils.toLong(entry.get("id")), entry.get("name"), entry.get("number"),
                Integer.valueOf(entry.get("seq"))));
        dimensionEntry.setMember(new DefaultDimMember(IDUtils.toLong(member.get("id")), member.get("name"), member.get("number"),
                Integer.parseInt(member.get("scope"))));
        template.getViewpointmembentry().add(dimensionEntry);
        // A view is written to the template only when one is cached under the sign plus "viewId".
        String viewId = plugin.getPageCache().get(entry.get("sign") + "viewId");
        if (viewId != null) {
            template.getDimemsionViews().put(entry.get("number"), IDUtils.toLong(viewId));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> members(BgFixTemplateDimSettingPlugin plugin, String sign) {
        // A null sign or an empty cache entry falls through to an empty list.
        String cached = sign == null ? null : plugin.getPageCache().get(sign);
        List<Map<String, String>> list = StringUtils.isEmpty(cached) ? null : (List<Map<String, String>>) SerializationUtils.fromJsonString(cached, List.class);
        // A fresh list comes back on a miss, so callers may add to it without touching the cache.
        return list == null ? new ArrayList<>() : list;
    }
}
