/*
 * Dialog plugin for entering the number and name of a new maintenance-announcement scheme. On OK
 * it checks the lengths first, then rejects a name or number that matches an existing eb_mntscheme
 * row, ignoring case. Next it checks the number against the numbering rule. Only after all checks
 * pass does it return a serialized map of the two values to the parent view and close.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 新增运维公告方案
 *
 */
public class AnnouncementAddPlugin extends AbstractBasePlugin {

	private static final String BTN_OK = "btnok";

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
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button) evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			if(!checkNumberAndNameLength()){
				return;
			}

			// The map holds the number as a String and the name as its locale value object; it is
			// serialized to bytes for returnDataToParent.
			Map<String,Object> map = new HashMap<String,Object>(2);
			Object number = getModel().getValue("number");
			map.put("number", (String)number);
			Object name = getModel().getValue("name");
			map.put("name",name);

			// The query matches rows on either field, and the case-insensitive comparisons below
			// decide which field collided.
			QFilter qFilter = new QFilter("name", "=", ((OrmLocaleValue)name).getLocaleValue());
			qFilter.or("number", "=", number);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_mntscheme", "name,number", new QFilter[]{qFilter});
			if(CollectionUtils.isNotEmpty(query)){
				Optional<DynamicObject> nameEquals = query.stream().filter(x -> ((OrmLocaleValue) name).getLocaleValue().equalsIgnoreCase(x.getString("name"))).findFirst();
				Optional<DynamicObject> numberEquals = query.stream().filter(x -> ((String) number).equalsIgnoreCase(x.getString("number"))).findFirst();
				// When both a name and a number collide, even on different rows, the combined
				// message is shown before the single-field ones.
				if(nameEquals.isPresent() && numberEquals.isPresent()){
					getView().showErrorNotification(ResManager.loadKDString("编码和名称与已有方案重复，请修改后保存。","AnnouncementAddPlugin_0",
							"epm-eb-formplugin"));
					return;
				}
				if(nameEquals.isPresent()){
					getView().showErrorNotification(ResManager.loadKDString("名称已存在，请修改后保存。","AnnouncementAddPlugin_1",
							"epm-eb-formplugin"));
					return;
				}

				if(numberEquals.isPresent()){
					getView().showErrorNotification(ResManager.loadKDString("编码与已有方案重复，请修改后保存。","AnnouncementAddPlugin_2",
							"epm-eb-formplugin"));
					return;
				}
			}

			// A non-empty result is an error message from the numbering rule and is shown as is.
			String s= NumberCheckUtils.checkNumberRule((String) number);
			if(StringUtils.isNotEmpty(s)){
				getView().showErrorNotification(s);
				return;
			}

			getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(map));
			getView().close();
		}
	}

	/**
	 * Shows a message and returns false at the first limit exceeded, checking the name (50
	 * characters) before the number (30 characters); null values skip their check.
	 */
	public boolean checkNumberAndNameLength(){

		Object name = getModel().getValue("name");
		if(name!=null){
			OrmLocaleValue nameLocal = (OrmLocaleValue)name;
			if(nameLocal.getLocaleValue().length()>50){
				getView().showErrorNotification(ResManager.loadResFormat("方案名称长度不能超过%1。","AnnouncementAddPlugin_3",
						"epm-eb-formplugin",50));
				return false;
			}
		}

		Object number = getModel().getValue("number");
		if(number!=null){
			String numberLocal = (String)number;
			// For example, a 31-character number fails here, while one of exactly 30 characters
			// passes.
			if(numberLocal.length()>30){
				getView().showErrorNotification(ResManager.loadResFormat("方案名称长度不能超过%1。","AnnouncementAddPlugin_3",
						"epm-eb-formplugin",30));
				return false;
			}
		}

		return true;
	}

}
