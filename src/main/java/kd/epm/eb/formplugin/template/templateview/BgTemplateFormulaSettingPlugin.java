/*
 * Runs the cell-formula settings dialog and reads its opening arguments from the custom parameter
 * "templateFormulaSettingPojo", a Base64-serialized open pojo that is deserialized lazily and
 * cached in a field. After new data is created, initData fills the "formulatype" combo and
 * preloads the prefix, suffix and formula type from that pojo. A click on btn_ok or btn_clear
 * builds a return pojo carrying the original open pojo. It then merges the serialized result into
 * the map from TemplateFormulaSettingHelper, hands that map to the parent view and closes the
 * dialog.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 单元格公式设置弹出框<br>
 *
 */
public class BgTemplateFormulaSettingPlugin extends AbstractFormPlugin {

	/**
	 * Stays null until the first getOrCreate call succeeds.
	 */
	private TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo = null;

	/**
	 * Deserializes only while the cache is null, so a null result is retried on the next call, and
	 * a non-null one is reused by initData and click alike.
	 */
	public TemplateFormulaSettingOpenPojo getOrCreateTemplateFormulaSettingOpenPojo() {
		if(templateFormulaSettingOpenPojo!=null) {
			return templateFormulaSettingOpenPojo;
		}
		templateFormulaSettingOpenPojo = 
				(TemplateFormulaSettingOpenPojo)SerializationUtils.deSerializeFromBase64(ObjUtils.getString(this.getView().getFormShowParameter().getCustomParams().get("templateFormulaSettingPojo")));
		return templateFormulaSettingOpenPojo;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these two buttons reach click, which is why click treats every source other than
		// btn_ok as clear.
		this.addClickListeners("btn_ok", "btn_clear");	// 注册监听器
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.initData();
	}

