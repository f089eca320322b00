package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    /**
     * Offset signs recognised in budget period input.
     */
    private static final List<String> symbol = new ArrayList<String>(Arrays.asList("+", "-"));

    /**
     * 切换数据单位按钮
     */
    private void changebtnUnit(String itemkey) {
        Set<String> unitbtns = Sets.newHashSet("btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8");
        if (unitbtns.contains(itemkey)) {
            // Takes the last character of the button key as the data unit, e.g. "btn_unit6" gives
            // "6".
            String changeunit = itemkey.substring(itemkey.length() - 1, itemkey.length());
            getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
            cacheTemplateModel();
            refreshBtnUnitStyle();
        }
    }

    /**
     * 打开表样基本信息界面
     */
    private void showBaseInfoForm() {

        ITemplateModel templateModel = getTemplateModel();
        OpenTemplatePojo openTemplatePojo = new OpenTemplatePojo();
        Map<String, String> customParamMap = Maps.newHashMapWithExpectedSize(3);
        customParamMap.put("KEY_MODEL_ID",String.valueOf(this.getModelId()));
        customParamMap.put("bgtemplate_info",ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        // Null if the page cache holds no "issetarea" entry.
        customParamMap.put("issetarea",getPageCache().get("issetarea"));
        openTemplatePojo.setCustomParamMap(customParamMap);
        TemplateProcessHelper.open(this.getView(), openTemplatePojo, new CloseCallBack(this, "templatebaseinfoclosecallback_eb"));
    }

    /**
     * 打开指标样式表单
     */
    private void showMetricStyleForm() {
        CloseCallBack closeCallBack = new CloseCallBack(this, "eb_metriccellstyle");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_metriccellstyle");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        formShowParameter.setCustomParam("defaultshowsetting", getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
        // The page-cached template model is preferred, then the one passed in when this view
        // opened. If neither exists, none is sent.
        if (getPageCache().get("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel",getPageCache().get("TemplateModel"));
        } else {
            if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
                formShowParameter.setCustomParam("TemplateModel",getView().getFormShowParameter().getCustomParam("TemplateModel"));
            }
        }
        getView().showForm(formShowParameter);
    }

    /**
     * 单元格更新事件
     */
    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        Object newValue = cellValueEvent.getNewValue();
        // 获取当前行列
        ECell eCell = cellValueEvent.getCell();
        int r = eCell.getRow();
        int c = eCell.getCol();

        // 多语言处理公共类
        new TemplateMultiLangHelper(this.getModelId(), this.getTemplateModel(), this.getView()).updateCellContent(cellValueEvent);

        // 判断是否在数据区域
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            Map<String, String> dimMemMap = TemplateFormulaUtil.getInstance().getFormulaDimMap(getTemplateModel());
            TemplateFormulaUtil.getInstance().checkExistFormula(this.getView(), getspreadContainer(), ExcelUtils.xy2Pos(c, r), getTemplateModel().getFormulaMap(), dimMemMap);
            this.checkRactHasHyperLink(ExcelUtils.xy2Pos(c, r), newValue);
            return;
        }
        // 属性单元格只同步值
        ECell areaCell = FixTemplateProcessHelper.getECellOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        if (TemplateHelper.checkPropertyCell(areaCell)) {
            areaCell.setValue(eCell.getValue());
            if (eCell.hasUserObject()) {
                areaCell.setUserObject(eCell.getUserObject());
            }
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            return;
        }
        // 不在维度单元格上
        IDimension dimension = this.getDimensionOnRowCol(r, c);
        if (dimension == null) {
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            boolean fixTemplateAreaRangeCanSetFormula = SpreadConfigUtils.getFixTemplateAreaRangeCanSetFormula();
            // Only cells at or after the area's absolute start point, in both row and column, are
            // data cells. Cells before it are left as entered.
            if (r >= startPoint.y && c >= startPoint.x) {
                // 数据区域, 清空公式
                if (!fixTemplateAreaRangeCanSetFormula) {
                    getspreadContainer().setFormula(Lists.newArrayList(new FormulaCell(eCell, "")));
                    CellArea cellArea = new CellArea(r, c, 1, 1);
                    getspreadContainer().resetCell(Collections.singletonList(cellArea));
                    // The tip is shown only when something was entered. Clearing a cell is silent.
                    if (newValue != null)
                        this.getView().showTipNotification(ResManager.loadKDString("数据区域内不允许设置公式或值。", "FixTemplateProcess_46", "epm-eb-formplugin", new Object[0]));
                }
            }
            return;
        }
        // 是否是浮动行
        boolean isFloatCell = areaCell != null && areaCell.isFloatCell();
        if (!isFloatCell) {
            // 查找维度成员
            Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId, dimension.getNumber(), area.getAreaRangeStart());
            // If the dataset has no base view for this dimension, the cell's view is treated as
            // the base view and members are read from the dimension's own member entity.
            Long baseViewId = getModelCacheHelper().getViewByDataSetAndDimNumber(dataSetId, dimension.getNumber());
            boolean isBaseView = IDUtils.isNotNull(baseViewId) ? IDUtils.equals(viewId, baseViewId) : true;
            // Members of a non-base view are loaded from the view member entity and filtered by
            // view id below.
            String entity = isBaseView ? dimension.getMemberModel() : "eb_viewmember";
            QFilter qfModel = new QFilter("model", "=", getModelId());
            QFilter qfDimension = new QFilter("dimension", "=", dimension.getId()).and(new QFilter("disable", "=", false));
            // Account members are also filtered by the template's dataset.
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                qfDimension.and(new QFilter("dataset", "=", dataSetId));
            }
            if (!isBaseView) {
                qfDimension.and(new QFilter("view", "=", viewId));
            }
            String numberName = cellValueEvent.getNewValue() + "";
            // 预算周期
            boolean isPeriod = StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), dimension.getNumber());
            QFilter qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or(new QFilter("name", "=", getNumberName(numberName, isPeriod)));

            // 实体取简称或维度为自定义维度的，加上简称
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())
                    || StringUtils.equals("epm_userdefinedmembertree", dimension.getMemberModel())) {
                qfNumberName.or(new QFilter("simplename", "=", getNumberName(numberName, isPeriod)));
            }

            boolean isMetric = SysDimensionEnum.Metric.getMemberTreemodel().equals(entity);//指标维度
            String selectField = isMetric ? "id,number,name,use,shownumber" : "id,number,name,shownumber";

            // Simple names are read only for entity, account and non-system dimensions.
            boolean isExistSimpleName = SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                    || !SysDimensionEnum.include(dimension.getNumber(), true);
            String newSelectField = isExistSimpleName ? selectField + ",simplename" : selectField;
            // 查询维度
            DynamicObject memObj = null;
            boolean multiMatch = false; // 是否多个匹配成员
            // Only an exact single match is accepted. Two or more hits on number, name or simple
            // name leave memObj null and set multiMatch.
            DynamicObject[] mems = BusinessDataServiceHelper.load(entity, newSelectField, new QFilter[]{qfModel, qfDimension, qfNumberName});
            if (mems != null) {
                if (mems.length == 1) {
                    memObj = mems[0];
                } else if (mems.length > 1) {
                    multiMatch = true;
                }
            }
            // 查询期初期末变量
            boolean isVar = false;
            // Also reached when several members matched, so a period variable with the same number
            // or name wins over the "multiple members" message. A null new value arrives here as
            // the text "null", not as an empty string.
            if (memObj == null && StringUtils.isNotEmpty(numberName)) {
                isVar = true;
                // Rebuilt without the simple-name match. The variable lookup also drops the
                // disable, dataset and view filters and selects no simple name.
                qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or(new QFilter("name", "=", getNumberName(numberName, isPeriod)));
                memObj = BusinessDataServiceHelper.loadSingle("eb_periodvariable", selectField, new QFilter[]{qfModel, new QFilter("dimension", "=", dimension.getId()), qfNumberName});
            }
            Map<String, List<ECell>> cellsMap = null;
            if (memObj != null) {
                DefaultDimMember dimMem;
                if (isVar) {
                    // The variable's own number is passed as the base number, so "+n" or "-n"
                    // offsets typed by the user are appended to it.
                    dimMem = this.createVarDimMember(numberName, memObj.getString("number"));
                } else {
                    dimMem = new DefaultDimMember(memObj.getLong("id"), memObj.getString("name"), memObj.getString("number"), 0, memObj.getString("shownumber"));
                }

                // The "use" value is copied only for metric members and only when non-blank.
                if (isMetric && memObj.containsProperty("use")
                        && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("use"))) {
                    dimMem.setUse(memObj.getString("use"));
                }
                // 只有在实体，科目和自定义维度里，才可设置简称
                if (isExistSimpleName && memObj.getDataEntityType().getProperties().containsKey("simplename")
                        && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("simplename"))) {
                    dimMem.setSimpleName(memObj.getString("simplename"));
                }
                // 更新单元格
				cellsMap = updateTemplateModelDimMembers(r, c, Lists.newArrayList(dimMem));
            } else {
                // No match clears the cell's dimension members. A non-null input is then replaced
                // in the cell by a message naming it.
                cellsMap = this.updateTemplateModelDimMembers(r, c, null);
                if (cellValueEvent.getNewValue() != null) {
                    if (multiMatch) {
                        eCell.setValue(ResManager.loadResFormat("存在多个相同维度成员的名称，建议使用维度成员编码复制粘贴：%1。", "FixTemplateProcess_49", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    } else {
                        eCell.setValue(ResManager.loadResFormat("维度成员不存在:%1", "FixTemplateProcess_42", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    }
                }
                getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            }
            // Property cells tied to the updated member are refreshed from it.
            if (cellsMap != null && cellsMap.containsKey("property") && cellsMap.get("property").size() > 0) {
                TemplateHelper.setSpreadPropertyValue(r, c, cellsMap.get("property"), this.getTemplateModel(), this.getspreadContainer());
            }
        } else {
            // Float cells take no typed value, so the entry is erased.
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
        }
        // 设置单元格格式
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(isFloatCell));
        areasStyle.setRange(Lists.newArrayList(new CellArea(r, c, 1, 1)));
        // Only non-float cells get this call, after the style range is set.
        if (!isFloatCell) {
            getspreadContainer().setFListCellArea(areasStyle.getRange(), true, false);
        }
    }

    /**
     * 判断表样区域内是否存在超链接，
     * 如果存在超链接，设置了单元格值时将单元格值写入name，
     * 清除内容时恢复name并提示
     * @param position              修改单元格
     * @param newValue              修改的值
     */
    private void checkRactHasHyperLink(String position, Object newValue) {
        Map<String, Map<String, String>> outAreaHyperLink = getTemplateModel().getOutAreaHyperLink();
        if (outAreaHyperLink == null || outAreaHyperLink.size() == 0) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> hyperLink : outAreaHyperLink.entrySet()) {
            String rec = hyperLink.getKey();
            if (!ExcelUtils.isOverlap(rec, position))
                continue;
            if (newValue == null) {
                CellArea cellArea = new CellArea(rec);
                List<ECell> cells = new ArrayList<>(16);
                ECell e = new ECell();
                e.setRowAndCol(cellArea.getR(), cellArea.getC());
                e.setValue(hyperLink.getValue().get("name"));
                cells.add(e);
                spreadContainer.updateCellValue2(cells);
                this.getView().showErrorNotification(ResManager.loadKDString("该区域已设置报表联查，无法清除内容。", "FixTemplateProcess_66", "epm-eb-formplugin", new Object[0]));
            } else {
                hyperLink.getValue().put("name", String.valueOf(newValue));
            }
        }
    }


    /**
     * 创建期初期末变量
     */
    private DefaultDimMember createVarDimMember(String numberName, String dimNumber) {
        String name;
        String number;
        if (numberName.contains("@")) {
            String[] arr = numberName.split("@");
            name = arr[arr.length - 1];
            number = name;
        } else {
            name = numberName;
            if (name.contains("+")) {
                String[] offset = numberName.split("\\+");
                number = dimNumber + "+" + offset[offset.length - 1];
            } else if (name.contains("-")) {
                String[] offset = numberName.split("-");
                number = dimNumber + "-" + offset[offset.length - 1];
            } else {
                number = dimNumber;
            }
        }
        // Strips any "@" already present so the prefix below is not doubled.
        number = number.replace("@", "");
        return new DefaultDimMember(0L, name, "@" + number, 0);
    }

    /**
     * 兼容新旧格式  eg：旧2023.12，新f-编码:2023.12
     */
    private String getNumberName(String numberName, Boolean isPeriod) {
        String symbolStrng = symbol.stream().filter(e -> numberName.contains(e)).findAny().orElse(null);
        String spreadShowType = getPageCache().get("spreadShowType");
        String result;
        if (StringUtils.isNotEmpty(symbolStrng) && isPeriod) {
            result = numberName.substring(0, numberName.indexOf(symbolStrng));
        } else if (spreadShowType != null
                && !"4".equals(spreadShowType)
                && !"1".equals(spreadShowType)
                && !"2".equals(spreadShowType)) {
            String[] arr = numberName.split(":");
            result = arr[arr.length - 1];
        } else {
            result = numberName;
        }
        return result;
    }

    protected Object getSpreadDataModelService() {
        return new SpreadJsAction(this, getSpreadKey()) {

            /**
             * 修改单元格值
             */
            @Override
            public void updateCellValue(SpreadEvent event) {
                String key = ((Spread) event.getSource()).getKey();
                // Edits from the cache spread are ignored entirely.
                if ("spread_cache".equals(key))
                    return;
                super.updateCellValue(event);
                boolean valueChanged = false;
                SpreadPostDataInfo data = event.getPostData();
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Integer r = (Integer) e.get("r");
                    Integer c = (Integer) e.get("c");
                    Object val = e.get("v");
                    // Map values are skipped and do not count as a change.
                    if (val instanceof Map)
                        continue;
                    // 逐个单元格触发值更新
                    ECell eCell = new ECell();
                    eCell.setRow(r);
                    eCell.setCol(c);
                    // Each posted cell is replayed through cellValueUpdate with no old value.
                    CellValueEvent cellValueEvent = new CellValueEvent(null, val, eCell);
                    ((AbstractSpreadPlugin) plugin).cellValueUpdate(cellValueEvent);
                    valueChanged = true;
                }
                // The change flag is set only if at least one plain value was processed. The model
                // is cached in every case.
                if (valueChanged) {
                    FixTemplateProcess.this.setTemplateChange(true);
                }
                //缓存模板
                FixTemplateProcess.this.cacheTemplateModel();
            }

            /**
             * 执行命令
             */
            @Override
            public void askExecute(SpreadEvent event) {
                super.askExecute(event);
                Spread spread = (Spread) event.getSource();
                SpreadPostDataInfo data = spread.getPostDataInfo();
                if (data.getInvokeParams() != null && data.getInvokeParams().size() > 0) {
                    LinkedHashMap<String, Object> param = data.getInvokeParams();
                    // The parameters are kept in the page cache, Base64-serialised, before the
                    // command runs.
                    FixTemplateProcess.this.getPageCache().put("askExecuteParams", SerializationUtils.serializeToBase64(param));
                    FixTemplateProcess.this.doAskExecute(param, true);
                }
            }
        };
    }

}
