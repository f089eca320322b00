/*
 * Decides whether budget-related forms may open, based on license checks. ebPreOpen finds the real
 * form id, using the bill form id when the form is the generic list "bos_list". It then routes by
 * app id to checkLicense or checkcharacter, which look the form up in fixed id sets. If a check
 * returns a result without a license, the open is cancelled with that result's message. A null
 * result means the form/app pair was not checked, and the form opens.
 */
package kd.epm.eb.formplugin.license;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.eb.common.utils.ClassUtil;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Implementing classes call ebPreOpen from their pre-open handling to apply these checks.
 */
public interface EBLicense {


	/**
	 * Forms under the "bgc" app whose opening is checked by checkcharacter.
	 */
	static final Set<String> KEYS = Collections.unmodifiableSet(Sets.newHashSet("eb_versioncontrollist",
			"eb_dimmaterulelist","eb_dimmembermappinglist","eb_billlist","eb_bgcontrolporcesslist",
			"eb_parametercontrolset","eb_centralized_lists","eb_controldimlist","eb_rulecontrollist","eb_adddimmaterule"));



	/**
	 * Returns null unless formId is in KEYS and the product version is greater than 1.0 and at
	 * most 4.0. In that case it checks the PRO_BGC perform group. For example, version "2.0" is
	 * checked, while "1.0" or "5.0" returns null.
	 */
	default LicenseCheckResult checkcharacter(String formId ) {
		//权限校验
		LicenseCheckResult re = null;
		//集群控制参数 menu
		//版本控制规则列表
		//维度映射规则列表
		//维度成员映射规则列表
		//平台作业列表 menu
		//启动任务详情列表
		//控制参数集配置列表
		//集中控制列表
		//控制维度规则设置
		//集团控制规则设置 
		//新增维度物化规则列表
		if (KEYS.contains(formId)) {
			String productVersion = LicenseServiceHelper.getProductVersion();
			BigDecimal version = ConvertUtils.toDecimal(productVersion);
			if (version.compareTo(new BigDecimal("1.0"))> 0 && version.compareTo(new BigDecimal("4.0")) <= 0){
				re = LicenseServiceHelper.checkPerformGroup("PRO_BGC");
			}
		}
		return re;
	}
	
	/**
	 * Forms checked under the "eb" app against the eb_executeanalyze business object.
	 */
	static final Set<String> EBKEYS = Collections.unmodifiableSet(Sets.newHashSet("eb_adjustbilllist",
			"eb_adjpstbilllist","eb_schemelist","eb_sharedimensiondatalist","eb_periodvariable",
			"eb_integration","eb_integration_out","eb_dim_membermap","eb_offsetentry_addnew","eb_templatelist_bg","eb_dimensionmanagerlist","eb_model_list","eb_datalocklist","eb_collectionconfiglist"
			,"eb_collectionexecutelist","eb_approvebill","bgmd_datalocklist_nbg"
			,"eb_examinelist_nbg","eb_integrationlist_nbg","eb_integrationoutlist","eb_sharedimension_nbg"
			,"bgm_adjustrule","eb_adjustbill_nbg","eb_adjpstbill_nbg","eb_adjustbill","eb_adjpstbill","eb_ebdimmembermaplist","bgm_adjustbill","bgm_adjpstbill"
			,"eb_executeanalyselist_nbg","eb_versioncopyschemel_nbg","eb_datavalidationlist_nbg","eb_currencyconverlist_nbg"
			,"eb_cryconvertlogshow_nbg","eb_ebrptschemelist_nbg","epm_dimensionmanager_nbg","eb_modeltransfer_nbg","eb_templatelist_nbg"
			,"eb_bizrulegrouplist2_nbg","epm_variablemanager_nbg","eb_integrationmaplist_nbg","eb_qinganalysisdslist_nbg","bgm_rptpreparation"
			,"eb_approvaltypelist_new","eb_centralrela_setting","bgc_controlwarnningscheme","bgc_recipientmapping","bgc_controlwarningrule","bgmd_datalockcaselist_nbg","eb_approvebill_manage","eb_approvebill_newlist","eb_integrationoutlist_nbg","eb_executeanalyselist"));
	
