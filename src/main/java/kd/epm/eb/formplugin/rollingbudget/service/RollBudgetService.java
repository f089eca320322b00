/*
 * Runs rolling budget initialisation for the schemes named in a request. Each scheme is turned
 * into a RollInitObject of source, target and actual members, and the copy itself runs on a
 * background thread. That thread picks the datasets, checks data locks, can blank the target data
 * type first, and then sends OLAP compute commands per dataset. These copy actual data of earlier
 * periods, then budget data of the start and later periods, into the target data type. Progress
 * goes to a cache key and to an eb_rollinitrecord row whose iscancel flag is polled to stop early.
 * Page sizes and the log switch are static, reloaded on every rollBudget call and shared by all
 * instances and running threads.
 */
package kd.epm.eb.formplugin.rollingbudget.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.formplugin.rollingbudget.EbRollInitV2Plugin;
import kd.epm.eb.formplugin.rollingbudget.RollInitObject;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.jetbrains.annotations.NotNull;

public class RollBudgetService {
	private static Log log = LogFactory.getLog(RollBudgetService.class);
	/**
	 * Request for this run: the model id, the scheme numbers, the audit trail numbers for each
	 * side, the init type and the flag that triggers clearing. Every method reads it from here
	 * instead of taking these values as parameters.
	 */
	private RollBudgetRequest rollBudgetRequest;
	/**
	 * 滚动初始化组织维度分片参数键
	 */
	private static final String ROLL_ORG_SIZE = "ROLL_ORG_SIZE";
	/**
	 * 滚动初始化科目维度分片参数键
	 */
	private static final String ROLL_ACCOUNT_SIZE = "ROLL_ACCOUNT_SIZE";
	/**
	 * Number of Entity members per compute command. The initial 10 only holds until rollBudget
	 * reloads it, and because the field is static, a reload also changes the value for runs still
	 * working on other threads.
	 */
	private static int ORGUNIT_MEMBERNUM = 10;
	// 科目基数
	private static int ACCOUNT_MEMBERNUM = 20;
	// 是否开启日志
	private static boolean openLog = false;

	public RollBudgetService(RollBudgetRequest rollBudgetRequest) {
		this.rollBudgetRequest = rollBudgetRequest;
	}

	/**
	 * Codes written to the scheme's finitstatus column by updateInitStatus. CONFIG_SUCCESS is
	 * written after all datasets finish; CONFIG_FAIL is written on a lock hit, a clearing failure
	 * or any exception caught in runExecute.
	 */
	private static final String CONFIG_SUCCESS = "1";// 执行成功
	private static final String CONFIG_FAIL = "2";// 执行失败

