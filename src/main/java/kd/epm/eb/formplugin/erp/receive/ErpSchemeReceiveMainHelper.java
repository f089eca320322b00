/*
 * Drives the multi-step wizard for receiving a distributed ERP scheme into a target model, along
 * with the background jobs behind it. The plugin passes itself into these static methods; the
 * current step number is kept as a string in the page cache under "currentStep". Opening, saving
 * and receiving each start a real-time job running ViewPluginAsyncDefaultTask, tagged with an
 * action key. taskAsyncOpen builds eb_receive_data records from the scheme's to-do items, and
 * receive validates and imports them. Both run under a mutex on the target model and fill the
 * scheme context's old mappings only while they run.
 */
package kd.epm.eb.formplugin.erp.receive;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.DimensionSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.enums.ReceiveStatusEnum;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.end.ErpReceiveHelper;
import kd.epm.eb.business.erp.receive.init.IErpReceiveInitService;
import kd.epm.eb.business.erp.receive.init.SchemeReceiveInitServiceFactory;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.variable.VariableCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;
import kd.epm.eb.formplugin.erp.wizard.receive.IReceiveWizard;
import kd.epm.eb.formplugin.erp.wizard.receive.ReceiveWizardFactory;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.business.erp.task.McSchemeExecuteTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper: every method is static and reads or writes state only through the plugin, its
 * view, page cache and scheme context.
 */
public class ErpSchemeReceiveMainHelper {
	/**
	 * Receives the rule-release error in receive, which is logged instead of aborting the receive.
	 */
	private static final Log log = EpmLogFactory.getLog(ErpSchemeReceiveMainHelper.class);
	
	/**
	 * 获得向导控件
	 *
	 * @param erpSchemeMainPlugin
	 * @return
	 */
	public static Wizard getWizard(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin){
		// Casts the control with key "wizardap"; a control of another type under that key fails
		// here with ClassCastException.
		return (Wizard) erpSchemeMainPlugin.getControl("wizardap");
	}

	public static void taskAsyncSave(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin){
		// Stops with a tip when the notice, locally or in its stored copy, is past the
		// not-received or waiting-confirmation states.
		if (checkFailBoolean(erpSchemeMainPlugin.getSchemeContext().getMcSchemeNoticeBean())) {
			erpSchemeMainPlugin.getView().showTipNotification(FormPluginTipUtils.cannotModify());
			return;
		}
		// Validates and stores only the step shown now; unlike next, no other step is loaded
		// afterwards.
		IReceiveWizard prev = ReceiveWizardFactory.createWizard(getCurrentStep(erpSchemeMainPlugin));
		// 校验数据
		if (prev != null && prev.validate(erpSchemeMainPlugin)) {
			// The success notice appears only when storeData reports true; a failed validation or
			// store shows nothing from here.
			if (prev.storeData(erpSchemeMainPlugin)) {
				erpSchemeMainPlugin.getView().showSuccessNotification(FormPluginTipUtils.saveSuccess());
			}
		}
	}

	/**
	 * Returns true when the in-memory status is neither NULL nor WAIT_CONFIRM, without reading
	 * storage. Otherwise it reloads the notice by id and applies the same test to the stored
	 * status, so a change made elsewhere also blocks. A notice missing from storage yields false.
	 */
	public static boolean checkFailBoolean(McSchemeNoticeBean mcSchemeNoticeBean){
		if (! McSchemeNoticeStatusEnum.NULL.getCode().equals(mcSchemeNoticeBean.getStatus())
				&& !McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(mcSchemeNoticeBean.getStatus())) {
			return true;
		}
		McSchemeNoticeBean dbMcSchemeNoticeBean = McSchemeNoticeService.getInstance().get(mcSchemeNoticeBean.getId());
		if (dbMcSchemeNoticeBean != null) {
			return !McSchemeNoticeStatusEnum.NULL.getCode().equals(dbMcSchemeNoticeBean.getStatus())
					&& !McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(dbMcSchemeNoticeBean.getStatus());
		}
		return false;
	}

