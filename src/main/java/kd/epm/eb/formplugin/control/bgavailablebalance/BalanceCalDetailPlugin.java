/*
 * Builds a read-only form that explains how an available budget balance was calculated. It reads a
 * serialized parameter map into a CalcBalanceObj, which every drawing method reads. It then
 * replaces two panels: "gridflex" holds a hint, a header row and a table of budget, occupation and
 * execution amounts per account and period. "disciptionflex" holds the balance caption and one or
 * more text formulas. The control-setting type decides which periods are shown, which hint is used
 * and how many formulas are drawn. Amounts pass through getAmountStr so the table and formula text
 * use the same number format.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.CalcBalanceObj;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.PanelUtils;

/**
 * @Description 可用预算余额 计算过程
 */

public class BalanceCalDetailPlugin extends AbstractBasePlugIn {

    /**
     * 常用变量
     */
    private static final String BORDER = "1px solid #B0C4D6";
    /**
     * Height in pixels of one table row. It sets every cell height and, multiplied by the row
     * count, the height of the account cell and of the whole grid.
     */
    private static final double HEIGH = 30.00;
    private static final String ALIGN = "center";
    /**
     * Separator pieces used to build formula text such as "a + b * 1.2".
     */
    private static final String SPACE = " ";
    private static final String STAR = "*";
    /**
     * Cache of period number to display name for this plugin instance. getPeriodName fills it on
     * first use and reads from it afterwards.
     */
    private Map<String, String> periodMapping = new HashMap<>(64);

    /**
     * 日志记录对象
     */
    private final static Log log = LogFactory.getLog(BalanceCalDetailPlugin.class);


    /**
     * 数字格式化
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("###,###.00");


    /**
     * Built once in initCalcBalanceObj and only read after that; every draw method needs it to be
     * set first.
     */
    private CalcBalanceObj calcBalanceObj;

    /**
     * Runs when the form's data is created. It parses the calculation object first and then draws
     * the panels, because every draw method dereferences calcBalanceObj.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        //初始化计算对象
        initCalcBalanceObj();
        //创建页面，绘制边框，数据
        buildPanel();
    }


    private void initCalcBalanceObj() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass a Base64-serialized Map under the custom parameter "budgetBalance".
        // Without it there is no calculation object and drawing cannot proceed.
        Map<String, Object> balanceParams = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("budgetBalance"));
        calcBalanceObj = new CalcBalanceObj(balanceParams);
    }

    /**
     * 面板框架创建，给数据状态赋值
     */
    private void buildPanel() {
        //表格数据框架
        FlexPanelAp gridflex = FlexPanelBuilder.buildMainAp("gridflex", "column", "default", "stretch")
                .addItems(drawContent())
                .addItems(drawTitle())
                .addItems(drawGrid())
                .setName(PanelUtils.getCaptionCalData()).get();
        // Sends the assembled metadata to the client and replaces the form's control with key
        // "gridflex". Items appear in the order they were added: hint, then header row, then data
        // grid.
        this.getView().updateControlMetadata(gridflex.getKey(), gridflex.createControl());

        //计算过程框架
        FlexPanelAp disciptionflex = FlexPanelBuilder.buildMainAp("disciptionflex", "column", "default", "stretch")
                .addItems(drawCaption(ResManager.loadResFormat("可用预算余额：%1。", "PanelUtils_26", "epm-eb-formplugin", getAmountStr((BigDecimal) calcBalanceObj.getCalObj().get("balance")))))
                .addItems(drawCalcDetail())
                .setName(PanelUtils.getCaptionCalProcess()).get();
        // The caption shows the overall balance taken from the "balance" entry of the calculation
        // map, formatted by getAmountStr. The calculation-detail panel goes under it.
        this.getView().updateControlMetadata(disciptionflex.getKey(), disciptionflex.createControl());
    }


