/*
 * Each method returns one user-facing text through the platform's ResManager. The text is looked
 * up by a key of the form FormPluginTipUtils_N in the project PROJECT, with the Chinese literal
 * passed alongside. N runs from 0 to 45, one key per method in declaration order. Most methods
 * return fixed tips; the last two fill the numbered placeholders %1 and %2 of a format text. The
 * class holds no state, so its methods can be called at any time and in any order.
 */
package kd.epm.eb.formplugin.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * The texts (tips, sheet headers, folder names) the plug-ins show, each in the user's language.
 */
public final class FormPluginTipUtils {

    /**
     * Resource project shared by every lookup in this class; each key is looked up within it.
     */
    private static final String PROJECT = "epm-eb-formplugin";

    /**
     * Private, so the class is used only through its static methods.
     */
    private FormPluginTipUtils() {
    }

    /**
     * Refusal text for importing a model that is under ERP control.
     */
    public static String erpControlModelImport() {
        return ResManager.loadKDString("该体系受ERP管控，不允许导入体系。", "FormPluginTipUtils_0", PROJECT);
    }

    /**
     * Text "model number" (体系编码); the next two give "business model number" and "detail period
     * classification".
     */
    public static String getHeadModelNumber() {
        return ResManager.loadKDString("体系编码", "FormPluginTipUtils_1", PROJECT);
    }

    public static String getHeadBussNumber() {
        return ResManager.loadKDString("业务模型编码", "FormPluginTipUtils_2", PROJECT);
    }

    public static String getPeriodClassifyCn() {
        return ResManager.loadKDString("明细期间分类", "FormPluginTipUtils_3", PROJECT);
    }

    /**
     * Lead-in, ending in a full-width colon, for a list of accounts not found in the model; the
     * ByEb variant below says "budget accounts" instead.
     */
    public static String getNoExistAccountCnByBgm() {
        return ResManager.loadKDString("以下科目在体系中不存在：", "FormPluginTipUtils_4", PROJECT);
    }

    public static String getNoExistAccountCnByEb() {
        return ResManager.loadKDString("以下预算科目在体系中不存在：", "FormPluginTipUtils_5", PROJECT);
    }

    /**
     * The words "yes" (是) and, in the next method, "no" (否).
     */
    public static String getYesCn() {
        return ResManager.loadKDString("是", "FormPluginTipUtils_6", PROJECT);
    }

    public static String getNoCn() {
        return ResManager.loadKDString("否", "FormPluginTipUtils_7", PROJECT);
    }

    /**
     * Lead-in for organizations missing from the model; the ByEb variant says "budget
     * organizations".
     */
    public static String getNoExistEntityCnByBgm() {
        return ResManager.loadKDString("以下组织在体系中不存在：", "FormPluginTipUtils_8", PROJECT);
    }

    public static String getNoExistEntityCnByEb() {
        return ResManager.loadKDString("以下预算组织在体系中不存在：", "FormPluginTipUtils_9", PROJECT);
    }

    /**
     * The fragment "imported" (导入的), ending in 的, so it is not a full sentence.
     */
    public static String getImportCn() {
        return ResManager.loadKDString("导入的", "FormPluginTipUtils_10", PROJECT);
    }

    /**
     * Lead-in "the following members do not exist in the model:"; the ByEb variant says "budget
     * model".
     */
    public static String getNoExistCnByBgm() {
        return ResManager.loadKDString("在体系中不存在以下成员：", "FormPluginTipUtils_11", PROJECT);
    }

    public static String getNoExistCnByEb() {
        return ResManager.loadKDString("在预算体系中不存在以下成员：", "FormPluginTipUtils_12", PROJECT);
    }

    /**
     * Same pattern for 往来 members, again with a Bgm and an Eb wording.
     */
    public static String getNoExistOboMemberCnByBgm() {
        return ResManager.loadKDString("以下往来成员在体系中不存在：", "FormPluginTipUtils_13", PROJECT);
    }

    public static String getNoExistOboMemberCnByEb() {
        return ResManager.loadKDString("以下往来成员在预算体系中不存在：", "FormPluginTipUtils_14", PROJECT);
    }

    /**
     * Texts "attachment" and, next, "report attachment".
     */
    public static String rpaAttachment1() {
        return ResManager.loadKDString("附件", "FormPluginTipUtils_15", PROJECT);
    }

    public static String rpaAttachment2() {
        return ResManager.loadKDString("报表附件", "FormPluginTipUtils_16", PROJECT);
    }

    /**
     * From here, each refusal names an object under ERP control (member, property, property value,
     * view, dimension) and the action it forbids.
     */
    public static String erpControlMemberAddSub() {
        return ResManager.loadKDString("该成员受ERP管控，不允许新增下级。", "FormPluginTipUtils_17", PROJECT);
    }

    public static String erpControlProp_forBidDel() {
        return ResManager.loadKDString("该属性受ERP管控，不允许删除。", "FormPluginTipUtils_18", PROJECT);
    }

    public static String erpControlPropVal_forBidDel() {
        return ResManager.loadKDString("该属性值受ERP管控，不允许删除。", "FormPluginTipUtils_19", PROJECT);
    }

    public static String erpControlProp_forBidModify() {
        return ResManager.loadKDString("该属性受ERP管控，不允许修改。", "FormPluginTipUtils_20", PROJECT);
    }

    public static String erpControlPropVal_forBiModify() {
        return ResManager.loadKDString("该属性值受ERP管控，不允许修改。", "FormPluginTipUtils_21", PROJECT);
    }

