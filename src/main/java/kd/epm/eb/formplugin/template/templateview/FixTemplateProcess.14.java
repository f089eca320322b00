package kd.epm.eb.formplugin.template.templateview;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
        EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {
    private ITemplateModel templateModel = null;
    private ISpreadContainer cacheSpreadContainer;

    @Override
    public String getBaseName(String controlType) {
        return "eb_fixtemplate";
    }

    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        // Only save and publish are controlled. Both use the same control message.
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        controlTypeMap.put("btn_save", new MainSubControlMsg("1"));
        controlTypeMap.put("btn_publish", new MainSubControlMsg("1"));
        return controlTypeMap;
    }

    @Override
    public String getDataMeta(String controlType) {
        return "eb_templateentity";
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> set = new HashSet<>(2);
        // Unsaved templates (id 0) and templates without a number contribute no number, so the set
        // is then empty.
        if (getTemplateModel().getTemplateBaseInfo() != null
                && getTemplateModel().getTemplateBaseInfo().getId() != 0L
                && StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())) {
            set.add(getTemplateModel().getTemplateBaseInfo().getNumber());
        }
        return set;
    }

    @Override
    public String getMainSubModelNumber() {
        // When the template has no number yet, this falls back to the interface default.
        if (getTemplateModel().getTemplateBaseInfo() != null
                && StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())) {
            return getTemplateModel().getTemplateBaseInfo().getNumber();
        }
        return BgmdMainSubController.super.getMainSubModelNumber();
    }

    @Override
    public Boolean needCheckNumber(String controlType) {
        // This needs template base info to be present. An unsaved template (id 0) or a stored
        // record that no longer exists never triggers the check.
        Long id = getTemplateModel().getTemplateBaseInfo().getId();
        if (id != 0L) {
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(getDataMeta(controlType), "number", qFilter.toArray());
            // The check is needed only when the number on screen differs from the stored number,
            // which means the number was edited.
            if (dynamicObject != null && !StringUtils.equals(getTemplateModel().getTemplateBaseInfo().getNumber(), dynamicObject.getString("number")))
                return true;
        }
        return false;
    }

    /**
     * Builds a preview manager over the cached template model, showing names only and with
     * permission checks switched off.
     */
    public IEbSpreadManager getCacheSpreadManage() throws KDBizException {
        // 取缓存的模板模型
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        // 不显示编码
        ebSpreadManager.setShowNumber(false);
        // 不显示指标、成员的编码。全部显示名称
        ebSpreadManager.setShowMetricNumber(false);
        ebSpreadManager.setIsPreview(true);
        // 设置接口不需要校验权限。
        ebSpreadManager.setNeedCheckPerm(false);
        // 仅当模板中存在域区则需构建表单管理器
        if (templateModel.getAreaRanges() != null && templateModel.getAreaRanges().size() > 0) {
            // The report manager is built only when the template has areas. Its error is logged
            // and rethrown to the caller.
            try {
                ebSpreadManager.buildReportManager(templateModel);
            } catch (KDBizException e) {
                log.error(e);
                throw e;
            }
        }
        return ebSpreadManager;
    }

    /**
     * Created on first use and reused for the life of this plugin instance. It is bound to the
     * "spread_cache" control.
     */
    public ISpreadContainer getCacheSpreadContainer() {
        if (cacheSpreadContainer == null) {
            cacheSpreadContainer = new SpreadContainer(this.getView(), "spread_cache");
        }
        return cacheSpreadContainer;
    }

    public void cacheSpreadJson(Object param) {

        if (getTemplateModel() != null && param instanceof Map) {
            // A missing "data" entry becomes the text "null" and is still saved.
            String spreadserial = ((Map) param).get("data") + "";

            Long templateId = getTemplateModel().getTemplateBaseInfo().getId();

            // Outline elements are replaced unless an outline reset is pending. The flag is
            // cleared only after a successful save, so a failed save leaves it set.
            if (!"true".equals(getPageCache().get("resetOutLineInfo"))) {// 重置大纲模式不替换
                spreadserial = FixTemplateProcessHelper.replaceOutlineElements(templateId, spreadserial);
            }

            // 使用事务
            try (TXHandle th = TX.required()) {
                // Delete and insert share one transaction. Any failure rolls both back, so the
                // previous cache is never removed without a replacement.
                try {
                    // 清除原有缓存。
                    DeleteServiceHelper.delete("eb_exportinfo",
                            new QFilter[]{new QFilter("template", "=", templateId)});
                    // 保存新的 缓存数据。
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
                    dynamicObject.set("template", templateId);
                    dynamicObject.set("spreadserial", spreadserial);
                    // 时间 记录为当前时间
                    dynamicObject.set("createtime", TimeServiceHelper.now());
                    // 保存
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                } catch (Exception e) {
                    th.markRollback();
                    throw e;
                }
            }
            //清除重置标识
            getPageCache().remove("resetOutLineInfo");
        }
    }

    public void templateHyperLink(Object param) {
        String rect = null;
        SpreadSelector selector = getSpreadSelector();
        // The floating-area check runs only when the selection hits exactly one area and lies
        // wholly inside its value cells. Any other selection goes straight to the picker.
        if (selector != null && (rect = selector.getRect()) != null) {
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
            if (areaSettings != null && areaSettings.size() == 1) {
                IMultiAreaSetting areaSetting1 = areaSettings.get(0);
                List<String> rowDims1 = areaSetting1.getRowdims();
                List<String> colDims1 = areaSetting1.getColdims();
                String[] areaRange = areaSetting1.getAreaRange().split(":");
                // The value area starts after the header cells. There is one header row per column
                // dimension and one header column per row dimension. With the start at x=2, y=3,
                // two column dims and one row dim, values start at row 5, column 3.
                Point endPoint1 = ExcelUtils.pos2Point(areaRange[1]);
                // 得到域区开始点在表格中的位置
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting1.getAreaRange(), areaSetting1.getStartPosition());
                // 值区域 范围 左上角
                int valueRowStart = dataPoint.y + colDims1.size();
                int valueColStart = dataPoint.x + rowDims1.size();
                // 值区域 范围 右下角
                int valueRowEnd = endPoint1.y;
                int valueColEnd = endPoint1.x;
                // 选中范围在值区域内
                if (valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol() && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()
                        && CollectionUtils.isNotEmpty(areaSetting1.getFloatInfos())) {
                    //选中单元格与浮动区域重叠时，提示浮动区域不支持设置模板超链接
                    boolean check = false;
                    // Only row bands are compared, so a selection that touches any floating row
                    // range is rejected whatever its columns.
                    for (MultiAreaSetting.FloatInfo floatInfo : areaSetting1.getFloatInfos()) {
                        int row = dataPoint.y + floatInfo.getRow_offset();
                        int rowEnd = dataPoint.y + floatInfo.getRowEnd_offset();
                        if (selector.getStartRow() <= rowEnd && selector.getEndRow() >= row) {
                            check = true;
                            break;
                        }
                    }
                    if (check) {
                        getView().showTipNotification(ResManager.loadKDString("浮动区域不支持设置模板超链接，请在在固定区域或区域外选中单元格设置。", "FixTemplateProcess_69", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }


        Long templateId = getTemplateId();


        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_template_singlef7");
        //设置与多维模型的关系
        formShowParameter.setCustomParam("model", getModelId());
        // 设置业务模型
        formShowParameter.setCustomParam("businessModel", getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setShowTitle(false);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The current link is preselected only if its template still exists, so a deleted target
        // is not passed to the picker.
        if (templateId != null && templateId != 0) {
            boolean exists = QueryServiceHelper.exists("eb_templateentity", templateId);
            if (exists) {
                formShowParameter.setCustomParam("selectId", templateId);
            }
        }
        // The picker's result is handled in the close callback under the key "templateHyperLink".
        CloseCallBack callBack = new CloseCallBack(this, "templateHyperLink");
        formShowParameter.setCloseCallBack(callBack);

        formShowParameter.setCustomParam("templateNumber", getTemplateModel().getTemplateBaseInfo().getNumber());
        this.getView().showForm(formShowParameter);

    }

    /**
     * Resolves the template already linked to the selection. Outside every area it reads the first
     * out-of-area link under the selection. Inside an area, every linked cell in the selection
     * must carry the same link key. Returns null when there is no selection, no link, the keys
     * differ, the key cannot be parsed or the template no longer exists in this model.
     */
    private Long getTemplateId() {


        if (getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
        } else {
            String rect = getSpreadSelector().getRect();

            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
            if (CollectionUtils.isEmpty(areaSettings)) {
                List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(getSpreadSelector(), templateModel.getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curAreaFormulasRec)) {
                    Map<String, String> map = templateModel.getOutAreaHyperLink().get(curAreaFormulasRec.get(0));
                    if (map == null || map.isEmpty()) {
                        return null;
                    }
                    QFilter qFilter = new QFilter("number", "=", map.get("number"));
                    qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
                    DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                    if (dynamicObject1 != null) {
                        return dynamicObject1.getLong("id");
                    }


                }
                return null;
            }
            IMultiAreaSetting areaSetting = areaSettings.get(0);


            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());

            if (areaSetting.getCellHyperLinkMap() == null || areaSetting.getCellHyperLinkMap().size() <= 0) {
                return null;
            }
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
            String key = null;
            boolean same = true;
            CellArea cellArea = new CellArea(rect);


            // The labelled block lets a conflicting key leave all three loops at once. A plain
            // break only ends the search for the current cell.
            tag:
            {
                for (int i = 0; i < cellArea.getRc(); i++) {
                    for (int i1 = 0; i1 < cellArea.getCc(); i1++) {
                        int row = cellArea.getR() + i;
                        int col = cellArea.getC() + i1;
                        Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> iterator = cellHyperLinkMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Set<CellHyperLinkPOJO>> next = iterator.next();
                            if (CollectionUtils.isNotEmpty(next.getValue())) {
                                // Link positions are stored as offsets from the area's start
                                // point, so the start point is added back before comparing with
                                // absolute sheet rows and columns.
                                Optional<CellHyperLinkPOJO> first = next.getValue().stream().filter(in -> ((in.getR() + dataPoint.y == row) && (in.getC() + dataPoint.x == col))).findFirst();
                                if (first.isPresent()) {
                                    String key1 = next.getKey();
                                    // The first linked cell fixes the key. Cells with no link
                                    // leave the result unchanged, so a selection that mixes linked
                                    // and unlinked cells still resolves.
                                    if (key == null) {
                                        key = key1;
                                        same = true;

                                        break;
                                    }
                                    if (key != null && key.equals(key1)) {

                                        break;
                                    }
                                    if (key != null && !key.equals(key1)) {
                                        same = false;
                                        break tag;
                                    }
                                }
                            }
                        }
                    }
                }
            }


            //最终判断是不是同一个
            if (same && key != null) {
                // Only a key that splits on "]" into exactly two parts, whose first part has at
                // least two space-separated tokens, is used. For example "[A1 Name]B" gives "[A1
                // Name", and the number looked up is "A1".
                String[] split = key.split("]");
                if (split.length == 2) {
                    String[] tempInfo = split[0].split(" ");
                    if (tempInfo.length < 2) {
                        return null;
                    }
                    String templateNumber = tempInfo[0];
                    String replace = templateNumber.replace("[", "");
                    QFilter qFilter = new QFilter("number", "=", replace);
                    qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
                    DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                    if (dynamicObject1 != null) {
                        return dynamicObject1.getLong("id");
                    }

                }
            }

        }
        return null;
    }

    public void clearTemplateHyperLink(Object param) {
        // Clearing happens only after the user confirms, in the callback
        // "clearTemplateHyperLinkConfirm".
        this.getView().showConfirm(ResManager.loadKDString("是否清除单元格所选超链接设置？", "FixTemplateProcess_52", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearTemplateHyperLinkConfirm", this));
    }


    /**
     * Opens the template linked to the selected cell. Inside an area only the top-left cell of the
     * selection is matched.
     */
    public void openHyperLinkTemplate(Object param) {
        //根据当前的单元格选择对应的模板，打开指定的模板。

        if (param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
            return;
        }
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
        if (areaSettings == null || areaSettings.size() == 0) {  //域区外
            // Outside areas, a link opens only when exactly one out-of-area link matches the
            // selection. Otherwise this returns with no message.
            List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
            if (CollectionUtils.isNotEmpty(curRactHyperLink) && curRactHyperLink.size() == 1) {
                Map<String, String> map = getTemplateModel().getOutAreaHyperLink().get(curRactHyperLink.get(0));
                QFilter qFilter = new QFilter("number", "=", map.getOrDefault("number", ""));
                qFilter.and(new QFilter("model", "=", getModelId()));
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                if (dynamicObject1 != null) {
                    kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject1, getView(), this);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
                }
            }
            return;
        }
        IMultiAreaSetting areaSetting = areaSettings.get(0);

        SpreadSelector selector = getSpreadSelector();
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        boolean isOpen = false;
        if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
            int startRow = selector.getStartRow();
            int startCol = selector.getStartCol();
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(in -> ((in.getR() + dataPoint.y == startRow) && (in.getC() + dataPoint.x == startCol))).findFirst();
                    if (first.isPresent()) {
                        String key = entry.getKey();
                        // This key is split on spaces only. Its first token, with "[" removed, is
                        // the template number.
                        String[] split = key.split(" ");
                        if (split.length >= 2) {
                            QFilter qFilter = new QFilter("number", "=", split[0].replace("[", ""));
                            qFilter.and(new QFilter("model", "=", getModelId()));
                            DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                            if (dynamicObject1 != null) {
                                isOpen = true;
                                kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject1, getView(), this);

                            } else {
                                // A link to a deleted template still counts as handled, so the "no
                                // link" tip below is not shown as well.
                                isOpen = true;
                                getView().showTipNotification(ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
                            }
                            break;
                        }
                    }
                }

            }
        }
        if (!isOpen) {
            getView().showTipNotification(ResManager.loadKDString("当前单元格未设置模板超链接。", "FixTemplateProcess_55", "epm-eb-formplugin", new Object[0]));

        }


    }

    /**
     * 多语言设置
     *
     * @param param
     */
    public void multiLanguageInit(Object param) {
        TemplateMultiLangHelper templateMultiLangHelper = new TemplateMultiLangHelper(getModelId(), getTemplateModel(), this.getView());
        templateMultiLangHelper.multiLanguageInit(param);
    }

    /**
     * 单元格多语言设置
     *
     * @param param
     */
    public void multiLangInfo(Object param) {
        if (param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
            return;
        }
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        // Cell translations are keyed by template id, so an unsaved template cannot open the
        // dialog.
        if (IDUtils.isNull(templateId)) {
            return;
        }
        SpreadSelector selector = getSpreadSelector();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_template_multilan_cell");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("templateId", templateId);
        // Only the top-left cell of the selection is passed, even when a range is selected.
        showParameter.setCustomParam("cell", selector.getStartPosition());
        getView().showForm(showParameter);
    }

}