	/**
	 * Returns true on every path, including when no scheme matches. The copy is only started here,
	 * so true does not mean the data has been rolled; errors inside the background work show up
	 * only in the log record and the scheme status.
	 */
	public boolean rollBudget() {
		QFilter qFilter = new QFilter("model", "=", rollBudgetRequest.getModelId()).and("number", "in",
                rollBudgetRequest.getSchemeNumbers());
        // Only ids are queried at first; the full scheme objects, with their base data references
        // and template entries, are loaded further down.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_rollconfig", "id", qFilter.toArray());
        if(CollectionUtils.isEmpty(dynamicObjects)) {
            return true;
        }
		// Parameters are read only after at least one scheme matched, with defaults 10 and 20.
		// They overwrite static fields, so they take effect for every instance of this class.
		ORGUNIT_MEMBERNUM = BgParamUtils.loadIntParam(ROLL_ORG_SIZE, 10, 1, 100);
		ACCOUNT_MEMBERNUM = BgParamUtils.loadIntParam(ROLL_ACCOUNT_SIZE, 20, 1, 100);
		openLog = BgParamUtils.loadBooleanParam("OPEN_ROLL_LOG");

		List<Long> schemeIds = dynamicObjects.stream().map(x->x.getLong("id")).collect(Collectors.toList());
		DynamicObject[] schemeArry = BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]),
                BusinessDataServiceHelper.newDynamicObject("eb_rollconfig").getDataEntityType());
        // Schemes are handled one after another. Member sets are built synchronously, so a missing
        // Actual data type or start period throws here before any thread starts. The copy is then
        // queued on its own executor, and the member quotes are saved without waiting for it.
        for (DynamicObject schemeDoc : schemeArry) {
            RollInitObject rollInitObject = createRollInitObject(schemeDoc);
            // 开始执行初始化
            beginExecute(rollInitObject, rollBudgetRequest.getHasData(), schemeDoc);
            // 添加维度成员档
            addDimMemberQuotes(schemeDoc.getString("id"), rollInitObject.getTarDataType().getMembers().get(0));
        }
		return true;
	}

	/**
	 * 添加维度成员档
	 */
	private void addDimMemberQuotes(String rollConfigId, Member tarDataType) {
		// Records which data type and audit trail members this scheme refers to. The quotes are
		// keyed by the scheme id with the RollInit resource type and sent through the
		// MemberQuoteService save call.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
		Long modelId = modelCacheHelper.getModelobj().getId();
		if (StringUtils.isEmpty(rollConfigId)) {
			// 不记录维度成员档后续按默认规则进行处理
			return;
		}
		// The scheme id must parse as a long; Long.valueOf throws NumberFormatException otherwise.
		Long quoteId = Long.valueOf(rollConfigId);
		List<MemberQuoteDao> quotes = new LinkedList<>();
		if (tarDataType != null) {
			Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber());
			quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
					tarDataType.getId(), MemberQuoteResourceEnum.RollInit, quoteId));
		}
		// The audit trail choice follows createRollInitObject, except in one case. When explicit
		// numbers are given, neither the level and enable filters nor the leaf filter are applied
		// here, so the quoted set can be wider than the set that is copied.
		Set<Long> auditTrailSet = null;
		Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());
		if (CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
			List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L,
                    SysDimensionEnum.AuditTrail.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(
                        ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin"));
            }
            // Keeps members deeper than level 1 that are enabled and not disabled.
            auditTrailSet = members.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                    .map(x -> x.getId()).collect(Collectors.toSet());
        } else {
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper
                    .getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper
                    .getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getTarAuditTrailNumbers());
            // If either side resolves to no members, auditTrailSet stays null and no audit trail
            // quote is added.
            if (!CollectionUtils.isEmpty(srcMembers) && !CollectionUtils.isEmpty(tarMembers)) {
                auditTrailSet = srcMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
                auditTrailSet.addAll(tarMembers.stream().map(x -> x.getId()).collect(Collectors.toSet()));
            }
        }
        if (CollectionUtils.isNotEmpty(auditTrailSet)) {
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                    auditTrailSet, MemberQuoteResourceEnum.RollInit, quoteId));
        }
        // Nothing is sent when neither quote was built, that is when tarDataType is null and no
        // audit trail members were found.
        if (quotes.size()>0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

	/**
	 * Builds the member sets of one scheme from its fields and the request. Source and target get
	 * the same period list. The actual side uses the model's Actual data type, the scheme's actual
	 * version and the periods before the start period.
	 */
	protected RollInitObject createRollInitObject(DynamicObject schemeDoc) {
		// 原始数据类型
		DynamicObject srcDataTypeObj = schemeDoc.getDynamicObject("datatype");
		// 目标数据类型
		DynamicObject tarDataTypeObj = RollBudgetServiceHelper.getInstance().getDataType(rollBudgetRequest.getModelId(),
                schemeDoc.getDynamicObject("startdate").getString("number"));
		// 原始版本
		DynamicObject srcVersionObj = schemeDoc.getDynamicObject("version");
		// 目标版本
		DynamicObject tarVersionObj = schemeDoc.getDynamicObject("rollversion");
		// 起始期间
		DynamicObject beginPeriod = schemeDoc.getDynamicObject("startdate");
		// 实际版本
		DynamicObject actualVersionObj = schemeDoc.getDynamicObject("actversion");
		// 数据基准
		String basisType = schemeDoc.getString("basistype");
		// The data type numbered Actual must exist in the model. Without it no actual data can be
		// addressed, and the run stops before any thread is started.
		QFilter qf = new QFilter("model", "=", rollBudgetRequest.getModelId());
        QFilter qf1 = new QFilter("number", "=", "Actual");
        DynamicObject actualDatatypeObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id,number",
                new QFilter[] { qf, qf1 });
        if (actualDatatypeObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("体系中不存在编码为“Actual”的数据类型成员。", "EbRollInitV2Plugin_8", "epm-eb-formplugin"));
        }
        // 原始数据类型 维度成员
        kd.epm.eb.common.model.Dimension srcDataType = new kd.epm.eb.common.model.Dimension();
        srcDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        srcDataType.getMembers()
                .add(new Member(srcDataTypeObj.getLong("id"), null, srcDataTypeObj.getString("number")));

        // 目标数据类型 维度成员
        kd.epm.eb.common.model.Dimension tarDataType = new kd.epm.eb.common.model.Dimension();
        tarDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        tarDataType.getMembers()
                .add(new Member(tarDataTypeObj.getLong("id"), null, tarDataTypeObj.getString("number")));

        // 原始版本 维度成员
        kd.epm.eb.common.model.Dimension srcVersion = new kd.epm.eb.common.model.Dimension();
        srcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        srcVersion.getMembers()
                .add(new Member(srcVersionObj.getLong("id"), null, srcVersionObj.getString("number")));

        // 目标版本 维度成员
        kd.epm.eb.common.model.Dimension tarVersion = new kd.epm.eb.common.model.Dimension();
        tarVersion.setNumber(SysDimensionEnum.Version.getNumber());
        tarVersion.getMembers()
                .add(new Member(tarVersionObj.getLong("id"), null, tarVersionObj.getString("number")));

        // 原始审计跟踪 维度成员集合
        kd.epm.eb.common.model.Dimension srcAT = new kd.epm.eb.common.model.Dimension();
        srcAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        kd.epm.eb.common.model.Dimension tarAT = new kd.epm.eb.common.model.Dimension();
        tarAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
        // With no audit trail numbers in the request, every enabled member deeper than level 1
        // goes to both sides, so each audit trail is copied onto itself.
        if (CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L,
                    SysDimensionEnum.AuditTrail.getNumber());
            // 原始审计维度成员集合
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(
                        ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin"));
            }
            Set<Member> srcMembers = members.stream()
                    .filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                    .map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
            srcAT.getMembers().addAll(srcMembers);
            // 目标审计维度成员集合
            tarAT.getMembers().addAll(srcMembers);
        } else {
            // With numbers given, only the target side is narrowed to leaves. If either side
            // resolves to nothing, both sets stay empty.
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper
                    .getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper
                    .getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getTarAuditTrailNumbers());
            if (!CollectionUtils.isEmpty(srcMembers) && !CollectionUtils.isEmpty(tarMembers)) {
                Set<Member> srcMembersFinal = srcMembers.stream()
                        .filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                        .map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
                Set<Member> tatMembersFinal = tarMembers.stream()
                        .filter(x -> x.getLevel() > 1 && x.isLeaf() && x.isEnable() && !x.isDisable())
                        .map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
                // 原始审计成员集合
                srcAT.getMembers().addAll(srcMembersFinal);
                // 目标审计成员集合
                tarAT.getMembers().addAll(tatMembersFinal);
            }
        }
        // getPeriodMap returns the start period and later ones under next, and earlier ones
        // sharing the start number's prefix under pre. For init type 2, next is empty, so the
        // budget pass later skips every dataset.
        Map<String, List<Member>> periodMap = getPeriodMap(beginPeriod, rollBudgetRequest.getInitType());
        List<Member> nextPeriods = periodMap.get("next");
        // 原始期间成员集合
        kd.epm.eb.common.model.Dimension srcPeriod = new kd.epm.eb.common.model.Dimension();
        srcPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPeriod.getMembers().addAll(nextPeriods);
        // 目标期间成员集
        kd.epm.eb.common.model.Dimension tarPeriod = new kd.epm.eb.common.model.Dimension();
        tarPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPeriod.getMembers().addAll(nextPeriods);

        // The next periods feed both source and target, so budget data moves from each period to
        // the same period, only under another data type, version or audit trail.
        RollInitObject rollInitObject = new RollInitObject(srcDataType, tarDataType, srcVersion, tarVersion, srcAT, tarAT,
                srcPeriod, tarPeriod);
        // 实际数据类型
        kd.epm.eb.common.model.Dimension acSrcDT = new kd.epm.eb.common.model.Dimension();
        acSrcDT.setNumber(SysDimensionEnum.DataType.getNumber());
        acSrcDT.getMembers().add(
                new Member(actualDatatypeObj.getLong("id"), null, actualDatatypeObj.getString("number")));

        // 实际原版本
        kd.epm.eb.common.model.Dimension acSrcVersion = new kd.epm.eb.common.model.Dimension();
        acSrcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        acSrcVersion.getMembers().add(
                new Member(actualVersionObj.getLong("id"), null, actualVersionObj.getString("number")));

        // The pre periods become both the actual source and target periods, so actual data also
        // stays in its own period.
        List<Member> prePeriods = periodMap.get("pre");
        // 原始期间成员集合
        kd.epm.eb.common.model.Dimension srcPrePeriod = new kd.epm.eb.common.model.Dimension();
        srcPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPrePeriod.getMembers().addAll(prePeriods);
        // 目标期间成员集
        kd.epm.eb.common.model.Dimension tarPrePeriod = new kd.epm.eb.common.model.Dimension();
        tarPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPrePeriod.getMembers().addAll(prePeriods);
        // 实际期间的期间成员集
        rollInitObject.setActualSrcDataType(acSrcDT);
        rollInitObject.setActualSrcVersion(acSrcVersion);
        rollInitObject.setActualSrcPeriod(srcPrePeriod);
        rollInitObject.setActualTarPeriod(tarPrePeriod);
        // basistype steers execute. Value 1 takes every dataset of the model and fills accounts
        // from the dataset; any other value takes only the datasets referenced by the scheme's
        // templates.
        rollInitObject.setRollType(basisType);
        rollInitObject.setIntiType(rollBudgetRequest.getInitType());
        return rollInitObject;
    }

    /**
     * 务必返回 pre和next 两个键
     * @param beginPeriod 起始期间
     * @return map
     */
    private Map<String, List<Member>> getPeriodMap( @NotNull DynamicObject beginPeriod,String initType) {
        // 需要返回的map
        Map<String, List<Member>> map = new LinkedHashMap<>(16);
        // Both lists hold members at the start period's level and together hold at most 60. pre
        // takes up to 60 of the nearest earlier periods in descending longnumber order; next takes
        // the start period and later ones in ascending order, limited to the room left. For
        // example, 12 earlier periods leave room for 48 in next.
        long modelId = rollBudgetRequest.getModelId();
        // 起始期间的长编码
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(beginPeriod.getPkValue(),
                SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number, longnumber, level");
        if (period == null) {
            throw new KDBizException(
                    ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin"));
        }
        // Only the text before the first dot is used as the prefix for pre; a number without dots
        // is used whole.
        String[] currPeriodNum = period.getString("number").split("\\.");
        if (currPeriodNum == null || currPeriodNum.length == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin"));

        }
        // 获取起始期间的前期数据
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        // 相同的年度 同级别 之前的数据 取60条
        builder.add(new QFilter("number", "like", currPeriodNum[0] + '%'));
        // Earlier means a longnumber that compares below the start period's longnumber in the
        // query.
        builder.add(new QFilter("longnumber", "<", period.getString("longnumber")));
        List<Member> prePeriods = new ArrayList<>(60);
        DynamicObjectCollection pre = QueryServiceHelper.query("epm_bperiodmembertree",
                "id,number", builder.toArrays(), "longnumber desc", 60);
        if (pre != null) {
            for (DynamicObject dynamicObject : pre) {
                Member member = new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number"));
                prePeriods.add(member);
            }
        }
        map.put("pre", prePeriods);
        builder.clear();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        // next has no prefix filter, so it can run past the start period's prefix into later ones
        // at the same level.
        builder.add(new QFilter("longnumber", ">=", period.getString("longnumber")));
        DynamicObjectCollection next = QueryServiceHelper.query("epm_bperiodmembertree", "id,number",
                builder.toArrays(), "longnumber", 60 - prePeriods.size());
        // An empty next stops the run, even for init type 2, where the list is then replaced by an
        // empty one.
        if (next == null || next.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("期间不存在", "EbRollInitV2Plugin_5", "epm-eb-formplugin"));
        }
        List<Member> nextPeriods = new ArrayList<>(16);
        for (DynamicObject dynamicObject : next) {
            Member member = new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number"));
            nextPeriods.add(member);
        }
        // 初始化类型为2时返回空列表
        if ("2".equals(initType) ) {
            map.put("next", new ArrayList<>(16));
        } else {
            map.put("next", nextPeriods);
        }
        return map;
    }

    /**
     * 开始执行初始化
     */
	private void beginExecute(RollInitObject rollInitObject, boolean hasData, DynamicObject schemeDoc) {
		// The login IP is read on the calling thread and set again inside the task, so the request
		// context in runExecute carries the caller's IP.
		String loginIP = RequestContext.getOrCreate().getLoginIP();
		// Each scheme gets a new executor. shutdown right after submitting lets the single queued
		// task run to the end while refusing further tasks, and the call returns without waiting,
		// so schemes of one request can run at the same time.
		ExecutorService es = getExecutorService();
		es.execute(() -> runExecute(rollInitObject, hasData, schemeDoc, loginIP));
		es.shutdown();

	}

	/**
	 * Two core threads, at most the processor count plus one, a 50 second keep-alive and an
	 * unbounded queue. beginExecute submits one task to each pool it creates.
	 */
	protected ExecutorService getExecutorService() {
		return new EBThreadPoolExecutor(2, Runtime.getRuntime().availableProcessors() + 1, 50, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>());
	}

	/**
	 * Catches every Exception from execute, writes it to the log record and sets CONFIG_FAIL.
	 * Nothing is rethrown, since no caller waits on this thread.
	 */
	protected void runExecute(RollInitObject rollInitObject, boolean hasData, DynamicObject schemeDoc, String loginIP) {
		try {
			// 将登陆ip置入
			RequestContext.getOrCreate().setLoginIP(loginIP);
			// 设置跟踪服务参数
			OlapTraceServiceHelper.setTraceOpInfo(schemeDoc.getString("number"));
			// The RollBudget audit event is set for this thread before any OLAP command is built
			// in execute.
			OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.RollBudget));
			// 执行滚动初始化
			execute(rollInitObject, hasData, schemeDoc);
		} catch (Exception e) {
			// 日志标记为异常,更新方案状态(失败)
			saveExecuteLog(rollInitObject, ThrowableHelper.getMessage(e), CopyDataEnum.FAILED.getIndex(), schemeDoc.getString("id"));
			updateInitStatus(CONFIG_FAIL, schemeDoc.getString("id"));
			log.error("--execute-fail--" + e.getMessage(), e);
		}
	}

	/**
	 * 执行滚动初始化
	 */
	private void execute(@NotNull RollInitObject rollInitObject, boolean hasData, DynamicObject schemeDoc) {
		long modelId = rollBudgetRequest.getModelId();
		String rollBudgetId = schemeDoc.getString("id");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// 方案关联数据集
		Long[] datasetIds;
		// 数据集以及临时实体关联关系
		Map<Long, List<String>> datasetAndTempMap = null;
		// 获取数据集与模板的关联关系
		if ("1".equals(rollInitObject.getRollType())) {
			datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
		} else {
			datasetAndTempMap = getDatasetAndTempMap(schemeDoc);
			datasetIds = datasetAndTempMap.keySet().toArray(new Long[datasetAndTempMap.size()]);
		}
		// 过滤无效的数据集
		datasetIds = filterDatasetIds(modelId, datasetIds);
		if (datasetIds == null || datasetIds.length == 0) {
			return;
		}
		// 重置日志id
		rollInitObject.setLogRecordId(0L);
		// 记录执行日志
		Long recordId = saveExecuteLog(rollInitObject, "0%", CopyDataEnum.EXECUTING.getIndex(), rollBudgetId);


		// The id returned is kept on rollInitObject and reused by every later progress write. -1
		// means the record was flagged cancelled.
		if( recordId == -1L){
			return;
		}
		//校验锁定
		Map<Long, Long> dateSetIdWithBusinessModelId = getDateSetIdWithBusinessModelId(datasetIds, modelId);

		//获取目标期间与实际期间的所有期间
			kd.epm.eb.common.model.Dimension tarPeriod = rollInitObject.getTarPeriod();
		  // The periods checked for locks are the union, by number, of the budget target periods
		  // and the actual target periods.
		  Set<String> preid = new HashSet<>(16);
		  List<Member> members1 = tarPeriod.getMembers();
			if (CollectionUtils.isNotEmpty(members1)){
				preid.addAll(members1.stream().map(x->x.getNumber()).collect(Collectors.toSet()));
			}
			kd.epm.eb.common.model.Dimension actualTarPeriod = rollInitObject.getActualTarPeriod();
			List<Member> members2 = actualTarPeriod.getMembers();
			if (CollectionUtils.isNotEmpty(members2)){
				preid.addAll(members2.stream().map(x->x.getNumber()).collect(Collectors.toSet()));
			}
			if (dateSetIdWithBusinessModelId != null  && !dateSetIdWithBusinessModelId.isEmpty()){
				for (Map.Entry<Long, Long> entry : dateSetIdWithBusinessModelId.entrySet()) {
					Long datasetId = entry.getKey();
					// Target-side members (isSrc false) give the data type, version and audit
					// trail the run will write to. Other dimensions come from the dataset's views
					// or leaves.
					Map<String, Set<String>> dimAndMem = getDimAndMem(modelCache, datasetId, modelCache.getViewGroupViewsByDataSet(datasetId), rollInitObject, false, false);
					IBgmdDataLockCache checker = BgmdDataLockService.getInstance().getDataLockCache(modelId, entry.getValue());
					// 只检测特殊的维度
					Map<String,Set<String>> checkMap = new HashMap<>(5);
					// For each lock-checked dimension, non-empty target members are used as they
					// are. An audit trail with no target members is checked against all audit
					// trail members. The period always uses the union built above instead of the
					// dataset's own set.
					for (String s : CopyConstent.CHECK_LOCK_DIM) {
						Set<String> members = dimAndMem.get(s);
						if (CollectionUtils.isNotEmpty(members) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(s)){
							checkMap.put(s,Sets.newHashSet(members));
						} else if (SysDimensionEnum.AuditTrail.getNumber().equals(s)){
							List<kd.epm.eb.common.cache.impl.Member> member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L,SysDimensionEnum.AuditTrail.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
							if(CollectionUtils.isNotEmpty(member)) {
								checkMap.put(s, member.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
							}
						} else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(s)){
							checkMap.put(s,preid);
						}
					}
					// A single locked dataset fails the whole scheme before anything is cleared or
					// copied.
					if (checker != null && checker.isDataLockScope(checkMap)){
						log.error("---memberislock--");
						String msg = ResManager.loadKDString("方案范围内数据已被锁定，不允许进行滚动初始化。", "RollBudgetService_1", "epm-eb-formplugin");
						saveExecuteLog(rollInitObject, msg, CopyDataEnum.FAILED.getIndex(), rollBudgetId);
						updateInitStatus(CONFIG_FAIL, rollBudgetId);
						return;
					}
				}
			}
		// Clearing covers every dataset once, before any copy starts. A false result would end the
		// run with no status change; an exception sets CONFIG_FAIL.
		if (hasData) {
			try {
				// 清除数据
				boolean isCancel = !cleanOlapData(rollInitObject, modelCache, datasetIds, datasetAndTempMap, rollInitObject.getRollType());
				if (isCancel) {
					return;
				}
			} catch (Exception e) {
				log.error("---cleanOlapDatafail--" + e.getMessage(), e);
				String msg = ResManager.loadResFormat("数据清除失败%1", "EbRollInitV2Plugin_12", "epm-eb-formplugin",
						ThrowableHelper.getMessage(e));
				saveExecuteLog(rollInitObject, msg, CopyDataEnum.FAILED.getIndex(), rollBudgetId);
				updateInitStatus(CONFIG_FAIL, rollBudgetId);
				return;
			}
		}
		// 计算进度
		double plan = 0.0D;
		// 每个数据集的占比
		double datasetRate = 100.0D / datasetIds.length;
		// 实际数据与预算数据各占一半
		double dataRate = datasetRate / 2.0D;
		// 获取视图与维度和成员的关联关系
		Map<String, List<Long>> viewIds = new HashMap<>(16);
		// 数据集数量
		int datasetCount = datasetIds.length;
		// Each dataset owns 100/n percent, split equally between the actual and the budget member
		// maps. With 4 datasets, one dataset is worth 25 points and each map 12.5; a skipped map
		// still adds its 12.5 so the bar keeps moving.
		for (int datasetIndex = 0; datasetIndex < datasetCount; datasetIndex++) {
			Long datasetId = datasetIds[datasetIndex];
			Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
			log.info("begin-cal-dataset. id=" + dataset.getId() + ", number = " + dataset.getNumber());
			// View ids per dimension for this dataset; getDimAndMem and queryMember read members
			// through them.
			viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
			LogStats stats = new LogStats("budget-roll-log:");
			stats.addInfo("begin-roll-dataset; number=" + dataset.getNumber());
			List<Map<String, Set<String>>> memberMaps;
			// 获取所有维度的维度和成员
			if ("1".equals(rollInitObject.getRollType())) {
				Map<String, Set<String>> memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject,
						true, false);
				Map<String, Set<String>> memberMapActual = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject,
						true, true);
				memberMaps = Lists.newArrayList(memberMapActual, memberMap);
			} else {
				// Datasets not referenced by any template are skipped whole, and plan jumps to the
				// end of this dataset's share.
				if (datasetAndTempMap == null || !datasetAndTempMap.containsKey(datasetId)) {
					stats.addInfo("roll-data-skip(datasetAndTempMap is null.) dataset=" + dataset.getNumber());
					// 计算进度
					plan = (datasetIndex + 1) * datasetRate;
					// 更新进度
					updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}

				// For template-based schemes the members come from the views or leaves of each
				// dataset that a template names, as for the other basis type.
				Map<String, Set<String>> memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject,
						true, false);
				Map<String, Set<String>> memberMapActual = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject,
						true, true);
				memberMaps = Lists.newArrayList(memberMapActual, memberMap);
			}
			for (Map<String, Set<String>> memberMap : memberMaps) {
				// 无成员
				if (memberMap.isEmpty()) {
					// Every skip below adds the map's half share, so the next map or dataset
					// starts from the right point.
					stats.addInfo("roll-data-skip(map-is-null.) dataset=" + dataset.getNumber());
					// 计算进度
					plan += dataRate;
					// 更新进度
					updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				// The budget map has no periods for init type 2. The actual map has none when the
				// start period has no earlier periods with the same prefix.
				if (memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).isEmpty()) {
					stats.addInfo("roll-data-skip(period-member-is-null.) dataset=" + dataset.getNumber());
					// 计算进度
					plan += dataRate;
					// 更新进度
					updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				if (memberMap.get(SysDimensionEnum.Version.getNumber()).isEmpty()) {
					stats.addInfo("roll-data-skip(version-member-is-null.) dataset=" + dataset.getNumber());
					// 计算进度
					plan += dataRate;
					// 更新进度
					updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				// For basis type 1, the account set is replaced with the accounts
				// DimensionServiceHelper returns for the dataset, instead of view or leaf members.
				if ("1".equals(rollInitObject.getRollType())) {
					memberMap.put(SysDimensionEnum.Account.getNumber(),
							new HashSet<>(
									DimensionServiceHelper.getAccountByDataset(modelId, datasetId)));
				}
				Set<String> orgUnits = memberMap.get(SysDimensionEnum.Entity.getNumber());
				Set<String> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
				if (orgUnits.isEmpty() || accounts.isEmpty()) {
					stats.addInfo(
							"roll-data-skip(entity or account-member-is-null.) dataset=" + dataset.getNumber());
					// 计算进度
					plan += dataRate;
					// 更新进度
					updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}

				// 组织维度需要分页
				Map<String, Set<String>> filterMap = new HashMap<>();
				// Six dimensions define the source slice. The distinct query returns the Entity
				// and Account pairs that hold data in it, so the pages below only cover members
				// that have data.
				filterMap.put("Entity", memberMap.get("Entity"));
				filterMap.put("Account", memberMap.get("Account"));
				filterMap.put("Version", memberMap.get("Version"));
				filterMap.put("AuditTrail", memberMap.get("AuditTrail"));
				filterMap.put("DataType", memberMap.get("DataType"));
				filterMap.put("BudgetPeriod", memberMap.get("BudgetPeriod"));
				List<String[]> existMembers = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(),
						ShrekOlapUtils.getCubeNumber(dataset), Lists.newArrayList("Entity", "Account"), filterMap);
				if (CollectionUtils.isEmpty(existMembers)) {
					stats.addInfo("roll-data-skip(data-is-null.) dataset=" + dataset.getNumber());
					// 计算进度
					plan += dataRate;
					// 更新进度
					updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				// Each returned row is [Entity, Account]. The two sides are collected separately,
				// so pages later combine every such entity with every such account, including
				// pairs that held no data together.
				Set<String> _entitys = new HashSet<>(existMembers.size());
				Set<String> _accounts = new HashSet<>(existMembers.size());

				for (String[] existMember : existMembers) {
					_entitys.add(existMember[0]);
					_accounts.add(existMember[1]);

				}
				memberMap.put("Entity", _entitys);
				memberMap.put("Account", _accounts);
				orgUnits = memberMap.get(SysDimensionEnum.Entity.getNumber());
				accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
				if (orgUnits.isEmpty() || accounts.isEmpty()) {
					stats.addInfo(
							"roll-data-skip(entity or account-member-is-null.) dataset=" + dataset.getNumber());
					// 计算进度
					plan += dataRate;
					// 更新进度
					updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				// Sets are split by the static page sizes: 25 entities with size 10 give pages of
				// 10, 10 and 5. The emptiness check above keeps both page counts at least one, so
				// the rates below stay finite.
				List<Set<String>> entityPages = splitList(orgUnits, ORGUNIT_MEMBERNUM);
				// 每页组织维度的进度占比
				double orgRate = dataRate / entityPages.size();
				List<Set<String>> accountPages = splitList(accounts, ACCOUNT_MEMBERNUM);
				// Each entity page times account page gets an equal slice. With dataRate 12.5, 3
				// entity pages and 3 account pages, each command adds about 1.39 points.
				double accountRate = orgRate / accountPages.size();
				OlapConnection connection = null;
				try {
					// One connection per member map. It is closed in the finally block even when a
					// command throws or the run is cancelled.
					connection = ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset);
					double tempProcess = 0.0;
					for (Set<String> _orgUnits : entityPages) {
						for (Set<String> pageAccounts : accountPages) {
							// 调用数据拷贝服务
							rollComputingData(modelCache, connection, rollInitObject, dataset, _orgUnits,
									pageAccounts, memberMap);
							// tempProcess holds the plan value at the last write and starts at the
							// plan before the first page. A write happens only once plan has moved
							// more than one point past it, which keeps cache and log writes
							// sparse.
							if (tempProcess == 0.0D) {
								tempProcess = plan;
							}
							plan += accountRate;
							if ((plan - tempProcess) > 1.0D) {
								tempProcess = plan;
								// 更新进度条
								updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
								// These periodic writes double as the cancel check. A cancelled
								// record returns -1 and the run stops with no final status.
								Long cancelFlag = saveExecuteLog(rollInitObject,
										ConvertUtils.formatDouble(plan, 2) + "%",
										CopyDataEnum.EXECUTING.getIndex(), rollBudgetId);
								if (cancelFlag == -1L) {
									stats.addInfo("user-op-cancel.");
									// 取消
									return;
								}

							}

						}

					}

				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}

			// 计算进度
			plan = (datasetIndex + 1) * datasetRate;
			// 更新进度条
			updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
			// plan was reset to the exact end of this dataset's share just before this, which
			// removes rounding from the page steps and covers skipped maps. The log write checks
			// for cancellation again.
			Long cancelFlag = saveExecuteLog(rollInitObject,
					ConvertUtils.formatDouble(plan, 2) + "%", CopyDataEnum.EXECUTING.getIndex(),
					rollBudgetId);
			if (cancelFlag == -1L) {
				stats.addInfo("user-op-cancel.");
				return;
			}
			// 日志记录
			log.info(stats.toString());
		}
		// Reached only when every dataset finished without cancellation.
		updateProgress(rollInitObject.getProgressKey(modelId), "100.0");
		// 记录数据
		saveExecuteLog(rollInitObject,
				ResManager.loadKDString("复制成功", "EbRollInitV2Plugin_16", "epm-eb-formplugin"),
				CopyDataEnum.SUCCESS.getIndex(), rollBudgetId);
		updateInitStatus(CONFIG_SUCCESS, rollBudgetId);
		log.info("滚动复制成功");

	}

	/**
	 * Builds and runs one OLAP compute command for one page of entities and accounts. Dimensions
	 * equal on both sides become filters, and those that differ go into the expression as
	 * number@member pairs. Besides those, only Entity, Account, BudgetPeriod and, when present,
	 * ChangeType are filtered.
	 */
	private void rollComputingData(@NotNull IModelCacheHelper modelCache, @NotNull OlapConnection connection,
			@NotNull RollInitObject rollInitObject, @NotNull Dataset dataset, @NotNull Set<String> orgUnits,
			@NotNull Set<String> accounts, @NotNull Map<String, Set<String>> memberMap) {
		String srcAudit = null;
		String tarAudit = null;
		Set<String> srcAuditTrials = null;
		Set<String> tarAuditTrials = null;
		// 源审计与目标审计一致时按审计过滤
		boolean hasAuditTrialFilter = false;
		// With exactly one audit trail on each side, the pair goes into the expression, so source
		// audit trail data lands on the target one even when they differ.
		if (rollInitObject.getSrcTrial().getMembers().size() == 1
                && rollInitObject.getTarTrial().getMembers().size() == 1) {
            srcAudit = rollInitObject.getSrcTrial().getMembers().get(0).getNumber();
            tarAudit = rollInitObject.getTarTrial().getMembers().get(0).getNumber();
        }else {
        	//获取源审计和目标审计的集合
        	srcAuditTrials = rollInitObject.getSrcTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
        	tarAuditTrials = rollInitObject.getTarTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
        	//判断源审计跟踪和目标审计跟踪是否一致
        	if (srcAuditTrials.containsAll(tarAuditTrials) && tarAuditTrials.containsAll(srcAuditTrials)){
        		hasAuditTrialFilter = true;
			}
		}
		// 获取原始版本和目标版本，如果一致则按版本过滤，如果不一致则将版本写入表达式
        String srcVersion = memberMap.get(SysDimensionEnum.Version.getNumber()).iterator().next();
        String tarVersion = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
        // Equal versions become a filter; different versions appear in both the source and the
        // target expression parts.
        boolean hasVersion = srcVersion.equals(tarVersion);

		// 获取原始维度成员
		List<String> srcMember = new ArrayList<>();
		// The source data type comes from memberMap, so the actual map reads the Actual data type
		// while the budget map reads the scheme's data type. The part before @ is the DataType
		// dimension number.
		srcMember.add(rollInitObject.getSrcDataType().getNumber() + '@'
				+ memberMap.get(SysDimensionEnum.DataType.getNumber()).iterator().next());
		if (srcAudit != null && tarAudit != null) {
			srcMember.add(rollInitObject.getSrcTrial().getNumber() + '@'
					+ rollInitObject.getSrcTrial().getMembers().get(0).getNumber());
		}
		if(!hasVersion){
			srcMember.add(rollInitObject.getSrcVersion().getNumber() + '@'
					+ srcVersion);
		}

		// 目标维度成员
		List<String> tarMember = new ArrayList<>();
		// The target side always starts with the target data type, so both passes write into the
		// same data type.
		tarMember.add(rollInitObject.getTarDataType().getNumber() + '@'
				+ rollInitObject.getTarDataType().getMembers().get(0).getNumber());
		if (srcAudit != null && tarAudit != null) {
			tarMember.add(rollInitObject.getTarTrial().getNumber() + '@'
					+ rollInitObject.getTarTrial().getMembers().get(0).getNumber());
		}
		if(!hasVersion){
			tarMember.add(rollInitObject.getTarVersion().getNumber() + '@'
					+ rollInitObject.getTarVersion().getMembers().get(0).getNumber());
		}

		if (srcMember.isEmpty() || tarMember.isEmpty()) {
			if (openLog) {
				log.warn("roll-computing-warring:" + JSONUtils.toString(rollInitObject));
			}
			return;
		}
		// 获取计算命令
		ComputingCommandInfo computing = new ComputingCommandInfo();
		// Entity and Account filters take only this page's members. The periods come from the
		// member map, so each pass touches only its own periods.
		computing.addFilter(SysDimensionEnum.Entity.getNumber(), orgUnits.toArray(new String[0]));
		computing.addFilter(SysDimensionEnum.Account.getNumber(), accounts.toArray(new String[0]));
		if(hasVersion){
			computing.addFilter(SysDimensionEnum.Version.getNumber(), new String[]{srcVersion});
		}
		if(hasAuditTrialFilter && srcAuditTrials != null && srcAuditTrials.size() > 0) {
			computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(),srcAuditTrials.toArray(new String[0]));
		}
		computing.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(),
				memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).toArray(new String[0]));
		//兼容金额异动
        List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
        // When the dataset has ChangeType views, the filter keeps their members except EBChanges
        // and everything under it, matched by the longnumber prefix ChangeType!EBChanges!.
        if(CollectionUtils.isNotEmpty(longs)){
            List<String> numbers = new ArrayList<>(16);
            for (Long aLong : longs) {
                List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!"))
                        .collect(Collectors.toList());
                numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
            computing.addFilter(SysDimensionEnum.ChangeType.getNumber(),numbers.toArray(new String[0]));
        }
        // Example with source data type D1, target D2, single audit trails A1 and A2, and versions
        // V1 and V2. The left side is DataType@D2,AuditTrail@A2,Version@V2, and the expression is
        // value('DataType@D1,AuditTrail@A1,Version@V1').
        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
		// 目标成员在左
		expr.setExpressLeft(StringUtils.join(tarMember, ','));
		expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
		computing.getExpressionItems().add(expr);
		// The money field is the measure being computed, and DataType is named as the main
		// dimension.
		computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
		computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
		ShrekIdCodeUtils.setTraceInfo(computing, null);
		OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelCache.getModelobj().getNumber(),
				ShrekOlapUtils.getCubeNumber(dataset), computing);
		if (openLog) {
			log.info("roll-computing-data:" + computing.toString());
		}
		// Command creation goes through a protected method so a subclass can supply another
		// OlapCommand.
		OlapCommand command = getOlapCommand(connection, computing);
		command.executeCompute();
	}

	/**
	 * 拆分参数
	 */
	private <T> List<Set<T>> splitList(Set<T> list, int L) {
		List<Set<T>> parts = new LinkedList<>();
		List<T> tmpLists = new ArrayList<>(list);
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			parts.add(new HashSet<T>(tmpLists.subList(i, Math.min(N, i + L))));
		}
		return parts;
	}

	protected void updateProgress(@NotNull String progressKey, @NotNull String progress) {
		// The progress is stored as a percentage string, for example 37.5, under the scheme's
		// progress key.
		CacheServiceHelper.put(progressKey, progress);
	}

	/**
	 * 更新方案最近一次执行状态
	 */
	private void updateInitStatus(String initStatus, String rollBudgetId) {
		// Writes the status code straight to t_eb_rollconfig with SQL, so only finitstatus changes
		// on the scheme row.
		SqlBuilder sql_update = new SqlBuilder();
		sql_update.append("update t_eb_rollconfig set finitstatus = ? where fid = ?",
				new Object[] { initStatus, IDUtils.toLong(rollBudgetId) });
		DB.execute(BgBaseConstant.epm, sql_update);

	}

	private boolean cleanOlapData(@NotNull RollInitObject rollInitObject, @NotNull IModelCacheHelper modelCache,
			@NotNull Long[] datasetIds, Map<Long, List<String>> datasetAndTempMap, @NotNull String basisType) {
		// Sets the target data type to null over the run's target range in each dataset before
		// copying. For basis type 1 the range comes from target-side members plus the earlier
		// periods. For other basis types only the period set is filled, so other dimensions are
		// looked up with no member numbers. It returns true whenever it finishes; failures surface
		// as exceptions.
		Model model = modelCache.getModelobj();
		// 获取所有维度的维度和成员
		Map<String, Set<String>> memberMap = null;
		// 应该排除的维度 "DataType"
		List<Dimension> pageDimension = getDimByArray(modelCache);
		// 获取视图与维度和成员的关联关系
		Map<String, List<Long>> viewIds = new HashMap<>(16);
		for (Long datasetId : datasetIds) {
			Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
			viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
			if ("1".equals(basisType)) {
				// 包含审计、版本、
				memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, false, false);
			} else {
				memberMap = new LinkedHashMap<>(16);
			}
			// Adding the earlier periods makes clearing cover both the budget periods and the
			// periods that actual data is copied into.
			List<String> prePeriods = rollInitObject.getActualSrcPeriod().getMembers().stream()
					.map(Member::getNumber).collect(Collectors.toList());
			memberMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> new HashSet<>())
					.addAll(prePeriods);
			if (memberMap.isEmpty()) {
				continue;
			}
			// 获取计算命令
			ComputingCommandInfo computing = new ComputingCommandInfo();
			for (Dimension dimension : pageDimension) {
				if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
					continue;
				}
				List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMembersByViews(dimension,
						viewIds.get(dimension.getNumber()), memberMap.get(dimension.getNumber()));
				// 版本区分实际还是预算
				if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
					String tarVersionNumber = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
					// 移除非目标版本外的所有版本
					members.removeIf((e) -> !e.getNumber().equals(tarVersionNumber));
				}
				computing.addFilter(dimension.getNumber(),
						members.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[0]));
			}
			List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
			if(CollectionUtils.isNotEmpty(longs)){
				List<String> numbers = new ArrayList<>(16);
				for (Long aLong : longs) {
					List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
					List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!"))
							.collect(Collectors.toList());
					numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
				}
				computing.addFilter(SysDimensionEnum.ChangeType.getNumber(),numbers.toArray(new String[0]));
			}
			FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
			// The left side is DataType@ followed by the target member number, and the expression
			// is null, which blanks those cells within the filters set above.
			expr.setExpressLeft(SysDimensionEnum.DataType.getNumber() + '@'
					+ rollInitObject.getTarDataType().getMembers().get(0).getNumber());
			expr.setExpression("null");
			computing.getExpressionItems().add(expr);
			computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
			computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
			ShrekIdCodeUtils.setTraceInfo(computing, null);
			if (openLog) {
				log.info("roll-clear-data:" + computing.toString());
			}
			OlapConnection connection = null;
			try {
				// Each dataset gets its own connection, closed in the finally block even if the
				// command fails.
				connection = ShrekOlapServiceHelper.getConnection(model, dataset);
				OlapCommand command = getOlapCommand(connection, computing);
				command.executeCompute();
			} finally {
				if (connection != null) {
					connection.close();
				}
			}

		}
		return true;

	}

	protected OlapCommand getOlapCommand(@NotNull OlapConnection connection, @NotNull CommandInfo command) {
		return new OlapCommand(connection, command);
	}

	/**
	 * Maps each dimension number of one dataset to member numbers. isSrc picks the source or
	 * target data type, version and audit trail; isActual picks the actual data type, version and
	 * periods. BudgetPeriod depends only on isActual, and AuditTrail only on isSrc. ChangeType
	 * appears only when the dataset has views for it; other dimensions get view members or leaves
	 * from queryMember.
	 */
	private Map<String, Set<String>> getDimAndMem(@NotNull IModelCacheHelper modelCache, @NotNull Long datasetId,
			Map<String, List<Long>> viewIds, @NotNull RollInitObject rollInitObject, boolean isSrc,
			boolean isActual) {
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		Map<String, Set<String>> dimMap = new LinkedHashMap<>(dimensionList.size());
		for (Dimension dimension : dimensionList) {
			String dimNumber = dimension.getNumber();
			// 原始数据类型 目标数据类型
			if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
				Set<String> tmpMembers;
				if (isSrc) {
					// 获取原始数据类型
					kd.epm.eb.common.model.Dimension srcDataType = null;
					if (isActual) {
						srcDataType = rollInitObject.getActualSrcDataType();
					} else {
						srcDataType = rollInitObject.getSrcDataType();
					}
					tmpMembers = srcDataType.getMembers().stream().map(Member::getNumber)
							.collect(Collectors.toSet());
				} else {
					// 获取目标数据类型
					kd.epm.eb.common.model.Dimension tarDataType = rollInitObject.getTarDataType();
					tmpMembers = tarDataType.getMembers().stream().map(Member::getNumber)
							.collect(Collectors.toSet());
				}
				// 获取map
				Set<String> members = dimMap.computeIfAbsent(dimNumber, f -> Sets.newHashSetWithExpectedSize(tmpMembers.size()));
				members.addAll(tmpMembers);
			} else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
				// 起始期间
				kd.epm.eb.common.model.Dimension srcPeriod;
				if (isActual) {
					srcPeriod = rollInitObject.getActualSrcPeriod();
				} else {
					srcPeriod = rollInitObject.getSrcPeriod();
				}
				// The budget periods are the start period and later ones; the actual periods are
				// the earlier ones with the same prefix.
				Set<String> list = srcPeriod.getMembers().stream().map(Member::getNumber)
						.collect(Collectors.toSet());
				dimMap.put(dimNumber, list);
			} else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
				Set<String> tmpMembers;
				if (isSrc) {
					kd.epm.eb.common.model.Dimension srcVersion = null;
					if (isActual) {
						srcVersion = rollInitObject.getActualSrcVersion();
					} else {
						srcVersion = rollInitObject.getSrcVersion();
					}
					tmpMembers = srcVersion.getMembers().stream().map(Member::getNumber)
							.collect(Collectors.toSet());
				} else {
					tmpMembers = rollInitObject.getTarVersion().getMembers().stream().map(Member::getNumber)
							.collect(Collectors.toSet());
				}
				dimMap.put(dimNumber, tmpMembers);
			} else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
				Set<String> tmpMembers;
				if (isSrc) {
					tmpMembers = rollInitObject.getSrcTrial().getMembers().stream().map(Member::getNumber)
							.collect(Collectors.toSet());
				} else {
					tmpMembers = rollInitObject.getTarTrial().getMembers().stream().map(Member::getNumber)
							.collect(Collectors.toSet());
				}
				dimMap.put(dimNumber, tmpMembers);
			}else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
			    // Without ChangeType views the dimension gets no entry, and lookups of it later
			    // return null.
			    List<Long> longs = viewIds.get(SysDimensionEnum.ChangeType.getNumber());
                if(CollectionUtils.isNotEmpty(longs)){
                    Set<String> numbers = new HashSet<>(32);
                    for (Long aLong : longs) {
                        List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!"))
                                .collect(Collectors.toList());
                        numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                    dimMap.put(dimNumber, numbers);
                }
            }
			else {
				// For Entity and Account this gives the full candidate sets that execute later
				// narrows to members holding data.
				dimMap.put(dimNumber, queryMember(modelCache, dimension, viewIds));
			}
		}
		return dimMap;
	}

	/**
	 * Returns the union of the members of every view the dataset assigns to this dimension, or the
	 * dimension's leaf members when there is no view. Only numbers are returned, so duplicates
	 * across views collapse.
	 */
	private Set<String> queryMember(@NotNull IModelCacheHelper modelCacheHelper, @NotNull Dimension dimension,
			Map<String, List<Long>> viewIds) {
		List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(16);
		if (viewIds.containsKey(dimension.getNumber())) {
			List<Long> longs = viewIds.get(dimension.getNumber());
			for (Long aLong : longs) {
				members.addAll(modelCacheHelper.getMembers(aLong, dimension.getNumber()));
			}
		} else {
			members = dimension.getLeafMembers();
		}
		return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
	}

	/**
	 * 获取清除数据所用的维度
	 */
	private List<Dimension> getDimByArray(@NotNull IModelCacheHelper modelCache) {
		// The result follows DIMARRAY order and holds whatever getDimension returns for each
		// number.
		List<Dimension> list = new ArrayList<>(EbRollInitV2Plugin.DIMARRAY.length);
		for (String s : EbRollInitV2Plugin.DIMARRAY) {
			Dimension dim = modelCache.getDimension(s);
			list.add(dim);
		}
		return list;
	}

	/**
	 * 记录执行日志
	 */
	private Long saveExecuteLog(@NotNull RollInitObject rollInitObject, String msg, String status,
			String configId) {
		// Creates this run's eb_rollinitrecord on the first call and updates it afterwards,
		// returning its id. Once an id exists, a record flagged iscancel makes the method return
		// -1 without saving, and callers treat that as a cancel request.
		DynamicObject record = null; 
		if (IDUtils.isNotNull(rollInitObject.getLogRecordId())) {
			record = BusinessDataServiceHelper.loadSingle(rollInitObject.getLogRecordId(), "eb_rollinitrecord");
			boolean isCancel = record.getBoolean("iscancel");
			if (isCancel) {
				return -1L;
			}
		} else {
			// 记录执行日志
			record = BusinessDataServiceHelper.newDynamicObject("eb_rollinitrecord");
			record.set("executor", UserUtils.getUserId());
			record.set("executedate", TimeServiceHelper.now());
			record.set("model", rollBudgetRequest.getModelId());
			record.set("inittype", rollInitObject.getIntiType());
			DynamicObjectCollection entry_trial = record.getDynamicObjectCollection("entry_trial");
			entry_trial.clear();
			// 填充审计跟踪分录
			fillTrialEntity(entry_trial);
			record.set("rollconfig", configId);
		}
		record.set("executestate", status);
		record.set("msg", msg);
		record.set("lastmodifytime", TimeServiceHelper.now());
		DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[] { record });
		// The new id is stored only after the first save, so later calls take the load branch
		// above.
		if (data != null && data.length > 0 && IDUtils.isNull(rollInitObject.getLogRecordId())) {
			rollInitObject.setLogRecordId(data[0].getLong("id"));
		}
		return rollInitObject.getLogRecordId();
	}

	private void fillTrialEntity(DynamicObjectCollection ent_trial) {
		// Fills the record's audit trail rows, with source rows marked 0 and target rows marked 1,
		// each holding a member id as a string. Members are chosen the same way
		// createRollInitObject chooses them. It throws when the model has no audit trail members
		// at all, and adds no rows when either side ends up empty.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
		// 先获取要复制的源数据：审计维度集合和目标数据：审计维度集合
		List<String> srcauditList;
		List<String> trgauditList;
		if (CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
			List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L,
                    SysDimensionEnum.AuditTrail.getNumber());
			if (CollectionUtils.isEmpty(members)) {
				throw new KDBizException(
						ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin"));
			}
			Set<Member> srcMembers = members.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
					.map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
			srcauditList = srcMembers.stream().map(x -> x.getId().toString()).collect(Collectors.toList());
			trgauditList = srcMembers.stream().map(x -> x.getId().toString()).collect(Collectors.toList());
		} else {
			List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper
					.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getSrcAuditTrailNumbers());
			List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper
					.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getTarAuditTrailNumbers());
			if (CollectionUtils.isEmpty(srcMembers) || CollectionUtils.isEmpty(tarMembers)) {
				return;
			}
			srcauditList = srcMembers.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
					.map(x -> x.getId().toString()).collect(Collectors.toList());
			trgauditList = tarMembers.stream()
					.filter(x -> x.getLevel() > 1 && x.isLeaf() && x.isEnable() && !x.isDisable())
					.map(x -> x.getId().toString()).collect(Collectors.toList());
		}
		if (srcauditList == null || srcauditList.size() == 0 || trgauditList == null
				|| trgauditList.size() == 0) {
			return;
		}
		for (String srcAuditId : srcauditList) {
			DynamicObject row = newDynamicObject(ent_trial.getDynamicObjectType());
			row.set("trial", srcAuditId);
			row.set("source", "0");
			ent_trial.add(row);
		}
		for (String tarAuditId : trgauditList) {
			DynamicObject row = newDynamicObject(ent_trial.getDynamicObjectType());
			row.set("trial", tarAuditId);
			row.set("source", "1");
			ent_trial.add(row);
		}
	}

	/**
	 * Row creation goes through a protected method so a subclass can supply the rows.
	 */
	protected DynamicObject newDynamicObject(@NotNull DynamicObjectType dt) {
		return new DynamicObject(dt);
	}

	/**
	 * 过滤有效的数据集
	 */
	private Long[] filterDatasetIds(Long modelId, Long[] datasetIds) {
		// Keeps the input ids that the SQL also returns, in input order and without duplicates. A
		// null model or null ids give an empty array.
		if (modelId == null || datasetIds == null) {
			return new Long[0];
		}
		Set<Long> filters = Sets.newLinkedHashSet();
		Set<Long> tmpSet = Sets.newLinkedHashSet();
		// Selects datasets of this model whose business model is linked, through a scenario entry,
		// to the model's application scenario numbered 002.
		String sql = "select t.fid from t_eb_dataset t  left join t_eb_businessmodel bm on t.fbizmodelid = bm.fid  left join t_eb_scenarioentry se on bm.fid = se.fid  left join t_eb_applicationscenario ascen on se.fappscenarioid = ascen.fid  where t.fmodel = ? and ascen.fmodelid = ? and ascen.fnumber = '002' ";
		try (DataSet ds = DB.queryDataSet("filterDatasetId", BgBaseConstant.epm, sql,
				new Object[] { modelId, modelId })) {
			if (ds != null) {
				for (Row row : ds) {
					tmpSet.add(row.getLong("fid"));
				}
			}
		}
		for (Long datasetId : datasetIds) {
			if (tmpSet.contains(datasetId)) {
				filters.add(datasetId);
			}
		}
		return filters.toArray(new Long[filters.size()]);
	}

	/**
	 * Maps dataset id to business model id for the given datasets, limited to business models of
	 * this model. Datasets with no match are left out of the map, and the lock check skips them.
	 */
	private Map<Long, Long> getDateSetIdWithBusinessModelId(Long[] datasetIds , Long modelId) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select t.fid,t.fbizmodelid from t_eb_dataset t \n" +
				" left join t_eb_businessmodel bm on t.fbizmodelid = bm.fid where bm.fmodelid  = ?", new Object[]{modelId});
		sqlBuilder.appendIn(" and  t.fid   ", datasetIds);
		Map<Long,Long> result = new HashMap<>(datasetIds.length);
		try (DataSet ds = DB.queryDataSet("getDateSetIdWithBusinessModelId", BgBaseConstant.epm, sqlBuilder)) {
			if (ds != null) {
				for (Row row : ds) {
					result.put(row.getLong("fid"),row.getLong("fbizmodelid"));
				}
			}
		}
		return result;
	}

	/**
	 * 获取数据集与模板的关联关系
	 */
	private Map<Long, List<String>> getDatasetAndTempMap(DynamicObject schemeDoc) {
		// Reads the templates chosen in the scheme's rolltemplate entries. With no templates it
		// returns an immutable empty map, which gives execute an empty dataset list, so the run
		// ends there.
		DynamicObjectCollection rolltemplate = schemeDoc.getDynamicObjectCollection("rolltemplate");
		List<Long> templateIds = new ArrayList<>(16);
		for (DynamicObject dynamicObject : rolltemplate) {
			long templateid = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
			templateIds.add(templateid);
		}
		if (templateIds == null || templateIds.isEmpty()) {
			return Collections.emptyMap();
		}
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", templateIds)};
		Map<Long, List<String>> map = new LinkedHashMap<>();
		// Each template row adds its data text under its dataset, in query order, so a dataset
		// used by several templates gets several entries.
		try (DataSet ds = QueryServiceHelper.queryDataSet("query-dataset-template", "eb_templateentity", "id,dataset,data", filters,
				null)) {
			if (ds != null) {
				for (Row row : ds) {
					Long datasetId = row.getLong("dataset");
					String data = row.getString("data");
					List<String> datas = map.computeIfAbsent(datasetId, f -> Lists.newLinkedList());
					datas.add(data);
				}
			}
		}
		return map;
	}
}