	public void initData() {

		TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo = this.getOrCreateTemplateFormulaSettingOpenPojo();
		if(templateFormulaSettingOpenPojo == null) {
			// 参数不可为空。
			throw new KDBizException(ResManager.loadKDString("参数不可为空。",BgTemplateFormulaSettingPlugin.class.getSimpleName()+"_5","epm-eb-formplugin",new Object[]{}));
		}
		// If the combo control is absent, the options are skipped, but the model values below are
		// still set.
		ComboEdit comboEdit = (ComboEdit)this.getView().getControl("formulatype");
		if(comboEdit != null) {
			//是否显示组织页面视图类型
			Boolean showEntityPageView = templateFormulaSettingOpenPojo.getShowEntityPageView();

			List<ComboItem> comboItemList = new ArrayList<>(16);
			for (FormulaTypeEnum formulaTypeEnum : FormulaTypeEnum.values()) {
					// Boolean.FALSE.equals means a null flag keeps ENTITY_PAGEVIEW and only an
					// explicit false hides it; DATATYPE is excluded in every case.
					if ((Boolean.FALSE.equals(showEntityPageView) && formulaTypeEnum == FormulaTypeEnum.ENTITY_PAGEVIEW) || FormulaTypeEnum.DATATYPE == formulaTypeEnum){
					continue;
				}else{
					comboItemList.add(new ComboItem(new LocaleString(formulaTypeEnum.getDesc()),formulaTypeEnum.getNumber()));
				}
			}

			// Dimension entries come after the enum items, with the map key as the combo value and
			// the map value as its label.
			if (CollectionUtils.isNotEmpty(templateFormulaSettingOpenPojo.getFormulaDimMap())){
				for (Map.Entry<String,String> entry : templateFormulaSettingOpenPojo.getFormulaDimMap().entrySet()){
					comboItemList.add(new ComboItem(new LocaleString(entry.getValue()),entry.getKey()));
				}
			}
			comboEdit.setComboItems(comboItemList);
		}
		// Null checks leave the model's current value in place instead of overwriting it with
		// null.
		if(templateFormulaSettingOpenPojo.getPreText() != null) {
			this.getModel().setValue("pretext", templateFormulaSettingOpenPojo.getPreText());
		}
		if(templateFormulaSettingOpenPojo.getSufText()!= null) {
			this.getModel().setValue("suftext", templateFormulaSettingOpenPojo.getSufText());
		}
		if(StringUtils.isNotBlank(templateFormulaSettingOpenPojo.getFormulaType())) {
			this.getModel().setValue("formulatype", templateFormulaSettingOpenPojo.getFormulaType());
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		// The open pojo is attached for both OK and clear, so the parent always gets the original
		// context back.
		TemplateFormulaSettingReturnPojo templateFormulaSettingReturnPojo = new TemplateFormulaSettingReturnPojo();
		templateFormulaSettingReturnPojo.setTemplateFormulaSettingOpenPojo(this.getOrCreateTemplateFormulaSettingOpenPojo());
		// 确定
		if("btn_ok".equals(control.getKey())) {
			templateFormulaSettingReturnPojo.setFormulaType((String)this.getModel().getValue("formulatype"));
			templateFormulaSettingReturnPojo.setPreText((ILocaleString)this.getModel().getValue("pretext"));
			templateFormulaSettingReturnPojo.setSufText((ILocaleString)this.getModel().getValue("suftext"));
			// A failed check returns before anything is sent to the parent, so the dialog stays
			// open for correction.
			if(!this.passPretextCheckBoolean(templateFormulaSettingReturnPojo.getPreText())) {
				return;
			}
			if(!this.passSuftextCheckBoolean(templateFormulaSettingReturnPojo.getSufText())) {
				return;
			}
		}
		// 清除
		else {
			// The clear path reads no fields and runs no length checks.
			templateFormulaSettingReturnPojo.setClearBoolean(true);
		}
		// The serialized return pojo travels in the helper's map under a fixed key, next to
		// whatever entries the helper puts there.
		Map<String, String> oldFlowFormulaMap = TemplateFormulaSettingHelper.getOldFlowFormulaMap(templateFormulaSettingReturnPojo);
		oldFlowFormulaMap.put("templateFormulaSettingReturnPojo", SerializationUtils.serializeToBase64(templateFormulaSettingReturnPojo));
		this.getView().returnDataToParent(oldFlowFormulaMap);
		this.getView().close();
	}

	/**
	 * 判断前缀是否通过
	 */
	public boolean passPretextCheckBoolean(ILocaleString pretextLocaleString) {
		// Null means no prefix and passes. Blank language values are skipped, and the first value
		// longer than 50 characters fails: 50 characters pass, 51 show a tip naming that language
		// key and return false.
		if(pretextLocaleString == null) {
			return true;
		}
		for (Map.Entry<String, String> entry:pretextLocaleString.entrySet()){
			String valueString = entry.getValue();
			if (StringUtils.isNotBlank(valueString)) {
				if(valueString.length()>50) {
					//前缀(%1)不得超过50个字符。
					this.getView().showTipNotification(ResManager.loadResFormat("前缀(%1)不得超过50个字符。",
							BgTemplateFormulaSettingPlugin.class.getSimpleName() + "_3",
							"epm-eb-formplugin",  new Object[]{entry.getKey()}));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 判断后缀是否通过
	 */
	public boolean passSuftextCheckBoolean(ILocaleString suftextLocaleString) {
		// Applies the same per-language 50-character rule as the prefix check, with its own
		// message key.
		if(suftextLocaleString == null) {
			return true;
		}
		for (Map.Entry<String, String> entry:suftextLocaleString.entrySet()) {
			String valueString = entry.getValue();
			if(StringUtils.isNotBlank(valueString)){
				if(valueString.length()>50) {
					//后缀(%1)不得超过50个字符。
					this.getView().showTipNotification(ResManager.loadResFormat("后缀(%1)不得超过50个字符。",
							BgTemplateFormulaSettingPlugin.class.getSimpleName() + "_4",
							"epm-eb-formplugin",  new Object[]{entry.getKey() }));
					return false;
				}
			}
		}

		return true;
	}

}
