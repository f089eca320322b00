package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The import template of the control rules (eb_bgcontrolrulemain). Its first sheet: a title row,
 * the model's number (row 1), the business model's number (row 2), the column headers (row 3), the
 * rules from row 4. The columns: number, group name, group dimensions ("name#number,..."),
 * one-by-one group dimensions, the account's names and numbers, two columns for each user-defined
 * dimension (its members' names, "name#DIM.name"; their numbers, "name#DIM.number"), the period
 * classification, the control type, the coefficient, whether the budget may be exceeded, the
 * organisations' numbers and names, the properties' values and names, the group combinations'
 * names and numbers ("account#member#...,"), the note, the effective and the invalid date
 * (yyyy/MM/dd).
 */
public class BgControlRuleUtils {
    private static final String PROJECT = "epm-eb-business";

    private BgControlRuleUtils() {
    }

    /**
     * The header of the template's columns. The user-defined dimensions are the control dimensions
     * of the business model (businessModelList) for a model of budget management, else the model's
     * user-defined dimensions (userDefineDimensionList: number, name).
     */
    public static List<String> getHeaderList(Long modelId, boolean bgmdModelFlag, List<Dimension> businessModelList,
            List<DynamicObject> userDefineDimensionList) {
        boolean eb = !bgmdModelFlag && !ModelUtil.isBGModel(modelId) && !CommonUtils.isBgmdModel(modelId);
        List<String> header = new ArrayList<>(32);
        header.add(ResManager.loadKDString("编码", "BgControlRuleUtils_0", PROJECT));
        header.add(ResManager.loadKDString("分组名称", "BgControlRuleUtils_1", PROJECT));
        header.add(ResManager.loadKDString("分组维度", "BgControlRuleUtils_2", PROJECT));
        header.add(ResManager.loadKDString("逐一分组维度", "BgControlRuleUtils_3", PROJECT));
        header.add(eb ? ResManager.loadKDString("预算科目名称", "BgControlRuleUtils_4", PROJECT)
                : ResManager.loadKDString("科目名称", "BgControlRuleUtils_5", PROJECT));
        header.add(eb ? ResManager.loadKDString("预算科目编码", "BgControlRuleUtils_6", PROJECT)
                : ResManager.loadKDString("科目编码", "BgControlRuleUtils_7", PROJECT));
        if (bgmdModelFlag || !businessModelList.isEmpty()) {
            for (Dimension dimension : businessModelList) {
                addDimension(header, dimension.getName(), dimension.getNumber());
            }
        } else {
            for (DynamicObject dimension : userDefineDimensionList) {
                addDimension(header, dimension.getString("name"), dimension.getString("number"));
            }
        }
        header.add(ResManager.loadKDString("明细期间分类", "FormPluginTipUtils_3", "epm-eb-formplugin"));
        header.add(ResManager.loadKDString("控制方式", "BgControlRuleUtils_8", PROJECT));
        header.add(ResManager.loadKDString("柔性系数", "BgControlRuleUtils_9", PROJECT));
        header.add(ResManager.loadKDString("是否允许超预算", "BgControlRuleUtils_10", PROJECT));
        header.add(ResManager.loadKDString("适用范围编码", "BgControlRuleUtils_11", PROJECT));
        header.add(ResManager.loadKDString("适用范围名称", "BgControlRuleUtils_12", PROJECT));
        header.add(ResManager.loadKDString("属性值编码", "BgControlRuleUtils_13", PROJECT));
        header.add(ResManager.loadKDString("属性值名称", "BgControlRuleUtils_14", PROJECT));
        header.add(ResManager.loadKDString("分组维度组合名称", "BgControlRuleUtils_15", PROJECT));
        header.add(ResManager.loadKDString("分组维度组合编码", "BgControlRuleUtils_16", PROJECT));
        header.add(ResManager.loadKDString("说明", "BgControlRuleUtils_17", PROJECT));
        header.add(ResManager.loadKDString("生效日期", "BgControlRuleUtils_18", PROJECT));
        header.add(ResManager.loadKDString("失效日期", "BgControlRuleUtils_19", PROJECT));
        return header;
    }

    private static void addDimension(List<String> header, String name, String number) {
        header.add(name + "#" + number + ".name");
        header.add(name + "#" + number + ".number");
    }

    /** The empty template of the model's (and business model's) control rules. */
    public static XSSFWorkbook createWorkBook(Long modelId, Long bussModelId) {
        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        List<Dimension> controlDimensions = new ArrayList<>(16);
        List<DynamicObject> userDefineDimensions = new ArrayList<>(16);
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            controlDimensions = getControlDimensions(modelId, bussModelId);
        } else {
            userDefineDimensions = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue(ResManager.loadKDString("控制方式", "BgControlRuleUtils_8", PROJECT));
        Row modelRow = sheet.createRow(1);
        modelRow.createCell(0).setCellValue(ResManager.loadKDString("体系编码", "FormPluginTipUtils_1", "epm-eb-formplugin"));
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,shownumber", new QFilter("id", "=", modelId).toArray());
        modelRow.createCell(1).setCellValue(model == null ? "" : model.getString("shownumber"));
        Row bizModelRow = sheet.createRow(2);
        bizModelRow.createCell(0).setCellValue(ResManager.loadKDString("业务模型编码", "FormPluginTipUtils_2", "epm-eb-formplugin"));
        if (IDUtils.isNotEmptyLong(bussModelId)) {
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id,number",
                    new QFilter("id", "=", bussModelId).toArray());
            bizModelRow.createCell(1).setCellValue(bizModel == null ? "" : bizModel.getString("number"));
        }
        Row headerRow = sheet.createRow(3);
        List<String> header = getHeaderList(modelId, bgmdModelFlag, controlDimensions, userDefineDimensions);
        for (int col = 0; col < header.size(); col++) {
            headerRow.createCell(col).setCellValue(header.get(col));
            sheet.setColumnWidth(col, 5000);
        }
        return workbook;
    }

    /** The control dimensions of the business model (eb_bgmcontroldimension) that are not preset, in their order. */
    private static List<Dimension> getControlDimensions(Long modelId, Long bussModelId) {
        List<Dimension> dimensions = new ArrayList<>(10);
        QFilter filter = new QFilter("model", "=", modelId);
        if (IDUtils.isNotEmptyLong(bussModelId)) {
            filter.and(new QFilter("businessmodel", "=", bussModelId));
        }
        DynamicObject controlDimension = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", filter.toArray());
        if (controlDimension == null) {
            return dimensions;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject entry : controlDimension.getDynamicObjectCollection("entryentity")) {
            Dimension dimension = modelCache.getDimension(entry.getLong("dimensionid"));
            if (dimension != null && !dimension.isPreset()) {
                dimensions.add(dimension);
            }
        }
        dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
        return dimensions;
    }

    /** The checks of the control rules that pages call. */
    public static RuleInterface getInterface() {
        return new RuleInterface();
    }

    /** The checks of the control rules on the balances of budget cells. */
    public static class RuleInterface {
        /**
         * Whether control rules control the balances (the control engine gives the balances of
         * controlled cells only, each with its rule's setting): with mustHave, at least one of them;
         * with each, every one. Throws the message when not.
         */
        public void checkHasCtrlRule(boolean mustHave, Collection<IBudgetBalance> balances, boolean each) {
            long controlled = balances == null ? 0 : balances.stream().filter(balance -> balance.getSetting() != null).count();
            int all = balances == null ? 0 : balances.size();
            if (mustHave && controlled == 0 || each && controlled < all) {
                throw new KDBizException(ResManager.loadKDString("所选维度组合未设置预算控制规则。", "BgControlRuleUtils_20", PROJECT));
            }
        }
    }
}