    public static String erpControlViewEdit() {
        return ResManager.loadKDString("该视图受ERP管控，不允许修改。", "FormPluginTipUtils_22", PROJECT);
    }

    public static String erpControlMemberDelete() {
        return ResManager.loadKDString("该成员受ERP管控，不允许删除。", "FormPluginTipUtils_23", PROJECT);
    }

    public static String erpControlMemberEdit() {
        return ResManager.loadKDString("该成员受ERP管控，不允许修改。", "FormPluginTipUtils_24", PROJECT);
    }

    public static String erpControlDimensionDelete() {
        return ResManager.loadKDString("该维度受ERP管控，不允许删除。", "FormPluginTipUtils_25", PROJECT);
    }

    public static String erpControlViewDelete() {
        return ResManager.loadKDString("该视图受ERP管控，不允许删除。", "FormPluginTipUtils_26", PROJECT);
    }

    public static String erpControlViewGroupDelete() {
        return ResManager.loadKDString("该视图分组受ERP管控，不允许删除。", "FormPluginTipUtils_27", PROJECT);
    }

    /**
     * The word "dimension" (维度).
     */
    public static String dimension() {
        return ResManager.loadKDString("维度", "FormPluginTipUtils_28", PROJECT);
    }

    /**
     * Refusals to delete or modify a variable value under ERP control.
     */
    public static String erpControlVariableValue_forBidDel() {
        return ResManager.loadKDString("该变量值受ERP管控，不允许删除。", "FormPluginTipUtils_29", PROJECT);
    }

    public static String erpControlVariableValue_forBidModify() {
        return ResManager.loadKDString("该变量值受ERP管控，不允许修改。", "FormPluginTipUtils_30", PROJECT);
    }

    /**
     * Refusals for data sets under ERP control: changing dimensions, adding under a category,
     * deleting.
     */
    public static String erpControlDataSetDimension() {
        return ResManager.loadKDString("该数据集受ERP管控，不允许修改维度。", "FormPluginTipUtils_31", PROJECT);
    }

    public static String erpControlDataSetCategoryAddSub() {
        return ResManager.loadKDString("该数据集分类受ERP管控，不允许新增下级。", "FormPluginTipUtils_32", PROJECT);
    }

    public static String erpControlDataSetDelete() {
        return ResManager.loadKDString("该数据集受ERP管控，不允许删除。", "FormPluginTipUtils_33", PROJECT);
    }

    /**
     * "The current scheme may not be modified."
     */
    public static String cannotModify() {
        return ResManager.loadKDString("当前方案不允许修改。", "FormPluginTipUtils_34", PROJECT);
    }

    /**
     * "Saved successfully."
     */
    public static String saveSuccess() {
        return ResManager.loadKDString("保存成功。", "FormPluginTipUtils_35", PROJECT);
    }

    /**
     * "This scheme has already been received and cannot be received again."
     */
    public static String cannotReceiveTwice() {
        return ResManager.loadKDString("该方案已接收，不能重复接收。", "FormPluginTipUtils_36", PROJECT);
    }

    /**
     * Refusals to modify or delete a template under ERP control.
     */
    public static String erpControlTemplateEdit() {
        return ResManager.loadKDString("该模板受ERP管控，不允许修改。", "FormPluginTipUtils_37", PROJECT);
    }

    public static String erpControlTemplateDelete() {
        return ResManager.loadKDString("该模板受ERP管控，不允许删除。", "FormPluginTipUtils_38", PROJECT);
    }

    /**
     * Refusal to delete a template that a distribution scheme refers to; unlike its neighbours,
     * this one does not concern ERP control.
     */
    public static String deleteTemplateRefDisScheme() {
        return ResManager.loadKDString("模板已被分发方案引用，不允许删除。", "FormPluginTipUtils_39", PROJECT);
    }

    /**
     * Refusals for template categories under ERP control (add, modify, delete), with the move
     * refusal for templates between them.
     */
    public static String erpControlTemplateCatalogAdd() {
        return ResManager.loadKDString("该模板分类受ERP管控，不允许新增。", "FormPluginTipUtils_40", PROJECT);
    }

    public static String erpControlTemplateCatalogEdit() {
        return ResManager.loadKDString("该模板分类受ERP管控，不允许修改。", "FormPluginTipUtils_41", PROJECT);
    }

    public static String erpControlTemplateMove() {
        return ResManager.loadKDString("该模板受ERP管控，不允许移动。", "FormPluginTipUtils_42", PROJECT);
    }

    public static String erpControlTemplateCatalogDelete() {
        return ResManager.loadKDString("该模板分类受ERP管控，不允许删除。", "FormPluginTipUtils_43", PROJECT);
    }

    /** One line of the list of members under ERP control that a move leaves out, e.g. "1. Cash". */
    public static String erpControlDetail(int index, String memberName) {
        // %1 takes index and %2 takes memberName, so 3 and "Bank" give the default "3.
        // Bank（受ERP管控）", the bracket meaning "under ERP control".
        return ResManager.loadResFormat("%1. %2（受ERP管控）", "FormPluginTipUtils_44", PROJECT, index, memberName);
    }

    /**
     * The number is placed in %1 inside the quotes, so "T001" gives 模板编码“T001”已存在。 ("template
     * number T001 already exists").
     */
    public static String tempNumberExist(String number) {
        return ResManager.loadResFormat("模板编码“%1”已存在。", "FormPluginTipUtils_45", PROJECT, number);
    }
}
