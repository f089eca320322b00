/*
 * Builds, on first use, fixed catalogs of form identifiers from the bgm/bgmd, eb and epm groups
 * and hands them out as shared static collections. getFormIds and getFormListIds each fill their
 * own list once, then subtract every entry found in the remove set and in the ignore set. Those
 * two sets are filled lazily by their own getters, so no call order is needed. A fourth set,
 * returned by getIgnoreNormalFormIds, is built the same way but neither list subtracts it here.
 * Every getter returns its field itself rather than a copy, so a change made by one caller is seen
 * by all later callers.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All state is static, and each getter treats an empty collection as "not built yet", so a
 * collection that a caller empties is rebuilt in full on the next call.
 */
public class TestFormIdUtils {

    /**
     * Backing list for getFormIds; 300 is only the starting capacity and the list grows past it if
     * needed. Being a List, it keeps insertion order and duplicates, unlike the sets below.
     */
    private static List<String> formIds = new ArrayList<>(300);

    /**
     * Returns the shared list: entries in the order written, minus every occurrence of each ID
     * that appears in the remove or ignore set.
     */
    public static List<String> getFormIds() {
        // After the first fill and subtraction the list stays non-empty, so later calls skip
        // straight to the return.
        if (formIds.isEmpty()) {
            // This ID is added again further down in the bgm group; since formIds is a List and
            // neither the remove nor the ignore set names it, both copies stay in the result.
            formIds.add("bgm_versioncontrastreport");
            formIds.add("bgmd_datalock");

            formIds.add("bgm_adjust_schematask");

            formIds.add("bgmd_datalockcase");
            formIds.add("bgmd_datalockcaselist_v3");
            formIds.add("bgmd_datalockcaselist_v2");

            // bgm_distributionentity is also in the ignore set, so the removeAll at the end of the
            // fill takes it out again.
            formIds.add("bgm_distributionentity");

            formIds.add("bgmd_datalocklist");

            formIds.add("bgm_adjustimpllog");

            // bgmd_planrule is likewise in the ignore set and never reaches callers.
            formIds.add("bgmd_planrule");

            formIds.add("bgm_report_share_list_nbg");

            formIds.add("bgm_versioncontrast");

            formIds.add("bgmd_submodelsync_log");
            formIds.add("bgm_rptschema_rule");

            formIds.add("bg_moreexport");

            formIds.add("bgm_versioncontrastreport");



            // The eb group follows, written mostly in alphabetical order; position only affects
            // the order callers see, since removal works by value.
            formIds.add("eb_adjustimpllog");
            formIds.add("eb_alyscheme_memory");
            formIds.add("eb_analysetempimportlog");
            formIds.add("eb_analysevardata");
            formIds.add("eb_analysevarimportlog");
            formIds.add("eb_analysiscanvas_box");
            formIds.add("eb_analysiscanvas_boxlist");
            formIds.add("eb_analysiscanvas_img_cat");
            formIds.add("eb_analysiscanvas_manage");
            formIds.add("eb_analysiscanvas_share");
            formIds.add("eb_announcement_content");


            formIds.add("eb_applydata_compare_tool");
            formIds.add("eb_applyentitymap");
            formIds.add("eb_applyschemeallot_ent");
            formIds.add("eb_applytemplate_colcfg");
            formIds.add("eb_applytemplate_dataicfg");
            formIds.add("eb_applytemplate_dimcfg");
            formIds.add("eb_applytemplate_tablecfg");
            formIds.add("eb_approvaltypeentity");
            formIds.add("eb_approvelnote");
            formIds.add("eb_approverejectopinion");
            formIds.add("eb_approveuserrelation");
            formIds.add("eb_apusertemplateformat");


            formIds.add("eb_bailorg_entity");



            formIds.add("eb_bgcontrolprocessorg");
            formIds.add("eb_bgcontrolrecord");

            formIds.add("eb_bgcontrolrulemain");
            formIds.add("eb_billrejectlog");
            formIds.add("eb_bizrulecallog");
            formIds.add("eb_bizruleglobalenable");
            formIds.add("eb_bizruleasycalresult");
            formIds.add("eb_bizrulegroupdis");
            formIds.add("eb_bizrulechangeacc");
            formIds.add("eb_bizruleset");
            formIds.add("eb_bizrulerelation");
            formIds.add("eb_bizrule_manageplatform");
            formIds.add("eb_brallocateentity");
            formIds.add("eb_bizruletemplatedis");
            formIds.add("eb_brexecuteinfoentity");
            formIds.add("eb_budformula");
            formIds.add("eb_businessmodel");

            formIds.add("eb_centralappadjrecord");
            formIds.add("eb_centralapprelentity");
            formIds.add("eb_centralappbill");
            formIds.add("eb_centralappmutex");
            formIds.add("eb_centralapptypeentity");
            formIds.add("eb_centralized_entity");
            formIds.add("eb_centralrelation");
            formIds.add("eb_centralrelscheme");
            formIds.add("eb_chknoteinfo");
            formIds.add("eb_centralshot_fix");
            formIds.add("eb_collectionrecord");
            formIds.add("eb_conbizregdata");
            formIds.add("eb_controlprocessdata");
            formIds.add("eb_controlversionorg");
            formIds.add("eb_copynote");
            formIds.add("eb_copyrecord_entity");
            formIds.add("eb_copyschemeshow");
            // eb_controlprocesstest is in the remove set, so it is dropped before the list is
            // returned.
            formIds.add("eb_controlprocesstest");
            formIds.add("eb_currencyconvertlog");
            formIds.add("eb_currconvertupdate");




            formIds.add("eb_datagatherdata");
            formIds.add("eb_datalock");
            formIds.add("eb_datalocklog");
            formIds.add("eb_accountrule");
            // eb_datasetcreate is in the ignore set and is stripped at the end of the fill.
            formIds.add("eb_datasetcreate");
            formIds.add("eb_datarelease_dimmap");
            formIds.add("eb_datarelease_log");
            formIds.add("eb_datarelease_detail_log");



            formIds.add("eb_decomposeadjust");
            formIds.add("eb_decompose_charger");
            formIds.add("eb_decompose_task");




            formIds.add("eb_delect");
            formIds.add("eb_dimcombinationentity");
            formIds.add("eb_dimensionmanage");




            formIds.add("eb_dimmaterule");
            formIds.add("eb_dimproperty");
            formIds.add("eb_dimsharemember");
            formIds.add("eb_distributionentity");
            formIds.add("eb_dynamicreportentity");




            formIds.add("eb_eas_mem_upgrade_log");
            formIds.add("eb_eas_data_upgrade_log");
            formIds.add("eb_easupgrade");
            formIds.add("eb_eas_upgrade_log");
            formIds.add("eb_easupgrade_record");

            // eb_enumvalue and eb_execanalysescheme a few lines below are both in the ignore set,
            // so neither survives.
            formIds.add("eb_enumvalue");
            formIds.add("eb_examinecheck");
            formIds.add("eb_exannotation_mutual");
            formIds.add("eb_execanalysescheme");
            formIds.add("eb_execcolentity");
            formIds.add("eb_executeanalyzehistory");
            formIds.add("eb_execschemeentity");
            formIds.add("eb_executecaserecord");
            formIds.add("eb_executeanalyselist_nbg");
            formIds.add("eb_executenote");
            formIds.add("eb_exportfilelist");


            formIds.add("eb_fixedvaluesetting");
            formIds.add("eb_forecast_record");
            formIds.add("eb_getolapdata");
            formIds.add("eb_formularegister");

            formIds.add("eb_historyapproverecord");

            formIds.add("eb_import_bgorg");

            formIds.add("eb_integraexecutescheme");
            formIds.add("eb_integration_eassys");
            formIds.add("eb_integration_log");
            formIds.add("eb_intergration_entity");

            formIds.add("eb_localapprovebill");
            formIds.add("eb_logsign");

            formIds.add("eb_mainsubmodel_base");
            formIds.add("eb_mainsubset");
            formIds.add("eb_membercustomproperty");
            formIds.add("eb_membpermsearch");
            // eb_metricmember is in the remove set and is filtered out.
            formIds.add("eb_metricmember");
            formIds.add("eb_membpermupdatelog");
            formIds.add("eb_mergecontrolentity");
            formIds.add("eb_mergesetentity");
            formIds.add("eb_mnt_executelog");
            formIds.add("eb_mnt_executeplan");
            formIds.add("eb_mutexrecordlist");


            formIds.add("eb_nofinancialentity");
            formIds.add("eb_ocntrolrule_allotorg");
            formIds.add("eb_offsetexecute_report");
            formIds.add("eb_offsetexecutelog");
            formIds.add("eb_offsetexelogentry");


            formIds.add("eb_param");
            formIds.add("eb_pageselect");
            formIds.add("eb_periodmanageentity");
            formIds.add("eb_permcontroldim");
            formIds.add("eb_predict_record");
            formIds.add("eb_predict_memory");

            formIds.add("eb_qingds_mvar");


            formIds.add("eb_relexecuterecord_nbg");
            formIds.add("eb_reportcatalog");
            formIds.add("eb_reportdata_custseting");
            formIds.add("eb_reportentity");
            formIds.add("eb_reportlistentity");
            formIds.add("eb_reportentity_search");
            formIds.add("eb_reportfloatmember");
            formIds.add("eb_reportprocess");
            formIds.add("eb_reportvariabletype");
            formIds.add("eb_reportruleexeccase");
            formIds.add("eb_reportquerylist");
            formIds.add("eb_rollinitrecordlist");

            formIds.add("eb_rpa_sheetmapping_list");
            formIds.add("eb_rptpreparation_nbg");
            formIds.add("eb_rptsharescheme");
            formIds.add("eb_rulebatch");
            formIds.add("eb_ruleexeccase");
            formIds.add("eb_rule_error_log");
            formIds.add("eb_rule_graph_change_log");
            formIds.add("eb_rule_param_bg021");
            formIds.add("eb_ruleparamconfig");



            formIds.add("eb_schemeassign");
            formIds.add("eb_schemecatalog");
            formIds.add("eb_searchrepdata");
            formIds.add("eb_searcherrornodetailda");
            formIds.add("eb_status");

            formIds.add("eb_singleperiod");
            formIds.add("eb_tansmodelerrlogs");
            formIds.add("eb_taskdispatchsave");
            formIds.add("eb_taskdecompose_entity");

            formIds.add("eb_taskflow_msg");

            formIds.add("eb_taskprocess");
            formIds.add("eb_taskstatus");
            formIds.add("eb_taskorg");

            formIds.add("eb_task_msg_reminder");
            formIds.add("eb_taskuser");

            formIds.add("eb_taskorgdetail");

            formIds.add("eb_tasktransrel");
            formIds.add("eb_task_transfer_setting");

            formIds.add("eb_templatesort_scheme");
            formIds.add("eb_templateorg");
            formIds.add("eb_templateperm_uprecord");
            formIds.add("eb_templateuser_entity");

            formIds.add("eb_upgradesrecord");
            formIds.add("eb_userdefcvtformula");
            formIds.add("eb_userselectforperm");
            formIds.add("eb_userselnotprompt");
            formIds.add("eb_userdeptlist_approve");
            formIds.add("eb_userparameter");

            formIds.add("eb_versioncopyrecord");

            formIds.add("eb_whitelist");
            formIds.add("eb_whitechangelog");

            formIds.add("eb_writeoffscheme_pro");



            formIds.add("eb_whitelist_setorg_new");


            // epm
            formIds.add("epm_datatools");
            formIds.add("epm_dataanalyse");
            formIds.add("epm_datetypetodim");
            // epm_bizruleversion and epm_dimensionmanager_v2 on the next line are both in the
            // remove set, so neither appears in the result.
            formIds.add("epm_bizruleversion");
            formIds.add("epm_dimensionmanager_v2");
            formIds.add("epm_dimmemberrelation");


            formIds.add("epm_helper");
            formIds.add("epm_model_nbg");
            formIds.add("epm_multidimmemrelation");
            formIds.add("epm_roleorguser");
            formIds.add("epm_roleuserorg");

            // 树组
            formIds.add("epm_scenemembertree");
            formIds.add("epm_processmembertree");

            formIds.add("epm_upgrade_log");

            formIds.add("epm_userremember");
            formIds.add("epm_userselect");

            // This subtraction runs only inside the fill branch, so it happens once. It drops
            // epm_bizruleversion, epm_dimensionmanager_v2, eb_controlprocesstest and
            // eb_metricmember. eb_rptscheme_new and eb_metricmembertree are also in the remove set
            // but are absent from this list, so removing them changes nothing here.
            formIds.removeAll(getRemoveFormIds());
            // Next it drops all five ignore-set IDs, each of which appears once above:
            // bgm_distributionentity and bgmd_planrule from the bgm group, and eb_datasetcreate,
            // eb_enumvalue and eb_execanalysescheme from the eb group.
            formIds.removeAll(getIgnoreFormIds());
        }
        // The same mutable instance is returned on every call.
        return formIds;
    }

