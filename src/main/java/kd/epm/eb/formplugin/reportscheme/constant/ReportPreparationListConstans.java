/*
 * Holds the string keys and one timeout used by the report preparation list form. They cover
 * control and entity identifiers, toolbar button keys, field paths for report process queries, and
 * the page-cache names of the "do not prompt again" confirm flags.
 */
package kd.epm.eb.formplugin.reportscheme.constant;

public class ReportPreparationListConstans {
    /**
     * Entity keys; BILLLIST_ENTITY is the entry that MyEntryGridControl fills with report process
     * rows.
     */
    public static final String BGM_RPTPREPARATION_ENTITY = "bgm_rptpreparation_entity";
    public static final String BILLLIST_ENTITY = "billlist_entity";

    /**
     * Filter fields of the list page: bill list control, year, version, data type and scheme
     * condition.
     */
    public static final String BILL_LIST = "billlistap";
    public static final String YEAR = "year";
    public static final String VERSION = "version";
    public static final String DATATYPE = "datatype";
    public static final String SCHEME_CONDITION = "schemecondition";

    /**
     * Tree controls for organizations, templates and template catalogs.
     */
    public static final String ORGTREE = "orgtree";
    public static final String TEMPLATETREE = "templatetree";
    public static final String TEMPLATECATALOGTREE = "templatecatalogtree";

    public static final String BILL_REPORTPROCESS = "bill_reportprocess";
    public static final String MODELSWITCH = "modelswitch";
    public static final String MODELLABEL = "modellabel";
    /**
     * Three parallel sets of search box plus previous/next button keys, told apart only by the "1"
     * suffix or the "t" prefix; each key must match its control on the form.
     */
    public final static String SEARCHAP = "searchap";
    public final static String TEM_SEARCHAP = "searchap1";
    public final static String SEARCHBEFORE = "searchbefore";
    public final static String SEARCHNEXT = "searchnext";
    public final static String TEM_SEARCHBEFORE = "searchbefore1";
    public final static String TEM_SEARCHNEXT = "searchnext1";
    public final static String T_SEARCHBEFORE = "tsearchbefore";
    public final static String T_SEARCHNEXT = "tsearchnext";

    /**
     * Keys for organization commit, the designer's float and switch-list controls, and the flags
     * that record a user's choice to skip a commit confirmation.
     */
    public static final String ORG_COMMIT = "orgcommit";
    public static final String DESIGNER_FLOAT = "designer_float";
    public static final String DESIGNER_SWITCHLIST = "designer_switchlist";
    /**
     * Each confirm flag has its own key, so dismissing one commit prompt does not silence the
     * others.
     */
    public static final String ORG_COMMIT_NOT_PROMPT_CONFIRM = "orgcommit_notpromptconfirm";
    public static final String BATCH_COMMIT_NOT_PROMPT_CONFIRM = "batchcommit_notpromptconfirm";
    public static final String BATCH_COMMIT_MULTI_NOT_PROMPT_CONFIRM = "batchcommit_multi_notpromptconfirm";
    public static final String NOT_PROMPT_CONFIRM = "notpromptconfirm";
    public static final String BTN_REFRESH = "btn_refresh";

    public static final String TOOLBARAP ="toolbarap";
    public static final String BTN_BATCHCOMMIT = "btn_batchcommit";
    public static final String BTN_BATCHOPEN = "btn_batchopen";
    public static final String ORGTAB = "orgtab";
    public static final String TEMPLATETAB = "templatetab";
    public static final String ENTERPAGEFROM = "enterPageFrom";
    public static final String CHK_ORGALLCHILD = "orgallchilden";
    /**
     * Kept as an int, so any larger value must still fit in int range.
     */
    public static final int CHK_ORGALLCHILDCACHE_TIMEOUT = 604800;//缓存一周

    /**
     * Dotted names are reference field paths. Most of them appear in the select list of
     * MyEntryGridControl.getReportProcessDynamicList. entity.shownumber is the exception: that
     * grid takes the show number from the model member cache instead.
     */
    public static final String TEMPLATE_NAME = "template.name";
    public static final String ENTITY_NAME = "entity.name";
    public static final String ENTITY_SHOWNUMBER = "entity.shownumber";
    public static final String STATUS = "status";
    public static final String MODIFYDATE = "modifydate";
    public static final String MODIFIER_NAME = "modifier.name";
    public static final String SUBMITUSER_NAME = "submituser.name";


    /**
     * Keys for the export and import buttons: data export, export by organization, single and
     * batch template export, and data import.
     */
    public static final String BTN_EXPORT_DATA = "btn_export_data";

    public static final String BTN_EXPORTBYORG = "btn_exportbyorg";
    public static final String BTN_BATCH_EXPORT_TEMPLATE = "btn_batch_export_template";
    public static final String BTN_EXPORT_TEMPLATE = "btn_export_template";
    public static final String BTN_IMPORT_DATA = "btn_import_data";

    public static final String LAB_TASKTRANSFER = "lab_tasktransfer";

    public static final String SCHEMEASSIGN_F7 = "schemeassign";

    /**
     * A comma-separated select list used as one string, so the field names and the spaces after
     * the commas are part of the value.
     */
    public static final String SCHEMEASSIGN_SELECT_FIELDS = "id, scheme, year, datatype, version";
    public static final String ORGBATCHCOMMIT = "orgbatchcommit";
}
