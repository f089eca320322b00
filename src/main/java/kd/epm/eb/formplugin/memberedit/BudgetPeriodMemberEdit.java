/*
 * Edit plugin for a budget period member that lets leaf periods change their end date and spreads
 * that change on save. On load it hides the add-level button and enables the end date only for
 * leaf members. It also stores the loaded end date in the page cache as Base64. Before save it
 * cancels when the model's user-defined period parameter is off; if the end date differs from the
 * cached one, it runs a two-step validator chain and rewrites the month, day and display fields.
 * After a successful save it notifies observers chosen by the member number's suffix, refreshes
 * the cached date and removes the cached model.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;
import kd.epm.eb.business.budgetperiod.enddate.observer.CurrentMonthSubject;
import kd.epm.eb.business.budgetperiod.enddate.observer.HalfYearObserver;
import kd.epm.eb.business.budgetperiod.enddate.observer.NextMonthObserver;
import kd.epm.eb.business.budgetperiod.enddate.observer.QuarterObserver;
import kd.epm.eb.business.budgetperiod.enddate.observer.YearObserver;
import kd.epm.eb.business.budgetperiod.enddate.validator.FirstDateValidator;
import kd.epm.eb.business.budgetperiod.enddate.validator.SecondDateValidator;
import kd.epm.eb.business.budgetperiod.enddate.validator.ValidateContext;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.CalendarHelper;

/**
 * 预算期间成员编辑插件
 */
public class BudgetPeriodMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Page-cache key for the end date as loaded or last saved, used to tell whether the user
     * changed it.
     */
    private static final String END_DATE_CACHE = "endDateCache";
    /**
     * Month suffixes that close a quarter; M06 and M12 also appear in HALF_YEARS, so those members
     * get more than one observer.
     */
    private static final List<String> QUARTERS = Arrays.asList("M03", "M06", "M09", "M12");
    private static final List<String> HALF_YEARS = Arrays.asList("M06", "M12");

    @Override
    public void afterLoadData(EventObject e) {
        this.doSuperAfterLoadData(e);
        this.getView().setVisible(Boolean.FALSE, "baritemaddlevel");
        // 期间父节点不允许修改结束日期
        boolean isLeaf = (boolean) this.getModel().getValue("isleaf");
        this.getView().setEnable(isLeaf, "enddate");

        Date oldEndDate = (Date) this.getModel().getValue("enddate");
        // The load-time value is kept so that save can compare against it; when the cache is
        // empty, getOldEndDate returns null and both save handlers treat that differently.
        this.getPageCache().put(END_DATE_CACHE, SerializationUtils.serializeToBase64(oldEndDate));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        this.doSuperBeforeDoOperation(args);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {

            // This check runs on every save, not only when the end date changes, so with the
            // parameter off nothing on this member can be saved.
            if (!MemberParamsUtils.isPeriodUserDefine(getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改。", "BudgetPeriodStartDateModify_5", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            Date newEndDate = (Date) this.getModel().getValue("enddate");
            Date oldEndDate = getOldEndDate();
            // Validation and the field rewrite run only when a cached date exists and differs from
            // the current one.
            if (oldEndDate != null && newEndDate.compareTo(oldEndDate) != 0) {
                String number = (String) this.getModel().getValue("number");
                Date startDate = (Date) this.getModel().getValue("startdate");
                ValidateContext context = new ValidateContext(getModelId(), number, startDate);

                // FirstDateValidator runs with SecondDateValidator as its next link; any non-empty
                // message is shown as a tip and cancels the save.
                FirstDateValidator firstDateValidator = new FirstDateValidator();
                firstDateValidator.setNext(new SecondDateValidator());
                String msg = firstDateValidator.validate(newEndDate, context);
                if (StringUtils.isNotEmpty(msg)) {
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
                // Writes into the data entity before the save goes ahead, so the saved row carries
                // the derived fields.
                this.modifyEndDateOfCurMonth(newEndDate);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        this.doSuperAfterDoOperation(e);

        // On a failed save the cached date is left alone, so the next attempt still compares
        // against the earlier value.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (!isSuccess) {
            return;
        }

        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            Date endDate = (Date) this.getModel().getValue("enddate");
            Date oldEndDate = getOldEndDate();
            // Unlike beforeDoOperation, a missing cached date does not stop here, so observers are
            // notified whenever no old date was cached.
            if (oldEndDate != null && endDate.compareTo(oldEndDate) == 0) {
                return;
            }
            String number = (String) this.getModel().getValue("number");

            // 日期修改监听器
            CurrentMonthSubject subject = new CurrentMonthSubject(getModelId(), number);
            subject.addObserver(new NextMonthObserver());
            // For example, a number ending in M06 adds the next-month, quarter and half-year
            // observers, one ending in M12 adds all four, and one ending in M04 adds only the
            // next-month observer.
            if (QUARTERS.stream().anyMatch(number::endsWith)) {
                subject.addObserver(new QuarterObserver());
            }
            if (HALF_YEARS.stream().anyMatch(number::endsWith)) {
                subject.addObserver(new HalfYearObserver());
            }
            if (number.endsWith("M12")) {
                subject.addObserver(new YearObserver());
            }

            subject.setEndDate(endDate);
            // All observers are added before the subject gets the date; the cache now holds the
            // saved date, so a later save on the same page compares against it.
            this.getPageCache().put(END_DATE_CACHE, SerializationUtils.serializeToBase64(endDate));

            // 日期修改，清除缓存模型
            ModelCacheContext.removeModel(getModelId());
        }
    }

    /**
     * Returns null when nothing has been cached under the key.
     */
    private Date getOldEndDate() {
        Date oldEndDate = null;
        String endDateCache = this.getPageCache().get(END_DATE_CACHE);
        if (StringUtils.isNotEmpty(endDateCache)) {
            oldEndDate = (Date) SerializationUtils.deSerializeFromBase64(endDateCache);
        }
        return oldEndDate;
    }

    /**
     * Month and day come from CalendarHelper on the chosen date and fill expmonth, expday and the
     * localized expdate text. enddate is then replaced with PeriodDateHelper.getEndDate of that
     * date rather than the raw value.
     */
    private void modifyEndDateOfCurMonth(Date newEndDate) {
        DynamicObject dataEntity = getModel().getDataEntity();
        CalendarHelper newHelper = new CalendarHelper(newEndDate);
        int newMonth = newHelper.getCurrentlyMonth();
        int newDay = newHelper.getCurrentlyDay();
        String expDateStr = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", newMonth, newDay);
        dataEntity.set("expmonth", newMonth);
        dataEntity.set("expday", newDay);
        dataEntity.set("expdate", expDateStr);
        dataEntity.set("enddate", PeriodDateHelper.getEndDate(newEndDate));
    }

    /**
     * Public pass-throughs to the base-class handlers; each override calls its one first.
     */
    public void doSuperAfterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    public void doSuperBeforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    public void doSuperAfterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

}