    /**
     * Backing list for getFormListIds. It is built independently of formIds, so an ID may sit in
     * both lists, for example eb_adjustimpllog.
     */
    private static List<String> formListIds = new ArrayList<>(300);

    /**
     * Follows the same fill-once, subtract-once pattern as getFormIds, using the same remove and
     * ignore sets.
     */
    public static List<String> getFormListIds() {
        if (formListIds.isEmpty()) {
            // bgmd_modeltransport_log is also in the ignoreNormal set, but this getter does not
            // subtract that set, so the ID stays in the result.
            formListIds.add("bgmd_modeltransport_log");
            formListIds.add("bgm_targetschemedimmapper");


            formListIds.add("eb_adjpstbill_nbg");
            formListIds.add("eb_adjustimpllog");
            formListIds.add("eb_alyscheme_memory");
            formListIds.add("eb_analysevardata");
            formListIds.add("eb_analysiscanvas_box");
            formListIds.add("eb_applytemplate_colcfg");
            formListIds.add("eb_applytemplate_tablecfg");

            formListIds.add("eb_approvaltypeentity");
            formListIds.add("eb_approvelnote");
            formListIds.add("eb_approve_readrecord");


            formListIds.add("eb_bailorg_entity");
            formListIds.add("eb_bgapplybill");
            formListIds.add("eb_bgcontrolprocess");
            formListIds.add("eb_bgdecompose");
            formListIds.add("eb_billrejectconfig");
            formListIds.add("eb_applytemplatelog");
            formListIds.add("eb_bizruleset");
            formListIds.add("eb_businessmodel");

            formListIds.add("eb_centralappadjrecord");
            formListIds.add("eb_centralappplanentity");
            formListIds.add("eb_centralappbill");
            formListIds.add("eb_centralapptypeentity");
            formListIds.add("eb_controlversion");
            formListIds.add("eb_copyschemeshow");
            formListIds.add("eb_custompropertyvalue");
            formListIds.add("eb_datagatherdata");
            formListIds.add("eb_dataset");
            // eb_datasetcreate is in the ignore set and is stripped at the end of the fill.
            formListIds.add("eb_datasetcreate");
            formListIds.add("eb_datasetcatalog");
            formListIds.add("eb_decomposeadjust");
            formListIds.add("eb_diffanalyzescheme");
            formListIds.add("eb_dimcombinationentity");
            formListIds.add("eb_dimensionview_group");
            formListIds.add("eb_dimensionview");
            formListIds.add("eb_dimmaterule");
            formListIds.add("eb_dim_membermap");
            formListIds.add("eb_dimproperty");

            formListIds.add("eb_eas_mem_upgrade_log");
            formListIds.add("eb_eas_table_sync_log");
            formListIds.add("eb_eas_upgrade_log");
            formListIds.add("eb_easupgrade_record");
            formListIds.add("eb_examine_annotatio_v1");
            formListIds.add("eb_exannotation_mutual");
            // eb_execanalysescheme is in the ignore set as well.
            formListIds.add("eb_execanalysescheme");
            formListIds.add("eb_executeanalyzehistory");
            formListIds.add("eb_execschemeentity");
            formListIds.add("eb_exportinfo");

            formListIds.add("eb_getolapdata");
            formListIds.add("eb_historyapproverecord");

            formListIds.add("eb_integration");
            formListIds.add("eb_integraexecutescheme");
            formListIds.add("eb_integration_log");
            formListIds.add("eb_integration_logdet");
            formListIds.add("eb_integration_out");
            formListIds.add("eb_logsign");
            formListIds.add("eb_mainsubset");
            formListIds.add("eb_mappinghistory");
            formListIds.add("eb_member_quote");
            // eb_metricmember and eb_metricmembertree two lines below are in the remove set and
            // are filtered out.
            formListIds.add("eb_metricmember");
            formListIds.add("eb_membpermupdatelog");
            formListIds.add("eb_metricmembertree");
            formListIds.add("eb_mntscheme");
            formListIds.add("eb_mnt_executeplan");
            formListIds.add("eb_mutexrecord");
            formListIds.add("eb_offsetexelogentry");
            formListIds.add("eb_param");
            formListIds.add("eb_registmappingbill");
            formListIds.add("eb_reportattachment");
            formListIds.add("eb_reportattachment_copy");
            formListIds.add("eb_reportentity");
            formListIds.add("eb_reportfloatmember");
            formListIds.add("eb_rollconfig");
            formListIds.add("eb_rpa_integration");
            // eb_rptscheme_new is in the remove set, so only eb_rptscheme (added further down)
            // reaches callers.
            formListIds.add("eb_rptscheme_new");

            formListIds.add("eb_rptsharescheme");
            formListIds.add("eb_rulebatch");
            formListIds.add("eb_ruleexeccase");
            formListIds.add("eb_rptscheme");
            formListIds.add("eb_schemeentity");
            formListIds.add("eb_schemeassign");
            formListIds.add("eb_sharedimensiondata");
            formListIds.add("eb_dimensioncombination");
            formListIds.add("eb_examine_annotation");
            formListIds.add("eb_structofbill");
            formListIds.add("eb_tansmodelerrlogs");

            formListIds.add("eb_taskdispatchsave");
            formListIds.add("eb_taskfloweventlog");
            formListIds.add("eb_taskflow_msg");
            formListIds.add("eb_taskprocess");
            formListIds.add("eb_taskorg");
            formListIds.add("eb_tasktransfer_record");
            formListIds.add("eb_templateentity");
            formListIds.add("eb_templateentity_bg");
            formListIds.add("eb_templateperm_uprecord");
            formListIds.add("eb_upgradesrecord");
            formListIds.add("eb_userparameter");
            formListIds.add("eb_whitelist");
            formListIds.add("eb_writeoffscheme_pro");
            formListIds.add("eb_task");



            // Removal matches exact strings, so epm_metricmembertree is kept even though
            // eb_metricmembertree is in the remove set.
            formListIds.add("epm_metricmembertree");
            formListIds.add("epm_operationlog");
            formListIds.add("epm_scenemembertree");
            formListIds.add("epm_processmembertree");

            formListIds.add("epm_userdefinedmembertree");
            formListIds.add("epm_yearmembertree");
            formListIds.add("epm_datatypemembertree");
            formListIds.add("epm_accountmembertree");

            formListIds.add("epm_versionmembertree");
            formListIds.add("epm_icmembertree");
            formListIds.add("epm_changetypemembertree");


            formListIds.add("epm_periodmembertree");
            formListIds.add("epm_dimension");
            formListIds.add("epm_currencymembertree");
            formListIds.add("epm_audittrialmembertree");
            formListIds.add("epm_entitymembertree");

            // This strips eb_rptscheme_new, eb_metricmembertree and eb_metricmember. The two epm
            // remove-set IDs and eb_controlprocesstest do not occur in this list.
            formListIds.removeAll(getRemoveFormIds());
            // Of the ignore set, only eb_datasetcreate and eb_execanalysescheme are present here.
            // eb_enumvalue, bgm_distributionentity and bgmd_planrule are not in this list, so
            // removing them has no effect.
            formListIds.removeAll(getIgnoreFormIds());
        }
        // The shared list instance is returned itself, not a copy.
        return formListIds;

    }





