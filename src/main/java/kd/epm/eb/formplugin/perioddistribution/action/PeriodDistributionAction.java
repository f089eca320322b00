/*
 * Drives a period-distribution panel whose upper grid ("entryentity") lists parent cells whose
 * values are spread over budget-period detail rows shown in a lower grid ("entryentity_detail").
 * All working state lives in a PeriodDisPageContext kept in the page cache, keyed by the process
 * id that update stores under CURRENT_PROCESS_ID. Each change handler therefore follows the same
 * path: reload the context, find the selected parent by id, recompute its leaves, redraw the
 * detail grid through showDetail, then cache the context again. buildResult turns edited parents
 * into BGCell lists after checking that leaf sums match, and updateCellValue writes such cells
 * into the parent report, scaled by unit. The colour methods highlight the selected parent's cells
 * in the report and restore the first colour recorded for every other touched cell.
 */
package kd.epm.eb.formplugin.perioddistribution.action;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisScaleAndUnitUtils;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisOpenPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.action.CommonAction;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.perioddistribution.PeriodDistributionPlugin2;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportEditHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Action object for the period-distribution form plugin; it reads and writes the form model and
 * the page cache through the plugin passed to the constructor.
 */
public class PeriodDistributionAction extends CommonAction {

    /**
     * Remembers only the helper for the first model id requested; helpers for any other model id
     * are fetched on each call and never stored here.
     */
    private IModelCacheHelper modelCacheHelper;

    public PeriodDistributionAction(PeriodDistributionPlugin2 plugin) {
        super(plugin);
    }

