/*
 * Static helpers for a reporting-task page. They read the current user and the license, list the
 * models the user may query, list a model's enabled tasks, and list period members, organization
 * members and dimension views. They also build batch download links and record who last ran a
 * task. The methods share no state and can be called in any order. Data comes either from the
 * model cache via ModelCacheContext or from ORM queries. The two member-list methods pass cached
 * members through getJqMembers, which converts them and drops the ids they exclude.
 */
package kd.epm.eb.formplugin.regularreport.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.regularreport.dao.EbReportingTaskDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.regularreport.enums.PeriodTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqMember;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqUserInfo;
import kd.epm.eb.formplugin.regularreport.helper.dto.Model;
import kd.epm.eb.formplugin.regularreport.helper.dto.ReportingTask;
import kd.epm.eb.formplugin.rpa.export.RpaExportService;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class ReportingTaskServiceHelper {
	/**
	 * 获取当前用户
	 * @return
	 */
	public static JqUserInfo getUser() {
		// The user id comes from the request context, and only the first map returned by
		// UserServiceHelper is read.
		List<Long> userIds = Collections.singletonList(RequestContext.get().getCurrUserId());
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		// With no user data the method returns null rather than a half-filled user, so callers
		// must handle null.
		if (userInfoList == null || userInfoList.isEmpty()) {
			return null;
		}
		JqUserInfo user = new JqUserInfo();
		user.setId(RequestContext.get().getCurrUserId());
		// String.valueOf on a missing map key gives the text "null", not a null reference.
		user.setNumber(String.valueOf(userInfoList.get(0).get("number")));
		user.setName(String.valueOf(userInfoList.get(0).get("name")));
		user.setUserName(String.valueOf(userInfoList.get(0).get("username")));
		user.setLanguage(RequestContext.get().getLang().getLangTag());
		user.setDataCenterId(RequestContext.get().getAccountId());
		// The picture value is turned into a full image URL only when the String.valueOf result is
		// non-empty; otherwise avatarUrl stays unset.
		String avatar = String.valueOf(userInfoList.get(0).get("picturefield"));
		if(StringUtils.isNotEmpty(avatar)) {
			user.setAvatarUrl(UrlService.getImageFullUrl(avatar));
		}
		return user;
	}
	/**
	 * 检查license
	 * @param appType
	 * @return
	 */
	public static LicenseCheckResult checkLicense(ApplicationTypeEnum appType) {
		//授权检查
		Long userId = UserUtils.getUserId(); // 当前用户
		// The check uses a fixed application code and business object for the current user, and
		// the result is returned unchanged.
		LicenseCheckResult result =LicenseServiceHelper.checkByAppAndBizObj("bgmd", "eb_reporting_task", userId);
		return result;
	}
	/**
	 * 获取模型信息
	 * @param appType
	 * @return
	 */
	public static List<Model> getModels(ApplicationTypeEnum appType) {
		// The admin set only sets the isAdmin flag; the query-permission set decides which models
		// are listed. Example: admin {1} and query {1,2} give two models, and only model 1 is
		// flagged admin.
		Set<Long> adminModelIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD); //页面管理权限检查
		Set<Long> modelIds = ModelUtil.getModelIdsWithPermItem("eb_regulatory_reporting", ApplicationTypeEnum.BGMD, "4730fc9f000019ae");//页面查询权限
		// Without query permission the result is empty, even if the user is an admin of some
		// model.
		if( modelIds==null || modelIds.isEmpty() ) {
			return Lists.newArrayList();
		}
		//查询模型数据
		QFBuilder qFilters = new QFBuilder();
		qFilters = new QFBuilder();
		qFilters.add(new QFilter("id", "in", modelIds));
		// Models are ordered by modifytime descending, so the most recently modified model comes
		// first.
		DynamicObjectCollection dyModels = QueryServiceHelper.query("epm_model", "id,number,shownumber,name", qFilters.toArray(), "modifytime desc");
		//注意选择加载期间权限是否会改变
		List<Model> models = new ArrayList<>(dyModels.size());
		Model model;
		for(DynamicObject dyModel : dyModels) {
			model = new Model();
			model.setId(dyModel.getLong("id"));
			model.setNumber(dyModel.getString("number"));
			model.setShowNumber(dyModel.getString("shownumber"));
			model.setName(dyModel.getString("name"));
			//设置页面管理权限
			model.setIsAdmin(adminModelIds!=null && adminModelIds.contains(model.getId()));
			models.add(model);
		}
		return models;
	}

	/**
	 * 获取报送任务
	 * @param modelId
	 * @param number
	 * @param name
	 * @return
	 */
	public static List<ReportingTask> getReportingTasks(long modelId, String number, String name) {
		//组合查询条件
		List<QFilter> qFilters = new ArrayList<>(3);
		//模型id=modelId
		qFilters.add(new QFilter("model", "=", modelId));
		//启用 = 是
		qFilters.add(new QFilter("enable", "=", "1"));
		//编码like* or 名称like*
		qFilters.add(new QFilter("number", "like", "%" + number + "%").or("name", "like", "%" + name + "%"));
		//查询
		String selectFields = "id,number,name,periodtype,scheme.name, bizmodel.id, bizmodel.name";
		// The filters require the given model and enable equal to "1". They also require the
		// number or the name to contain its text, combined with OR, so an empty name gives "%%"
		// and keeps every enabled task with a non-null name.
		DynamicObjectCollection dyTasks = QueryServiceHelper.query("eb_reporting_task", selectFields, qFilters.toArray(new QFilter[0]));
		List<ReportingTask> tasks = new ArrayList<>(dyTasks.size());
		//赋值
		ReportingTask task;
		for(DynamicObject dyTask : dyTasks) {
			task = new ReportingTask();
			task.setId(dyTask.getLong("id"));
			task.setNumber(dyTask.getString("number"));
			task.setName(dyTask.getString("name"));
			// The stored period type value is mapped to its display name through PeriodTypeEnum.
			task.setPeriodTypeName(PeriodTypeEnum.getNameByValue(dyTask.getString("periodtype")));
			task.setSchemeName(dyTask.getString("scheme.name"));
			// The business model id and name are read through the bizmodel reference fields
			// selected above.
			task.setBizModelIdId(dyTask.getLong("bizmodel.id"));
			task.setBizModelIdName(dyTask.getString("bizmodel.name"));
			tasks.add(task);
		}
		return tasks;
	}

	/**
	 * 获取期间成员
	 * @param modelId
	 * @return
	 */
	public static List<JqMember> getPeriodMembers(long modelId) {
		//获取期间成员
		Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
		// All members of the budget period dimension come from the model cache, with no permission
		// filtering.
		Collection<Member> nodes = dimension.getAllMembers();
		//期间不按权限过滤，只排除根成员
		Set<Long> noPermMemberIds = Sets.newHashSet();
		// The member fetched by id 0 and the dimension's own number is the only member excluded.
		noPermMemberIds.add(dimension.getMember(0L, SysDimensionEnum.BudgetPeriod.getNumber()).getId());
		//转型
		List<JqMember> periodMembers = ReportingTaskServiceHelper.getJqMembers(nodes, noPermMemberIds);
		return periodMembers;
	}

	/**
	 * 获取财务组织成员
	 * @param modelId
	 * @param viewId
	 * @return
	 */
	public static List<JqMember> getOrgMembers(long modelId, long viewId) {
		//获取按视图过滤的权限成员
		Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, viewId, viewId, false);
		Set<Long> noPermMemberIds = Sets.newHashSet();
		//获取财务组织成员
		Dimension entityDim = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
		//排除根节点
		List<Member> nodes = entityDim.getView(viewId).getAllMembers();
		// The members the user may not read are left out; null permitted ids mean no restriction.
		if (permMemberIds != null) {
			// Every view member missing from the permitted set is added to the exclusion set, so
			// getJqMembers skips it.
			nodes.stream().filter(node -> !permMemberIds.contains(node.getId())).forEach(node -> noPermMemberIds.add(node.getId()));
		}
		// Roots are always excluded, even when permitted, so the list starts below the view's
		// roots.
		List<Member> roots = entityDim.getView(viewId).getRootMember();
		if (roots != null) {
			for (Member root : roots) {
				noPermMemberIds.add(root.getId());
			}
		}
		//转型
		return getJqMembers(nodes, noPermMemberIds);
	}

	/**
	 * 获取视图
	 * @param modelId
	 * @param taskId
	 * @param dimNumber
	 * @return
	 */
	public static List<JqMember> getViews(long modelId, long taskId, String dimNumber) {
		// A null model or task id, or an empty dimension number, gives an empty list without any
		// query.
		if (IDUtils.isNull(modelId) || StringUtils.isEmpty(dimNumber) || IDUtils.isNull(taskId)) {
			return Lists.newArrayList();
		}
		//查询数据
		DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(taskId, "eb_reporting_task", "bizmodel.id");
		// A task id that cannot be loaded also gives an empty list.
		if (task == null) {
			return Lists.newArrayList();
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		// View groups for the task's business model are keyed by dimension number; only the list
		// for dimNumber is queried below.
		Map<String, List<Long>> viewGroupViews = modelCacheHelper.getViewGroupViewsByBusModel(task.getLong("bizmodel.id"));

		//默认视图id
		Long defalutViewId = modelCacheHelper.getViewByBusModelAndDimNumber(task.getLong("bizmodel.id"), dimNumber);
		//查询
		QFilter filter = new QFilter("id", "in", viewGroupViews.get(dimNumber));
		DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,number,name,longnumber,parent,isleaf,level", filter.toArray());
		List<JqMember> cslSchemes = new ArrayList<>(views.size());
		JqMember member;
		JqMember defultView = null;
		for(DynamicObject view : views) {
			member = new JqMember();
			member.setId(view.getLong("id"));
			// The boxed default view id is unboxed and compared against each row's id to find the
			// view to pin.
			if (IDUtils.isNotNull(defalutViewId) && member.getId() == defalutViewId.longValue()) {
				defultView = member;
			}
			member.setNumber(view.getString("number"));
			member.setName(view.getString("name"));
			member.setLongNumber(view.getString("longnumber"));
			member.setLevel(view.getInt("level"));
			member.setIsLeaf(view.getBoolean("isleaf"));
			member.setParentId(view.getLong("parent"));
			// Every view gets sequence 1, so its order is decided only by its position in the
			// list.
			member.setDseq(1);
			cslSchemes.add(member);
		}
		//视图置顶
		if (defultView != null && views.size() > 0) {
			// The default view is moved to the front: views [A,B,C] with default C become [C,A,B].
			cslSchemes.remove(defultView);
			cslSchemes.add(0, defultView);
		}

		return cslSchemes;
	}

	/**
	 * 转型
	 * @param nodes
	 * @return
	 */
	private static List<JqMember> getJqMembers(Collection<Member> nodes, Set<Long> noPermMemberIds) {
		// A null exclusion set keeps all nodes; otherwise every excluded id is skipped.
		List<JqMember> members = new ArrayList<>(nodes.size());
		JqMember member;
		for(Member node : nodes) {
			if (noPermMemberIds != null && noPermMemberIds.contains(node.getId())) {
				continue;
			}
			member = new JqMember();
			member.setId(node.getId());
			member.setNumber(node.getNumber());
			member.setName(node.getName());
			member.setLongNumber(node.getLongNumber());
			member.setLevel(node.getLevel());
			member.setIsLeaf(node.isLeaf());
			// A missing parent id is stored as 0.
			member.setParentId(node.getParentId() == null ? 0L : node.getParentId().longValue());
			member.setDseq(node.getSeq());
			members.add(member);
		}
		return members;
	}

	/**
	 * 获取批量下载链接
	 * @param modelId
	 * @param taskId
	 * @param yearId
	 * @param periodId
	 * @param orgs
	 * @return
	 */
	public static List<JqDownloadParam> getDownloadParams(long modelId, long taskId, long yearId, long periodId, Map<Long, RangeEnum> orgs, boolean isDownloadReportData, boolean isDownloadCheckResult, boolean isDownloadReportDoc, String formulaSchemeName) {
		// Missing model, task or period ids, or no selected orgs, give an empty list before any
		// lookup.
		if (IDUtils.isNull(modelId) || IDUtils.isNull(taskId) || IDUtils.isNull(periodId) || orgs == null || orgs.isEmpty()) {
			return Lists.newArrayList();
		}
		//报送任务数据
		DynamicObject task = EbReportingTaskDao.getInstance().loadSingle(taskId);
		// A task that is missing or whose enable value is not "1" throws a localized business
		// exception instead of returning empty.
		if (task == null || !"1".equals(task.getString("enable"))) {
			//报送任务已不存在或被禁用。
			throw new KDBizException(ResManager.loadKDString("该报送任务已不存在或被禁用。","ReportingTaskServiceHelper_2", "epm-eb-formplugin",new Object[0]));
		}

		//获取组织
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		long bizmodelid = task.getLong("bizmodel.id");//业务模型
		//去重组织集
		Set<Long> orgIds = Sets.newHashSet();
		// Each selected org id is resolved to a member in any view of the business model. The
		// member's number and the entry's range index are then expanded to a list of members. All
		// ids go into one set, so orgs whose ranges overlap add shared ids once. Keys that resolve
		// to no member are skipped.
		orgs.entrySet().forEach(entry -> {
			Member member = modelCacheHelper.getMemberByAnyView(bizmodelid,SysDimensionEnum.Entity.getNumber(), entry.getKey());
			if (member != null) {
				List<Member> members = modelCacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), bizmodelid, member.getNumber(), entry.getValue().getIndex());
				if (members != null) {
					members.forEach(m -> orgIds.add(m.getId()));
				}
			}
		});
		//组装
		DynamicObject rpaScheme = RpaSchemeDao.getInstance().createRpaSchemeDy(task, BusinessDataServiceHelper.loadSingle(periodId, SysDimensionEnum.BudgetPeriod.getMemberTreemodel()));
		// The scheme's entries are built from the task and the loaded period. Only entries whose
		// entity id is in the collected set are kept.
		DynamicObjectCollection reportentry = rpaScheme.getDynamicObjectCollection("entryentity");
		if (reportentry != null) {
			// Entries are removed through the iterator so the collection can change while it is
			// being walked.
			Iterator<DynamicObject> iterator = reportentry.iterator();
			while(iterator.hasNext()){
				DynamicObject dynamicObject = iterator.next();
				if (!orgIds.contains(dynamicObject.getLong("entity.id"))) {
					iterator.remove();
				}
			}
		}

		//校验
		if (reportentry == null || reportentry.isEmpty()) {
			// If no entry is left, the method returns empty without calling the export service.
			return Lists.newArrayList();
		}

		//获取批量下载链接
		List<JqDownloadParam> downloadParams = RpaExportService.getInstance().getExportUrl(rpaScheme);
		return downloadParams;
	}
	/**
	 * 添加任务执行记录
	 */
	public static void addTaskLog(long taskId) {
		// The full task is loaded, and an unknown id returns without saving anything.
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "eb_reporting_task");
		if (task == null) {
			return;
		}
		//添加执行者、执行时间
		task.set("executor", RequestContext.get().getCurrUserId());
		// The executor and server time are set on the loaded task, and the whole object is then
		// saved back.
		task.set("executiontime", TimeServiceHelper.now());
		//保存
		SaveServiceHelper.save(new DynamicObject[]{task});
	}
}