    /**
     * IDs removed from both lists. As a HashSet it holds each ID once, and its iteration order
     * does not matter to removeAll.
     */
    private static Set<String> removeFormIds = new HashSet<>(10);

    /**
     * Fills itself when empty, and both list getters call it during their fill, so it is populated
     * before any subtraction uses it.
     */
    public static Set<String> getRemoveFormIds() {
        if (removeFormIds.isEmpty()) {
            removeFormIds.add("eb_rptscheme_new");

            removeFormIds.add("epm_bizruleversion");

            removeFormIds.add("epm_dimensionmanager_v2");

            removeFormIds.add("eb_controlprocesstest");

            // Only the eb-prefixed forms are listed; the epm_metricmembertree entry in
            // getFormListIds is unaffected.
            removeFormIds.add("eb_metricmembertree");
            removeFormIds.add("eb_metricmember");
        }
        return removeFormIds;
    }

    /**
     * Subtracted from both lists in exactly the same way as the remove set, so within this file an
     * ID has the same effect in either set.
     */
    private static Set<String> ignoreFormIds = new HashSet<>(10);

    /**
     * Lazily filled like the other sets, and filled by the list getters before they subtract it.
     */
    public static Set<String> getIgnoreFormIds() {
        if (ignoreFormIds.isEmpty()) {
            ignoreFormIds.add("eb_datasetcreate");
            ignoreFormIds.add("eb_execanalysescheme");
            ignoreFormIds.add("eb_enumvalue");
            ignoreFormIds.add("bgm_distributionentity");
            ignoreFormIds.add("bgmd_planrule");
        }
        return ignoreFormIds;
    }

