/*
 * Backs a model home page that shows summary counts for one model and opens management pages when
 * its panels or labels are clicked. afterCreateNewData reads the model id from the custom
 * parameters, caches it, builds a model filter and then fills the labels: model name and start
 * year, template count, and dimension and member counts, while several rule, task and user panels
 * are hidden. The counts come from SQL row counts on each entity's table, filtered by the model id
 * read back from the page cache. A click first checks that the model record still exists, then
 * checks view permission before opening a list through OpenMenuPageUtil with the cached
 * application page id.
 */
package kd.epm.eb.formplugin.model;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.OpenMenuPageUtil;
import kd.epm.eb.formplugin.utils.PageParamModel;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BgmdModelIndexPlugin extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(BgmdModelIndexPlugin.class);
	private QFilter mfilter = null;
	/**
	 * Numbers of the data type, scenario and process dimensions, which are left out of the count
	 * shown in the dsum label.
	 */
	private static final List<String> filter = Arrays.asList(SysDimensionEnum.DataType.getNumber(),
			SysDimensionEnum.Scenario.getNumber(),SysDimensionEnum.Process.getNumber());
	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("model","dimension","template","flexpanelap6","taskconfig","flexpanelap61","taskconfig1");
		this.addClickListeners("dsum","msum","ldsum","tsize","bsize","labelc21","labelc11","tcsize","confsize","labelc211","labelc111","tcsize1","confsize1","confsize11");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		if (map == null) {
			return;
		}
		String modelid = map.get("KEY_MODEL_ID").toString();
		Long _modelId = Long.valueOf(modelid);
		// The id is cached before setEbData runs because getModelId, used by the SQL counts, reads
		// it back from the page cache; mfilter must likewise be set before setDimensionData uses
		// it.
		this.getPageCache().put("KEY_MODEL_ID", modelid);
		this.mfilter = new QFilter("model", "=", _modelId);

		this.setEbData(_modelId);
		// 所属应用页面
		String parentPage = this.getView().getParentView().getPageId();
		String mainPageId = (String) map.get("mainPageId");
		// A mainPageId custom parameter replaces the parent page id as the application page later
		// passed to showListView.
		if (StringUtils.isNotEmpty(mainPageId))
			parentPage = mainPageId;
		this.getPageCache().put("appPageId", parentPage);
		if (ModelUtil.isBGModel(_modelId)) {
			this.getView().setVisible(false, "taskconfig");
		}
	}

	private DynamicObject queryModelData(Long modelid) {
		String selectFields = "id,number,name,presetyear,startfy,modifier.name,modifytime,beginperiodtext,shownumber,isspptproject,enable";
		QFilter fmodelid = new QFilter("id", "=", modelid);
		QFilter[] filters = new QFilter[1];
		filters[0] = fmodelid;
		return QueryServiceHelper.queryOne("epm_model", selectFields, filters);
	}

	private DynamicObjectCollection queryDimensionData(QFilter mfilter) {
		String selectFields = "id,name,number,issysdimension,membermodel,membertable";
		return QueryServiceHelper.query("epm_dimension", selectFields, mfilter.toArray());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// isModelHasDelete returns true while the model record still exists, so the tip appears
		// only once the model is gone.
		if(!isModelHasDelete()) {
			this.getView().showTipNotification(ResManager.loadKDString("体系不存在。","BgmdModelIndexPlugin_0","epm-eb-formplugin",new Object[0]));
			return;
		}
		String key = ((Control) evt.getSource()).getKey();
		// Several registered keys reach an empty case or the default and open nothing.
		switch (key) {
		case "model":
			this.showBaseView(ShowType.Modal, "epm_model", this.getPageCache().get("KEY_MODEL_ID"));
			break;
		case "dimension":
		case "dsum":
		case "msum":
		case "ldsum":
			// 维度管理
			FormShowParameter parm = new FormShowParameter();
			parm.setCaption(ResManager.loadKDString("维度管理","BgmdModelIndexPlugin_1","epm-eb-formplugin",new Object[0]));
			String formId;
			// With report type 4 the dimension list form opens; otherwise the manager form opens,
			// switched to its nbg variant for new EB models.
			if(isEb()) {
				formId = "eb_dimensionmanagerlist";
			}else {
				formId = "epm_dimensionmanager";
				if (NewEbAppUtil.isNewEbModel(getModelId())) {
					formId = "epm_dimensionmanager_nbg";
				}
			}
			checkViewPerm(formId);
			this.showListView(formId, parm,null);
			break;
		case "template":
		case "tsize":
		case "bsize":
			this.showTemplateList();
			break;
		case "flexpanelap6":
		case "labelc21":
		case "labelc11":
			break;
		case "taskconfig":
		case "tcsize":
		case "confsize":
			// Task configuration opens nothing when the report type is 4.
			if(isEb()) {
				break;
			}
			String listFormId = "eb_taskhome";
			checkViewPerm(listFormId);
			this.showListView("eb_taskhome", new FormShowParameter(), "eb_tasklist");
			break;
		default:
			break;
		}
	}

	private void showTemplateList() {
		String formId = isEb() ? "eb_templatelist_bg" : "eb_templatelist";
		String billFormId = isEb() ? "eb_templateentity_bg" : "eb_templateentity";
		// The nbg list form replaces the list form id, while the bill form id still follows isEb.
		if(isNewEbForm()){
			formId = "eb_templatelist_nbg";
		}
		checkViewPerm(formId);
		this.showListView(formId, new ListShowParameter(), billFormId);
	}

	/**
	 * 判断模型是否被删除
	 * @return true 存在未删除   false 已删除
	 */
	private boolean isModelHasDelete() {
		return QueryServiceHelper.exists("epm_model", this.getPageCache().get("KEY_MODEL_ID"));
	}

	/**
	 * 初始化数据
	 *
	 */
	private void setEbData(Long modelId) {
		this.setEbModelData(modelId);
		this.setTemplateData();
		this.setEbComputeRule();
		this.setEbTaskInfo();
		this.setEbTaskState();
		this.setEbUserInfo();
		this.setDimensionData();
	}

	/**
	 * 设置计算规则数据
	 *
	 */
	private void setEbComputeRule() {
		this.setVisible(false, "labelc21", "labelc22", "labelc11", "labelc12");
	}

	/**
	 * 设置任务配置信息
	 */
	private void setEbTaskInfo() {
		this.setVisible(false, "labeltc", "tcsize", "confsize", "labelconf");
	}

	/**
	 * 设置任务状态
	 */
	private void setEbTaskState() {
		this.setVisible(false, "tcsize1", "labeltc3", "confsize1", "labelconf1", "confsize11", "labelconf11");
	}

	private void setEbUserInfo() {
		this.setVisible(false, "labelc211", "labelc221", "labelc111", "labelc121");
	}

	private void setLableText(String pname, String text) {
		Label countLabel = (Label) this.getControl(pname);
		countLabel.setText(text);
	}

	private void setEbModelData(Long modelId) {
		DynamicObject dt = queryModelData(modelId);
		if (dt == null)
			return;
		IDataModel model = this.getModel();
		model.setValue("isspptproject", dt.get("isspptproject"));
		model.setValue("enable", dt.get("enable"));
		setLableText("mnumber", dt.getString("shownumber") + " " + dt.getString("name"));
		// The stored value is shifted by 1996, so a startfy of 25 is shown as 2021 through the
		// localized year format.
		setLableText("startfy", ResManager.loadResFormat("%1年", "BgmdModelIndexPlugin_2", "epm-eb-formplugin",
				new Object[] { dt.getInt("startfy") + 1997 - 1 }));
	}

	/**
	 * 查询维度数与成员数
	 */
	private void setDimensionData() {
		DynamicObjectCollection doc = queryDimensionData(this.mfilter);
		if (doc == null)
			return;
		// dsum counts system dimensions, ldsum counts dimensions outside the filter list, and msum
		// adds up the member rows of each dimension's member table.
		int dsum = 0, msum = 0, ldsum = 0;
		for (DynamicObject d : doc) {
			if (Boolean.parseBoolean(d.getString("issysdimension"))) {
				dsum += 1;
			}
			if (!filter.contains(d.getString("number"))) {
				ldsum += 1;
			}
			msum += this.querySizeFromModel(d.getString("membermodel"), d.getLong("id"));
		}
		// The dsum label shows the count outside the filter list, and the ldsum label shows the
		// non-system dimensions. For example, 8 dimensions of which 6 are system give 2; zero
		// swaps the count and its caption for an image and an alternate label.
		setLableText("dsum", ldsum + "");
		setLableText("ldsum", doc.size() - dsum + "");
		if (doc.size() - dsum == 0) {
			this.setVisible(false, "ldsum", "labeld");
			this.setVisible(true, "imaged1", "labeld1");
		} else {
			this.setVisible(true, "ldsum", "labeld");
			this.setVisible(false, "imaged1", "labeld1");
		}
		setLableText("msum", msum + "");
	}

	private void setVisible(boolean value, String... ctlKeys) {
		this.getView().setVisible(value, ctlKeys);
	}

	private int querySizeFromModel(@NotNull String entityName, @NotNull Long dimensionId) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		Long modelId = this.getModelId();
		SqlBuilder sql = new SqlBuilder();
		// The count runs on the entity's physical table alias and is always restricted to the
		// current model id, which is 0 when the cache holds none.
		sql.append("select count(1) as fnum from ").append(type.getAlias()).append(" where fmodelid = ?", modelId);
		// Only the user-defined member tree is narrowed to the given dimension. The entity member
		// tree keeps only rows whose fisexchangerate is 0, and other tables count every row of the
		// model.
		if ("epm_userdefinedmembertree".equalsIgnoreCase(entityName)) {
			sql.append(" and fdimensionid = ?", dimensionId);
		} else if ("epm_entitymembertree".equals(entityName)) {
			sql.append(" and fisexchangerate = ?", "0");
		}
		int size = 0;
		try (DataSet ds = DB.queryDataSet("querySize", BgBaseConstant.epm, sql)) {
			// An empty result, or a failure while reading the first column, leaves the size at 0;
			// the failure is only logged.
			if (ds != null && ds.hasNext()) {
				try {
					size = ds.next().getInteger(0);
				} catch (Exception e) {
					log.warn("querySize-Error:", e);
				}
			}
		}
		return size;
	}

	private void setTemplateData(){
		// The dimension id 0 has no effect here, because only the user-defined member tree query
		// uses it.
		int tsize = querySizeFromModel(this.isEb()?"eb_templateentity_bg":"eb_templateentity",0L);
		setLableText("tsize", tsize + "");
		if (tsize== 0) {
			this.setVisible(false, "tsize","labeltsize");
			this.setVisible(true, "imaget1", "labelt1");
		}else{
			this.setVisible(true, "tsize", "labeltsize");
			this.setVisible(false, "imaget1", "labelt1");
		}
		// The bsize count is always hidden and its empty-state image shown, whatever the template
		// count is.
		this.setVisible(false,"bsize","labelbsize");
		this.setVisible(true,"imaget2","labelt2");
	}


	private void showBaseView(ShowType showtype, String formid, Object pkid) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showtype);
		param.setFormId(formid);
		param.setPkId(pkid);
		param.setStatus(OperationStatus.EDIT);
		// The model action id routes the closing edit form to closedCallBack, which refreshes the
		// number and name label from the returned object.
		param.setCloseCallBack(new CloseCallBack(this, "model"));
		this.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionid = event.getActionId();
		switch (actionid) {
		case "model":
			if (event.getReturnData() instanceof DynamicObject) {
				DynamicObject model = (DynamicObject) event.getReturnData();
				setLableText("mnumber", model.getString("shownumber") + " " + model.getString("name"));
			}
			break;
		default:
			break;
		}
	}

	private void showListView(String formid, FormShowParameter param, String billFormId) {
		// A bill form id applies only to list parameters; the dimension case passes a plain
		// FormShowParameter and a null bill form id.
		if(param instanceof ListShowParameter){
			((ListShowParameter)param).setBillFormId(billFormId);
		}
		PageParamModel pageModel = new PageParamModel(this.getView(), true, this.getPageCache().get("KEY_MODEL_ID")
				, this.getPageCache().get("appPageId"), formid, param);
		OpenMenuPageUtil.showFormViewByParam(pageModel);
	}

	/**
	 * 报表类型（reporttype）是否为 4
	 */
	private boolean isEb() {
		// Compares the reporttype custom parameter with the string 4, so any other value or a
		// missing one counts as false.
		return "4".equals(this.getView().getFormShowParameter().getCustomParam("reporttype"));
	}

	@Override
	public Long getModelId() {
		//体系id
		String modelId = this.getPageCache().get(getModelFieldKey());

		//体系id为空时返回0
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(modelId))
			return 0L;
		return Long.valueOf(modelId);
	}

	public String getModelFieldKey() {
		return "KEY_MODEL_ID";
	}
	/**
	 * 校验查询权限
	 */
	private void checkViewPerm(String formId){
		//用户id
		Long userId = getUserId();
		//体系id
		Long modelId = getModelId();

		//权限判断
		int result = checkItemPermission(getUserId().longValue(), modelId.longValue(), getBizAppId(), formId, "47150e89000000ac");
		//无查询权限，有根管理权限也可以进入列表
		if (result == 0){
			// Without root permission on the model, the thrown KDBizException aborts the click
			// handler before showListView runs.
			if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)){
				throw new KDBizException(ResManager.loadKDString("无当前菜单查询权限。","BgmdModelIndexPlugin_3","epm-eb-formplugin",new Object[0]));
			}
		}
	}
}