    /**
     * 获取模型数据缓存对象
     * @param modelIdLong 模型ID
     * @return 模型数据缓存对象
     */
    public IModelCacheHelper getModelCacheHelper(Long modelIdLong) {
        // First call caches the helper; later calls reuse it only when its model id equals the
        // requested one, otherwise a helper is fetched from ModelCacheContext without replacing
        // the stored one.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            return modelCacheHelper;
        } else if (modelCacheHelper.getModelobj().getId().equals(modelIdLong)) {
            // 是否同一个模型身份
            return modelCacheHelper;
        }
        return ModelCacheContext.getOrCreate(modelIdLong);
    }

    /**
     * 构建期间分布页面上下文
     * @param periodDisOpenPojo 打开信息
     * @return 页面信息上下文
     */
    public PeriodDisPageContext buildPeriodDisPageContext(PeriodDisOpenPojo periodDisOpenPojo) {

        // A context is already present when the panel is reopened with an existing one, as
        // clickBtnfloat does; then the other fields of the open pojo are not copied and earlier
        // edits are kept.
        PeriodDisPageContext periodDisPageContext = periodDisOpenPojo.getPeriodDisPageContext();

        if (periodDisPageContext == null) {
            // 首次打开，构建页面上下文
            periodDisPageContext = new PeriodDisPageContext();
            periodDisPageContext.setProcessIdLong(periodDisOpenPojo.getProcessIdLong());
            periodDisPageContext.setModelIdLong(periodDisOpenPojo.getModelIdLong());
            periodDisPageContext.setUnitInteger(periodDisOpenPojo.getUnitInteger());
            periodDisPageContext.setMetricScaleUnitPojoMap(periodDisOpenPojo.getMetricScaleUnitPojoMap());
            periodDisPageContext.setPeriodDisNotLeafPojoList(periodDisOpenPojo.getPeriodDisNotLeafPojoList());
            periodDisPageContext.setMessageString(periodDisOpenPojo.getMessageString());
        }

        // The title label's metadata is rebuilt on every call so its hover tooltip shows the
        // message of the current context.
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("titlelabel");
        labelAp.setName(new LocaleString(ResManager.loadKDString("期间分布","PeriodDistributionCommandParent2_12",
                "epm-eb-formplugin", new Object[0])));
        Tips tips = new Tips();
        tips.setTriggerType("hover");

        String messageString = periodDisPageContext.getMessageString();

        if (StringUtils.isNotBlank(messageString)) {
            // Messages over 100 characters keep their first 100 characters, then "...", a blank
            // line and a hint; the full text is shown by clickTitlelabel when the title is
            // clicked.
            if (messageString.length() > 100){
                String readMoreString = ResManager.loadKDString("点击图标以查看更多。","PeriodDistributionCommandParent2_19",
                        "epm-eb-formplugin", new Object[0]);
                messageString = messageString.substring(0,100) + "...\n\n" + readMoreString;
            }
            tips.setContent(new LocaleString(messageString));
        } else {
            tips.setContent(new LocaleString(ResManager.loadKDString("无被过滤的单元格。",
                    "PeriodDistributionCommandParent2_18", "epm-eb-formplugin", new Object[0])));
        }

        labelAp.setCtlTips(tips);

        getView().updateControlMetadata(labelAp.getKey(),labelAp.createControl());

        // Normalises every parent and leaf: missing ids are generated so grid rows can later be
        // matched to pojos by id, and missing values become zero so the later compareTo, multiply
        // and divide calls get a number.
        for (PeriodDisNotLeafPojo periodDisNotLeafPojo : periodDisPageContext.getPeriodDisNotLeafPojoList()) {

            if (periodDisNotLeafPojo.getIdLong() == null) {
                periodDisNotLeafPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
            }
            if (periodDisNotLeafPojo.getValueBigDecimal() == null) {
                periodDisNotLeafPojo.setValueBigDecimal(BigDecimal.ZERO);
            }

            for (PeriodDisLeafPojo periodDisLeafPojo : periodDisNotLeafPojo.getPeriodDisLeafPojoList()) {
                if (periodDisLeafPojo.getIdLong() == null) {
                    periodDisLeafPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                }
                if (periodDisLeafPojo.getOriginValueBigDecimal() == null) {
                    periodDisLeafPojo.setOriginValueBigDecimal(BigDecimal.ZERO);
                }
                // Only a leaf without a value yet takes its original value, so a reused context
                // keeps its unsaved leaf edits.
                if (periodDisLeafPojo.getValueBigDecimal() == null) {
                    periodDisLeafPojo.setValueBigDecimal(
                            periodDisLeafPojo.getOriginValueBigDecimal()
                    );
                }
            }
        }

        return periodDisPageContext;
    }

    /**
     * 填入数据，修改对应父行的单元格值，对明细数据按父行均摊
     * @param changeData 填入数据改变事件信息
     */
    public void fillinthedata(ChangeData changeData) {

        // Runs when a parent row's value is edited; the new value replaces the parent value and
        // its leaves are recomputed according to the row's distribution type.
        BigDecimal newValueBigDecimal = (BigDecimal) changeData.getNewValue();

        Integer rowIndexInteger = changeData.getRowIndex();
        DynamicObject rowDynamicObject = getModel()
                .getEntryRowEntity("entryentity", rowIndexInteger);
        // The hidden "id" column links the grid row to its pojo in the context.
        Long idLong = rowDynamicObject.getLong("id");

        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(
                getPageCache(), getProcessIdString());

        // Becoming the selected parent means the detail edits handled by fillinthedataDetail and
        // rate will apply to this row.
        periodDisPageContext.setSelectedIdLong(idLong);

        PeriodDisNotLeafPojo periodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(idLong)
        );

        periodDisNotLeafPojo.setValueBigDecimal(newValueBigDecimal);

        PeriodDisTypeEnum periodDisTypeEnum = periodDisNotLeafPojo.getPeriodDisTypeEnum();

        // A null type counts as average. In the rate branch each leaf becomes parent value times
        // leaf rate, rounded HALF_DOWN to the row's scale, e.g. 100 with rates 0.3333, 0.3333,
        // 0.3334 at scale 2 gives 33.33, 33.33, 33.34; the rounded leaves are not rebalanced here,
        // and buildResult later compares their sum with the parent.
        if (periodDisTypeEnum == null || PeriodDisTypeEnum.average == periodDisTypeEnum) {
            setFinalAverageValue(periodDisNotLeafPojo);
        } else {
            // 按比例均摊
            int scaleInteger = PeriodDisScaleAndUnitUtils.getScaleInteger(periodDisPageContext, periodDisNotLeafPojo);
            for (PeriodDisLeafPojo periodDisLeafPojo : periodDisNotLeafPojo.getPeriodDisLeafPojoList()) {
                periodDisLeafPojo.setValueBigDecimal(
                        periodDisNotLeafPojo.getValueBigDecimal()
                                .multiply(periodDisLeafPojo.getRateBigDecimal())
                                .setScale(scaleInteger, RoundingMode.HALF_DOWN)
                );
            }
        }

        IModelCacheHelper modelCacheHelper = getModelCacheHelper(periodDisPageContext.getModelIdLong());

        showDetail(modelCacheHelper, periodDisNotLeafPojo);

        // Later handlers reload the context from the page cache, so the changes made above are
        // kept only once it is stored again.
        PeriodDisUtils.cachePeriodDisPageContext(getPageCache(), periodDisPageContext);

    }

    /**
     * 修改分布类型
     * @param changeData 变更事件信息
     */
    public void distributiontype(ChangeData changeData) {
        String newPeriodDisTypeString = (String) changeData.getNewValue();
        String oldPeriodDisTypeString = (String) changeData.getOldValue();
        // An unchanged type returns early, so the leaves are not reset.
        if (newPeriodDisTypeString.equals(oldPeriodDisTypeString)) {
            // 分布规则不变，结束
            return;
        }
        Integer rowIndexInteger = changeData.getRowIndex();
        DynamicObject rowDynamicObject = getModel()
                .getEntryRowEntity("entryentity", rowIndexInteger);
        Long idLong = rowDynamicObject.getLong("id");

        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(
                getPageCache(), getProcessIdString());

        periodDisPageContext.setSelectedIdLong(idLong);

        PeriodDisNotLeafPojo periodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(idLong)
        );

        // The grid stores the type as its value string, which is turned back into the enum here.
        PeriodDisTypeEnum periodDisTypeEnum = PeriodDisTypeEnum.getByValueString(newPeriodDisTypeString);

        periodDisNotLeafPojo.setPeriodDisTypeEnum(periodDisTypeEnum);

        if (PeriodDisTypeEnum.average == periodDisTypeEnum) {
            setFinalAverageValue(periodDisNotLeafPojo);
        } else {
            // 不是平均分布时，给第一个明细行赋初值，值为组合行填入的数据，比例为1；其余初始为0
            List<PeriodDisLeafPojo> periodDisLeafPojoList = periodDisNotLeafPojo.getPeriodDisLeafPojoList();
            // For example three leaves under a parent of 90 become 90, 0, 0 with rates 1, 0, 0, so
            // the leaf sum still equals the parent value.
            int sizeInt = periodDisLeafPojoList.size();
            for (int i = 0; i < sizeInt; i++) {
                PeriodDisLeafPojo periodDisLeafPojo = periodDisLeafPojoList.get(i);
                if (i == 0) {
                    periodDisLeafPojo.setValueBigDecimal(periodDisNotLeafPojo.getValueBigDecimal());
                    periodDisLeafPojo.setRateBigDecimal(BigDecimal.ONE);
                } else {
                    periodDisLeafPojo.setValueBigDecimal(BigDecimal.ZERO);
                    periodDisLeafPojo.setRateBigDecimal(BigDecimal.ZERO);
                }
            }
        }

        IModelCacheHelper modelCacheHelper = getModelCacheHelper(periodDisPageContext.getModelIdLong());

        showDetail(modelCacheHelper, periodDisNotLeafPojo);

        PeriodDisUtils.cachePeriodDisPageContext(getPageCache(), periodDisPageContext);
    }

    /**
     * 明细行填入数据，同步修改明细比例
     * @param changeData 变更事件信息
     */
    public void fillinthedataDetail(ChangeData changeData) {
        // Runs when a detail value is edited; the parent keeps its value and only this leaf's
        // value and rate change, so the sum may differ from the parent until other leaves are
        // adjusted.
        BigDecimal newValueBigDecimal = (BigDecimal) changeData.getNewValue();
        DynamicObject rowDynamicObject = getModel().getEntryRowEntity(
                "entryentity_detail",
                changeData.getRowIndex()
        );

        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(
                getPageCache(), getProcessIdString());
        // The parent is found through selectedIdLong, which update, entryentityEntryRowClick and
        // the parent-row handlers set.
        PeriodDisNotLeafPojo periodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(periodDisPageContext.getSelectedIdLong())
        );
        //分布类型设为按比例。
        periodDisNotLeafPojo.setPeriodDisTypeEnum(PeriodDisTypeEnum.rate);

        // The detail row's hidden "id_detail" column holds the leaf id written by showDetail.
        long detailIdLong = rowDynamicObject.getLong("id_detail");
        PeriodDisLeafPojo periodDisLeafPojo = LambdaUtils.getTarget(
                periodDisNotLeafPojo.getPeriodDisLeafPojoList(),
                item -> item.getIdLong().equals(detailIdLong));
        periodDisLeafPojo.setValueBigDecimal(newValueBigDecimal);

        //重新设置明细value 比例
        BigDecimal valueBigDecimal = periodDisNotLeafPojo.getValueBigDecimal();

        // The rate is leaf value divided by parent value to four decimals, HALF_DOWN, e.g. 50 of
        // 200 gives 0.2500; for a null or zero parent value the old rate is kept.
        if (valueBigDecimal != null
                && valueBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
            periodDisLeafPojo.setRateBigDecimal(
                    newValueBigDecimal.divide(valueBigDecimal, 4, RoundingMode.HALF_DOWN)
            );
        }

        IModelCacheHelper modelCacheHelper = getModelCacheHelper(periodDisPageContext.getModelIdLong());

        showDetail(modelCacheHelper, periodDisNotLeafPojo);

        PeriodDisUtils.cachePeriodDisPageContext(getPageCache(), periodDisPageContext);
    }


    /**
     * 按比例填入数据，按比例修改值
     * @param changeData 变更事件信息
     */
    public void rate(ChangeData changeData) {

        // Runs when a detail rate is edited; the leaf value becomes parent value times the new
        // rate with no rounding to the row scale, e.g. 100 times 0.25 gives 25.00.
        BigDecimal newValueBigDecimal = (BigDecimal) changeData.getNewValue();

        DynamicObject rowDynamicObject = getModel().getEntryRowEntity(
                "entryentity_detail",
                changeData.getRowIndex()
        );

        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(
                getPageCache(), getProcessIdString());
        PeriodDisNotLeafPojo periodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(periodDisPageContext.getSelectedIdLong())
        );

        // Any manual detail edit switches the parent to rate distribution, so showDetail leaves
        // the value and rate cells editable.
        periodDisNotLeafPojo.setPeriodDisTypeEnum(PeriodDisTypeEnum.rate);

        long detailIdLong = rowDynamicObject.getLong("id_detail");
        PeriodDisLeafPojo periodDisLeafPojo = LambdaUtils.getTarget(
                periodDisNotLeafPojo.getPeriodDisLeafPojoList(),
                item -> item.getIdLong().equals(detailIdLong));
        periodDisLeafPojo.setRateBigDecimal(newValueBigDecimal);
        periodDisLeafPojo.setValueBigDecimal(
                periodDisNotLeafPojo.getValueBigDecimal().multiply(newValueBigDecimal)
        );

        IModelCacheHelper modelCacheHelper = getModelCacheHelper(periodDisPageContext.getModelIdLong());

        showDetail(modelCacheHelper, periodDisNotLeafPojo);

        PeriodDisUtils.cachePeriodDisPageContext(getPageCache(), periodDisPageContext);

    }

    /**
     * 平均分布
     * @param periodDisNotLeafPojo 父行数据
     */
    public void setFinalAverageValue(PeriodDisNotLeafPojo periodDisNotLeafPojo) {

        // The leaf list must hold at least one entry, because the size is used as a divisor and as
        // the last index, and the parent value must be non-null; buildPeriodDisPageContext
        // guarantees the latter by replacing null with zero.
        List<PeriodDisLeafPojo> periodDisLeafPojoList = periodDisNotLeafPojo.getPeriodDisLeafPojoList();
        // With a zero parent value only the rates are spread evenly; every leaf value is set to
        // zero.
        boolean zeroBoolean = periodDisNotLeafPojo.getValueBigDecimal().compareTo(BigDecimal.ZERO) == 0;
        // 前n-1个明细取均值和均摊比例，末尾明细取差额，以消除均摊产生的尾差
        // 数据行数
        int periodDisLeafPojoListSizeInt = periodDisLeafPojoList.size();

        // 数据行数BigDecimal
        BigDecimal periodDisLeafPojoListSizeBigDecimal = Convert.toBigDecimal(periodDisLeafPojoListSizeInt);
        // 数据行数减一
        int periodDisLeafPojoListSizeSubtractOneInt = periodDisLeafPojoListSizeInt - 1;
        // 数据行数减一BigDecimal
        BigDecimal periodDisLeafPojoListSizeSubtractOneBigDecimal = Convert.toBigDecimal(periodDisLeafPojoListSizeSubtractOneInt);

        // Both the shared rate and the shared value are rounded to four decimals HALF_DOWN, which
        // is why the last leaf takes the remainder instead.
        BigDecimal rateBigDecimal = BigDecimal.ONE.divide(periodDisLeafPojoListSizeBigDecimal,4,RoundingMode.HALF_DOWN);
        BigDecimal leafValueBigDecimal = BigDecimal.ZERO;

        if(!zeroBoolean){
            leafValueBigDecimal = periodDisNotLeafPojo.getValueBigDecimal().divide(periodDisLeafPojoListSizeBigDecimal,4,RoundingMode.HALF_DOWN);
        }

        // Worked example with 100 over three leaves: the first two get rate 0.3333 and value
        // 33.3333.
        for (int i = 0; i < periodDisLeafPojoListSizeSubtractOneInt; i++) {
            PeriodDisLeafPojo periodDisLeafPojo = periodDisLeafPojoList.get(i);

            periodDisLeafPojo.setRateBigDecimal(rateBigDecimal);
            periodDisLeafPojo.setValueBigDecimal(leafValueBigDecimal);
        }

        // The last leaf then gets rate 1 − 0.6666 = 0.3334 and value 100 − 66.6666 = 33.3334, so
        // values sum exactly to the parent and rates to 1.
        PeriodDisLeafPojo lastPeriodDisLeafPojo = periodDisLeafPojoList.get(periodDisLeafPojoListSizeSubtractOneInt);
        lastPeriodDisLeafPojo.setRateBigDecimal(BigDecimal.ONE.subtract(rateBigDecimal.multiply(periodDisLeafPojoListSizeSubtractOneBigDecimal)));

        if(zeroBoolean){
            lastPeriodDisLeafPojo.setValueBigDecimal(BigDecimal.ZERO);
        }else{
            lastPeriodDisLeafPojo.setValueBigDecimal(periodDisNotLeafPojo.getValueBigDecimal().subtract(leafValueBigDecimal.multiply(periodDisLeafPojoListSizeSubtractOneBigDecimal)));
        }

    }

    /**
     * 展示明细行数据
     * @param modelCacheHelper 模型数据缓存对象
     * @param periodDisNotLeafPojo 父行数据
     */
    public void showDetail(IModelCacheHelper modelCacheHelper, PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        // Marking the parent edited is what makes buildResult include it in the result.
        periodDisNotLeafPojo.setEditedBoolean(true);

        List<PeriodDisLeafPojo> periodDisLeafPojoList = periodDisNotLeafPojo.getPeriodDisLeafPojoList();
        PeriodDisTypeEnum periodDisTypeEnum = periodDisNotLeafPojo.getPeriodDisTypeEnum();

        // The detail grid is cleared and refilled inside the model's init block, then updateView
        // sends the rebuilt rows to the client.
        getModel().beginInit();
        getModel().deleteEntryData("entryentity_detail");
        // 批量新增明细行
        int[] entryentitydetailIndexIntArray = getModel().batchCreateNewEntryRow(
                "entryentity_detail", periodDisLeafPojoList.size());
        for (int i = 0; i < entryentitydetailIndexIntArray.length; i++) {
            DynamicObject rowDynamicObject = getModel().getEntryRowEntity(
                    "entryentity_detail", entryentitydetailIndexIntArray[i]);
            PeriodDisLeafPojo periodDisLeafPojo = periodDisLeafPojoList.get(i);
            rowDynamicObject.set("id_detail", periodDisLeafPojo.getIdLong());
            // The budget-period member is looked up by its number in the budget-period dimension
            // so that the grid shows the member name instead of its number.
            Member budgetPeriodMember = modelCacheHelper.getMember(
                    // 维度编号
                    SysDimensionEnum.BudgetPeriod.getNumber(),
                    0L,
                    // 成员编号
                    periodDisLeafPojo.getBudgetPeriodMemberPojo().getMemberNumberString()
            );

            rowDynamicObject.set("budgetperiod_detail", budgetPeriodMember.getName());
            rowDynamicObject.set("originvalue", periodDisLeafPojo.getOriginValueBigDecimal());
            rowDynamicObject.set("fillinthedata_detail", periodDisLeafPojo.getValueBigDecimal());
            rowDynamicObject.set("rate", periodDisLeafPojo.getRateBigDecimal());

            // For average (or unset) distribution the value and rate cells of each detail row are
            // locked, since they are derived from the parent value.
            if (periodDisTypeEnum == null || PeriodDisTypeEnum.average == periodDisTypeEnum) {
                // 平均分布，禁止修改值、比例
                getView().setEnable(Boolean.FALSE, i, "fillinthedata_detail");
                getView().setEnable(Boolean.FALSE, i, "rate");

            }
        }

        getModel().endInit();
        getView().updateView("entryentity_detail");
    }

    /**
     * 根据期间分布，构建结果
     * @return 回传结果
     */
    public List<BGCell> buildResult() {
        // The context is fetched by the current process id and passed to
        // PeriodDistributionHelper.resetValue before any row is read.
        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(getPageCache(), getProcessIdString());
        List<BGCell> cellList = new ArrayList<>(16);
        PeriodDistributionHelper.resetValue(periodDisPageContext);
        for (PeriodDisNotLeafPojo periodDisNotLeafPojo : periodDisPageContext.getPeriodDisNotLeafPojoList()) {

            // Parents never shown in the detail grid produce no cells at all.
            if (!Boolean.TRUE.equals(periodDisNotLeafPojo.getEditedBoolean())) {
                // 未修改，跳过
                continue;
            }

            // Null leaf values are skipped in the sum; compareTo ignores scale, so 100.00 and 100
            // count as equal.
            BigDecimal totalBigDecimal = periodDisNotLeafPojo.getPeriodDisLeafPojoList().stream()
                    .map(item -> item.getValueBigDecimal())
                    .filter(item -> item != null)
                    .reduce(
                            BigDecimal::add
                    ).orElse(BigDecimal.ZERO);

            // Example: a parent of 100 with leaves 40 and 50 stops the whole build with sum 90 and
            // required 100; a null parent value skips this check.
            if (periodDisNotLeafPojo.getValueBigDecimal() != null
                    && totalBigDecimal.compareTo(periodDisNotLeafPojo.getValueBigDecimal()) != 0) {
                // 值不为空，但与明细数据之和不相等，抛出错误
                String totalBigDecimalString = totalBigDecimal.stripTrailingZeros().toPlainString();
                String valueBigDecimalString = periodDisNotLeafPojo.getValueBigDecimal().toPlainString();
                throw new KDBizException(ResManager.loadResFormat("结果值之和为%1 ，必须为%2，请检查。",
                        "PeriodDistributionAction_3",
                        "epm-eb-formplugin", new Object[]{totalBigDecimalString, valueBigDecimalString}));
            }

            // 构建父行结果
            BGCell notLeafBgCell = new BGCell();
            // The parent cell carries the parent's own member map, including its own budget-period
            // member.
            cellList.add(notLeafBgCell);

            notLeafBgCell.setValue(periodDisNotLeafPojo.getValueBigDecimal());
            notLeafBgCell.setMemberMap(periodDisNotLeafPojo.getDimensionMemberNumberStringMap());

            // 构建子行结果
            for (PeriodDisLeafPojo periodDisLeafPojo : periodDisNotLeafPojo.getPeriodDisLeafPojoList()) {
                // A negative leaf rate aborts the build and names all cell locations of the
                // parent; cells already added are discarded with the exception.
                if (periodDisLeafPojo.getRateBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("%1明细数据比例值存在负数，请检查。",
                            "PeriodDistributionAction_1", "epm-eb-formplugin", new Object[]{
                            String.join(",", periodDisNotLeafPojo.getPointStringList())}));
                }
                BGCell leafBgCell = new BGCell();
                cellList.add(leafBgCell);
                leafBgCell.setValue(periodDisLeafPojo.getValueBigDecimal());
                // The parent's map is copied so that replacing the budget-period member for this
                // leaf does not change the parent cell's map.
                Map<String, String> leafMemberMap = new HashMap<>(
                        periodDisNotLeafPojo.getDimensionMemberNumberStringMap()
                );
                leafMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),
                        periodDisLeafPojo.getBudgetPeriodMemberPojo().getMemberNumberString());
                leafBgCell.setMemberMap(leafMemberMap);
            }
        }
        return cellList;
    }

    /**
     * 设置标签标题
     * @param periodDisNotLeafPojo 展示标题
     */
    public void setLabelTitle(PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        Label label = (Label) getView().getControl("labelap");
        label.setText(periodDisNotLeafPojo.getTitleString());
    }

    /**
     * 获取流程编号
     * @return 流程编号
     */
    public String getProcessIdString() {
        // Reads the process id that update stores; it is the key for loading the context from the
        // page cache.
        return CacheUtils.get(getPageCache(), "CURRENT_PROCESS_ID");
    }

    /**
     * 将期间分布数据展示到页面上
     * @param periodDisPageContext 页面传递的上下文信息
     */
    public void update(PeriodDisPageContext periodDisPageContext) {
        // Fills the parent grid from the context, selects one row, shows its details and then
        // records the context and process id in the page cache.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(periodDisPageContext.getModelIdLong());

        List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList = periodDisPageContext.getPeriodDisNotLeafPojoList();
        getModel().beginInit();
        getModel().deleteEntryData("entryentity");
        // 批量新增数据行
        int[] entryentityIndexIntArray = getModel().batchCreateNewEntryRow(
                "entryentity", periodDisNotLeafPojoList.size());
        for (int i = 0; i < entryentityIndexIntArray.length; i++) {
            PeriodDisNotLeafPojo periodDisNotLeafPojo = periodDisNotLeafPojoList.get(i);
            DynamicObject rowDynamicObject = getModel().getEntryRowEntity(
                    "entryentity", entryentityIndexIntArray[i]);
            rowDynamicObject.set("id", periodDisNotLeafPojo.getIdLong());
            // Cell locations are stored as the pojo's point strings joined by commas.
            rowDynamicObject.set("celllocation",
                    String.join(",", periodDisNotLeafPojo.getPointStringList()));

            // The title is computed and kept on the pojo so setLabelTitle can show it later
            // without recomputing.
            periodDisNotLeafPojo.setTitleString(PeriodDisUtils.getDimensioninformationString(
                    modelCacheHelper, periodDisNotLeafPojo));
            rowDynamicObject.set("dimensioninformation",
                    periodDisNotLeafPojo.getTitleString());
            MemberPojo budgetPeriodMemberPojo = periodDisNotLeafPojo.getBudgetPeriodMemberPojo();
            Member budgetPeriodMember = modelCacheHelper.getMember(
                    // 维度编号
                    SysDimensionEnum.BudgetPeriod.getNumber(),
                    0L,
                    // 成员编号
                    budgetPeriodMemberPojo.getMemberNumberString()
            );
            rowDynamicObject.set("budgetperiod", budgetPeriodMember.getName());
            rowDynamicObject.set("fillinthedata",
                    periodDisNotLeafPojo.getValueBigDecimal());
            PeriodDisTypeEnum periodDisTypeEnum = periodDisNotLeafPojo.getPeriodDisTypeEnum();
            // A missing type defaults to average and is written back to the pojo, so handlers that
            // read the type later see the same value as the grid.
            if (periodDisTypeEnum == null) {
                periodDisTypeEnum = PeriodDisTypeEnum.average;
                periodDisNotLeafPojo.setPeriodDisTypeEnum(periodDisTypeEnum);
            }
            rowDynamicObject.set("distributiontype", periodDisTypeEnum);

            // 设置单位列
            DataUnitEnum dataUnitEnum = DataUnitEnum.getEnumByIndex(
                    PeriodDisScaleAndUnitUtils.getCurrentUnitInt(
                            periodDisPageContext.getMetricScaleUnitPojoMap(),
                            periodDisPageContext.getUnitInteger(),
                            periodDisNotLeafPojo
                    )
            );
            String unitString = null;
            // The unit column stays empty for yuan or for a unit index that maps to no enum value.
            if (dataUnitEnum != null && DataUnitEnum.YUAN != dataUnitEnum) {
                unitString = dataUnitEnum.getName();
            }
            rowDynamicObject.set("unit", unitString);

            // 设置小数位列
            rowDynamicObject.set("scale",
                    PeriodDisScaleAndUnitUtils.getScaleInteger(periodDisPageContext, periodDisNotLeafPojo));

            // Average rows are recomputed from the current parent value so rates and values in the
            // context match what the grid shows.
            if (PeriodDisTypeEnum.average == periodDisTypeEnum) {
                // 是平均分布时，需要重新设置比例
                setFinalAverageValue(periodDisNotLeafPojo);
            }

        }

        getModel().endInit();
        getView().updateView("entryentity");

        // The index returned by PeriodDisUtils.getRowIndexInt must lie inside the parent list;
        // that row becomes the selected one.
        int rowIndexInt = PeriodDisUtils.getRowIndexInt(periodDisPageContext);
        PeriodDisNotLeafPojo selectedPeriodDisNotLeafPojo = periodDisNotLeafPojoList.get(rowIndexInt);
        periodDisPageContext.setSelectedIdLong(selectedPeriodDisNotLeafPojo.getIdLong());
        setLabelTitle(selectedPeriodDisNotLeafPojo);
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        // 选中当前行
        entryGrid.selectRows(rowIndexInt);
        // 展示明细行
        showDetail(modelCacheHelper, selectedPeriodDisNotLeafPojo);

        // The process id has to be stored here, because every later handler loads the context
        // through getProcessIdString.
        CacheUtils.put(getPageCache(), "CURRENT_PROCESS_ID", periodDisPageContext.getProcessIdLong());
        // click_sign is cleared on each update; closePanel writes the key of the button that
        // closed the panel into it.
        CacheUtils.remove(getPageCache(), "click_sign");
        PeriodDisUtils.addProcessIdSign(getPageCache(), periodDisPageContext.getProcessIdLong());
        PeriodDisUtils.cachePeriodDisPageContext(getPageCache(), periodDisPageContext);

    }

    /**
     * 关闭面板，父级页面主动触发保存
     * @param controlKeyString 点击按钮标识
     */
    public void closePanel(String controlKeyString) {

        // clearColor must run before the process id is removed, since it loads the context through
        // that id to restore the cell colours.
        clearColor();
        String processIdString = CacheUtils.getAndRemove(getPageCache(), "CURRENT_PROCESS_ID");

        PeriodDisUtils.removeProcessIdSign(getPageCache(), processIdString);
        PeriodDisUtils.removePeriodDisPageContext(getPageCache(), processIdString);

        CacheUtils.put(getPageCache(), "click_sign", controlKeyString);
        // The panel lives in the parent view, so it is hidden there and the parent view's pending
        // actions are sent to the client.
        getView().getParentView().setVisible(Boolean.FALSE, "perioddistributionpanel");
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * 父行点击事件
     * @param rowIndexInteger 行标识
     * @param entryGrid 分录表格
     */
    public void entryentityEntryRowClick(Integer rowIndexInteger, EntryGrid entryGrid) {

        // Runs when a parent row is clicked; switching away from the selected parent is refused
        // while its leaves do not add up to its value.
        DynamicObject rowDynamicObject = getModel()
                .getEntryRowEntity("entryentity", rowIndexInteger);
        Long idLong = rowDynamicObject.getLong("id");

        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(
                getPageCache(), getProcessIdString());

        Long selectedIdLong = periodDisPageContext.getSelectedIdLong();


        // Clicking the row that is already selected changes nothing.
        if (idLong.equals(selectedIdLong)) {
            // 选择的就是被选择的，结束
            return;
        }

        PeriodDisNotLeafPojo beforePeriodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(selectedIdLong)
        );

        // The sum is checked the same way buildResult does, so a mismatch is reported before the
        // detail grid is redrawn for another parent.
        BigDecimal totalBigDecimal = beforePeriodDisNotLeafPojo.getPeriodDisLeafPojoList().stream()
                .map(item -> item.getValueBigDecimal())
                .filter(item -> item != null)
                .reduce(
                        BigDecimal::add
                ).orElse(BigDecimal.ZERO);

        if (beforePeriodDisNotLeafPojo.getValueBigDecimal() != null
                && totalBigDecimal.compareTo(beforePeriodDisNotLeafPojo.getValueBigDecimal()) != 0) {
            // 值不为空，但与明细数据之和不相等，提示错误并保持原选中行
            String totalBigDecimalString = totalBigDecimal.stripTrailingZeros().toPlainString();
            String valueBigDecimalString = beforePeriodDisNotLeafPojo.getValueBigDecimal().toPlainString();
            // Reselecting the previous row keeps the grid selection in line with the detail rows
            // still on screen.
            selectRows(entryGrid, periodDisPageContext);
            getView().showErrorNotification(ResManager.loadResFormat("结果值之和为%1 ，必须为%2，请检查。",
                    "PeriodDistributionAction_3",
                    "epm-eb-formplugin", new Object[]{totalBigDecimalString, valueBigDecimalString}));
            return;
        }

        PeriodDisNotLeafPojo periodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(idLong)
        );

        // Only after the check passes does the selection move to the clicked parent.
        periodDisPageContext.setSelectedIdLong(periodDisNotLeafPojo.getIdLong());

        IModelCacheHelper modelCacheHelper = getModelCacheHelper(periodDisPageContext.getModelIdLong());

        showDetail(modelCacheHelper, periodDisNotLeafPojo);

        // 展示父级标题
        setLabelTitle(periodDisNotLeafPojo);

        periodDisNotLeafPojo.setEditedBoolean(true);

        PeriodDisUtils.cachePeriodDisPageContext(getPageCache(), periodDisPageContext);

        // 获取所有范围
        List<ECell> cellList = periodDisNotLeafPojo.getPointStringList().stream()
                .map(item -> {
                    Point parse = Point.parse(item);
                    return new ECell(parse.y, parse.x);
                })
                .collect(Collectors.toList());

        ReportEditHelper reportEditHelper = new ReportEditHelper(getView());
        reportEditHelper.getRangeStyle(cellList);

        // The style request goes to the report in the parent view, so that view's actions are
        // sent.
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * 选中行
     * @param entryGrid 分录表格
     * @param periodDisPageContext 页面传递的上下文信息
     */
    public void selectRows(EntryGrid entryGrid, PeriodDisPageContext periodDisPageContext) {
        // No selection, either null or zero, means nothing to select.
        if (ObjUtils.nullOrZero(periodDisPageContext.getSelectedIdLong())) {
            return;
        }

        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // The row is found by comparing the selected id with each row's "id"; if no row matches,
        // the grid selection is left as it is.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(
                dynamicObjectCollection,
                item -> periodDisPageContext.getSelectedIdLong().equals(item.getLong("id"))
        );
        if (targetIndexInteger == null) {
            return;
        }
        entryGrid.selectRows(targetIndexInteger);

    }

    /**
     * 设置期间分布面板宽度
     * @param widthString 宽度
     */
    public void setPerioddistributionpanelWidth(String widthString) {


        // 父页面
        IFormView parentView = getView().getParentView();

        // Grow and shrink are set to zero so the flex panel keeps the given width instead of
        // stretching or shrinking in its column layout.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("perioddistributionpanel");
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        flexPanelAp.setDirection("column");
        flexPanelAp.setWrap(false);

        flexPanelAp.setWidth(new LocaleString(widthString));
        // The metadata update applies to the parent view, so its actions have to be sent for the
        // new width to take effect.
        parentView.updateControlMetadata("perioddistributionpanel", flexPanelAp.createControl());

        getView().sendFormAction(parentView);
    }

    /**
     * 设置期间分布内容部分宽度
     * @param widthString 宽度
     */
    public void setPerioddistributioncontentWidth(String widthString) {
        // Unlike the panel width, the content width is changed through a plain metadata map with
        // id, type and "w" keys on this view.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("id", "perioddistributioncontent");
        map.put("type", "flexpanel");
        map.put("w", new LocaleString(widthString));
        getView().updateControlMetadata("perioddistributioncontent", map);
    }

    /**
     * 点击标题显示过滤返回信息
     */
    public void clickTitlelabel() {

        // Shows the full filter message that the title tooltip truncates to 100 characters, in a
        // 960 by 580 pixel dialog.
        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(getPageCache(),
                getProcessIdString());
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("期间分布","PeriodDistributionCommandParent2_12",
                "epm-eb-formplugin", new Object[0]));
        dynamicAlertPojo.setOperationTypeString("read_more");
        dynamicAlertPojo.setMessageString(periodDisPageContext.getMessageString());
        StylePojo stylePojo = new StylePojo();
        stylePojo.setWidthString("960px");
        stylePojo.setHeightString("580px");
        dynamicAlertPojo.setStylePojo(stylePojo);
        DynamicAlertUtils.openDynamicAlert(getView(), dynamicAlertPojo);
    }

    /**
     * 以浮动的形式打开
     */
    public void clickBtnfloat() {

        // Reopens the panel as a floating form and passes the current context along, so
        // buildPeriodDisPageContext reuses it and keeps unsaved edits.
        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(getPageCache(), getProcessIdString());
        PeriodDisOpenPojo periodDisOpenPojo = new PeriodDisOpenPojo();
        periodDisOpenPojo.setFloatBoolean(true);
        periodDisOpenPojo.setPeriodDisPageContext(periodDisPageContext);
        periodDisOpenPojo.setSwitchprocessBoolean(true);
        PeriodDistributionHelper.open(getView().getParentView(), periodDisOpenPojo);
        getView().sendFormAction(getView().getParentView());

    }

    /**
     * 更新单元格值
     * @param cellList 单元格集合
     */
    public void updateCellValue(List<BGCell> cellList) {

        // An empty or null list returns without touching the report.
        if (CollectionUtils.isEmpty(cellList)) {
            return;
        }

        ReportEditHelper reportEditHelper = new ReportEditHelper(getView().getParentView());

        // The template's unit is the default divisor; a metric's row setting overrides it when p1
        // is FALSE and p2 is set.
        ITemplateModel templateModel = reportEditHelper.getTemplateModel();
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        // 页面上填写的单位, 若强制单位则直接取模板基础信息中的单位, 否则以行标识设定的单位为准最终会覆盖该值
        BigDecimal templateUnit = OlapQuerySync.getDataUnit(templateBaseInfo.getDataunit());

        // 获取行标识的单位信息
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(templateModel);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(templateBaseInfo.getModelID());
        // Dimension numbers come from the template's dataset, and their order decides how each
        // member map becomes a MembersKey.
        String[] dimNums = modelCache.getDimensionNums(templateBaseInfo.getDatasetID());
        Map<String, Integer> dimIndex = ReportHelper.getDimensionIntegerMap(dimNums);

        Map<MembersKey, Object> valueMap = Maps.newHashMapWithExpectedSize(cellList.size());

        for (BGCell bgCell : cellList) {

            BigDecimal valueBigDecimal = Convert.toBigDecimal(bgCell.getValue());
            // Only non-zero values are scaled; zero and null values are stored as they are.
            if (valueBigDecimal != null
                    && valueBigDecimal.compareTo(BigDecimal.ZERO) != 0) {

                Map<String, String> memberMap = bgCell.getMemberMap();
                BigDecimal unit = templateUnit;

                String metricNumberString = memberMap.get(SysDimensionEnum.Metric.getNumber());

                Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumberString);

                // 若单元格所在行标识有设定单位, 则以行标识的单位作为目标单位
                if (unitSetting != null
                        && Boolean.FALSE.equals(unitSetting.p1)
                        && unitSetting.p2 != null) {
                    unit = unitSetting.p2;
                }

                // Example: a value of 50000 with a unit of 10000 is written to the report as 5.
                if (unit != null) {
                    valueBigDecimal = valueBigDecimal.divide(unit);
                }

            }

            // A later cell whose members give the same key replaces an earlier one in the map.
            valueMap.put(ReportHelper.getMembersKey(dimNums, bgCell.getMemberMap()), valueBigDecimal);
        }

        reportEditHelper.updateCellValue(dimIndex, valueMap);

        getView().sendFormAction(getView().getParentView());
    }

    /**
     * 重置单元格颜色
     * @param pointColorMap 参考集
     * @param keepPointStringCollection 保留点
     * @param reportEditHelper 填报单帮助类
     * @return true 表示执行了重置，false 认为不是
     */
    public boolean resetCellColor(
            Map<String, String> pointColorMap,
            Collection<String> keepPointStringCollection,
            ReportEditHelper reportEditHelper
    ) {

        // Groups the points to reset by their remembered colour so the report gets one colour
        // update per colour, e.g. {p1: red, p2: red, p3: blue} with p2 kept gives red → {p1} and
        // blue → {p3}.
        if (MapUtils.isEmpty(pointColorMap)) {
            return false;
        }
        final Map<String, Set<String>> colorAndPointMap = new HashMap<>(16);

        for (Map.Entry<String, String> entry : pointColorMap.entrySet()) {
            String pointString = entry.getKey();
            // Points in the keep collection are skipped; a null collection keeps nothing, so every
            // point is reset.
            if (keepPointStringCollection != null && keepPointStringCollection.contains(pointString)) {
                // 如果存在，则不进行重置颜色操作
                continue;
            }
            Set<String> colorStringSet = colorAndPointMap.computeIfAbsent(entry.getValue(), item -> new HashSet<>(16));
            colorStringSet.add(pointString);
        }

        // When every point was kept, nothing is sent and false is returned.
        if (MapUtils.isEmpty(colorAndPointMap)) {
            return false;
        }

        // Without a helper from the caller, one bound to this view is created.
        if (reportEditHelper == null) {
            reportEditHelper = new ReportEditHelper(getView());
        }

        for (Map.Entry<String, Set<String>> entry : colorAndPointMap.entrySet()) {
            List<ECell> resetCellList = entry.getValue().stream()
                    .map(pointString -> {
                        Point parse = Point.parse(pointString);
                        return new ECell(parse.y, parse.x);
                    })
                    .collect(Collectors.toList());
            reportEditHelper.updateCellBkColor(resetCellList, entry.getKey());
        }

        return true;
    }

    /**
     * 设置单元格背景颜色
     * @param params 页面返回的参数
     */
    public void setCellColor(Object params) {

        // Receives the background colours of a report range and records, for each point, the first
        // colour seen, which is later restored by resetCellColor.
        Map<String, String> backColorMap = ReportHelper.parseRangeBackColor(params);

        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(getPageCache(), getProcessIdString());

        Map<String, String> pointAndColorMap = periodDisPageContext.getPointAndColorMap();

        if (pointAndColorMap == null) {
            pointAndColorMap = new HashMap<>(16);
            periodDisPageContext.setPointAndColorMap(pointAndColorMap);
        }

        for (Map.Entry<String, String> entry : backColorMap.entrySet()) {
            String pointString = entry.getKey();
            String colorString = pointAndColorMap.get(pointString);
            if (StringUtils.isBlank(colorString)) {
                // 只缓存以第一次涂抹的目标颜色为准，如果有再次颜色选择，不覆盖以缓存的颜色
                pointAndColorMap.put(pointString, entry.getValue());
            }
        }

        PeriodDisNotLeafPojo periodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(periodDisPageContext.getSelectedIdLong())
        );

        // Without a selected parent the colours gathered above stay only in memory and the context
        // is not cached again.
        if (periodDisNotLeafPojo == null) {
            return;
        }

        List<ECell> updateColorCellList = periodDisNotLeafPojo.getPointStringList().stream()
                .map(item -> {
                    Point parse = Point.parse(item);
                    return new ECell(parse.y, parse.x);
                })
                .collect(Collectors.toList());

        ReportEditHelper reportEditHelper = new ReportEditHelper(getView());
        // 高亮当前行单元格，其余参考点恢复原有颜色
        reportEditHelper.updateCellBkColor(updateColorCellList, "#75C8E5");
        resetCellColor(pointAndColorMap, periodDisNotLeafPojo.getPointStringList(), reportEditHelper);

        getView().sendFormAction(getView().getParentView());

        PeriodDisUtils.cachePeriodDisPageContext(getPageCache(), periodDisPageContext);
    }

    /**
     * 首次填入期间分布上下文设置背景颜色
     * @param periodDisPageContext 期间分布上下文
     */
    public void firstSetColor(PeriodDisPageContext periodDisPageContext) {

        // The selected id must match a parent in the list, so this is meant to run after update
        // has set the selection.
        PeriodDisNotLeafPojo periodDisNotLeafPojo = LambdaUtils.getTarget(
                periodDisPageContext.getPeriodDisNotLeafPojoList(),
                item -> item.getIdLong().equals(periodDisPageContext.getSelectedIdLong())
        );
        // 获取所有范围
        List<ECell> cellList = periodDisNotLeafPojo.getPointStringList().stream()
                .map(item -> {
                    Point parse = Point.parse(item);
                    return new ECell(parse.y, parse.x);
                })
                .collect(Collectors.toList());

        // The style of the selected parent's cells is requested from the report the same way as
        // after a row click, then the parent view's actions are sent.
        ReportEditHelper reportEditHelper = new ReportEditHelper(getView());
        reportEditHelper.getRangeStyle(cellList);

        getView().sendFormAction(getView().getParentView());
    }

    /**
     * 清理颜色
     */
    public void clearColor() {

        // Without a context (for example when no process id is cached) there are no recorded
        // colours to restore.
        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(getPageCache(), getProcessIdString());

        if (periodDisPageContext == null) {
            return;
        }

        // All remembered colours are restored, since no points are kept, and the parent view is
        // only refreshed when something was actually reset.
        if (resetCellColor(periodDisPageContext.getPointAndColorMap(), null, null)) {
            getView().sendFormAction(getView().getParentView());
        }

    }

}
