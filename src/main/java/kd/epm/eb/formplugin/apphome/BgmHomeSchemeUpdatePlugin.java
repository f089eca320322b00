/*
 * Fills a home card with recent currency-conversion update records and opens their full list on
 * request. On new data, getHasPermModel unions three permitted-model sets. putData2Entry then
 * reads up to five of the newest eb_currconvertupdate records with status "0" or "2". It reads
 * them for the model already preselected on the page, or else for all permitted models. It sets
 * the model field and writes each record's scheme name and entitys into entryentity rows. A
 * Donothing operation opens the eb_currconvertupdate list in a new tab, or brings an already open
 * one to the front.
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
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class BgmHomeSchemeUpdatePlugin extends AbstractFormPlugin {


	@Override
	public void afterCreateNewData(EventObject e) {
		// With no permitted model nothing is queried and the card stays empty, model field
		// included.
		Set<Long> ids = getHasPermModel();
		if(ids == null || ids.isEmpty()){
			return;
		}
		putData2Entry(ids);
	}
	
	private void putData2Entry(Set<Long> modelIds) {

		List<Pair<String, String>> pairs = new ArrayList<>(16);

		QFilter qFilter = null;
		
		// A model already chosen for the page narrows the query to that one model; otherwise every
		// permitted model is searched.
		Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
		if(IDUtils.isNotNull(model)) {
			qFilter = new QFilter("model", "=", model);
		}else {
			qFilter = new QFilter("model", "in", modelIds);
		}
		
		Set<String> status= Sets.newHashSet("0","2");
		qFilter.and(new QFilter("status","in",status));
		
		// 查询并更新展现
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryConvertUpdate",
										"eb_currconvertupdate", "scheme.name,model,entitys",
										qFilter.toArray(), "createdate desc", 5)){
			while (ds.hasNext()) {
				Row next = ds.next();
				// While no model is known, it is taken from the rows read; as the query is sorted
				// newest first, the first row normally decides it.
				if(IDUtils.isNull(model)) {
					model= next.getLong("model");
				}
				pairs.add(new Pair<>(next.getString("scheme.name"), next.getString("entitys")));
			}
		}
    	
		if(model!=null) {
			this.getModel().setValue("model", model);
		}
		
		if(pairs.isEmpty()) {
			return;
		}
		
		// Rows are created in one batch and then filled by index 0 to n-1, matching the new rows
		// on a freshly created page whose entry starts empty.
		this.getModel().batchCreateNewEntryRow("entryentity", pairs.size());

		for (int i = 0; i < pairs.size(); i++) {
			Pair<String, String> pair = pairs.get(i);
			DynamicObject entity = this.getModel().getEntryRowEntity("entryentity", i);
			entity.set("schemes", pair.getKey());
			entity.set("entitys", pair.getValue());
		}
		this.getView().updateView("entryentity");
	}
	
	@Override
	public Long getModelId() {
    	// Returns 0 rather than null when no model is set, and openSchemeUpdatePage uses 0 to mean
    	// no model parameter.
    	DynamicObject model = (DynamicObject) this.getModel().getValue("model"); // modelId
    	if(model == null) {
    		return 0L;
    	}
    	return model.getLong("id");
    }
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the Donothing operation opens the list; other operations just run the base
		// handling.
		if(args.getSource() instanceof Donothing){
			openSchemeUpdatePage();
		}
	}

	
	private void  openSchemeUpdatePage() {
    	Long userId = UserUtils.getUserId();
		IFormView mainPageView = this.getView().getMainView();
		// Adding the user id to this page's id gives each user one stable tab id, so a second
		// request finds and reuses the open list.
		String pageId = this.getView().getPageId() + userId;
		IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
		if(toshowform == null)
		{
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_currconvertupdate", true, 0, false);
		    showParameter.setPageId(pageId);
		    
			long modelId = getModelId();
			if(modelId != 0) {
				showParameter.setCustomParam("model", modelId);
			}
			
			IFormView parentview = this.getView().getParentView();
			if(parentview != null)
			    showParameter.setParentPageId(parentview.getPageId());
		    showParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
		    XKMerge.setMainNewTabPage(this.getView(), showParameter, this.getBizAppId());
		    this.getView().showForm(showParameter);
	    }else{
			toshowform.activate();
			// An existing list is activated and its pending actions are sent, instead of opening a
			// duplicate tab.
			this.getView().sendFormAction(toshowform);
		}
	}
	
	public Set<Long> getHasPermModel() {
	    ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
	    Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel("eb_currconvertupdatelist", application);
	    // Managed models and role-granted models are added to the function-permission set, so a
	    // model permitted by any one of the three sources counts.
	    Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
	    Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, "eb_currconvertupdatelist","47150e89000000ac");	
	    ids.addAll(manageModelIds);
	    ids.addAll(perRoleids);
	    return ids;
	}
}
