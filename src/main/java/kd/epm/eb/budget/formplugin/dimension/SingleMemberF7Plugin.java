package kd.epm.eb.budget.formplugin.dimension;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * A page that picks one member (field memberid) and where to put a new member next to it
 * (field scope), and gives both back to the page that opened it. Its tree (treeentryentity) shows the
 * members of the dimension (parameters entity: the member tree, model, dimension), the root first; the
 * member picked is its current row.
 */
public class SingleMemberF7Plugin extends AbstractFormPlugin implements ClickListener {
    static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection members = QueryServiceHelper.query((String) params.get("entity"), "id,number,name,parent,dseq,isleaf",
                new QFilter[]{new QFilter("model", "=", params.get("model")), new QFilter("dimension", "=", params.get("dimension"))});
        TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(this.getModel(), members, Arrays.asList("number", "name"), true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("memberid".equals(e.getProperty().getName())) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getLong("id")).equals(String.valueOf(this.getModel().getValue("memberid")))) {
                    this.getModel().setEntryCurrentRowIndex("treeentryentity", i);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control && BTN_OK.equals(((Control) source).getKey())) {
            exitAndReturn(this.getModel());
        }
    }

    /** Gives the chosen member and position back and closes; refuses when no member is chosen. */
    protected void exitAndReturn(IDataModel dataModel) {
        Object memberId = dataModel.getValue("memberid");
        if (memberId == null || "0".equals(String.valueOf(memberId))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成员。", "SingleMemberF7Plugin_0", "epm-eb-business"));
            return;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("memberid", memberId);
        result.put("scope", dataModel.getValue("scope"));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