	/**
	 * Forms checked under the "bgmd" app against eb_reportqueryprocess.
	 */
	static final Set<String> BGMDKEYS = Collections.unmodifiableSet(Sets.newHashSet("eb_examinelist",
			"epm_model","eb_integrationlist","eb_integrationoutlist","eb_integration_maplist",
			"eb_dim_membermaplist","eb_sharedimension","eb_bizrulegrouplist2","eb_modeltransfer","eb_taskhome","eb_taskdecompose",
			"eb_examinelist","eb_periodvariable","eb_broadcaselist","eb_offsetrule_list","eb_currencyconvertlist",
			"eb_currencyconvertlogshow","eb_templatelist","eb_appscenariolist","eb_businessmodellist","eb_datasetlist","epm_model","epm_dimensionmanager",
			"eb_receiveparameterlist","eb_rollbudget","epm_variablemanager","eb_datasetlist","epm_model","epm_dimensionmanager","bgmd_datalocklist"
			,"eb_analyserpttemplatelist","eb_rptschemelist","eb_decompose_scheme","eb_qinganalysisds_list",
			"eb_applytemplatelist","eb_bgapplyhome","eb_fixedvaluelist","eb_decomposescheme",
			"eb_bgdecomposelist","eb_applyschedulequery","eb_centralappplanlist","eb_cenappbilllist",
			"eb_bgrejectbilllist","eb_billrejectconfiglist","eb_centralschemelist","eb_approvaltypelist_new","eb_centralrela_setting"
			,"eb_task_transfer","epm_mainsubmodel_list","bgmd_datalockcaselist","bgc_controlwarnningscheme",
			"bgc_recipientmapping","bgc_controlwarningrule","eb_approvaldimensionlist"));

	
	/**
	 * Forms checked under the "bgm" app, also against eb_reportqueryprocess.
	 */
	static final Set<String> BGMKEYS = Collections.unmodifiableSet(Sets.newHashSet("eb_taskmonitor_pandect",
			"eb_datauploadscheme","eb_modelupload","bgm_adjpstbilllist","bgm_adjustbilllist","eb_offsetentry",
			"eb_approvebill","eb_executetask","bgm_adjustrule","bgm_adjustbill","bgm_adjpstbill","eb_reportquery_new","eb_analysiscanvaslist","bgm_rptpreparation","eb_mydecompose_task"
			,"eb_executeanalyselist","eb_analysereportlist","eb_versioncopyschemelist","eb_datavalidationlist","bgm_targetschemelist","eb_approvebill_manage","eb_approvebill_newlist"
			,"bgm_workbench_main"));
	/**
	 * Forms checked under the "bgrp" app against bgm_rptpreparation.
	 */
	static final Set<String> BGRPKEYS = Collections.unmodifiableSet(Sets.newHashSet(
			"eb_executetask",
			"bgm_rptpreparation",
			"eb_approvebill",
			"bgm_adjustbill",
			"bgm_adjpstbill",
			"eb_executeanalyselist",
			"eb_approvebill_newlist"));

	/**
	 * A branch runs only when the form is in its set and the app id matches too. For example, a
	 * form in EBKEYS opened under "bgm" is checked only if it is also in BGMKEYS. The first
	 * matching branch wins, and no match returns null.
	 */
	default LicenseCheckResult checkLicense(String appId, String formId ) {
		//权限校验
		LicenseCheckResult re = null;
		Long userId = UserUtils.getUserId();
		if (EBKEYS.contains(formId) && "eb".equals(appId)) {
			re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_executeanalyze", userId);
		}else if (BGMDKEYS.contains(formId) && "bgmd".equals(appId)) {
			re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
		}else if (BGMKEYS.contains(formId) && "bgm".equals(appId)) {
			re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
		}else if (BGRPKEYS.contains(formId) && "bgrp".equals(appId)) {
			// The bgrp branch passes the app's metadata id from the cache, while the other
			// branches pass the app id string.
			AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
			re = LicenseServiceHelper.checkByAppAndBizObj(appInfo.getId(), "bgm_rptpreparation", userId);
		}
		return re;
	}
	

	default void ebPreOpen(PreOpenFormEventArgs e ) {
		FormShowParameter fs = (FormShowParameter)e.getSource();
	    // The right flag is set to true before any check, so within this method only the license
	    // result can stop the form from opening.
	    fs.setHasRight(true);
	    String formId = fs.getFormId();
		// For the generic list host, the bill form id is what the key sets hold, so it replaces
		// the host id.
		if (formId.equals("bos_list")) {
			ListShowParameter source = (ListShowParameter)e.getSource();
			formId = source.getBillFormId();
		}
		String appId = e.getFormShowParameter().getAppId();
		LicenseCheckResult re = null;
		if ( "eb".equals(appId) || "bgm".equals(appId) || "bgmd".equals(appId) || "bgrp".equals(appId)) {
			re = checkLicense(appId, formId);
		}else if ("bgc".equals(appId) ) {
			re = checkcharacter(formId);
		}
		// Cancels only when a check actually ran and reported no license.
		if (re != null && !re.getHasLicense()) {
			e.setCancel(true);
			e.setCancelMessage(re.getMsg());
			// Reads getCancelFormShowParameter from the license result by reflection and passes
			// the value to the event's setCancelFormShowParameter, invoked reflectively with a
			// String parameter type.
			String result = (String) ClassUtil.executeMethod(re, "getCancelFormShowParameter", null, null);
			ClassUtil.executeMethod(e, "setCancelFormShowParameter", new Class[] {String.class}, new Object[] {result});
		}
	
	}
	
}
