/*
 * String constants shared by the ERP form plugins. They cover identifiers for form controls and
 * dynamic forms, cache keys, field names, tab values and a key prefix, grouped by the sections
 * marked in the existing comments. As an interface, every field is implicitly public static final,
 * so implementing classes and callers read the same literals.
 */
package kd.epm.eb.formplugin.erp.constant;

public interface ErpFormPluginConstant {

    //基础信息设置
    String WIZARDAP = "wizardap";
    String BARSAVE = "barsave";
    String BARASSIGN = "barassign";
    String BAREXIT = "barexit";
    String BARBASEINFO = "barbaseinfo";
    String BARPREVIOUS = "barprevious";
    String BARNEXT = "barnext";
    String FLEXMAIN = "flexmain";
    String BARRECEIVE = "barreceive";
    String BARCHECKREPORT = "barcheckreport";

    /**
     * Each FORM_ value is a form identifier; the trailing comments mark every one of them as a
     * dynamic form.
     */
    String FORM_DIF_SCHEME_OTHER_BASE = "eb_disscheme_otherbase"; //异获源基础设置（动态表单）
    String FORM_DIF_SCHEME_EXAMINE = "eb_disscheme_examine"; //规则考核（动态表单）
    String FORM_DIF_SCHEME_BIZRULE = "eb_disscheme_bizrule"; //业务规则（动态表单）
    String FORM_DIF_SCHEME_VARIABLE = "eb_disscheme_variable"; //维度集变量（动态表单）
    String FORM_DIF_SCHEME_PROPERTY = "eb_disscheme_property"; //业务属性（动态表单）
    String FORM_DIF_SCHEME_RELATION = "eb_disscheme_relation"; // 模板关联关系（动态表单）

    String OPERATOR_VALIDATE = "validate";
    String OPERATOR_STORE_DATA = "storeData";
    String OPERATOR_GET_SAVE_DATA = "getSaveData";
    String SEARCH_RESULT_CACHE = "searchResultCache";
    String SCHEME_CONTEXT = "schemeContext";
    /**
     * Its value is the SCHEME_CONTEXT value with an _old suffix, so the two can sit in one cache
     * under distinct keys without overwriting each other.
     */
    String SCHEME_CONTEXT_OLD = "schemeContext_old";
    String SCHEME_ID = "schemeId";

    // ERP申报任务分录
    String TABAP = "tabap";
    String GROUPTYPE = "grouptype";
    String GROUPTYPE_DATASET = "grouptype_dataset";
    String GROUPTYPE_TEMPLATE = "grouptype_template";

    String RELATION_RULE = "relation_rule";
    String TEMPLATE_RULE_ID_LONG_SET = "template_rule_id_long_set";
    String SCHEME_LIST = "schemeList";



    //维度Tab
    //模板参数
    String TEMPLATE_BAR_ADD = "btnadd";
    String TEMPLATE_BAR_REMOVE = "btnremove";
    String TEMPLATE_TREE_RIGHT = "treetright";
    String TEMPLATE_TREE_LEFT = "treetleft";
    /**
     * These two share their values with DIMENSION_FLEX_PANEL_RIGHT and DIMENSION_FLEX_PANEL_EMPTY,
     * so a change to one value leaves the twin names out of step.
     */
    String TEMPLATE_FLEX_RIGHT = "flexpanelright";
    String TEMPLATE_FLEX_PANEL_EMPTY = "flexpanelapempty";

    //固定维度
    //视图
    String DIMENSION_TREE = "dimtree";
    String DIMENSION_VIEW = "dimview";
    String DIMENSION_BAR_ADD = "btnadd";
    String DIMENSION_BAR_REMOVE = "btnremove";
    String DIMENSION_TREE_LEFT = "treedleft";
    String DIMENSION_ENTRY_RIGHT = "entryentitydimension";
    String DIMENSION_FLEX_PANEL_EMPTY = "flexpanelapempty";
    String DIMENSION_FLEX_PANEL_RIGHT = "flexpanelright";

    /**
     * Keys ending in Cache, like TREE_CACHE and CURRENT_NODE_ID_CACHE below, are camel-case,
     * unlike the lower-case identifiers around them, so the case must be kept exactly when looking
     * them up.
     */
    String DIMENSISON_CACHE_DIMTREE = "dimTreeCache";
    String DIMENSISON_CACHE_VIEWTREE = "viewTreeCache";
    String DIMENSION_SEARCH_DIM = "searchdim";
    String DIMENSION_SEARCH_VIEW = "searchview";
    String DIMENSION_LABEL_VIEW = "labelview";
    String DIMENSION_VIEW_TREE = "viewtree";
    /**
     * Plain field names such as id, number, name and range, used as property keys rather than
     * control identifiers.
     */
    String DIMENSION_FIELD_ID = "id";
    String DIMENSION_FIELD_NUMBER = "number";
    String DIMENSION_FIELD_NAME = "name";
    String DIMENSION_FIELD_RANGE = "range";
    String DIMENSION_FIELD_VIEW = "view";
    String DIMENSION_FIELD_DATASET = "dataset";
    String DIMENSION_FIELD_VIEWID = "viewid";
    String DIMENSION_FIELD_SORT = "sortfield";

    String ACCOUNT_ORIGINID = "account_originid";
    String SEARCH_AP = "searchap";
    String SEARCH_BEFORE = "searchbefore";
    String SEARCH_NEXT = "searchnext";

    String TREE_VIEW_AP = "treeviewap";
    String TREE_CACHE = "treeCache";
    String CURRENT_NODE_ID_CACHE = "currentNodeIdCache";

    //方案列表
    String BILLLISTAP = "billlistap";
    /**
     * TAB_TYPE pairs with the three tab values TAB_ALL, TAB_NEW and TAB_OLD.
     */
    String TAB_TYPE = "tab_type";
    String TAB_ALL = "tab_all";
    String TAB_NEW = "tab_new";
    String TAB_OLD = "tab_old";
    String VIEW_DATASET = "view_dataset";
    String ORIGIN_VIEW_NAME = "origin_view_name";
    String ORIGIN_VIEW_NUMBER = "origin_view_number";
    String TARGET_VIEW_NAME = "target_view_name";
    String TARGET_VIEW_NUMBER = "target_view_number";

    String TIPS = "tips";

    String MODIFIER = "modifier";
    String MODIFYTIME = "modifytime";

    String ENTRYENTITY = "entryentity";

    String ASYNC_OPEN = "async_open";
    String TARGET_MODEL = "target_model";
    String TARGET_BIZMODEL = "target_bizmodel";
    String PREVIEW = "preview";

    String BASEDATAFLEX = "basedataflex";
    String ISERPCONTROL = "iserpcontrol";
    /**
     * The prefix ends in a slash, so any segment appended to it produces a path-like key under
     * this common root.
     */
    String ERP_PREFIX_MUTEX_KEY = "/eb/erp/";
}