    /**
     * One bordered 40px row holding a single 16pt black label with the given text.
     */
    private FlexPanelAp drawCaption(String caption) {
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "40px")
                .addBorder(BORDER).addPadding("", "10px", "", "10px").get();
        LabelAp labelAp = buildLabelAp("label", caption, "16", "#000000");
        content.getItems().add(labelAp);
        return content;
    }


    /**
     * Builds the header row. The first title sits in a fixed 15% cell. The rest sit in an 83%
     * strip whose widths use the same formula as the body cells in getGridPanel, so header and
     * data columns line up.
     */
    private FlexPanelAp drawTitle() {
        List<String> title = calcBalanceObj.getTitle();

        FlexPanelAp leftFlex = FlexPanelBuilder.build()
                .addCell(title.get(0), "15%", HEIGH + "px")
                .get();

        // The overflow setting "hide" keeps rounded-up percentages from wrapping the row. Widths
        // can add up to a little more than 83% because of the ceiling below.
        FlexPanelBuilder rightFlexBuilder = FlexPanelBuilder.build("center", false, "83%", HEIGH + "px").setOverflow("hide");
        //固定四个动态有发生才加
        int countUserDefineds = StringUtils.isNotEmpty(calcBalanceObj.getUserDefinedDimStr()) && calcBalanceObj.getUserDefinedDimStr().contains("!") ? calcBalanceObj.getUserDefinedDimStr().split("!").length : 1;
        // The number of equal width units: every title except the first two gets one unit, and the
        // user-defined column gets countUserDefineds units. With 8 titles and a user-defined
        // string "a!b!c", the count is 8 - 2 + 3 = 9.
        int devide = title.size() - 2 + countUserDefineds;
        //保留更多的bo字段
        double allWidth = 90;
        // Divides 90% among the units and rounds up to a whole percent. With 7 units, 90 / 7 =
        // 12.857 gives 13%. With 9 units each is 10% and the user-defined column is 30%.
        double width = Math.ceil(allWidth / devide);
        // Index 0 is already in the left cell and is skipped. Index 1 is the user-defined column,
        // which is widened to cover several dimension parts. Every later title gets one unit.
        for (int i = 0; i < title.size(); i++) {
            if (0 != i) {
                if (1 == i) {
                    rightFlexBuilder.addItems(FlexPanelBuilder.build().addCell(title.get(i), ((width * countUserDefineds) + "%"), HEIGH + "px").get());
                } else {
                    rightFlexBuilder.addItems(FlexPanelBuilder.build().addCell(title.get(i), (width + "%"), HEIGH + "px").get());
                }
            }
        }
        // The header panel gets a light grey background and a border around the left label cell
        // and the right column strip.
        FlexPanelAp headAp = FlexPanelBuilder.build(ALIGN, false, "", "100%").addBorder(BORDER).setBackColor("#F2F2F2")
                .addItems(leftFlex)
                .addItems(rightFlexBuilder.get()).get();

        return headAp;
    }

    //获取账户字段:单据维，动态1，动态2，动态三，四，五(有才显示)，金额总计(预算金额、系数、预算占用、预算执行)
    private void drawAccountgrid(FlexPanelBuilder builder) {
        // Draws one table for the main account using the ungrouped maps. It gets back the periods
        // that actually produced rows.
        List<String> periods = getGridPanel(builder, calcBalanceObj.getAccount(), calcBalanceObj.getUserDefinedDimStr(), calcBalanceObj.getPeriod(), calcBalanceObj.getBudgetMap(), calcBalanceObj.getOccupationMap(),
                calcBalanceObj.getExecuteMap(), calcBalanceObj.getBudgetOccupation(), calcBalanceObj.getActualChanges());
        // When no period qualifies, only the 30px summary row is drawn, so the container shrinks
        // to exactly one row.
        if (periods.size() == 0) {
            builder.setHeight("30.0px");
        }
        // Needs the returned list, because the border style depends on how many period rows were
        // drawn.
        setBottomLine(periods, builder);
    }

    /**
     * 计算占用与执行数据
     *
     * @return
     */
    private FlexPanelAp drawGrid() {
        // Numbers are added before the string is joined. With 12 periods the height is 30 * 13 + 1
        // = 391.0, giving "391.0px". The extra row is for the summary line and the extra pixel is
        // for the border.
        String height = HEIGH * (calcBalanceObj.getPeriod().size() + 1) + 1.0 + "px";
        // Accumulating control types and grouped data can show more rows than getPeriod holds
        // (whole quarters or years, or one table per group). For these the height is fixed and the
        // panel scrolls.
        Boolean isAutoHeight = BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType()) ||
                BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType()) ||
                BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType()) ||
                BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType()) ||
                BgControlSettingTypeEnum.MONTH_MODEL_ADDUP.getNumber().equals(calcBalanceObj.getControlType()) ||
                calcBalanceObj.hasGrpData();
        if (isAutoHeight) {
            height = "251px";
        }
        // The overflow setting "auto" lets the fixed 251px case scroll instead of clipping rows.
        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", true, null, height).setOverflow("auto");
        // Grouped data draws one table per group key. Otherwise a single table is drawn for the
        // main account.
        if (calcBalanceObj.hasGrpData()) {
            drawGroupGrid(builder);
        } else {
            drawAccountgrid(builder);
        }
        return builder.get();
    }


    /**
     * 分组表格
     *
     * @param builder
     */
    private void drawGroupGrid(FlexPanelBuilder builder) {
        // Each map is keyed first by group key and then by period number. The five maps together
        // hold budget, occupation, execution, retained occupation and actual-change amounts.
        Map<String, Map<String, BigDecimal>> extBgMap = calcBalanceObj.getExtBgMap();
        Map<String, Map<String, BigDecimal>> extOccupationMap = calcBalanceObj.getExtOccupationMap();
        Map<String, Map<String, BigDecimal>> extExecuteMap = calcBalanceObj.getExtExecuteMap();
        Map<String, Map<String, BigDecimal>> extBudgetOccupationMap = calcBalanceObj.getExtBudgetOccupation();
        Map<String, Map<String, BigDecimal>> extActualChangesMap = calcBalanceObj.getExtActualChanges();
        // Returns without drawing anything when there is no grouped data, even though the maps
        // were already fetched.
        if (!calcBalanceObj.hasGrpData()) {
            return;
        }
        // The union of group keys across all five maps, so a group with only one kind of amount
        // still gets a table. Because this is a HashSet, the order of the group tables is not
        // fixed.
        Set<String> groupAcounts = new HashSet<>(extBgMap.keySet());
        groupAcounts.addAll(extOccupationMap.keySet());
        groupAcounts.addAll(extExecuteMap.keySet());
        groupAcounts.addAll(extBudgetOccupationMap.keySet());
        groupAcounts.addAll(extActualChangesMap.keySet());
        // Collects the shown periods of every group, so setBottomLine sees the total row count
        // across all tables.
        List<String> showPeriods = new LinkedList<>();
        for (String pcdKey : groupAcounts) {
            List<String> periodList = new ArrayList<>(16);
            // Keeps the order of getPeriod and adds each period at most once: the else-if chain
            // stops at the first map that has the period for this group.
            for (String p : calcBalanceObj.getPeriod()) {
                if (extBgMap.containsKey(pcdKey) && extBgMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                } else if (extOccupationMap.containsKey(pcdKey) && extOccupationMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                } else if (extExecuteMap.containsKey(pcdKey) && extExecuteMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                } else if (extBudgetOccupationMap.containsKey(pcdKey) && extBudgetOccupationMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                } else if (extActualChangesMap.containsKey(pcdKey) && extActualChangesMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                }
            }
            // A missing kind of amount is replaced with an empty map, so getGridPanel can call
            // containsKey and get on it without null checks.
            Map<String, BigDecimal> bMap = extBgMap.containsKey(pcdKey) ? extBgMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> oMap = extOccupationMap.containsKey(pcdKey) ? extOccupationMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> eMap = extExecuteMap.containsKey(pcdKey) ? extExecuteMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> boMap = extBudgetOccupationMap.containsKey(pcdKey) ? extBudgetOccupationMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> acMap = extActualChangesMap.containsKey(pcdKey) ? extActualChangesMap.get(pcdKey) : new HashMap<>(16);
            // Takes the account member number out of the group key and looks up its display name
            // in the model cache. The log lines below record the inputs for each group.
            String accountNumber = calcBalanceObj.getMemberByDimNumber(pcdKey, "Account");
            String acountName = calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName();
            log.info("account:" + acountName);
            log.info("grpPeriodList:" + JSONUtils.toString(periodList));
            log.info("bMap" + JSONUtils.toString(bMap));
            log.info("oMap" + JSONUtils.toString(oMap));
            log.info("eMap" + JSONUtils.toString(eMap));
            log.info("boMap" + JSONUtils.toString(boMap));
            log.info("acMap" + JSONUtils.toString(acMap));
            //获取用户维整合
            String userdefs = calcBalanceObj.userDefinedDim(pcdKey);
            // Draws this group's rows and summary into the shared builder, using only the periods
            // found for this group.
            List<String> showPeriod = getGridPanel(builder, calcBalanceObj.showAccount(acountName, accountNumber), userdefs, periodList, bMap, oMap, eMap, boMap, acMap);
            showPeriods.addAll(showPeriod);
        }
        // The threshold of 8 rows in setBottomLine applies to the combined row count of all
        // groups.
        setBottomLine(showPeriods, builder);
    }

    /**
     * 绘制提示信息
     *
     * @return
     */
    private FlexPanelAp drawContent() {
        // The hint panel: light blue with rounded corners and a 10px bottom margin that separates
        // it from the header row.
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "60px").setBackColor("#F2F9FF")
                .setRadius("4px").addBorder("1px solid #E0EFFF").addMargin(null, null, "10px", null)
                .addPadding(null, "15px", "", "15px").get();
        // Stays empty when the control type matches none of the branches below, leaving only the
        // icon.
        String remark = "";
        // Periods that have actual amounts. The accumulating branches use them to choose between
        // the "More" and "Less" wording.
        List<String> hasActualPeriods = calcBalanceObj.getHasActualPeriods();
        //自由累加，当前期间[X#---XX]已发生实际，已按实际计算。
        if (BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType()) || BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // The "More" wording applies when any period with actuals is later than the current
            // period. A null list falls through to the "Less" wording.
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k -> (BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0))) {
                remark = PanelUtils.getRemarkAddmonthMore();
            } else {
                remark = PanelUtils.getRemarkAddmonthLess();
            }
        } else if (BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k -> (BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0))) {
                remark = PanelUtils.getRemarkAddMonthByHalfYearMore();
            } else {
                remark = PanelUtils.getRemarkAddMonthByHalfYearLess();
            }
        } else if (BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k -> (BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0))) {
                remark = PanelUtils.getRemarkAddMonthByQuarterMore();
            } else {
                remark = PanelUtils.getRemarkAddMonthByQuarterLess();
            }
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Compares whole quarters: index 2 of a quarter's month list is its last month. An
            // actual in a later month of the current quarter does not count, but any month of a
            // later quarter does.
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k -> (BgPeriodHelper.compareTo(calcBalanceObj.getPeriodListByCurPeriod(k, "quarter").get(2), calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter").get(2)) > 0))) {
                remark = PanelUtils.getRemarkAddQuarterMore();
            } else {
                remark = PanelUtils.getRemarkAddQuarterLess();
            }
        } else if (BgControlSettingTypeEnum.MONTH.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkMonth();
        } else if (BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkYear();
        } else if (BgControlSettingTypeEnum.QUARTER.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkQuarter();
        } else if (BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkHalfyear();
        } else if (BgControlSettingTypeEnum.WHOLE_PERIOD.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkWholePeriod();
        } else if (BgControlSettingTypeEnum.MONTH_MODEL_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k -> (BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0))) {
                remark = PanelUtils.getRemarkAddmonthByAllPeriodMore();
            } else {
                remark = PanelUtils.getRemarkAddmonthByAllPeriodLess();
            }
        } else if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Index 11 is taken as the last month of the current period's year. Actuals only
            // switch the wording when they fall after that month.
            List<String> yearMonths = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(),"year");
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k -> (BgPeriodHelper.compareTo(k, yearMonths.get(11)) > 0))) {
                remark = PanelUtils.getRemarkAddYearByAllPeriodMore();
            } else {
                remark = PanelUtils.getRemarkAddYearByAllPeriodLess();
            }
        }
        // A warning icon in front of the hint text. The 5px right margin is the gap between icon
        // and label.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("vectorAp");
        vectorAp.setfontClass("kdfont kdfont-jingshi2");
        vectorAp.setForeColor("#1E90FF");
