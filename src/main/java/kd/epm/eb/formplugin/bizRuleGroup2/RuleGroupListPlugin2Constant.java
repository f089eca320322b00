/*
 * Holds string keys in one place: callback ids, toolbar item keys, entity and field names, and
 * parameter names for a rule list form. Several strings appear under two names, so either name
 * yields the same key.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

/**
 * Interface fields are implicitly public static final, so any class that implements this interface
 * can use the keys unqualified.
 */
public interface RuleGroupListPlugin2Constant {

    /**
     * These three hold the same strings as deletebizrule_comfirm, refresh_comfirm and
     * bizmodelclick further down, so a callback id compares equal under either name.
     */
    String CALLBACK_DELETEBIZRULE = "deletebizrule_comfirm";
    String CALLBACK_REFRESH = "refresh_comfirm";
    String BIZMODEL_CALLBACK = "bizmodelclick";

    String force_unlock = "force_unlock";
    String bar_edit = "bar_edit";
    String remove_mutex = "remove_mutex";
    String rule_batch = "rule_batch";


    String fid = "fid";
    String bar_updaterule = "bar_updaterule";
    /**
     * eb_bizruleset is the rule entity that the platform plugin queries by id and bizctrlrange;
     * eb_businessmodel and eb_rule_graph_change_log sit beside it among the field and toolbar
     * keys.
     */
    String eb_rule_graph_change_log = "eb_rule_graph_change_log";
    String rule_number = "rule_number";
    String eb_bizruleset = "eb_bizruleset";
    String type = "type";
    String bar_movedown = "bar_movedown";
    String number = "number";
    String tabap = "tabap";
    String periodoffset = "periodoffset";
    String bar_executecase2 = "bar_executecase2";
    String model = "model";
    String id = "id";
    String bar_graphlog = "bar_graphlog";
    String epm = "epm";
    String check_ruleenlarge = "check_ruleenlarge";
    String deletebizrule_comfirm = "deletebizrule_comfirm";
    String fbizmodels = "fbizmodels";
    String filtercontainerule = "filtercontainerule";
    String refresh_comfirm = "refresh_comfirm";
    String bizctrlrange = "bizctrlrange";
    String eb_businessmodel = "eb_businessmodel";
    String bar_add = "bar_add";
    String bar_delete = "bar_delete";
    String noNeedDefaultQFilter = "noNeedDefaultQFilter";
    String bizModelIdLong = "bizModelIdLong";
    String fbizctrlrangeid = "fbizctrlrangeid";
    String data = "data";
    String bizmodellabel = "bizmodellabel";
    String bizModel = "bizModel";
    String eb = "eb";
    String bar_refresh = "bar_refresh";
    String name = "name";
    String searchFilters = "searchFilters";
    String toolbarap = "toolbarap";
    String bar_executeinstance = "bar_executeinstance";
    String bar_moveup = "bar_moveup";
    String delete = "delete";
    String variable_set = "variable_set";
    String log_close = "log_close";
    String bos_listf7 = "bos_listf7";
    String modelIdLong = "modelIdLong";
    String fappscenarioid = "fappscenarioid";
    String bar_updateold = "bar_updateold";
    String bizmodel  = "bizmodel";
    String showvariableset = "showvariableset";
    String bizmodelclick = "bizmodelclick";
    String bizmodels = "bizmodels";
    String update_expand = "update_expand";
    String check_scope = "check_scope";
    String shrek_page_type = "shrek_page_type";
    String shrek_realnumcalc = "shrek_realnumcalc";
    String algoexecolaprule = "algoexecolaprule";
}