	/**
	 * 任务分发
	 *
	 * @param erpSchemeMainPlugin
	 */
	public static void assign(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// The job runs McSchemeExecuteTask for a one-element scheme list holding only this
		// scheme's id. Closing it calls back the plugin with key "barassign".
		new RealTimeJobBuilder().setShowClose(true)
				.setJobTitle(ResManager.loadKDString("执行分发", "ErpDisSchemeFormExecuteUtil_1", "epm-eb-formplugin"))
				.setTaskClassName(McSchemeExecuteTask.class.getName())
				.addCustomParams("schemeList", Lists.newArrayList(erpSchemeMainPlugin.getSchemeId()))
				.showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin, "barassign"));
	}

	/**
	 * 退出
	 *
	 * @param erpSchemeMainPlugin
	 */
	public static void exit(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		erpSchemeMainPlugin.getView().close();
	}

	/**
	 * 上一步
	 */
	public static void previous(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// Passing -1 as the previous step skips validation and storing, so moving back never fails
		// because the current step's input is incomplete.
		setCurrentStep(erpSchemeMainPlugin, getCurrentStep(erpSchemeMainPlugin) - 1, -1);
	}

	/**
	 * 下一步
	 */
	public static void next(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// Example: from step 1, step 1 is validated and stored before step 2 is loaded.
		int currentStep = getCurrentStep(erpSchemeMainPlugin);
		setCurrentStep(erpSchemeMainPlugin, currentStep + 1, currentStep);
	}

	/**
	 * Central step switch. When prevStep is 0 or more, the old step must validate, or the move is
	 * abandoned and the page keeps its current step. The cache, the wizard control and the buttons
	 * change only if the target step's loadData returns true. A null wizard for either step also
	 * leaves everything unchanged.
	 */
	private static void setCurrentStep(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin, int step, int prevStep) {
		// A prevStep below 0 skips leaving the old step, which previous and initStep rely on.
		if (prevStep >= 0) {
			IReceiveWizard prev = ReceiveWizardFactory.createWizard(prevStep);
			if (prev != null && prev.validate(erpSchemeMainPlugin)) {
				prev.storeData(erpSchemeMainPlugin);
			}else {
				return;
			}
		}
		if (step >= 0) {
			IReceiveWizard wizard = ReceiveWizardFactory.createWizard(step);
			// 获取本组件volist数据
			if (wizard != null && wizard.loadData(erpSchemeMainPlugin)) {
				// 更新缓存
				erpSchemeMainPlugin.getPageCache().put("currentStep", String.valueOf(step));
				// 当前步骤
				Map<String, Object> stepMap = new HashMap<>();
				// The wizard control takes a map whose "currentStep" entry holds the integer index
				// of the step to highlight.
				stepMap.put("currentStep", step);
				getWizard(erpSchemeMainPlugin).setWizardCurrentStep(stepMap);
				// 显示隐藏按钮
				erpSchemeMainPlugin.getView().setVisible(wizard.hasNext(), "barnext");
				// The receive button shows only on the last step, where hasNext is false, and only
				// while the scheme context is in edit mode.
				erpSchemeMainPlugin.getView().setVisible(!wizard.hasNext() && erpSchemeMainPlugin.getSchemeContext().isEdit(), "barreceive");
				erpSchemeMainPlugin.getView().setVisible(wizard.hasPrevious(), "barprevious");
			}
		}
	}

	/**
	 * 初始化步骤
	 */
	public static void initStep(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// Loads step 0 with no previous step, so nothing is validated or stored on first display.
		setCurrentStep(erpSchemeMainPlugin, 0, -1);
	}

	/**
	 * 获取当前步骤
	 */
	public static int getCurrentStep(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// The cached value is a decimal string that is parsed as a long and narrowed to int.
		return IDUtils.toLong(erpSchemeMainPlugin.getPageCache().get("currentStep")).intValue();
	}

	/**
	 * 异步打开，解析数据
	 */
	public static void asyncOpen(ErpSchemeReceiveMainPlugin erpSchemeReceiveMainPlugin) {
		// The job can be neither stopped nor sent to the background. It carries a
		// Base64-serialized ViewPluginTaskParam with the page id, the plugin's class name, true
		// and the action key "async_open".
		new RealTimeJobBuilder()
				.setCanStop(false)
				.setShowClose(true)
				.setCanBackground(false)
				.setJobTitle(ResManager.loadKDString("解析数据中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_1", "epm-eb-formplugin"))
				.setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
				.addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(erpSchemeReceiveMainPlugin.getView().getPageId(),
						erpSchemeReceiveMainPlugin.getClass().getName(),
						true,
						"async_open")))
				.showForm(erpSchemeReceiveMainPlugin, new CloseCallBack(erpSchemeReceiveMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
	}

	/**
	 * Same job setup as asyncOpen, but with a saving title and the action key "barsave".
	 */
	public static void asyncSave(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		new RealTimeJobBuilder()
				.setCanStop(false)
				.setShowClose(true)
				.setCanBackground(false)
				.setJobTitle(ResManager.loadKDString("保存中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_2", "epm-eb-formplugin"))
				.setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
				.addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(erpSchemeMainPlugin.getView().getPageId(),
						erpSchemeMainPlugin.getClass().getName(),
						true,
						"barsave")))
				.showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
	}

	/**
	 * Checks the source model before any job starts; a KDBizException thrown there means no
	 * receive job is shown.
	 */
	public static void asyncReceive(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {

		/*不启用单元测试模型*/
		checkUnitTestModel(erpSchemeMainPlugin.getMcSchemeNoticeBean().getSrcModelId());

		// Same job setup as asyncOpen, but with a receiving title and the action key "barreceive".
		new RealTimeJobBuilder()
				.setCanStop(false)
				.setShowClose(true)
				.setCanBackground(false)
				.setJobTitle(ResManager.loadKDString("开始接收中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_3", "epm-eb-formplugin"))
				.setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
				.addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(erpSchemeMainPlugin.getView().getPageId(),
						erpSchemeMainPlugin.getClass().getName(),
						true,
						"barreceive")))
				.showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
	}

	/**
	 * 初始化分析
	 */
	public static void taskAsyncOpen(ReceiveSchemeContext schemeContext) {


		// The notice supplies the target model, business model, scheme, batch and tenant that
		// stamp every record built below.
		McSchemeNoticeBean mcSchemeNoticeBean = schemeContext.getMcSchemeNoticeBean();

		// Holds the mutex on "/eb/erp/" plus the target model id for the whole build, which is the
		// same key taskAsyncReceive locks, so the two never run together for one model.
		MutexServiceHelper.requestMutex("/eb/erp/" + mcSchemeNoticeBean.getTarModelId(), "eb_receive_data", "mutex", true, () -> {

			// The tenant string is worked out once; it is stored on every record and also used to
			// delete the batch on failure.
			String tenantString = EbReceiveDataService.getInstance().getTenantString(mcSchemeNoticeBean.getTenantinfo());
			// This cache helper is passed to each service's addProperty and afterSave, and its
			// model id is used for the forced refresh at the end.
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mcSchemeNoticeBean.getTarModelId());
			try {
				// Old mappings are loaded into the context here and always cleared in the finally
				// block, even after an early return or an exception.
				ErpCommonHelper.initOldMapping(schemeContext);
				// 根据待办方案查询待办事项id
				Set<Long> mcToDoIdSet = ErpMcToDoListHepler.queryMcToDoIdSet(mcSchemeNoticeBean);
				// An empty to-do set returns from the locked lambda at once, so afterSave and the
				// cache refresh below are skipped.
				if (CollectionUtils.isEmpty(mcToDoIdSet)) {
					return;
				}

				// 维度待办事项 bizId => 维度编码
				Map<Long, String> dimNumberMap = new HashMap<>(16);
				// 查询维度策略的待办事项
				List<McToDoListBean> beans = ErpMcToDoListHepler.queryMcToDoList(
						EbReceiveDataService.getInstance().getTenantString(mcSchemeNoticeBean.getTenantinfo()),
						mcSchemeNoticeBean.getBatchId(),
						EbStrategyEnum.DIMENSION.getNumber(),
						BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
				// Builds a lookup from each dimension to-do's bizId to the "number" in its
				// snapshot's dimension JSON; entries whose data parses to null are left out.
				for (McToDoListBean bean : beans) {
					DimensionSnapshotDto dto = JSONUtils.parse(bean.getData(), DimensionSnapshotDto.class);
					if (dto != null) {
						Map<String, Object> jsonMap = JSONUtils.parse(dto.getDimension(), HashMap.class);
						dimNumberMap.put(bean.getBizId(), (String) jsonMap.get("number"));
					}
				}

				// 存储临时数据
				List<DynamicObject> dynamicObjectList = new ArrayList<>(500);
				// 收集接收服务map key => BizEntityLoadProperty
				Map<BizEntityLoadProperty, IErpReceiveInitService> schemeReceiveServiceMap = new HashMap<>(16);
				// The user id and time are read once, so every record in this run shares the same
				// creator and create time.
				long currUserIdLong = RequestContext.get().getCurrUserId();
				Date nowDate = TimeServiceHelper.now();
				// 分批处理待办事项
				BatchUtils.batchConsume(mcToDoIdSet, 500, itemMcToDoIdList -> {
					// 接口查询待办事项
					List<McToDoListBean> mcToDoListBeanList = ErpMcToDoListHepler.queryMcToDoList(itemMcToDoIdList);
					if (CollectionUtils.isEmpty(mcToDoListBeanList)) {
						return;
					}
					for (McToDoListBean mcToDoListBean : mcToDoListBeanList) {
						String entityNumberString = mcToDoListBean.getEntityNumber();
						// Items with a blank entity number or one that maps to no
						// BizEntityLoadProperty produce no record.
						if (StringUtils.isBlank(entityNumberString)) {
							continue;
						}
						BizEntityLoadProperty bizEntityLoadProperty1 = BizEntityLoadProperty.indexByEntityNumber(entityNumberString);
						if (bizEntityLoadProperty1 == null) {
							continue;
						}
						// 获取接收服务
						IErpReceiveInitService schemeReceiveService1 = schemeReceiveServiceMap.computeIfAbsent(bizEntityLoadProperty1,
								item -> SchemeReceiveInitServiceFactory.getISchemeReceiveService(bizEntityLoadProperty1));
						if (schemeReceiveService1 == null) {
							continue;
						}
						// 前置处理
						schemeReceiveService1.setSchemeContext(schemeContext);
						// 初始化数据
						DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_receive_data");
						//存节点
						dynamicObjectList.add(dynamicObject);
						// Every record starts in INIT status and keeps the to-do id, origin bizId
						// and biz number so it can be traced to its source item.
						dynamicObject.set("scheme", mcSchemeNoticeBean.getSchemeId());
						dynamicObject.set("model", mcSchemeNoticeBean.getTarModelId());
						dynamicObject.set("bizmodel", mcSchemeNoticeBean.getTarBizModelId());
						dynamicObject.set("creater", currUserIdLong);
						dynamicObject.set("createtime", nowDate);
						dynamicObject.set("entitynumber", entityNumberString);
						dynamicObject.set("batchid", mcSchemeNoticeBean.getBatchId());
						dynamicObject.set("status", ReceiveStatusEnum.INIT.getCode());
						dynamicObject.set("tenant", tenantString);
						dynamicObject.set("todoid", mcToDoListBean.getId());
						dynamicObject.set("originbizid", mcToDoListBean.getBizId());
						dynamicObject.set("origindatanumber", mcToDoListBean.getBizNumber());

						// The service adds its type-specific fields; any "origindimensionnid" read
						// below is taken back from the record after this call.
						schemeReceiveService1.addProperty(modelCacheHelper, bizEntityLoadProperty1,mcSchemeNoticeBean, mcToDoListBean, dynamicObject);

						// If this entity type already maps the same bizId, the record is marked
						// RECEIVED and reuses the stored mapping.
						if (schemeContext.getOldMappings().get(entityNumberString) != null && schemeContext.getOldMappings().get(entityNumberString).get(mcToDoListBean.getBizId()) != null) {
							dynamicObject.set("tips", ReceiveTypeEnum.RECEIVED.getValue());
							dynamicObject.set("mappingrelation", schemeContext.getOldMappings().get(entityNumberString).get(mcToDoListBean.getBizId()));
						} else if (BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber().equals(entityNumberString)) {
							// erp公共维度
							long dimensionid = dynamicObject.getLong("origindimensionnid");
							String dimNumber = dimNumberMap.get(dimensionid);
							if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimNumber)) {
								String treeModel = BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber();
								SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
								if (dimensionEnum != null) {
									treeModel = dimensionEnum.getMemberTreemodel();
								}
								// 维度-成员
								if (schemeContext.getOldMappings().get(treeModel) != null && schemeContext.getOldMappings().get(treeModel).get(mcToDoListBean.getBizId()) != null) {
									dynamicObject.set("tips", ReceiveTypeEnum.RECEIVED.getValue());
									dynamicObject.set("mappingrelation", schemeContext.getOldMappings().get(treeModel).get(mcToDoListBean.getBizId()));
								}
							}
						}
						// 维度共享逻辑涉及到成员
						if (bizEntityLoadProperty1 == BizEntityLoadProperty.EB_DIMENSION) {
							Long mappingid = dynamicObject.getLong("mappingrelation");
							if(IDUtils.isNotNull(mappingid)){
								schemeContext.addMapping(bizEntityLoadProperty1.getEntityNumber(), mcToDoListBean.getBizId(), mappingid);
							}
						}

						// 保存时处理名称过长问题，取300个字符
						setMaxLengthNameString(dynamicObject, "origindataname");
						setMaxLengthNameString(dynamicObject, "targetbizname");
					}
					// 存储数据
					SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
					dynamicObjectList.clear();
				});
			} catch (Exception e) {
				// On any failure, the records already saved for this batch id and tenant are
				// deleted before the exception is rethrown wrapped in a RuntimeException.
				EbReceiveDataService.getInstance().deleteReceiveData(mcSchemeNoticeBean.getBatchId(), tenantString);
				throw new RuntimeException(e);
			}finally{
				ErpCommonHelper.clearOldMapping(schemeContext);
			}

			// After a successful build, afterSave runs once for every BizEntityLoadProperty value
			// that has a receive service, in enum order, whether or not any item of that type
			// appeared.
			for (BizEntityLoadProperty bizEntityLoadProperty : BizEntityLoadProperty.values()) {
				IErpReceiveInitService schemeReceiveService = SchemeReceiveInitServiceFactory.getISchemeReceiveService(bizEntityLoadProperty);
				if (schemeReceiveService != null) {
					// 后置操作
					schemeReceiveService.afterSave(schemeContext, modelCacheHelper, bizEntityLoadProperty, mcSchemeNoticeBean);
				}
			}
			// 强制刷新模型缓存
			ModelCacheContext.getOrCreate(modelCacheHelper.getModelobj().getId(), true);
		});
	}

	/**
	 * Does nothing when the entity type has no property with this key. A plain String is cut with
	 * StringUtils.substring, so a 350-character name keeps its first 300 characters, and a null or
	 * shorter value is kept as is. A locale string is rebuilt entry by entry with each language's
	 * text cut the same way. Other value types are left untouched.
	 */
	public static void setMaxLengthNameString(DynamicObject dynamicObject, String keyString){
		if(dynamicObject.getDataEntityType().getProperties().containsKey(keyString)){
			Object nameObject = dynamicObject.get(keyString);
			if (nameObject instanceof String) {
				dynamicObject.set(keyString, StringUtils.substring((String) nameObject, 0, 300));
			} else if (nameObject instanceof ILocaleString) {
				ILocaleString localeString= (ILocaleString) nameObject;
				LocaleString newLocaleString = new LocaleString();
				for (Map.Entry<String, String> entry : localeString.entrySet()) {
					newLocaleString.setItem(entry.getKey(), StringUtils.substring(entry.getValue(), 0, 300));
				}
				dynamicObject.set(keyString, newLocaleString);
			}
		}
	}
	/**
	 * 异步接收
	 *
	 * @param erpSchemeMainPlugin
	 */
	public static void taskAsyncReceive(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// The second-receive check runs before the mutex is taken, using the context's notice and
		// its stored copy.
		ReceiveSchemeContext schemeContext = erpSchemeMainPlugin.getSchemeContext();
		McSchemeNoticeBean mcSchemeNoticeBean = schemeContext.getMcSchemeNoticeBean();
		if (secondReceiveBoolean(mcSchemeNoticeBean)) {
			erpSchemeMainPlugin.getView().showTipNotification(FormPluginTipUtils.cannotReceiveTwice());
			return;
		}
		// Locks the same model key as taskAsyncOpen, so a receive cannot overlap the building of
		// receive data.
		MutexServiceHelper.requestMutex("/eb/erp/" + mcSchemeNoticeBean.getTarModelId(), "eb_receive_data", "mutex", true, () -> {
			receive(erpSchemeMainPlugin, schemeContext, mcSchemeNoticeBean);
		});
	}

	/**
	 * Validation runs first; when it returns messages, nothing is imported and the messages are
	 * shown one per line. On success it imports the data, clears the model-related caches,
	 * rebuilds the cube of each dataset, then releases rules. Old mappings are cleared in the
	 * finally block whatever the outcome.
	 */
	public static void receive(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin, ReceiveSchemeContext schemeContext, McSchemeNoticeBean mcSchemeNoticeBean){
		try {
			ErpCommonHelper.initOldMapping(schemeContext);
			//校验 返回未校验通过提示
			List<String> validateInfoList = ErpReceiveHelper.validateReceiveData(schemeContext);
			if(CollectionUtils.isEmpty(validateInfoList)){
				// 接收
				schemeContext.setNeedReleaseRuleIdLongList(null);
				ErpReceiveHelper.createReceiveData(schemeContext);

				// 清除模型缓存 创建立方体会用到
				ModelCacheContext.removeModel(mcSchemeNoticeBean.getTarModelId());
				MemberPropCacheService.remove();
				VariableCacheService.getInstance().clearCache(mcSchemeNoticeBean.getTarModelId());
				IModelCacheHelper modelCacheHelper = null;

				Map<Object, DynamicObject> datasets = DataSetServiceHelper.loadDatasets(mcSchemeNoticeBean.getTarModelId());

				ShrekConfig config = ShrekConfigServiceHelper.getBgMDConfig();
				Long modelId = schemeContext.getMcSchemeNoticeBean().getTarModelId();
				// Passing true forces a fresh model cache, whose model object is then used for
				// every dataset's cube.
				modelCacheHelper = ModelCacheContext.getOrCreate(modelId, true);
				Model model = modelCacheHelper.getModelobj();

				for (DynamicObject _dataset : datasets.values()) {

					// checkDataset runs before the id test, so it also runs for a dataset that is
					// then skipped.
					CubeUtils.get().checkDataset(modelId, _dataset.getLong("id"));
					Dataset dataset = Dataset.of(_dataset);
					// 无有效id的数据集跳过
					if (!IDUtils.isNotNull(dataset.getId())) {
						continue;
					}

					// An existing cube is updated with the delete-OLAP-member flag set on the
					// shared config; a dataset without a cube gets a new one.
					if (ShrekOlapServiceHelper.existCube(model, dataset)) {
						config.setDelOlapMember(true);
						ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
					}
					else {
						ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
					}
				}

				// A rule-release failure does not undo the receive. It is logged and changes the
				// success message to one asking for the rules to be released by hand.
				boolean successReleaseRuleBoolean = true;
				// 接收后发布规则
				if(CollectionUtils.isNotEmpty(schemeContext.getNeedReleaseRuleIdLongList())){
					try{
						RuleUtils.release(schemeContext.getNeedReleaseRuleIdLongList());
						// 同步规则发布绑定的模板
						RuleReleasePojo ruleReleasePojo = new RuleReleasePojo();
						ruleReleasePojo.setModelIdLong(modelId);
						ruleReleasePojo.setBusinessModelIdLong(schemeContext.getMcSchemeNoticeBean().getTarBizModelId());
						// Templates bound to the released rules are synced for the target model
						// and business model, using the request's trace id.
						RuleUtils.syncRuleReleaseBindTemplate(ruleReleasePojo, schemeContext.getNeedReleaseRuleIdLongList(), RequestContext.getOrCreate().getTraceId());
					}catch(Exception e){
						log.error("erp_rule_release", e);
						successReleaseRuleBoolean = false;
					}
				}
				if(successReleaseRuleBoolean){
					erpSchemeMainPlugin.getView().showSuccessNotification(ResManager.loadKDString("接收成功。", "ErpSchemeReceiveMainHelper_5", "epm-eb-formplugin"));
				}else {
					erpSchemeMainPlugin.getView().showSuccessNotification(ResManager.loadKDString("接收成功，请在规则列表手工发布接收的业务规则。", "ErpSchemeReceiveMainHelper_8", "epm-eb-formplugin"));
				}

			} else {
				erpSchemeMainPlugin.getView().showMessage(
						ResManager.loadKDString("接收失败，失败原因如下：", "ErpSchemeReceiveMainHelper_4", "epm-eb-formplugin"),
						String.join("\n", validateInfoList), MessageTypes.Default);
			}
		} finally {
			ErpCommonHelper.clearOldMapping(schemeContext);
		}
	}


	/**
	 * 只能接收成功一次，第二次不能接，非未接收/待确认
	 * @param mcSchemeNoticeBean
	 * @return
	 */
	public static boolean secondReceiveBoolean(McSchemeNoticeBean mcSchemeNoticeBean){
		// 非未接收/待确认
		if (! McSchemeNoticeStatusEnum.NULL.getCode().equals(mcSchemeNoticeBean.getStatus())
				&& !McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(mcSchemeNoticeBean.getStatus())) {
			// A status other than NULL or WAIT_CONFIRM in memory blocks a second receive without
			// reading storage.
			return true;
		}
		// The stored notice is checked too, so a receive finished on another page also blocks this
		// one; a missing stored notice allows the receive.
		McSchemeNoticeBean dbMcSchemeNoticeBean = McSchemeNoticeService.getInstance().get(mcSchemeNoticeBean.getId());
		if (dbMcSchemeNoticeBean != null) {
			return !McSchemeNoticeStatusEnum.NULL.getCode().equals(dbMcSchemeNoticeBean.getStatus())
					&& !McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(dbMcSchemeNoticeBean.getStatus());
		}
		return false;
	}
	/**
	 * 基本信息
	 *
	 * @param plugin 插件
	 */
	public static void showBaseInfo(ErpSchemeReceiveMainPlugin plugin) {
		// Opens the notice record by its id as a modal, view-only bill form; setHasRight(false) is
		// passed along with the view status.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "epbs_mc_scheme_notice");
		openParameter.put("pkId", String.valueOf(plugin.getMcSchemeNoticeBean().getId()));
		BillShowParameter showParameter = (BillShowParameter) FormShowParameter.createFormShowParameter(openParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setHasRight(false);
		plugin.getView().showForm(showParameter);
	}

	/**
	 * 不启用单元测试模型
	 * @param modelId
	 */
	private static void checkUnitTestModel(Long modelId){
        // Throws a KDBizException when the id equals this fixed model id, which stops asyncReceive
        // before its job starts.
        if(IDUtils.equals(modelId, 2290135256311685120L)){
            throw new KDBizException("this is a unitTestModel.");
        }
	}
}
