/*
 * Supplies the localized display texts for an available-balance panel: dimension titles, default
 * indicator titles, balance and total labels, remarks explaining how the available balance is
 * computed for each control mode, and section captions. Every method is a stateless static lookup
 * through ResManager, passing a Chinese default text, a PanelUtils_N resource key and the
 * "epm-eb-formplugin" project. Since nothing is shared or cached here, callers may invoke the
 * methods in any order. When adding a text, give it a key not yet used in this project, because
 * two texts under one key would resolve to the same resource.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import kd.bos.dataentity.resource.ResManager;

public class PanelUtils {
    /*Dimension */
    public static String getTitleAccount(){
        // Budget account title. With the auxiliary dimension and period titles below, these name
        // the dimension part of the panel.
        return ResManager.loadKDString("预算科目","PanelUtils_1","epm-eb-formplugin",new Object[0]);
    }
    public static String getTitleUserdef(){
        return ResManager.loadKDString("辅助维度","PanelUtils_2","epm-eb-formplugin",new Object[0]);
    }
    public static String getTitlePeriod(){
        return ResManager.loadKDString("期间","PanelUtils_3","epm-eb-formplugin",new Object[0]);
    }

    /* 默认指标  */
    public static String getTitleBudget(){
        // The default indicator titles are budget amount, flexible coefficient, occupied amount,
        // executed amount, in-transit reduction and actual initialization. They are the terms the
        // remark formulas further down combine.
        return ResManager.loadKDString("预算数","PanelUtils_4","epm-eb-formplugin",new Object[0]);
    }

    public static String getTitleCoef(){
        return ResManager.loadKDString("柔性系数","PanelUtils_5","epm-eb-formplugin",new Object[0]);
    }

    public static String getTitleOcc(){
        return ResManager.loadKDString("占用数","PanelUtils_6","epm-eb-formplugin",new Object[0]);
    }

    public static String getTitleExe(){
        return ResManager.loadKDString("执行数","PanelUtils_7","epm-eb-formplugin",new Object[0]);
    }
    public static String getTitleBo(){
        return ResManager.loadKDString("在途调减数","PanelUtils_8","epm-eb-formplugin",new Object[0]);
    }

    public static String getTitleAc(){
        return ResManager.loadKDString("实际数初始化","PanelUtils_9","epm-eb-formplugin",new Object[0]);
    }


    /*Statistics */
    public static String getTxtCurrentBudget(){
        // "Current-period balance", as opposed to the plain "balance" label that follows.
        return ResManager.loadKDString("本期余额","PanelUtils_10","epm-eb-formplugin",new Object[0]);
    }
    public static String getTxtBudget(){
        return ResManager.loadKDString("余额","PanelUtils_11","epm-eb-formplugin",new Object[0]);
    }
    public static String getTxtBracket(String val){
        // Uses loadResFormat rather than loadKDString so that %1 is replaced by val inside
        // full-width parentheses. For example, val "350" yields "（350）".
        return ResManager.loadResFormat("（%1）","PanelUtils_12","epm-eb-formplugin",new Object[]{val});
    }

    /* Remark */
    public static String getRemarkAddmonthMore(){
        // The More/Less pairs describe two cases of cumulative control. More applies when actuals
        // occur in months after the deduction period: the balance is the minimum over this month
        // and each later month that has actuals. Less applies when no later actuals exist, e.g.
        // cumulative budget 1000 × coefficient 1.1 − actual 300 = 800.
        return ResManager.loadKDString("当前年度内预算扣减期间以后月期间有发生实际数，按月累计（年度）可用余额是当前年度开始计算的本月余额和大于本月的已发生实际数期间的每月余额取最小值。","PanelUtils_14","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddmonthLess(){
        return ResManager.loadKDString("当前年度内预算扣减期间以后月期间没有发生实际数，按月累计（年度）可用余额是当前年度截止到本月的累计预算数*柔性系数-截止到本月的实际数。","PanelUtils_15","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddMonthByQuarterMore(){
        return ResManager.loadKDString("当前季度内预算扣减期间以后月期间有发生实际数，按月累计（季度）可用余额是当前季度开始计算的本月余额和大于本月的已发生实际数期间的每月余额取最小值。","PanelUtils_27","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddMonthByQuarterLess(){
        return ResManager.loadKDString("当前季度内预算扣减期间以后月期间没有发生实际数，按月累计（季度）可用余额是当前季度开始截止到本月的累计预算数*柔性系数-截止到本月的实际数。","PanelUtils_28","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddMonthByHalfYearMore(){
        return ResManager.loadKDString("当前半年内预算扣减期间以后月期间有发生实际数，按月累计（半年）可用余额是当前半年开始计算的本月余额和大于本月的已发生实际数期间的每月余额取最小值。","PanelUtils_29","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddMonthByHalfYearLess(){
        return ResManager.loadKDString("当前半年内预算扣减期间以后月期间没有发生实际数，按月累计（半年）可用余额是当前半年开始截止到本月的累计预算数*柔性系数-截止到本月的实际数。","PanelUtils_30","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkMonth(){
        // Monthly control: budget × coefficient − actual − in-transit reduction, e.g. 500 × 1.2 −
        // 200 − 50 = 350. The year, quarter, half-year and whole-period remarks apply the same
        // formula over their own span.
        return ResManager.loadKDString("按月控制可用余额是本月的预算数*柔性系数-本月的实际数-本月的在途调减数。","PanelUtils_16","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkYear(){
        return ResManager.loadKDString("年度总量可用余额是年度的预算数*柔性系数-年度的实际数-年度的在途调减数。","PanelUtils_17","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkQuarter(){
        return ResManager.loadKDString("按季控制可用余额是本季度的预算数*柔性系数-本季度的实际数-本季度的在途调减数。","PanelUtils_18","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkHalfyear(){
        return ResManager.loadKDString("按半年控制可用余额是本半年的预算数*柔性系数-本半年的实际数-本半年的在途调减数。","PanelUtils_19","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddQuarterMore(){
        // Unlike the monthly cumulative remarks, the quarterly More case also counts later
        // quarters that have only in-transit reductions. The Less case subtracts in-transit
        // reductions up to this quarter.
        return ResManager.loadKDString("预算扣减期间以后季期间有发生实际数，按季累计可用余额是本季余额和大于本季的已发生实际数或在途调减数期间的每季余额取最小值。","PanelUtils_21","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddQuarterLess(){
        return ResManager.loadKDString("预算扣减期间以后季期间没有发生实际数，按季累计可用余额是截止到本季的累计预算数*柔性系数-截止到本季的实际数-截止到本季的在途调减数。","PanelUtils_22","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkWholePeriod(){
        return ResManager.loadKDString("全周期可用余额是全周期的预算数*柔性系数-全周期的实际数-全周期的在途调减数。","PanelUtils_31","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddmonthByAllPeriodMore(){
        return ResManager.loadKDString("全周期内预算扣减期间以后月期间有发生实际数，按月累计（跨年）可用余额是全周期开始计算的本月余额和大于本月的已发生实际数期间的每月余额取最小值。","PanelUtils_32","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddmonthByAllPeriodLess(){
        return ResManager.loadKDString("全周期内预算扣减期间以后月期间没有发生实际数，按月累计（跨年）可用余额是全周期内截止到本月的累计预算数*柔性系数-截止到本月的实际数。","PanelUtils_33","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddYearByAllPeriodMore(){
        // Yearly cumulative control over the whole cycle follows the same minimum-or-cumulative
        // rule at year granularity.
        return ResManager.loadKDString("全周期内预算扣减期间以后年期间有发生实际数，按年累计可用余额是全周期开始计算的本年余额和大于本年的已发生实际数期间的每年余额取最小值。","PanelUtils_34","epm-eb-formplugin",new Object[0]);
    }
    public static String getRemarkAddYearByAllPeriodLess(){
        return ResManager.loadKDString("全周期内预算扣减期间以后年期间没有发生实际数，按年累计可用余额是全周期内截止到本年的累计预算数*柔性系数-截止到本年的实际数。","PanelUtils_35","epm-eb-formplugin",new Object[0]);
    }


    /* Statistics */
    public static String getTxtStatistics(){
        // Label for the totals row.
        return ResManager.loadKDString("合计","PanelUtils_20","epm-eb-formplugin",new Object[0]);
    }

    /*Caption*/
    public static String getCaptionCalData(){
        // Captions for the two sections showing the calculation data and the calculation process.
        return ResManager.loadKDString("计算数据","PanelUtils_23","epm-eb-formplugin",new Object[0]);
    }
    public static String getCaptionCalProcess(){
        return ResManager.loadKDString("计算过程","PanelUtils_24","epm-eb-formplugin",new Object[0]);
    }

}
