/*
 * Copies a budget template's base settings and its style scheme between the template design form
 * and their objects. bgTemplateToPanel fills the form from the template model's BgTemplate.
 * panelToBgTemplate reads the form back into a deep clone of that BgTemplate, so the model's own
 * object is not changed here. The style half works on a TemplateStylePojo made of row, column and
 * cell parts. Alignment and font in each part are held as boolean toggle fields, each named by a
 * prefix (row, col, cel), a group (hori, vert, font) and an option; clickStyle keeps those toggles
 * and their icon colours in step, and loading a style replays it through clickStyle. Save, delete
 * and close or change callbacks persist schemes through TemplateService and TemplateProcessHelper
 * and then reload the panel.
 */
package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.RadioEdit;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.AssertException;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc: 界面交互处理Action
 */
public class TemplateInteractAction extends TemplateAction{

    /**
     * Hands the form plugin to the base action; the getView, getModel, getPageCache and
     * getTemplateModel getters used throughout this class come from that base.
     */
    public TemplateInteractAction(DynamicTemplateProcess2 plugin){
        super(plugin);
    }

    // region panel interact

    /**
     * desc:BgTemplate对象填充到设置界面
     */
    public void bgTemplateToPanel() {
        // The panel is filled from the base info held by the template model; when there is none
        // the method returns early and every field keeps its current value.
        BgTemplate bgTemplate = getTemplateModel().getTemplateBaseInfo();
        if (bgTemplate == null) {
            return;
        }
        // Type and catalog are always locked here. The dataset is locked as well once the template
        // has a non-zero id or the issetarea page cache entry reads as true, so a saved template,
        // or one flagged that way, cannot switch dataset.
        getView().setEnable(false, "template_type", "template_catalog");
        if (ObjUtils.notNullOrZero(bgTemplate.getId())
                || KdUtils.getBoolean(getPageCache().get("issetarea"))){
            getView().setEnable(false, "template_dataset");
        }
        // 模板基本信息
        getModel().setValue("template_name", StringUtils.isNotEmpty(bgTemplate.getLocalName()) ?
                SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
        // The name field was just filled from the Base64-decoded local name when one is stored,
        // and from the plain name otherwise; panelToBgTemplate writes both forms back.
        getModel().setValue("template_number", bgTemplate.getNumber());
        getModel().setValue("template_unit", bgTemplate.getDataunit());
        getModel().setValue("template_dataset", bgTemplate.getDatasetID());

        // 维度融合
        boolean dimRelationBoolean = KdUtils.getBoolean(bgTemplate.getIsDimRelation());
        // Flag and id list are read into locals first so the new-form branch below can override
        // both before anything is written to the model.
        List<Long> dimRelationIdLongList = bgTemplate.getDimRelations();
        // 新表单不显示维度关系
        if (getPlugin().isNewEbForm()){
            // For new forms the relation is forced off and the id list emptied, so no ids are
            // written below and the info field ends up hidden by the flag check.
            dimRelationBoolean = false;
            dimRelationIdLongList = Collections.EMPTY_LIST;
            // 隐藏维度关系
            getPlugin().getView().setVisible(false, "template_dim_relation");
        }
        getModel().setValue("template_dim_relation", dimRelationBoolean);
        // Ids are written only when the list has entries; a null or empty list leaves the
        // multi-select field as it was.
        if (CollectionUtils.isNotEmpty(dimRelationIdLongList)) {
            getModel().setValue("template_dimrelation_info", dimRelationIdLongList.toArray(new Long[0]));
        }
        // Hidden whenever the flag is off, which includes every new-form case, since the flag was
        // forced to false above.
        if (!dimRelationBoolean) {
            getView().setVisible(false, "template_dimrelation_info");
        }

        // 浮动联算
        getModel().setValue("template_loatcalculate", KdUtils.getBoolean(bgTemplate.getFloatcalculate()));
        // 打开时执行规则
        getModel().setValue("template_runrulewhenopen", Boolean.TRUE.equals(bgTemplate.getRunRuleWhenOpenBoolean()));
        // 打开时执行审核
        getModel().setValue("template_examinewhenopen", Boolean.TRUE.equals(bgTemplate.getRunExamineWhenOpenBoolean()));

        // 只读
        getModel().setValue("template_rptreadonly", Boolean.TRUE.equals(bgTemplate.getRptReadOnly()));

        // 虚拟模式
        getModel().setValue("template_virtualmode", Boolean.TRUE.equals(bgTemplate.getVirtualModeSwitch()));

        // 规则联动
        getModel().setValue("template_synccalcrule", Boolean.TRUE.equals(bgTemplate.isSyncCalcRule()));

        // 模板类型和分类
        getModel().setValue("template_type", Convert.toStr(bgTemplate.getTemplatetype()));
        getModel().setValue("template_catalog", bgTemplate.getCatalog());

        // 是否只读模板
        boolean readOnlyBoolean = KdUtils.getBoolean(bgTemplate.getIsReadOnly());
        // template_readonly holds a boolean on the panel, while panelToBgTemplate stores it back
        // on BgTemplate as the string 1 or 0.
        getModel().setValue("template_readonly", readOnlyBoolean);

        // 只读模板隐藏只读格式选项，否则隐藏打开时执行审核
        if (readOnlyBoolean) {
            getView().setVisible(false, "template_rptreadonly");
        } else {
            getView().setVisible(false, "template_examinewhenopen");
        }
    }

    /**
     * desc:界面内容转换为BgTemplate对象
     * @return kd.epm.eb.spread.template.BgTemplate
     */
    public BgTemplate panelToBgTemplate() {
        // Work starts from a deep clone of the model's base info, so fields this method never sets
        // carry over unchanged. If the relation check below throws, the model's object has not
        // been touched.
        BgTemplate bgTemplate = getTemplateModel().getTemplateBaseInfo();
        BgTemplate deepCloneBgTemplate = ObjUtils.deepClone(bgTemplate);
        // 界面内容填充到BgTemplate对象
        // 模板基本信息
        deepCloneBgTemplate.setName(String.valueOf(getModel().getValue("template_name")));
        // The raw name field value is also kept as a Base64-serialized local name, which
        // bgTemplateToPanel decodes in preference to the plain name.
        deepCloneBgTemplate.setLocalName(SerializationUtils.serializeToBase64(getModel().getValue("template_name")));
        deepCloneBgTemplate.setNumber(String.valueOf(getModel().getValue("template_number")));
        deepCloneBgTemplate.setDataunit(String.valueOf(getModel().getValue("template_unit")));
        Object datasetObject = getModel().getValue("template_dataset");
        // The dataset is copied only when the field holds a basedata object; otherwise the clone
        // keeps its earlier dataset and business model ids.
        if (datasetObject instanceof DynamicObject) {
            DynamicObject datasetDynamicObject = (DynamicObject)datasetObject;
            deepCloneBgTemplate.setDatasetID(datasetDynamicObject.getLong("id"));
            // 设置业务模型ID
            DynamicObject busModelObj = datasetDynamicObject.getDynamicObject("businessmodel");
            // A dataset without a business model leaves the clone's bizModel as it was.
            if (busModelObj != null) {
                deepCloneBgTemplate.setBizModel(busModelObj.getLong("id"));
            }
        }

        // 模板类型和只读
        deepCloneBgTemplate.setTemplatetype(Convert.toInt(getModel().getValue("template_type")));
        boolean isReadOnlyBoolean = KdUtils.getBoolean(getModel().getValue("template_readonly"));
        // BgTemplate keeps this flag, and the relation and float-calculation flags below, as the
        // strings 1 and 0 rather than as booleans.
        String isReadOnly = isReadOnlyBoolean ? "1" : "0";
        deepCloneBgTemplate.setIsReadOnly(isReadOnly);

        // 维度融合
        boolean dimRelationBoolean = KdUtils.getBoolean(getModel().getValue("template_dim_relation"));
        String isrelation = dimRelationBoolean ? "1" : "0";
        deepCloneBgTemplate.setIsDimRelation(isrelation);
        // 选择融合时校验必填
        if (dimRelationBoolean) {
            // With the relation on, an empty scheme selection throws KDBizException, so no
            // template is returned. The caller gets the localized message instead.
            MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection)getModel().getValue("template_dimrelation_info");
            if (dynamicObjectCollection.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请选择维度成员关系方案。", "DimensionRelationPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
            // Each selected row contributes its fbasedataid_id as one relation id, in the
            // collection's order; for example, two selected schemes give a list of two ids.
            List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            deepCloneBgTemplate.setDimRelations(dimRelations);
        } else {
            // 清除 维度融合 数据
            deepCloneBgTemplate.setDimRelations(new ArrayList<>(10));
        }

        // 浮动联算
        deepCloneBgTemplate.setFloatcalculate(KdUtils.getBoolean(getModel().getValue("template_loatcalculate")) ? "1" : "0");
        // 打开时执行审核
        deepCloneBgTemplate.setRunExamineWhenOpenBoolean( KdUtils.getBoolean(getModel().getValue("template_examinewhenopen")));
        // 打开时执行规则
        deepCloneBgTemplate.setRunRuleWhenOpenBoolean(KdUtils.getBoolean(getModel().getValue("template_runrulewhenopen")));

        // 只读格式模板
        deepCloneBgTemplate.setRptReadOnly(KdUtils.getBoolean(getModel().getValue("template_rptreadonly")));

        // 虚拟模式
        deepCloneBgTemplate.setVirtualModeSwitch(KdUtils.getBoolean(getModel().getValue("template_virtualmode")));

        // 规则联动
        deepCloneBgTemplate.setSyncCalcRule(KdUtils.getBoolean(getModel().getValue("template_synccalcrule")));

        // Only the clone is returned; this method never writes it back to the template model.
        return deepCloneBgTemplate;

    }
    // endregion

    
    // region 表样

    public void clickStyle(String clickKeyString) {
        // Passing null lets a font toggle flip its current state instead of being forced to a
        // given value.
        clickStyle(clickKeyString, null);
    }

    public void clickStyle(String clickKeyString, Boolean resultBoolean) {
        // The key must have at least three underscore-separated parts, prefix_group_option, for
        // example row_hori_left; with fewer parts the array reads below throw. An empty key is
        // ignored.
        if (StringUtils.isEmpty(clickKeyString)) {
            return;
        }

        // For row_font_b the parts are row, font and b; any parts after the third are not read.
        String[] splitStringArray = clickKeyString.split("_");
        String firstKeyString = splitStringArray[0];
        String secondKeyString = splitStringArray[1];
        String thirdKeyString = splitStringArray[2];

        // 设置数据
        if ("font".equals(secondKeyString)) {
            // unset clears bold, italic and underline together and greys all three icons.
            // bgTemplateStyleToPanel sends it when a stored style has no font styles.
            if ("unset".equals(thirdKeyString)) {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "b"), false);
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "i"), false);
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "u"), false);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "b"), "#666", null);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "i"), "#666", null);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "u"), "#666", null);
            } else {
                // Font options are independent toggles. With resultBoolean null the stored value
                // is inverted: a row_font_i that is currently false or null becomes true and its
                // icon turns blue. A caller passing true forces the toggle on.
                String btnKeyString = getBtnKeyString(firstKeyString, secondKeyString, thirdKeyString);
                if (resultBoolean == null) {
                    resultBoolean = !Boolean.TRUE.equals(getModel().getValue(btnKeyString));
                }
                getModel().setValue(btnKeyString, resultBoolean);
                if (resultBoolean) {
                    KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, thirdKeyString), "#2391F8", null);
                } else {
                    KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, thirdKeyString), "#666", null);
                }
            }
            return;
        }

        // Horizontal alignment acts as a radio group. The chosen option among left, mid and right
        // is set true, with a blue background and a white icon, and the other two are reset to
        // false with a white background and a grey icon. An option outside these three clears all
        // of them.
        if ("hori".equals(secondKeyString)) {
            if ("left".equals(thirdKeyString)) {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "left"), true);
                KdUtils.setForeOrBackColor(getView(),getFlexT2KeyString(firstKeyString, secondKeyString, "left"), null, "#2391F8");
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "left"), "#FFFFFF", null);
            } else {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "left"), false);
                KdUtils.setForeOrBackColor(getView(),getFlexT2KeyString(firstKeyString, secondKeyString, "left"), null, "#FFFFFF");
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "left"), "#666", null);
            }
            if ("mid".equals(thirdKeyString)) {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), true);
                KdUtils.setForeOrBackColor(getView(),getFlexT2KeyString(firstKeyString, secondKeyString, "mid"), null, "#2391F8");
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#FFFFFF", null);
            } else {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), false);
                KdUtils.setForeOrBackColor(getView(),getFlexT2KeyString(firstKeyString, secondKeyString, "mid"), null, "#FFFFFF");
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#666", null);
            }
            if ("right".equals(thirdKeyString)) {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "right"), true);
                KdUtils.setForeOrBackColor(getView(),getFlexT2KeyString(firstKeyString, secondKeyString, "right"), null,"#2391F8");
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "right"), "#FFFFFF", null);
            } else {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "right"), false);
                KdUtils.setForeOrBackColor(getView(),getFlexT2KeyString(firstKeyString, secondKeyString, "right"), null,"#FFFFFF");
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "right"), "#666", null);
            }
            return;
        }
        // Vertical alignment follows the same one-of-three rule over top, mid and below, but only
        // the icon colour changes; no background is highlighted.
        if ("vert".equals(secondKeyString)) {
            if ("top".equals(thirdKeyString)) {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "top"), true);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "top"), "#2391F8", null);
            } else {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "top"), false);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "top"), "#666", null);
            }
            if ("mid".equals(thirdKeyString)) {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), true);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#2391F8", null);
            } else {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), false);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#666", null);
            }
            if ("below".equals(thirdKeyString)) {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "below"), true);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "below"), "#2391F8", null);
            } else {
                getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "below"), false);
                KdUtils.setForeOrBackColor(getView(),getFlexIconKeyString(firstKeyString, secondKeyString, "below"), "#666", null);

            }
        }
    }
    
    // endregion

    
    // region getPojo
    
    public TemplateStylePojo panelToTemplateStylePojo() {
        // The style is built from the current form data. Scheme id, number, name and default flag
        // come from the selected style_scheme basedata, colours and names from plain fields, and
        // alignment and font from the toggle buttons through getAlignAndFontPojo.
        TemplateStylePojo templateStylePojo = new TemplateStylePojo();

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 表样名称
        DynamicObject dynamicObject = dataEntity.getDynamicObject("style_scheme");
        // The reads below assume a scheme is selected in style_scheme.
        templateStylePojo.setIdLong(dynamicObject.getLong("id"));
        templateStylePojo.setNumberString(dynamicObject.getString("number"));

        ILocaleString name = dynamicObject.getLocaleString("name");
        // The localized scheme name is stored Base64-serialized, the same way panelToBgTemplate
        // stores the template name.
        String nameBase64String = SerializationUtils.serializeToBase64(name);
        templateStylePojo.setNameString(nameBase64String);

        // 行样式
        RowPojo rowPojo = new RowPojo();
        templateStylePojo.setRowPojo(rowPojo);

        rowPojo.setShowNameString(dataEntity.getString("row_show_name"));
        rowPojo.setBackgroundColorString(dataEntity.getString("row_bg_color"));
        rowPojo.setForeColorString(dataEntity.getString("row_fore_color"));
        // The row, col and cel prefixes select which set of toggle buttons and which font size
        // field each part is read from.
        rowPojo.setAlignAndFontPojo(getAlignAndFontPojo("row"));

        // 列样式
        ColumnPojo columnPojo = new ColumnPojo();
        templateStylePojo.setColumnPojo(columnPojo);

        columnPojo.setShowNameString(dataEntity.getString("col_show_name"));
        columnPojo.setBackgroundColorString(dataEntity.getString("col_bg_color"));
        columnPojo.setForeColorString(dataEntity.getString("col_fore_color"));
        columnPojo.setAlignAndFontPojo(getAlignAndFontPojo("col"));

        // 单元格样式
        CellPojo cellPojo = new CellPojo();
        templateStylePojo.setCellPojo(cellPojo);

        cellPojo.setInputBackgroundColorString(dataEntity.getString("cel_input_color"));
        cellPojo.setReadOnlyBackgroundColorString(dataEntity.getString("cel_read_only_color"));
        cellPojo.setForeColorString(dataEntity.getString("cel_fore_color"));
        cellPojo.setAlignAndFontPojo(getAlignAndFontPojo("cel"));
        cellPojo.setEmptyRowColumnString(dataEntity.getString("cel_empty_row_column"));
        // isdefault
        templateStylePojo.setDefaultBoolean(dynamicObject.getBoolean("isdefault"));

        return templateStylePojo;
    }

    public AlignAndFontPojo getAlignAndFontPojo(String firstKeyString) {
        // Builds one part's alignment and font from the toggle states under the given prefix.
        AlignAndFontPojo alignAndFontPojo = new AlignAndFontPojo();

        // 水平
        alignAndFontPojo.setHorizontalString(getBtnValueString(firstKeyString, "hori"));
        // 垂直
        alignAndFontPojo.setVerticalString(getBtnValueString(firstKeyString, "vert"));
        // 字体
        alignAndFontPojo.setFontStyleStringSet(getBtnValueStringSet(firstKeyString, "font"));
        // 字号
        String fontSizeString = getModel().getDataEntity().getString(getFontSizeKeyString(firstKeyString));
        // Twelve is passed as the default to Convert.toInt. bgTemplateStyleToPanel writes the same
        // twelve when a style has no font size.
        alignAndFontPojo.setFontSizeInteger(Convert.toInt(fontSizeString, Integer.valueOf(12)));

        return alignAndFontPojo;
    }


    public String getBtnValueString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        // Returns the items string of the radio control behind the button key, which these methods
        // use as the button's value.
        return ((RadioEdit) getView().getControl(getBtnKeyString(firstKeyString, secondKeyString, thirdKeyString))).getItems();
    }

    public String getBtnValueString(String firstKeyString, String secondKeyString) {
        // Horizontal and vertical need exactly one toggle on. None on gives mid, one on gives that
        // button's value, and more than one throws AssertException naming the prefix, group and
        // values; for example, row hori with left and right both on throws. For font, an empty
        // selection gives null.
        Set<String> btnValueStringSet = getBtnValueStringSet(firstKeyString, secondKeyString);
        if (CollectionUtils.isEmpty(btnValueStringSet)) {
            if ("hori".equals(secondKeyString)) {
                return "mid";
            }
            if ("vert".equals(secondKeyString)) {
                return "mid";
            }
            if ("font".equals(secondKeyString)) {
                return null;
            }
        }
        if (btnValueStringSet.size() == 1) {
            return btnValueStringSet.iterator().next();
        }
        throw new AssertException("Selected multiple:{}_{} {}", firstKeyString, secondKeyString, String.join(",", btnValueStringSet));
    }

    public Set<String> getBtnValueStringSet(String firstKeyString, String secondKeyString) {
        // Takes the candidate options for the group from the inherited key map, keeps those whose
        // toggle is on, and maps each to its control's value. It returns null rather than an empty
        // set when none are on.
        List<String> keyStringList = getAlignAndFontKeyMap().get(secondKeyString);
        Set<String> thirdKeyStringSet = getThirdKeyStringSet(firstKeyString, secondKeyString, keyStringList);
        if (CollectionUtils.isEmpty(thirdKeyStringSet)) {
            return null;
        }
        return thirdKeyStringSet.stream()
                .map(item -> ((RadioEdit) getView().getControl(getBtnKeyString(firstKeyString, secondKeyString, item))).getItems())
                .collect(Collectors.toSet());
    }

    /**
     * 查询选中的按钮
     * @param firstKeyString
     * @param secondKeyString
     * @param keyStringList
     */
    private Set<String> getThirdKeyStringSet(String firstKeyString, String secondKeyString, List<String> keyStringList) {
        // Only a value exactly equal to Boolean.TRUE counts as selected; false or null toggles are
        // skipped.
        return keyStringList.stream()
                .filter(item -> Boolean.TRUE.equals(getModel().getValue(getBtnKeyString(firstKeyString, secondKeyString, item))))
                .collect(Collectors.toSet());
    }

    // endregion

    
    // region set panel

    /**
     * 获取表样方案，并加载到界面
     * @return kd.epm.eb.common.template.style.TemplateStylePojo
     */
    public TemplateStylePojo firstBgTemplateStyleToPanel(Long mdoel) {
        // Prefers the style bound to this template's id within model mdoel, falls back to that
        // model's default style, loads the one found into the panel and returns it.
        ITemplateModel templateModel = getTemplateModel();
        Long templateIdLong = templateModel.getTemplateBaseInfo().getId();

        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByTemplateIdTemplateStylePojo(templateIdLong, mdoel);
        if (templateStylePojo == null) {
            templateStylePojo = TemplateProcessHelper.getDefaultTemplateStylePojoByModelId(mdoel);
        }
        bgTemplateStyleToPanel(templateStylePojo);

        return templateStylePojo;
     }

    public void bgTemplateStyleToPanel(TemplateStylePojo templateStylePojo) {
        // 表样名称
        getModel().setValue("style_scheme", templateStylePojo.getIdLong());
        // Refreshes the scheme control right away so it shows the new id before the remaining
        // fields are filled.
        getView().updateView("style_scheme");
        // 缓存表样编码
        getPageCache().put("styleNumberCache", templateStylePojo.getNumberString());

        // 行样式
        RowPojo rowPojo = templateStylePojo.getRowPojo();
        // Blank values leave the current field untouched, so a sparse pojo only overrides what it
        // carries. Each colour is also pushed to its paired custom control, the key with a _cc
        // suffix, through updateModelPojo, so that control receives the same value as the field.
        if (rowPojo != null) {
            if (StringUtils.isNotBlank(rowPojo.getShowNameString())) {
                getModel().setValue("row_show_name", rowPojo.getShowNameString());
            }
            if (StringUtils.isNotBlank(rowPojo.getBackgroundColorString())) {
                getModel().setValue("row_bg_color", rowPojo.getBackgroundColorString());
                RuleJsUtils.invokeCustom(getCustomControl("row_bg_color_cc"), "updateModelPojo",
                        rowPojo.getBackgroundColorString(), null);
            }
            if (StringUtils.isNotBlank(rowPojo.getForeColorString())) {
                getModel().setValue("row_fore_color", rowPojo.getForeColorString());
                RuleJsUtils.invokeCustom(getCustomControl("row_fore_color_cc"), "updateModelPojo",
                        rowPojo.getForeColorString(), null);
            }

        }
        // Alignment and font are applied even when rowPojo is null, using the helper's default
        // settings, so the row toggles are reset either way.
        AlignAndFontPojo rowAlignAndFontPojo = getRowAlignAndFontPojo(rowPojo);
        bgTemplateStyleToPanel("row", rowAlignAndFontPojo);

        // 列样式
        ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
        if (columnPojo != null) {
            if (StringUtils.isNotBlank(columnPojo.getShowNameString())) {
                getModel().setValue("col_show_name", columnPojo.getShowNameString());
            }
            if (StringUtils.isNotBlank(columnPojo.getBackgroundColorString())) {
                getModel().setValue("col_bg_color", columnPojo.getBackgroundColorString());
                RuleJsUtils.invokeCustom(getCustomControl("col_bg_color_cc"), "updateModelPojo",
                        columnPojo.getBackgroundColorString(), null);
            }
            if (StringUtils.isNotBlank(columnPojo.getForeColorString())) {
                getModel().setValue("col_fore_color", columnPojo.getForeColorString());
                RuleJsUtils.invokeCustom(getCustomControl("col_fore_color_cc"), "updateModelPojo",
                        columnPojo.getForeColorString(), null);
            }

        }
        // Columns follow the row pattern, with the same default when the column part or its
        // alignment is missing.
        AlignAndFontPojo colAlignAndFontPojo = getColAlignAndFontPojo(columnPojo);
        bgTemplateStyleToPanel("col", colAlignAndFontPojo);

        // 单元格样式
        CellPojo cellPojo = templateStylePojo.getCellPojo();
        if (cellPojo != null) {
            if (StringUtils.isNotBlank(cellPojo.getInputBackgroundColorString())) {
                getModel().setValue("cel_input_color", cellPojo.getInputBackgroundColorString());
                RuleJsUtils.invokeCustom(getCustomControl("cel_input_color_cc"), "updateModelPojo",
                        cellPojo.getInputBackgroundColorString(), null);
            }
            if (StringUtils.isNotBlank(cellPojo.getReadOnlyBackgroundColorString())) {
                getModel().setValue("cel_read_only_color", cellPojo.getReadOnlyBackgroundColorString());
                RuleJsUtils.invokeCustom(getCustomControl("cel_read_only_color_cc"), "updateModelPojo",
                        cellPojo.getReadOnlyBackgroundColorString(), null);
            }
            if (StringUtils.isNotBlank(cellPojo.getForeColorString())) {
                getModel().setValue("cel_fore_color", cellPojo.getForeColorString());
                RuleJsUtils.invokeCustom(getCustomControl("cel_fore_color_cc"), "updateModelPojo",
                        cellPojo.getForeColorString(), null);
            }
            if (StringUtils.isNotBlank(cellPojo.getEmptyRowColumnString())) {
                getModel().setValue("cel_empty_row_column", cellPojo.getEmptyRowColumnString());
            }
        }
        // Cells follow the same pattern; the empty-row-column option is set only on the field,
        // with no custom control to update.
        AlignAndFontPojo celAlignAndFontPojo = getCelAlignAndFontPojo(cellPojo);
        bgTemplateStyleToPanel("cel", celAlignAndFontPojo);
    }

    private AlignAndFontPojo getCelAlignAndFontPojo(CellPojo cellPojo) {
        // A missing cell part or missing alignment part both fall back to the helper's default, so
        // the caller gets that default instead of a null pojo.
        if (cellPojo == null
                || cellPojo.getAlignAndFontPojo() == null) {
            return TemplateProcessHelper.getDefaultAlignAndFontPojo();
        }
        return cellPojo.getAlignAndFontPojo();
    }

    private AlignAndFontPojo getColAlignAndFontPojo(ColumnPojo columnPojo) {
        // Same fallback as for cells: the helper's default replaces a missing column part or
        // missing alignment.
        if (columnPojo == null
                || columnPojo.getAlignAndFontPojo() == null) {
            return TemplateProcessHelper.getDefaultAlignAndFontPojo();
        }
        return columnPojo.getAlignAndFontPojo();
    }

    private AlignAndFontPojo getRowAlignAndFontPojo(RowPojo rowPojo) {
        // Same fallback for rows: the helper's default replaces a missing row part or missing
        // alignment.
        if (rowPojo == null
                || rowPojo.getAlignAndFontPojo() == null) {
            return TemplateProcessHelper.getDefaultAlignAndFontPojo();
        }
        return rowPojo.getAlignAndFontPojo();
    }



    public void bgTemplateStyleToPanel(String typeString, AlignAndFontPojo alignAndFontPojo) {
        // Replays a stored style as clicks. Horizontal and vertical each pick one option through
        // clickStyle's radio handling. Fonts are cleared with unset when none are stored;
        // otherwise each stored font style is set on. A null pojo leaves the panel untouched.
        if (alignAndFontPojo == null) {
            return;
        }
        // 水平
        clickStyle(getBtnKeyString(typeString, "hori", alignAndFontPojo.getHorizontalString()));
        // 垂直
        clickStyle(getBtnKeyString(typeString, "vert", alignAndFontPojo.getVerticalString()));
        // 字体
        if (CollectionUtils.isEmpty(alignAndFontPojo.getFontStyleStringSet())) {
            clickStyle(getBtnKeyString(typeString, "font", "unset"));
        } else {
            for (String fontStyleString : alignAndFontPojo.getFontStyleStringSet()) {
                // Passing true keeps a style on even if it was already on, where a null argument
                // would have toggled it off.
                clickStyle(getBtnKeyString(typeString, "font", fontStyleString), true);
            }
        }
        // 字号
        getModel().setValue(getFontSizeKeyString(typeString), Convert.toStr(alignAndFontPojo.getFontSizeInteger(), Convert.toStr(Integer.valueOf(12))));
    }

    // endregion

    
    // region save
    
    public void saveTemplateStylePojo(TemplateStylePojo templateStylePojo) {
        // The style is saved under the template model's model id.
        Long modelIdLong = getTemplateModel().getModelId();
        TemplateService.getInstance().saveTemplateStyle(modelIdLong, templateStylePojo);
    }

    public void deleteTemplateStylePojo(Long templateStyleIdLong, Long modelIdLong) {
        // The delete runs inside DbUtils.txHandle. A default style is then inserted for the model,
        // its id is looked up through the form-plugin TemplateService (a different class from the
        // imported one), and the result is loaded into the panel. If that lookup returns null, the
        // panel is left as it was.
        DbUtils.txHandle(() -> TemplateProcessHelper.deleteTemplateStyle(templateStyleIdLong));
        Long aLong = TemplateService.getInstance().insertDefaultTemplateStylePojo(modelIdLong);
        TemplateStylePojo byIdTemplateStylePojo = kd.epm.eb.formplugin.template.service.TemplateService.getInstance().getByIdTemplateStylePojo(aLong);
        if (byIdTemplateStylePojo == null) {
            return;
        }
        bgTemplateStyleToPanel(byIdTemplateStylePojo);
    }
    
    // endregion

    
    // region  confirm callback property
    
    public void changeBgColor(CustomEventArgs customEventArgs, String keyString) {
        // The custom control's event args carry the colour string. A blank colour, or one equal to
        // the value already stored under keyString, returns early without writing the field.
        String colorString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(colorString)) {
            return;
        }
        String currentColorString = getModel().getDataEntity().getString(keyString);
        if (colorString.equals(currentColorString)) {
            return;
        }
        getModel().setValue(keyString, colorString);
    }

    public void schemeNameCloseCallback(ClosedCallBackEvent closedCallBackEvent) {
        // The closed form returns the chosen style id as a Long. When IDUtils.isNull treats it as
        // null, style_scheme is left as it was.
        Long styleId = (Long)closedCallBackEvent.getReturnData();
        if (IDUtils.isNull(styleId)) {
            return;
        }
        getModel().setValue("style_scheme", styleId);
    }

    public void schemeNamesaveSaseCloseCallback(ClosedCallBackEvent closedCallBackEvent) {
        // Where schemeNameCloseCallback only sets style_scheme, this reloads the whole style for
        // the returned id into the panel.
        Long styleId = (Long)closedCallBackEvent.getReturnData();
        if (IDUtils.isNull(styleId)) {
            return;
        }
        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(styleId);
        bgTemplateStyleToPanel(templateStylePojo);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is inspected. A new basedata value reloads its full
        // style into the panel. Any other new value, such as a cleared field, puts back the old
        // value, or, when there was none, the id of a default style newly inserted for the
        // plugin's model.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        if (newValue instanceof DynamicObject) {
            TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(((DynamicObject)newValue).getLong("id"));
            bgTemplateStyleToPanel(templateStylePojo);
        } else {
            getModel().setValue("style_scheme", oldValue != null ? oldValue : TemplateService.getInstance().insertDefaultTemplateStylePojo(getPlugin().getModelId()));
        }
    }
    // endregion
}