//      右边距
        Margin mg = new Margin();
        mg.setRight("5px");
        Style st = new Style();
        st.setMargin(mg);
        vectorAp.setStyle(st);

        // The hint text is grey, 14pt, and does not wrap, because buildLabelAp defaults wrapping
        // to false when only four values are given.
        LabelAp labelAp = buildLabelAp("label", remark, "14", "#696969");
        content.getItems().add(vectorAp);
        content.getItems().add(labelAp);
        return content;
    }

    /**
     * 绘制计算过程
     *
     * @return
     */
    private FlexPanelAp drawCalcDetail() {
        // Start time, so the last log line can report how long the formula building took.
        Long startTime = System.currentTimeMillis();
        log.info("start" + startTime);
        // Column container for the formula rows. It has borders on three sides and left padding.
        FlexPanelBuilder panelAp = FlexPanelBuilder.buildMainAp("mainDetail", "column", "default", "stretch")
                .addBorder(null, BORDER, BORDER, BORDER).addPadding(null, null, null, "10px");
        String controlType = calcBalanceObj.getControlType();
        // Fixed-period types get a single formula that ends at the current period. For these
        // drawCalDetail counts every listed period.
        if (BgControlSettingTypeEnum.MONTH.getNumber().equals(controlType) || BgControlSettingTypeEnum.QUARTER.getNumber().equals(controlType) || BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(controlType) ||
                BgControlSettingTypeEnum.YEAR.getNumber().equals(controlType) || BgControlSettingTypeEnum.WHOLE_PERIOD.getNumber().equals(controlType)) {
            drawCalDetail(panelAp, calcBalanceObj.getPeriod(), calcBalanceObj.getCurrPeriod());
        } else if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            //当前期间始终显示，之后的期间发生实际时才显示
            for (String period : calcBalanceObj.getPeriod()) {
                // Example: with the current period in the fifth month, months 1 to 4 get no
                // formula. Month 5 always gets one. Month 7 gets one only if it has actuals. Each
                // formula adds up periods up to its own end month.
                if (period.equals(calcBalanceObj.getCurrPeriod()) || (BgPeriodHelper.compareTo(period, calcBalanceObj.getCurrPeriod()) > 0 && calcBalanceObj.hasActual(period))) {
                    drawCalDetail(panelAp, calcBalanceObj.getPeriod(), period);
                }
            }
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Grows as the loop goes on. Each formula therefore covers every period already
            // visited plus the current one.
            List<String> pl = new ArrayList<>(3);
            // The last month of the current period's quarter: formulas stop there unless a later
            // quarter has actuals.
            String maxMonth = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter").get(2);
            for (String period : calcBalanceObj.getPeriod()) {
                pl.add(period);
                List<String> months = calcBalanceObj.getPeriodListByCurPeriod(period, "quarter");
                String q = months.get(2);
                // Only quarter-ending months produce a formula. Later quarters qualify only when
                // hasActual finds actuals among that quarter's months. With the current period in
                // the second month of a quarter, the first formula shown ends at that quarter's
                // third month.
                if (period.equals(q) && (maxMonth.equals(q) || (BgPeriodHelper.compareTo(maxMonth, q) < 0 && calcBalanceObj.hasActual(months)))) {
                    drawCalDetail(panelAp, pl, q);
                }
            }
        }else if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
          //年度模型累加，取最后一个月
          List<String> pl = new ArrayList<>(3);
          // The same idea as the quarter branch, but for whole years: index 11 of the year's month
          // list is taken as the year's last month.
          String maxMonth = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "year").get(11);
          for (String period : calcBalanceObj.getPeriod()) {
            List<String> months = calcBalanceObj.getPeriodListByCurPeriod(period, "year");
            pl.add(period);
            String q = months.get(11);
            // Draws one cumulative formula for each year-ending month: always for the current
            // year, and for a later year only if any of its months has actuals.
            if (period.equals(q) && (maxMonth.equals(q) || (BgPeriodHelper.compareTo(maxMonth, q) < 0 && calcBalanceObj.hasActual(months)))) {
              drawCalDetail(panelAp, pl,q);
            }
          }
        }
        log.info("end" + System.currentTimeMillis() + "cost:" + (System.currentTimeMillis() - startTime) + "ms");
        // Gives null instead of an empty panel when no formula was drawn.
        return panelAp.get().getItems().isEmpty() ? null : panelAp.get();
    }


    /**
     * @param builder    布局排版对象
     * @param periodList 参与计算的期间
     * @param period     计算截止期间
     */
    private void drawCalDetail(FlexPanelBuilder builder, List<String> periodList, String period) {
        // Formatted pieces for the text formula: budget amounts before the coefficient, and
        // amounts that are then subtracted.
        List<String> hisBudgets = new ArrayList<>();
        List<String> hisActuals = new ArrayList<>();
        // 可用余额计算结果
        BigDecimal balance = BigDecimal.ZERO;
        //科目
        List<String> accountNames = Lists.newArrayList(calcBalanceObj.getAccount());
        // For accumulating types only periods up to the cutoff count, so each formula is a running
        // total. Because && binds tighter than ||, the other types skip the date comparison and
        // count every period in the list.
        for (String hisperiod : periodList) {
//          累加类型只计算不晚于截止期间的数据
            if (!BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType()) && !BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())&& !
              BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())
              || BgPeriodHelper.compareTo(hisperiod, period) <= 0) {
                //预算
                if (calcBalanceObj.getBudgetMap().containsKey(hisperiod)) {
                    // Negative budgets are wrapped by PanelUtils.getTxtBracket so the sign stays
                    // readable inside the "a + b" list.
                    BigDecimal budget = calcBalanceObj.getBudgetMap().get(hisperiod);
                    if (budget.compareTo(BigDecimal.ZERO) < 0) {
                        hisBudgets.add(PanelUtils.getTxtBracket(getAmountStr(budget)));
                    } else {
                        hisBudgets.add(getAmountStr(budget));
                    }
                    // Each budget is scaled by the same coefficient before it is added. With
                    // budget 1000 and coefficient 1.2 the balance grows by 1200.
                    balance = balance.add(budget.multiply(calcBalanceObj.getCoefficient()));
                }
                //分组科目预算计算
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBgMap().entrySet()) {
                    // Grouped budgets for the same period go into the same sum. The group's
                    // display name is added to the account list once, however many periods it has.
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal budget = mapEntry.getValue().get(hisperiod);
                        if (budget.compareTo(BigDecimal.ZERO) < 0) {
                            hisBudgets.add(PanelUtils.getTxtBracket(getAmountStr(budget)));
                        } else {
                            hisBudgets.add(getAmountStr(budget));
                        }
                        balance = balance.add(budget.multiply(calcBalanceObj.getCoefficient()));
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        // The contains check keeps repeated group accounts from showing twice in
                        // the formula heading.
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
                //预算占用
                if (calcBalanceObj.getOccupationMap().containsKey(hisperiod)) {
                    // Occupation is subtracted as stored. A negative formatted amount is
                    // bracketed, so a minus sign is not read as an operator.
                    BigDecimal occupation = calcBalanceObj.getOccupationMap().get(hisperiod);
                    String amt = getAmountStr(occupation);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    // Continuing the example: after 1200 from the budget, an occupation of 200
                    // leaves 1000.
                    balance = balance.subtract(occupation);
                }
                //分组科目预算占用计算
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtOccupationMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
                //预算执行
                if (calcBalanceObj.getExecuteMap().containsKey(hisperiod)) {
                    BigDecimal execute = calcBalanceObj.getExecuteMap().get(hisperiod);
                    String amt = getAmountStr(execute);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    balance = balance.subtract(execute);
                }
                //分组科目预算执行计算
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtExecuteMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }

                // 预算保留占用
                if (calcBalanceObj.getBudgetOccupation().containsKey(hisperiod)) {
                    BigDecimal budgetOccupation = calcBalanceObj.getBudgetOccupation().get(hisperiod);
                    // Retained occupation is shown and applied with its sign flipped. Subtracting
                    // the negated value adds the stored amount back: a stored 50 turns 1000 into
                    // 1050, and the text shows -50.00 bracketed.
                    String amt = getAmountStr(budgetOccupation.negate());
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    balance = balance.subtract(budgetOccupation.negate());
                }

                // 分组科目 预算保留占用
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBudgetOccupation().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        // Grouped retained occupation uses the same sign flip as the ungrouped
                        // entry above.
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation.negate());
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation.negate());
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
                // 实际发生变动占用
                if (calcBalanceObj.getActualChanges().containsKey(hisperiod)) {
                    // Actual changes are subtracted as stored, like occupation and execution.
                    BigDecimal actualChanges = calcBalanceObj.getActualChanges().get(hisperiod);
                    String amt = getAmountStr(actualChanges);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    balance = balance.subtract(actualChanges);
                }
                // 分组科目的 实际发生变动占用
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtActualChanges().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }

            }
        }
        // The prefix is the heading line (accounts, period and the word for budget). The suffix is
        // the arithmetic line.
        StringBuilder contentPrefix = new StringBuilder();
        StringBuilder contentSuffix = new StringBuilder();
        //计算公式单据维-》动态4-》动态3-》动态2-》动态1-》账户
        if (accountNames.size() <= 1) {
            // The first name is the main account from calcBalanceObj. Group accounts follow it,
            // joined with " + ".
            contentPrefix.append(accountNames.get(0));
        } else {
            contentPrefix.append(StringUtils.join(accountNames, SPACE + "+" + SPACE));
        }
        // Month add-up uses this class's cached period names. Quarter and year-model types ask
        // calcBalanceObj for the name, and the rest use the current-budget wording.
        if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            contentPrefix.append(getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType()) || BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
            contentPrefix.append(calcBalanceObj.getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        } else {

            contentPrefix.append(SPACE);
            contentPrefix.append(PanelUtils.getTxtCurrentBudget());
        }
        // A localized colon closes the heading line.
        contentPrefix.append(ResManager.loadKDString("：", "PanelUtils_25", "epm-eb-formplugin"));
        //预算数+系数
        if (hisBudgets.size() > 0) {
            contentSuffix.append(SPACE);
            // Two or more budgets are joined and wrapped as one bracketed term, so the whole sum
            // is multiplied by the coefficient. A single budget stays unwrapped.
            if (hisBudgets.size() > 1) {
                contentSuffix.append(PanelUtils.getTxtBracket(StringUtils.join(hisBudgets, SPACE + "+" + SPACE)));
            } else {
                contentSuffix.append(StringUtils.join(hisBudgets, SPACE + "+" + SPACE));
            }
            contentSuffix.append(SPACE);
            contentSuffix.append(STAR);
            contentSuffix.append(SPACE);
            // The coefficient is appended with BigDecimal.toString, not getAmountStr, so it keeps
            // its own scale.
            contentSuffix.append(calcBalanceObj.getCoefficient());
        } else {
            // With no budgets, "0.00" stands in for the budget term and no coefficient is shown.
            contentSuffix.append("0.00");
        }
        //实际占用
        if (hisActuals.size() > 0) {
            // All subtracted amounts go in one bracketed sum after the minus sign, for example
            // "1,000.00 * 1.2 - (200.00 + 100.00)".
            contentSuffix.append(" - ");
            contentSuffix.append(PanelUtils.getTxtBracket(StringUtils.join(hisActuals, SPACE + "+" + SPACE)));
        }
        // The result is shown only when at least one amount took part. Otherwise the line reads
        // just "0.00".
        if (hisBudgets.size() > 0 || hisActuals.size() > 0) {
            contentSuffix.append(" = ");
            contentSuffix.append(getAmountStr(balance));
        }
        // The heading and the arithmetic go on separate wrapping rows: black for the heading, grey
        // for the arithmetic.
        FlexPanelAp contentPanel1 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentPrefix.toString(), "14", "#000000", null, "true"))
                .get();
        FlexPanelAp contentPanel2 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentSuffix.toString(), "14", "#696969", null, "true"))
                .get();

        // Adds two items to the shared builder each time it is called, so calling it again stacks
        // another formula under the last.
        builder.addItems(contentPanel1)
                .addItems(contentPanel2);
    }


    /**
     * 组装 科目相关数据表格
     *
     * @param builder             布局信息
     * @param account             科目名称
     * @param userDef             用户维信息
     * @param periods             期间信息
     * @param budgetMap           预算数
     * @param occupationMap       预算占用
     * @param executeMap          预算执行
     * @param budgetOccupationMap 预算保留占用
     * @param actualChangesMap    实际发生变动占用
     * @return
     */
    private List<String> getGridPanel(FlexPanelBuilder builder, String account, String userDef, List<String> periods, Map<String, BigDecimal> budgetMap, Map<String, BigDecimal> occupationMap, Map<String, BigDecimal> executeMap, Map<String, BigDecimal> budgetOccupationMap, Map<String, BigDecimal> actualChangesMap) {
        // The periods that get rows. The caller also uses this list for border handling.
        List<String> showPeriod;
        // The set of periods the calculation covers. The branches below use it to drop periods
        // outside the calculation.
        Set<String> allPeriod = calcBalanceObj.getAllPeriod();
        // In year-model accumulation, finding any month of a year that qualifies adds every month
        // of that year. Later months of the same year are then skipped by the contains check.
        if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
            List<String> months = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "year");
            // The last month of the current year: years up to it are always shown, and later years
            // only when they have actuals.
            String maxMonthInQuoter = months.get(11);
            showPeriod = new ArrayList<>();
            for (String month : periods) {
                if (allPeriod.contains(month) && !showPeriod.contains(month)) {
                    List<String> yearMonths = calcBalanceObj.getPeriodListByCurPeriod(month, "year");
                    if (BgPeriodHelper.compareTo(month, maxMonthInQuoter) <= 0) {
                        showPeriod.addAll(yearMonths);
                    } else if (calcBalanceObj.hasActual(month)) {
                        showPeriod.addAll(yearMonths);
                    }
                }
            }
            // Whole-year expansion can bring in months outside the calculation. These are removed,
            // while the order stays year by year.
            showPeriod.removeIf(k -> !allPeriod.contains(k));
        } else if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            // Month add-up shows periods up to the current one that are in the calculation, plus
            // any period with actuals.
            showPeriod = periods.stream().filter(k -> calcBalanceObj.hasActual(k) || (BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) <= 0 && allPeriod.contains(k))).collect(Collectors.toList());
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Same expansion as the year branch, but by quarter, with index 2 as the quarter's
            // last month.
            List<String> months = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter");
            String maxMonthInQuoter = months.get(2);
            showPeriod = new ArrayList<>();
            for (String month : periods) {
                if (allPeriod.contains(month) && !showPeriod.contains(month)) {
                    List<String> quarterMonths = calcBalanceObj.getPeriodListByCurPeriod(month, "quarter");
                    if (BgPeriodHelper.compareTo(month, maxMonthInQuoter) <= 0) {
                        showPeriod.addAll(quarterMonths);
                    } else if (calcBalanceObj.hasActual(month)) {
                        showPeriod.addAll(quarterMonths);
                    }
                }
            }
        } else {
            // Fixed-period types show only listed periods that are part of the calculation, in
            // their given order.
            showPeriod = periods.stream().filter(k -> allPeriod.contains(k)).collect(Collectors.toList());
        }
        int size = showPeriod.size();
        //固定四个动态有发生才加
        int countUserDefineds = StringUtils.isNotEmpty(userDef) && userDef.contains("!") ? userDef.split("!").length : 1;
        // Uses the same width units as drawTitle, but takes the unit count from this table's own
        // user-defined string. Group tables can therefore have a wider or narrower first column.
        int devide = calcBalanceObj.getTitle().size() - 2 + countUserDefineds;
        //保留更多的bo字段
        double allWidth = 90;
        double width = Math.ceil(allWidth / devide);
        // Period rows are drawn only if a period qualifies. The summary row below is added even
        // when there are none.
        if (size > 0) {
            // A single account cell whose height covers every period row, for example 4 rows give
            // 120.0px.
            FlexPanelBuilder accountFlex = FlexPanelBuilder.build()
                    .addCell(account, "15%", HEIGH * size + "px", null, BORDER, BORDER, BORDER);
            // Column container for the period rows, in the same 83% strip as the header.
            FlexPanelBuilder rightPanelBuilder = FlexPanelBuilder.build(ALIGN, true, "83%", HEIGH * size + "px")
                    .setOverflow("hide");
            for (String period : showPeriod) {
                // Missing amounts become "0.00" through getAmountStr's null check, so every row
                // has every column.
                String budget = getAmountStr(budgetMap.get(period));
                String bottomBorder = BORDER;
                String occupation = getAmountStr(occupationMap.get(period));
                String execute = getAmountStr(executeMap.get(period));
                // Every cell has a right and a bottom border. The last two cells are tied by
                // predicates to whether the title list holds the retained-occupation and
                // actual-change titles, which keeps body columns in step with the header.
                rightPanelBuilder.addItems(FlexPanelBuilder.build()
                                .addCell(userDef, (width * countUserDefineds) + "%", HEIGH + "px", null, BORDER, bottomBorder, null).get())
//                      期间显示期间名称
                        .addItems(FlexPanelBuilder.build()
                                .addCell(getPeriodName(period), (width) + "%", HEIGH + "px", null, BORDER, bottomBorder, null).get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(budget, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null).get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(calcBalanceObj.getCoefficient().toString(), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null).get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(occupation, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end").addPadding(null, "3px", null, null).get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(execute, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end").addPadding(null, "3px", null, null).get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(budgetOccupationMap.containsKey(period) ? getAmountStr(budgetOccupationMap.get(period).negate()) : "0.00", width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end").addPadding(null, "3px", null, null).get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo()))
                        .addItems(FlexPanelBuilder.build()
                                .addCell(getAmountStr(actualChangesMap.get(period)), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end").addPadding(null, "3px", null, null).get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc()));
            }
            // Left account cell, then the period rows, so for one table the summary panels sit at
            // positions 2 and 3 of the builder's items.
            builder.addItems(accountFlex.get()).addItems(rightPanelBuilder.get());
        }

        //合计列
        BigDecimal sumBudget = BigDecimal.ZERO;
        BigDecimal sumOccupation = BigDecimal.ZERO;
        BigDecimal sumexecute = BigDecimal.ZERO;
        BigDecimal sumBudgetOccupation = BigDecimal.ZERO;
        BigDecimal sumActualChanges = BigDecimal.ZERO;
        // Totals cover only the displayed periods, so the summary matches the rows above it and
        // not the whole calculation.
        for (String p : showPeriod) {
            if (budgetMap.containsKey(p)) {
                sumBudget = sumBudget.add(budgetMap.get(p));
            }
            if (occupationMap.containsKey(p)) {
                sumOccupation = sumOccupation.add(occupationMap.get(p));
            }
            if (executeMap.containsKey(p)) {
                sumexecute = sumexecute.add(executeMap.get(p));
            }
            //预算保留占用存在时才累加
            if (budgetOccupationMap.containsKey(p)) {
                sumBudgetOccupation = sumBudgetOccupation.add(budgetOccupationMap.get(p));
            }
            if (actualChangesMap.containsKey(p)) {
                sumActualChanges = sumActualChanges.add(actualChangesMap.get(p));
            }
        }
        // The summary label cell sits in the 15% left column on an orange background.
        FlexPanelBuilder accountSumFlexPanel = FlexPanelBuilder.build().addCell(PanelUtils.getTxtStatistics(), "15%", "30.0px", null, BORDER, null, BORDER).setBackColor("#FFF1D4");
        // Blank cells fill the user-defined, period and coefficient columns. The
        // retained-occupation total is negated to match the sign shown in its rows.
        FlexPanelBuilder sumrightFlexBuilder = FlexPanelBuilder.build(ALIGN, true, "83%", HEIGH + "px")
                .setOverflow("hide")
                //期间没有，空出列
                .addItems(FlexPanelBuilder.build().addCell("", (width * countUserDefineds) + "%", HEIGH + "px", null, BORDER, null, null).get())
                //期间没有，空出列
                .addItems(FlexPanelBuilder.build().addCell("", (width) + "%", HEIGH + "px", null, BORDER, null, null).get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumBudget), width + "%", HEIGH + "px", null, BORDER, null, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null).get())
                .addItems(FlexPanelBuilder.build()
                        .addCell("", width + "%", HEIGH + "px", "", BORDER, null, "")
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumOccupation), width + "%", HEIGH + "px", null, BORDER, null, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null).get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumexecute), width + "%", HEIGH + "px", null, BORDER, null, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null).get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumBudgetOccupation.negate()), width + "%", HEIGH + "px", null, BORDER, null, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null).get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo()))
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumActualChanges), width + "%", HEIGH + "px", null, BORDER, null, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null).get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc()))
                .setBackColor("#FFF1D4");
        // Appends the summary row after the period rows, in the same order as the item indexes
        // setBottomLine expects.
        builder.addItems(accountSumFlexPanel.get()).addItems(sumrightFlexBuilder.get());
        // Returns the displayed periods, so callers can size and border the table.
        return showPeriod;
    }


    /**
     * 创建label控件
     *
     * @param pro 属性集合
     * @return
     */
    private LabelAp buildLabelAp(String... pro) {
        // Positional values: key, text, font size, fore color, an optional background color and an
        // optional wrap flag. At least four values are needed, and the size must parse as an
        // integer.
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(pro[0]);
        labelAp.setName(new LocaleString(pro[1]));
        labelAp.setFontSize(Integer.parseInt(pro[2]));
        labelAp.setForeColor(pro[3]);
        // A fifth value, even null, is passed to setBackColor as it is.
        if (pro.length > 4) {
            labelAp.setBackColor(pro[4]);
        }
        // Wrapping is turned on only by a sixth value that parses as true. Otherwise it is turned
        // off.
        if (pro.length > 5) {
            labelAp.setAutoTextWrap(Boolean.parseBoolean(pro[5]));
        } else {
            labelAp.setAutoTextWrap(false);
        }
        return labelAp;
    }

    /**
     * 获取期间名称
     *
     * @param periodNumber
     * @return
     */
    private String getPeriodName(String periodNumber) {
        // Loads all names in one pass on first use. If the query returns nothing, the map stays
        // empty and the query runs again on the next call.
        if (periodMapping.isEmpty()) {
            Long modelId = calcBalanceObj.getModelCacheHelper().getModelobj().getId();
            // EB-type models keep year and period as separate dimensions. Other types use a single
            // budget-period dimension.
            if (ApplicationTypeEnum.EB.getIndex().equals(calcBalanceObj.getModelType())) {
                // Both queries are limited to members of the current model.
                DynamicObjectCollection year = QueryServiceHelper.query(SysDimensionEnum.Year.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{new QFilter("model", "=", modelId)});
                DynamicObjectCollection period = QueryServiceHelper.query(SysDimensionEnum.Period.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{new QFilter("model", "=", modelId)});
                for (DynamicObject dy1 : year) {
                    // Only leaf years are paired. A non-leaf year's number never appears as a key
                    // prefix.
                    if (!dy1.getBoolean("isleaf")) {
                        continue;
                    }
                    for (DynamicObject dy2 : period) {
                        // Key "yearNumber_periodNumber", value is the year name followed by the
                        // period name. Every leaf year is paired with every period member.
                        periodMapping.put(dy1.getString("number") + "_" + dy2.getString("number"), dy1.getString("name") + dy2.getString("name"));
                    }
                }
            } else {
                DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{new QFilter("model", "=", modelId)});
                // Falls back to the number when a member has no name. Collectors.toMap throws
                // IllegalStateException if two members share a number.
                Map<String, String> periodmap = query.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.get("name") != null ? v.getString("name") : v.getString("number")));
                periodMapping.putAll(periodmap);
            }
        }
        // Returns null for a number with no mapping; the cell or heading then gets whatever null
        // turns into.
        return periodMapping.get(periodNumber);
    }

    /**
     * 获取格式化后的金额数据
     * 如果不为空：
     * > 1 千分位
     * < -1 千分位
     * >-1 < 1 取原值
     *
     * @param balance
     * @return
     */
    private String getAmountStr(BigDecimal balance) {
        // Null and every zero scale (0, 0.0, 0.00) become "0.00". The compareTo check catches
        // zeros that equals misses because of scale.
        if (null == balance || balance.equals(BigDecimal.ZERO) || BigDecimal.ZERO.compareTo(balance) == 0) {
            return "0.00";
        }
        //用于控制数据展示时原值
        balance = balance.setScale(2,BigDecimal.ROUND_HALF_UP);
        // Values strictly between -1 and 1 skip DecimalFormat, because its pattern starts with
        // optional digits and would print 0.46 as ".46". toPlainString gives "0.46" and "-0.50"
        // instead.
        if ((balance.compareTo(BigDecimal.ONE) < 0 && balance.compareTo(BigDecimal.ZERO) > 0) || (balance.compareTo(new BigDecimal("-1")) > 0 && balance.compareTo(BigDecimal.ZERO) < 0)) {
            return balance.toPlainString();
        }
        // Adds thousands separators and two decimals: 1234567.891 rounds to 1234567.89 and prints
        // as "1,234,567.89".
        return decimalFormat.format(balance);
    }

    /**
     * 表格边框格式化：期间超过8行时给整个表格补充底部线，否则给合计行补充边框
     *
     * @param showPeriods
     * @param builder
     */
    private void setBottomLine(List<String> showPeriods, FlexPanelBuilder builder) {
        // With more than 8 rows the grid scrolls, so the whole container gets a bottom border
        // instead of the summary row.
        if (showPeriods.size() > 8) {
            builder.addBorder(null, null, BORDER, null);
        } else if (builder.get().getItems().size() > 3) {
            // Indexes 2 and 3 are the summary label and summary strip of the first table added to
            // the builder.
            FlexPanelAp accountSumFlexPanel = (FlexPanelAp) builder.get().getItems().get(2);
            FlexPanelAp sumrightFlexBuilder = (FlexPanelAp) builder.get().getItems().get(3);
            // One Border object is shared by both summary panels. It sets a bottom line and a left
            // line that merges with the table's existing borders.
            Border border = new Border();
            border.setBottom(BORDER);
//          左边边框会和表格合并
            border.setLeft(BORDER);
            // Creates a Style first if there is none, because the border is set through getStyle.
            if (accountSumFlexPanel.getStyle() == null) {
                accountSumFlexPanel.setStyle(new Style());
            }
            if (sumrightFlexBuilder.getStyle() == null) {
                sumrightFlexBuilder.setStyle(new Style());
            }
            accountSumFlexPanel.getStyle().setBorder(border);
            sumrightFlexBuilder.getStyle().setBorder(border);
        }
    }

}
