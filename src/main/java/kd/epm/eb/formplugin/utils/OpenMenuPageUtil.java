/*
 * Opens a form as a menu page inside the main view, reusing an already open tab when one exists.
 * showFormViewByParam builds the page id from a mark id plus the main view's page id.
 * getMarkIdByFormApp supplies that mark id by matching the form's metadata id against the menus of
 * each application in ApplicationTypeEnum, falling back to the entity id.
 */
package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.xk.XKMerge;

/**
 * 打开菜单页面共通
 */
public class OpenMenuPageUtil {

	/**
	 * 打开菜单页面
	 * @param pageModel
	 */
	public static void showFormViewByParam(PageParamModel pageModel) {
		IFormView thisView = pageModel.getThisView();
		//根据单据形态获取markId
		String markId = getMarkIdByFormApp(pageModel.getEntityId(),pageModel.getThisView());
		IFormView mainPageView = thisView.getMainView();
		// Joining the mark id with the main page id gives the same page id for the same menu
		// within one main window, which lets the lookup below find an earlier tab.
		String menuPageID = markId + mainPageView.getPageId();

		// An existing view with that id is activated and sent to the client instead of opening a
		// second copy.
		if (mainPageView.getView(menuPageID) != null) {
			IFormView childFormView = mainPageView.getView(menuPageID);
			childFormView.activate();
			thisView.sendFormAction(childFormView);
		} else {

			// The page model's show parameter gets the form id, ADDNEW status, the computed page
			// id and the model id custom parameter before it is shown.
			FormShowParameter param = pageModel.getParam();
			param.setFormId(pageModel.getEntityId());
			param.setStatus(OperationStatus.ADDNEW);
			param.setPageId(menuPageID);

			param.setCustomParam("model", pageModel.getModelId());

			// The new form is opened from the view whose page id is the model's app page id, after
			// XKMerge adjusts the parameter for a new tab using this view's app id.
			IFormView parentView = thisView.getView(pageModel.getAppPageId());


			XKMerge.setNewTabPage(parentView, param, thisView.getFormShowParameter().getAppId());

			parentView.showForm(param);

			thisView.sendFormAction(parentView);

		}

	}

	/**
	 * 根据单据形态 找到相应的应用
	 * @param entityId
	 * @param thisView
	 * @return
	 */
	public static String getMarkIdByFormApp(String entityId, IFormView thisView){
		// Looks up the form metadata record whose number equals entityId to get its internal id,
		// which is what the app menu elements are compared against.
		QFilter filter = new QFilter("number", "=", entityId);
		DynamicObject obj = QueryServiceHelper.queryOne("bos_formmeta",
				"id", new QFilter[] { filter });
		if(obj != null) {
			String formId = obj.getString("id");
			List<String> allAppnum = ApplicationTypeEnum.getAllAppnum();
			filter = new QFilter("number", "in", allAppnum);
			DynamicObjectCollection query = QueryServiceHelper.query("bos_devportal_bizapp", "id",
					new QFilter[]{filter});
			for(DynamicObject doj :query){
				//找到所对应的应用，拿到应用下的单据，如果和formid对应，就返回此id
				AppMetadata am = AppMetaServiceHelper.loadAppMetadataById(doj.getString("id"));
				// The first menu element in any listed application whose form id matches wins, and
				// its menu id becomes the mark id.
				for(AppMenuElement aa : am.getAppMenus()) {
					if(aa != null && aa.getFormId()!=null&&aa.getFormId().equals(formId))
						return aa.getId();
				}
			}
		}
		// When no metadata record or menu match is found, the entity id itself serves as the mark
		// id.
		return entityId;
	}

}
