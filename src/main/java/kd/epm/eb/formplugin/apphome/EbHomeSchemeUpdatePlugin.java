/*
 * Fills this form's entry grid with up to five of the latest eb_currconvertupdate records and
 * opens their list page when a do-nothing operation runs. On new data, afterCreateNewData gathers
 * the model ids the user may see through getHasPermModel and hands them to putData2Entry.
 * putData2Entry first looks for the user's latest model selection; if one exists, it queries only
 * that model's records, and otherwise it queries the permitted set. It writes the chosen model to
 * the "model" field, which getModelId later reads so openSchemeUpdatePage can pass it to the list
 * page it opens or reactivates.
 */
package kd.epm.eb.formplugin.apphome;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * desc: 方案变更
 */
public class EbHomeSchemeUpdatePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Set<Long> ids = getHasPermModel();
        // With no permitted model the method returns here, so neither the model field nor the
        // entry rows get filled, even when a recent selection exists.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        putData2Entry(ids);
    }

    /**
     * 将最新的方案变更记录填充到分录
     *
     * @param modelIds 有权限的模型id
     */
    private void putData2Entry(Set<Long> modelIds) {
        List<Pair<String, String>> pairs = new ArrayList<>(16);
        //获取最近的模型id
        QFilter qFilter = new QFilter("application", "=", "6");
        qFilter.and("modifier", "=", UserUtils.getUserId());
        qFilter.and("date", "is not null", "");
        // Takes only one row, sorted by date descending, which is the current user's latest
        // selection with a non-null date.
        List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", "model,model.reporttype", qFilter.toArray(), "date desc", 1);
        long modelId = 0L;
        if (CollectionUtils.isNotEmpty(query)) {
            modelId = query.get(0).getLong("model");
        }
        //有最近的模型id则只查询该模型下的，不考虑权限
        if (modelId != 0L) {
            // A recent model replaces the permitted set outright, and it is not checked against
            // modelIds.
            qFilter = new QFilter("model", "=", modelId);
        }
        else {
            //没有最近的模型id则查有权限的模型
            qFilter = new QFilter("model", "in", modelIds);
        }
        Set<String> status = Sets.newHashSet("0", "2");
        qFilter.and(new QFilter("status", "in", status));
        //取5条最新记录
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryConvertUpdate",
                "eb_currconvertupdate", "scheme.name,model,entitys", qFilter.toArray(), "createdate desc", 5)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                pairs.add(new Pair<>(next.getString("scheme.name"), next.getString("entitys")));
            }
        }
        //设置最近的模型
        if (modelId != 0L) {
            getModel().setValue("model", modelId);
        }
        if (pairs.isEmpty()) {
            return;
        }
        // Creates exactly pairs.size() rows, and row i is filled from pairs[i], so the grid keeps
        // the newest-first order of the query.
        getModel().batchCreateNewEntryRow("entryentity", pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            Pair<String, String> pair = pairs.get(i);
            DynamicObject entity = getModel().getEntryRowEntity("entryentity", i);
            entity.set("schemes", pair.getKey());
            entity.set("entitys", pair.getValue());
        }
        getView().updateView("entryentity");
    }


    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        // 0 serves as the "no model" value that openSchemeUpdatePage checks before setting the
        // custom parameter.
        if (model == null) {
            return 0L;
        }
        return model.getLong("id");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations whose source is Donothing open the page, and every other operation
        // passes through unchanged.
        if (args.getSource() instanceof Donothing) {
            openSchemeUpdatePage();
        }
    }

    /**
     * 打开方案变更页面
     */
    private void openSchemeUpdatePage() {
        Long userId = UserUtils.getUserId();
        IFormView mainPageView = getView().getMainView();
        // Joining the page id with the user id gives a stable key. For example, page "abc" and
        // user 42 give "abc42", so a repeat click finds the open tab through the main view and
        // reuses it.
        String pageId = getView().getPageId() + userId;
        IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
        if (toshowform == null) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_currconvertupdate", Boolean.TRUE, 0, false);
            showParameter.setPageId(pageId);
            long modelId = getModelId();
            if (modelId != 0L) {
                showParameter.setCustomParam("model", modelId);
            }
            IFormView parentview = getView().getParentView();
            if (parentview != null) {
                showParameter.setParentPageId(parentview.getPageId());
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
            XKMerge.setMainNewTabPage(this.getView(), showParameter, this.getBizAppId());
            showParameter.setCustomParam("newEbForm", "true");
            getView().showForm(showParameter);
        }
        else {
            // An existing tab is activated and the action is sent to the client instead of a
            // second copy being shown.
            toshowform.activate();
            this.getView().sendFormAction(toshowform);
        }
    }

    public Set<Long> getHasPermModel() {
        ApplicationTypeEnum application = ApplicationTypeEnum.BG;
        Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel("eb_currconvertupdatelist", application);
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application);
        // Merges the other two sets into ids, so the result is the union of the three sources, and
        // the Set drops duplicate ids.
        ids.addAll(manageModelIds);
        ids.addAll(perRoleids);
        return ids;
    }
}
