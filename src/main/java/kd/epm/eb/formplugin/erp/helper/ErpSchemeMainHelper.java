/*
 * Drives a multi-step wizard form for a distribution scheme. The current step index lives in the
 * page cache under "currentStep". Previous, next and init move it through setCurrentStep, which
 * validates and stores the step being left, then loads the target step and toggles the next,
 * assign and previous buttons. Saving walks every wizard from the factory: it has the current one
 * store its edits into the scheme context, persists each wizard's per-strategy detail lists, and
 * caches the context as the new baseline. Exit compares that baseline with the live context to
 * decide whether to ask before closing.
 */
package kd.epm.eb.formplugin.erp.helper;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.spi.EbErpMcSnapshotService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.eb.formplugin.erp.wizard.IWizard;
import kd.epm.eb.formplugin.erp.wizard.WizardFactory;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.erp.ErpDisSchemeFormExecuteUtil;

public class ErpSchemeMainHelper {

	/**
	 * Looks up the wizard container control keyed "wizardap"; setCurrentStep uses it to move the
	 * visual step indicator.
	 */
	public static Wizard getWizard(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		return erpSchemeMainPlugin.getControl("wizardap");
	}

	/**
	 * 异步保存
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void asyncSave(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		//创建实时任务单据实例
		new RealTimeJobBuilder()
				//设置是否支持停止
				.setCanStop(false)
				//设置是否展示任务结束后的任务结果提示框。false时任务处理完毕后不展示结束提示框，true时会根据dataMap内容展示结果
				.setShowClose(true)
				//设置任务进度弹框是否支持后台执行
				.setCanBackground(false)
				//设置任务弹出框标题
				.setJobTitle(ResManager.loadKDString("分发方案保存", "ErpSchemeMainHelper_4", "epm-eb-formplugin"))
				//设置自定义任务实现类
				.setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
				//设置自定义参数
				.addCustomParams("viewPluginTaskParam",
						SerializationUtils.serializeToBase64(new ViewPluginTaskParam(
								erpSchemeMainPlugin.getView().getPageId(),
								erpSchemeMainPlugin.getClass().getName(),
								false,
								"barsave")))
				//启动实时任务
				.showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
	}

	/**
	 * 保存方案
	 *
	 * @param erpSchemeMainPlugin 插件
	 * @param checkBoolean        是否需要校验
	 */
	public static void save(ErpSchemeMainPlugin erpSchemeMainPlugin, boolean checkBoolean) {
		// Without a scheme context nothing is saved, no baseline is cached and no message is
		// shown.
		DisSchemeContext schemeContext = erpSchemeMainPlugin.getSchemeContext();
		if (schemeContext == null) {
			return;
		}
		Long modelId = schemeContext.getSchemeBean().getModelId();
		McDisSchemeDetailService instance = McDisSchemeDetailService.getInstance();
		// Master strategy beans are keyed by the same strings that wizards use in their save maps;
		// a null or empty map aborts the save before any wizard stores data.
		Map<String, McStrategyBean> beans = ErpMcStrategyHelper.getMasterBeans(modelId);
		if (beans == null || beans.isEmpty()) {
			return;
		}
		IWizard[] wizards = WizardFactory.createAllWizards();
		int curStep = getCurrentStep(erpSchemeMainPlugin);
		Map<String, List<McDisSchemeDetailSaveBean>> saveBeans;
		// Every wizard contributes save data, not only the current one. Only the current step's
		// wizard first copies the form's edits into the context, and the context is read again
		// afterwards because storeData may replace it on the plugin.
		for (IWizard wizard : wizards) {
			if (curStep == wizard.getIndex()) {
				wizard.storeData(erpSchemeMainPlugin);
				schemeContext = erpSchemeMainPlugin.getSchemeContext();
			}
			saveBeans = wizard.getSaveData(erpSchemeMainPlugin);
			if (saveBeans == null || saveBeans.isEmpty()) {
				continue;
			}
			for (Map.Entry<String, List<McDisSchemeDetailSaveBean>> entry : saveBeans.entrySet()) {
				// Keys without a master strategy bean are skipped, so detail lists are persisted
				// only for strategies defined on the model.
				McStrategyBean bean = beans.get(entry.getKey());
				if (bean == null) {
					continue;
				}
				instance.saveNewList(schemeContext.getSchemeBean().getId(), entry.getKey(), entry.getValue());
			}
		}
		// Caching the live context as the old one resets the baseline that exit compares against,
		// so exit closes without a prompt until something changes again.
		erpSchemeMainPlugin.cacheOldSchemeContext(erpSchemeMainPlugin.getSchemeContext());
		erpSchemeMainPlugin.getPageCache().saveChanges();
		if (checkBoolean) {
			// The check creates a snapshot for the saved scheme. A failure that carries data shows
			// a message box with the data's string form as detail; a failure without data shows
			// only a tip with the message.
			EpbsOperationResult operationResult = getCheckInfoList(schemeContext);
			if (operationResult.isSuccess()) {
				erpSchemeMainPlugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ErpSchemeMainHelper_1",
						"epm-eb-formplugin"));
			} else {
				String msg = operationResult.getMsg();
				if (operationResult.getData() != null) {
					erpSchemeMainPlugin.getView().showMessage(msg, String.valueOf(operationResult.getData()),
							MessageTypes.Default);
				} else {
					erpSchemeMainPlugin.getView().showTipNotification(msg);
				}
			}
		}
	}

	/**
	 * Delegates to snapshot creation with the scheme id, the first two arguments null and the flag
	 * true; save reads the result's success flag, message and data.
	 */
	public static EpbsOperationResult getCheckInfoList(
			DisSchemeContext schemeContext) {
		return new EbErpMcSnapshotService().createSnapshot(null, null, schemeContext.getSchemeBean().getId(),
				true);
	}

	/**
	 * 执行分发
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void assign(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		// Saves without the check first, so distribution runs on persisted details; the close
		// callback keyed "barassign" hands control back to the plugin afterwards.
		save(erpSchemeMainPlugin, false);
		ErpDisSchemeFormExecuteUtil.execute(
				Lists.newArrayList(erpSchemeMainPlugin.getSchemeId()),
				erpSchemeMainPlugin.getView(), new CloseCallBack(erpSchemeMainPlugin, "barassign"));
	}

	/**
	 * 退出
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void exit(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		// The current step's wizard stores its edits first so the comparison below sees what is on
		// screen; no wizard for the step means nothing is stored.
		IWizard currentWizard = WizardFactory.createWizard(getCurrentStep(erpSchemeMainPlugin));
		if (currentWizard != null) {
			currentWizard.storeData(erpSchemeMainPlugin);
		}
		boolean isChanged = false;
		DisSchemeContext oldcacheSchemeContext = erpSchemeMainPlugin.getOldSchemeContext();
		DisSchemeContext cacheSchemeContext = erpSchemeMainPlugin.getSchemeContext();
		// If either context is missing, the method returns without closing the form or asking.
		if(oldcacheSchemeContext==null||cacheSchemeContext==null){
			return;
		}
		// Template ids, then catalog ids, then member ids are compared; each later comparison runs
		// only while no change has been found.
		isChanged = !equals(oldcacheSchemeContext.getSelectedTemplateIds(),cacheSchemeContext.getSelectedTemplateIds());
		if(!isChanged){
			isChanged = !equals(oldcacheSchemeContext.getSelectedTemplateCataLogIds(),cacheSchemeContext.getSelectedTemplateCataLogIds());
		}
		if(!isChanged){
			//单独判断数据
			isChanged = !equals(oldcacheSchemeContext.getSelectedMemberIds(),cacheSchemeContext.getSelectedMemberIds());
		}
		// On a change, closing is left to the plugin's confirm handler for the "close" callback
		// key.
		if(isChanged){
			erpSchemeMainPlugin.getView().showConfirm(
					ResManager.loadKDString("数据已修改且未保存，是否退出？", "ErpSchemeMainHelper_2",
							"epm-eb-formplugin"),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("close", erpSchemeMainPlugin));
		}else{
			erpSchemeMainPlugin.getView().close();
		}

	}

	/**
	 * Null and empty count as equal: two nulls, or null against an empty collection, return true.
	 * Differing sizes return false before the element-wise CollectionUtils.equals runs.
	 */
	public static <T> boolean equals(Collection<T> oldList, Collection<T> newList) {
		int newsize = newList == null ? 0 : newList.size();
		int oldsize = oldList == null ? 0 : oldList.size();

		if (oldsize != newsize) {
			return false;
		}
		if (newsize == 0) {
			return true;
		}

		return CollectionUtils.equals(oldList, newList);
	}

	/**
	 * Checks sizes, then walks the new map's entries and looks each key up in the old map. Nested
	 * maps and collections recurse through the matching overload, and other values go through
	 * ObjectUtils.equals. Example: {a=[1]} against {a=null} has size 1 on both sides; the
	 * collection overload then sees sizes 1 and 0 and returns false.
	 */
	public static boolean equals(Map<?,?> oldList, Map<?,?> newList) {
		int newsize = newList == null ? 0 : newList.size();
		int oldsize = oldList == null ? 0 : oldList.size();

		if (oldsize != newsize) {
			return false;
		}
		if (newsize == 0) {
			return true;
		}
		for (Map.Entry<?, ?> entry : newList.entrySet()) {
			Object newValue = entry.getValue();
			Object oldValue = oldList == null ? null: oldList.get(entry.getKey());
			// Because a missing old value is null and null equals an empty map, {k={}} against
			// {j=x} returns true: sizes match, old.get(k) is null, and the nested comparison sees
			// two empty maps. A non-map old value falls through to plain equality instead of being
			// cast.
			if (newValue instanceof Map && (oldValue == null || oldValue instanceof Map)) {
				if (!equals((Map<?, ?>) newValue, (Map<?, ?>) oldValue)) {
					return false;
				}
			} else if (newValue instanceof Collection && (oldValue == null || oldValue instanceof Collection)) {
				if (!equals((Collection) newValue, (Collection) oldValue)) {
					return false;
				}
			} else if (!ObjectUtils.equals(newValue, oldValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 上一步
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void previous(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		// Going back still validates the step being left; if validation fails, the step does not
		// change.
		int currentStep = getCurrentStep(erpSchemeMainPlugin);
		setCurrentStep(erpSchemeMainPlugin, currentStep - 1, currentStep);
	}

	/**
	 * 下一步
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void next(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		int currentStep = getCurrentStep(erpSchemeMainPlugin);
		// Past the last step the factory is expected to return no wizard, so the step is not
		// advanced, although the current step's data has already been stored.
		setCurrentStep(erpSchemeMainPlugin, currentStep + 1, currentStep);
	}

	/**
	 * 设置当前步骤
	 *
	 * @param erpSchemeMainPlugin 插件
	 * @param step                步骤
	 * @param prevStep            上一个步骤
	 */
	private static void setCurrentStep(ErpSchemeMainPlugin erpSchemeMainPlugin, int step, int prevStep) {
		// A negative prevStep, which only initStep passes, skips validation and storing because no
		// step has been shown yet.
		if (prevStep >= 0) {
			IWizard prev = WizardFactory.createWizard(prevStep);
			// A failed validation, or no wizard for the index, stops here, so neither storing nor
			// loading happens.
			if (prev == null || !prev.validate(erpSchemeMainPlugin)) {
				return;
			}
			// 暂存模板
			prev.storeData(erpSchemeMainPlugin);
		}
		if (step >= 0) {
			IWizard wizard = WizardFactory.createWizard(step);
			// The cache, indicator and buttons change only when the target wizard exists and
			// loadData returns true; otherwise the cached step stays at prevStep.
			if (wizard != null && wizard.loadData(erpSchemeMainPlugin)) {
				erpSchemeMainPlugin.getPageCache().put("currentStep", String.valueOf(step));
				Map<String, Object> stepMap = new HashMap<>();
				stepMap.put("currentStep", step);
				getWizard(erpSchemeMainPlugin).setWizardCurrentStep(stepMap);
				// Next and assign are mutually exclusive, so the step without a next shows assign
				// instead.
				erpSchemeMainPlugin.getView().setVisible(wizard.hasNext(), new String[] { "barnext" });
				erpSchemeMainPlugin.getView().setVisible(!wizard.hasNext(),
						new String[] { "barassign" });
				erpSchemeMainPlugin.getView().setVisible(wizard.hasPrevious(), new String[] { "barprevious" });
			}
		}
	}

	/**
	 * 初始化界面设置当前步骤为0
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void initStep(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		// -1 as prevStep means there is no step to leave, so step 0 loads directly.
		ErpSchemeMainHelper.setCurrentStep(erpSchemeMainPlugin, 0, -1);
	}

	/**
	 * 获取当前步骤
	 *
	 * @param erpSchemeMainPlugin 插件
	 * @return 当前步骤
	 */
	public static int getCurrentStep(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		// The cached string written by setCurrentStep goes through IDUtils.toLong and is then
		// narrowed to int.
		return IDUtils.toLong(erpSchemeMainPlugin.getPageCache().get("currentStep")).intValue();
	}

	/**
	 * 展示基础信息
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void showBaseInfo(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		// Opens the scheme record modally, using the schemeId custom parameter this form was
		// opened with, and turns off rights checking for that view.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "epbs_mc_disscheme");
		openParameter.put("pkId",
				String.valueOf(erpSchemeMainPlugin.getView().getFormShowParameter().getCustomParam("schemeId")));
		// The result is cast to BillShowParameter so that setHasRight can be called.
		BillShowParameter showParameter = (BillShowParameter) FormShowParameter.createFormShowParameter(openParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setHasRight(false);
		erpSchemeMainPlugin.getView().showForm(showParameter);
	}

	/**
	 * 展示事前检查报告
	 *
	 * @param erpSchemeMainPlugin 插件
	 */
	public static void showCheckReport(ErpSchemeMainPlugin erpSchemeMainPlugin) {
		// The report form receives model and scheme ids from the live scheme context rather than
		// from the form's custom parameter.
		McSchemeBean schemeBean = erpSchemeMainPlugin.getSchemeContext().getSchemeBean();
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "eb_erp_discheckform");
		openParameter.put("modelId", schemeBean.getModelId());
		openParameter.put("schemeId", schemeBean.getId());
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		erpSchemeMainPlugin.getView().showForm(showParameter);
	}
}
