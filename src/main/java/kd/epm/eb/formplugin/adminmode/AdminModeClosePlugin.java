/*
 * Form plugin for the dialog that ends admin mode for a model and publishes an announcement about
 * it. When the form opens, the title and content are filled from the "defaultclose" operation
 * scheme, falling back to localized default texts and replacing model number and name
 * placeholders. On OK, the lengths are checked and an announcement record flagged as closed and
 * pushed to the message center is saved. A notice is then created from the saved id, and the
 * dialog is closed whether or not saving succeeded. The model id comes from the "modelid" custom
 * parameter, which getModelInfo and click both use.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.task.notice.ScheduleHelper;

/**
 * 管理员退出模式插件
 *
 */
public class AdminModeClosePlugin extends AbstractBasePlugin {

	/**
	 * Key of the confirm button, registered in registerListener and matched in click.
	 */
	private static final String BTN_OK = "btnok";

	private static final Log log = LogFactory.getLog(AdminModeClosePlugin.class);

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// When no default scheme exists, nothing is prefilled and both fields stay as created.
		DynamicObject defaultScheme = getDefaultScheme();
		if (defaultScheme != null) {
			ILocaleString titleLocalString = defaultScheme.getLocaleString("title");
			String title = titleLocalString.getLocaleValue();
			// An empty scheme title is replaced by the localized default and written back into the
			// same locale string before it is set on the model.
			if(StringUtils.isEmpty(title)){
				title = ResManager.loadKDString("体系公告| 体系运维结束通知","AdminModeClosePlugin_1",
						"epm-eb-formplugin");
				titleLocalString.setLocaleValue(title);
			}
			getModel().setValue("title", titleLocalString);

			ILocaleString contentLocale = defaultScheme.getLocaleString("content");
			String content = contentLocale.getLocaleValue();

			DynamicObject modelInfo = getModelInfo();
			// Manager names are looked up only when the model record was found; a null or empty
			// set becomes an empty string in the default text.
			Set<String> managerNameSet = modelInfo == null ? null : ModelServiceHelper.getModelManagerName(modelInfo.getLong("id"));
			// The default content is built only when the scheme text is empty and the model has a
			// name; otherwise the scheme text is kept, even if it is empty.
			if(StringUtils.isEmpty(content) && modelInfo!=null && modelInfo.getLocaleString("name")!=null){
				content = ResManager.loadResFormat("尊敬的用户当前体系（%1$s:%2$s）已完成运维工作。现在可以正常登陆体系，进行查看或者保存数据等操作。如有其他疑问，请联系管理员：%3$s","AdminModeClosePlugin_2",
						"epm-eb-formplugin",modelInfo.getString("shownumber"),
						modelInfo.getLocaleString("name").getLocaleValue(),
						CollectionUtils.isEmpty(managerNameSet)?"":String.join(",", managerNameSet));
			}

			// Placeholders are replaced in the scheme's own text, for example "Model
			// @model_number@" with shownumber M01 becomes "Model M01".
			if (content != null && content.contains("@model_number@") && modelInfo!=null) {
				content = content.replace("@model_number@", modelInfo.getString("shownumber"));
			}
			if (content != null && content.contains("@model_name@") && modelInfo!=null) {
				// A null model name is substituted as an empty string so the placeholder is
				// removed rather than left in the text.
				content = content.replace("@model_name@", modelInfo.getLocaleString("name").getLocaleValue()==null?"":modelInfo.getLocaleString("name").getLocaleValue());
			}

			contentLocale.setLocaleValue(content);
			getModel().setValue("content", contentLocale);
		}
	}

	/**
	 * 获取体系模型信息
	 */
	public  DynamicObject getModelInfo(){
		// Reads one model row by the dialog's model id through the cache, with only the fields the
		// announcement text needs.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id,name,number,shownumber", new QFilter[]{new QFilter("id","=",getModelId())});
		return dynamicObject;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button) evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			// Saving stops here when the title or content fails the length check.
			if(! AdminModelUtil.checkTitleAndContentLength(getView(), getModel())){
				return;
			}

			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_announcement_content");
			DynamicObject defaultScheme = getDefaultScheme();
			if (defaultScheme != null) {
				// The scheme link is set only when the default scheme still exists.
				object.set("mntscheme", defaultScheme.getLong("id"));
			}
			object.set("model", this.getModelId());
			object.set("title", getModel().getValue("title"));
			object.set("content", getModel().getValue("content"));
			object.set("issendmessage", getModel().getValue("issendmessage"));
			object.set("pushtimeassistant", true);
			object.set("isclose", Boolean.TRUE);// 管理员关闭
			object.set("createrfield", getUserId());
			object.set("createdatefield", TimeServiceHelper.now());
			object.set("pushmessagecenter", Boolean.TRUE);// 微消息推送到消息中心

			DynamicObject[] dynamicObjects = {object};

			try {
				Object[] save = SaveServiceHelper.save(dynamicObjects);
				// The notice is created only when save returned an object, and it uses the id of
				// that saved record.
				if(save.length>0) {
					ScheduleHelper.createNotice(object, ((DynamicObject)save[0]).getLong("id"), getView().getFormShowParameter().getAppId(), true, PurposeTypeEnum.OPERATION, null);
				}
				// Success is shown on the parent view because this dialog is closed in the finally
				// block.
				getView().getParentView().showSuccessNotification(ResManager.loadKDString("关闭管理员模式成功。", "AdminModeClosePlugin_0", "epm-eb-formplugin"));
			}catch (Exception e){
				log.error("close error:",e);
				// Errors are logged and rethrown as a business exception with the same message;
				// the dialog still closes afterwards.
				throw new KDBizException(e.getMessage());
			}finally {
				getView().close();
			}
		}
	}

	@Override
	public Long getModelId() {
		// The cast expects the custom parameter to be a Long; any other type throws a
		// ClassCastException.
		return (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
	}
	
	/**
	 * Returns the first scheme with number "defaultclose", operation purpose and scheme type "1",
	 * or null when there is none.
	 */
	private DynamicObject getDefaultScheme() {
		QFilter filter = new QFilter("number", "=", "defaultclose");
		filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
		filter.and("schemetype", "=", "1");
		DynamicObject[] load = BusinessDataServiceHelper.load("eb_mntscheme", "id,title,content", new QFilter[] { filter });
		if (load != null && load.length > 0) {
			return load[0];
		}
		return null;
	}

}