    /**
     * A separate set that neither getFormIds nor getFormListIds subtracts.
     */
    private static Set<String> ignoreNormalFormIds = new HashSet<>(10);

    /**
     * Several of its IDs remain in the returned lists: eb_dimproperty and eb_reportcatalog stay in
     * getFormIds, and eb_bgcontrolprocess stays in getFormListIds.
     */
    public static Set<String> getIgnoreNormalFormIds() {
        if (ignoreNormalFormIds.isEmpty()) {
            ignoreNormalFormIds.add("eb_dimproperty");
            ignoreNormalFormIds.add("eb_reportcatalog");
            ignoreNormalFormIds.add("eb_singleperiod");
            ignoreNormalFormIds.add("eb_userparameter");
            ignoreNormalFormIds.add("eb_rule_error_log");
            ignoreNormalFormIds.add("eb_searcherrornodetailda");

            ignoreNormalFormIds.add("bgmd_modeltransport_log");

            ignoreNormalFormIds.add("eb_bgcontrolprocess");

            // epm_audittrialmembertree also appears in getFormListIds.
            ignoreNormalFormIds.add("epm_audittrialmembertree");

            ignoreNormalFormIds.add("eb_relexecuterecord_nbg");
        }
        // Returns the shared set itself, so callers see and can alter the same instance.
        return ignoreNormalFormIds;
    }

}
