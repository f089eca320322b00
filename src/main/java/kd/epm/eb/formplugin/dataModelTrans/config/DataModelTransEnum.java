/*
 * Describes each table handled by the data-model transfer as one enum constant. Each constant
 * pairs a form id, a database table name and a localized label with the column names used to
 * filter and link that table's rows. Main tables (isMainTable 1) carry their own id and code
 * columns and usually a model filter column. Dependent tables (isMainTable 0) instead name a
 * relation column and, in the code slot, the table they hang from. Static lookups resolve a
 * constant by number, form id or table name, ignoring case, and the list builders group form ids
 * and table names by showLevel, by main or dependent role, or by main-sub-model membership.
 * Table-name lookups use a map built in the static initializer once all constants exist; the other
 * lookups scan values() on each call.
 */
package kd.epm.eb.formplugin.dataModelTrans.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * Constants keep a fixed declaration order, which values() returns and every list builder
 * preserves. Constructor arguments come in this order: number, form id, table name, dseq, label,
 * model filter column, extra filter condition, relation column, id column, code column or parent
 * table, showLevel, isMainTable, isMainSubModel and unique fields.
 */
public enum DataModelTransEnum {

    /**
     * The model row filters on its own id column, so getModelFilterNameByTableName("t_eb_model")
     * yields "FID"; for dimension just below it yields "FMODELID".
     */
    model("model","epm_model", "t_eb_model", 1, getModel(), "fid", "", "", "fid", "fshownumber", 0, 1, 1,""),
    dimension("dimension","epm_dimension", "t_eb_dimension", 2, getDimension(), "fmodelid", "", "", "fid", "fnumber", 0, 1, 1,""),
    /**
     * showLevel 2 places customproperty beside the system dimensions in the second batch of
     * getAllMainTableFormID, and getUniqueFields returns its uniqueness column as "FDIMENSIONID".
     */
    customproperty("customproperty","eb_customproperty", "t_eb_customproperty", 3, getCustomproperty(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1,"FDIMENSIONID"),
    /**
     * This is the dependent-row pattern: empty model filter and id columns, fpropertyid as the
     * relation column, and the parent table t_eb_customproperty in the code slot. So
     * getSecendTableByMainTable("t_eb_customproperty") returns t_eb_custompropertyvalue, and
     * getFIDName returns "FPROPERTYID".
     */
    custompropertyvalue("custompropertyvalue","eb_custompropertyvalue", "t_eb_custompropertyvalue", 3, getCustompropertyvalue(), "", "", "fpropertyid", "", "t_eb_customproperty", 2, 0, 1,""),
    /**
     * showLevel -1 places this main table in the last batch of getAllMainTableFormID, after the
     * level 0, 2 and 1 entries.
     */
    dimensionviewgroup("dimensionviewgroup","eb_dimensionview_group", "t_eb_dimensionview_group", 3, getDimensionViewGroup(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 1,"FDIMENSIONID"), 
    dimensionview("dimensionview","eb_dimensionview", "t_eb_dimensionview", 3, getDimensionview(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 1,"FDIMENSIONID"),
    /**
     * Hangs from t_eb_dimensionview through fviewid; isMainTable 0 keeps it out of every
     * getMainTableFormIDByLevel result whatever the level.
     */
    membersaveselect("membersaveselect","eb_membersaveselect", "t_eb_membersaveselect", 3, getMembersaveselect(),"", "", "fviewid", "", "t_eb_dimensionview", -1,0,1,""),
    /**
     * The extra filter is a SQL fragment kept exactly as written. Its uniqueness list has two
     * columns, which getUniqueFields returns as "FVIEWID,FDIMENSIONID".
     */
    viewmember("viewmember","eb_viewmember", "t_eb_viewmember", 3, getViewmember(),"fmodelid", "fmembersource != '7'", "", "fid", "fnumber", -1, 1,1,"FVIEWID,FDIMENSIONID"),
    applicationscenario("applicationscenario","eb_applicationscenario", "t_eb_applicationscenario", 3, getApplicationScenario(),"fmodelid","","","fid","fnumber",1,1,1,""),
    bizmodel("bizmodel","eb_businessmodel", "t_eb_businessmodel", 3, getBizModel(),"fmodelid","","","fid","fnumber",1,1,1,""),
    /**
     * Filters on fmodel rather than fmodelid, so table-based model-filter lookups give "FMODEL"
     * here; rulebatch, bizruleset and templatestyle do the same.
     */
    dataset("dataset","eb_dataset", "t_eb_dataset", 4, getDataset(),"fmodel","","","fid","fnumber",1,1,1,""),
    datasetcatalog("datasetcatalog","eb_datasetcatalog", "t_eb_datasetcatalog", 4, getDatasetCatalog(),"fmodelid","","","fid","fnumber",-1,1,1,""),
    examine("examine","eb_examine", "t_eb_examine", 5, getExamine(),"fmodelid","","","fid","fnumber",1,1,1,""),
    /**
     * Its code column is fcode, so getFnumberName("t_eb_examinecategory") returns "FCODE" rather
     * than the "FNUMBER" fallback.
     */
    examinecategory("examinecategory","eb_examinecategory", "t_eb_examinecategory", 5, getExamineCategory(),"fmodelid","","","fid","fcode",-1,1,1,"FBUSINESSMODEL"),
    /**
     * isMainSubModel 0 drops rulebatch from getMainTableFormIDByLevel whenever the transfer type
     * reports main-sub-model mode.
     */
    rulebatch("rulebatch","eb_rulebatch", "t_eb_rulebatch", 6, getRulebatch(),"fmodel","","","fid","fnumber",-1,1,0,""),
    rulebatchrelation("rulebatchrelation","eb_rulebatchrelation", "t_eb_rulebatchrelation", 6, getRulebatchrelation(),"","","frulebatch","","t_eb_rulebatch",-1,0,0,""),
    bizruleset("bizruleset","eb_bizruleset", "t_eb_bizruleset", 6, getBizruleset(),"fmodel","","","fid","fnumber",1,1,1,""),
    /**
     * The form id and the table name use different stems here, so a lookup by form id needs
     * "eb_bizrulesetacc" and a lookup by table name needs "t_eb_bizruleformulaacc".
     */
    bizrulesetacc("bizrulesetacc","eb_bizrulesetacc", "t_eb_bizruleformulaacc", 6, getBizrulesetacc(),"","","fruleid","","t_eb_bizruleset",-1,0,1,""),
    rulefunctionsentity("rulefunctionsentity","eb_rulefunctionsentity", "t_eb_rulefunction", 6, getRulefunctionsentity(),"","","fruleid","","t_eb_bizruleset",-1,0,1,""),
    dimensionvariable("dimensionvariable","eb_dimensionvariable", "t_eb_dimensionvariable", 6,getDimensionPeriodvariable(),"fmodelid","","","fid","fnumber",-1,1,1,"FDIMENSIONID"),
    periodvariable("periodvariable","eb_periodvariable", "t_eb_periodvariable", 6,getPeriodvariable(),"fmodelid","","","fid","fnumber",-1,1,1,""),
    /**
     * The code column is ftype, so getFnumberName("t_eb_rulevariable") returns "FTYPE".
     */
    variableset("variableset","eb_rule_varible", "t_eb_rulevariable", 6,getVariableSet(),"fmodelid","","","fid","ftype",-1,1,1,""),
    templateentity("templateentity", "eb_templateentity", "t_eb_template", 7, getTemplateentity(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 1,""),
    templatecatalog("templatecatalog","eb_templatecatalog", "t_eb_templatecatalog", 7, getTemplatecatalog(),"fmodelid","","","fid","fnumber",-1,1,1,""),
    weavedescentity("weavedescentity", "eb_weavedescentity", "t_eb_weavedescentity", 7, getTemplatecatalog(), "", "", "ftemplateid", "", "t_eb_template", -1, 0, 1,""),
    templatepart("templatepart","eb_templatepart", "t_eb_templatepart", 7, getTemplatePart(),"fmodelid","","","fid","",-1,1,1,""),
    /**
     * Like several template dependents below, it carries both a model filter column and the
     * ftemplateid relation. getFIDName uses only the relation here because isMainTable is 0.
     */
    dimproperty("dimproperty", "eb_dimproperty", "t_eb_dimpropertysetting",7, getDimproperty(), "fmodelid","","ftemplateid","", "t_eb_template", -1, 0, 1,""),
    /**
     * A dependent of t_eb_template through ftemplate that still names fid as its id column.
     * getFIDName returns "FTEMPLATE" because the dependent branch reads the relation column.
     */
    templateexportinfo("templateexportinfo", "eb_exportinfo", "t_eb_exportinfo", 7, getExportInfo(), "", "", "ftemplate", "fid", "t_eb_template", -1, 0, 0,""),
    templatestyle("templatestyle", "eb_templatestyle", "t_eb_templatestyle", 7, getTemplateStyle(), "fmodel", "", "", "fid", "fnumber", -1, 1, 1,""),
    floattotaltitle("floattotaltitle", "eb_template_floatrowtitle", "t_eb_floatrowtitle", 7, getFloattotaltitle(), "fmodelid", "", "ftemplateid", "", "t_eb_template", -1, 0, 1,""),
    floatrowseq("floatrowseq", "eb_floatseq_multilan", "t_eb_floatrowseq", 7, getFloatRowSeq(), "fmodelid", "", "ftemplateid", "", "t_eb_template", -1, 0, 1,""),
    templatemultilang("templatemultilang", "eb_template_multilan", "t_eb_template_multilan", 7, getTemplateMultiLang(), "fmodelid", "", "ftemplateid", "", "t_eb_template", -1, 0, 1,""),
    /**
     * These main-table rows leave the code slot empty, so getFnumberName returns an empty string
     * for their tables instead of the "FNUMBER" fallback.
     */
    templateformulamultilang("templateformulamultilang", "eb_templateformula_lang", "t_eb_templateformula_lang", 7, getTemplateFormulaMultiLang(), "fmodelid", "", "", "fid", "", -1, 1, 1,""),
    templatetitlemultilang("templatetitlemultilang", "eb_templatetitle_lang", "t_eb_templatetitle_lang", 7, getTemplateTitleMultiLang(), "fmodelid", "", "", "fid", "", -1, 1, 1,""),
    templatereadonlymems("templatereadonlymems", "eb_dyntempl_readonlymems", "t_eb_dyntempl_readonly", 7, getTemplateReadOnlyMems(), "fmodelid", "", "", "fid", "", -1, 1, 1,""),
    offsetrule("offsetrule", "eb_offsetrule", "t_eb_offsetrule", 8, getOffsetrule(), "fmodelid","","","fid","fnumber",1,1,0,""),
    /**
     * The relation column is fid itself, so getFIDName("t_eb_offsetentry") returns "FID" through
     * the dependent branch. The row links to t_eb_offsetrule.
     */
    offsetentry("offsetentry","eb_offsetentry", "t_eb_offsetentry", 8, getOffsetentry(),"fmodelid","","fid","","t_eb_offsetrule",-1,0,0,""),
    offsetrulecatalog("offsetrulecatalog","eb_offsetrulecatalog", "t_eb_offsetrulecatalog", 8, getOffsetrulecatalog(),"fmodelid","","","fid","fnumber",-1,1,0,""),
	/**
	 * dseq 10 is shared with the two analysis schemes below, and isMainSubModel 0 removes all
	 * three from the main-sub-model lists.
	 */
	currencyconvert("currencyconvert","eb_currencyconvertschem", "t_eb_currencyconvertschem", 10, getCurrencyconvert(),"fmodelid","","","fid","fnumber",1,1,0,""),
	diffanalyzescheme("diffanalyzescheme","eb_diffanalyzescheme", "t_eb_diffanalyzescheme", 10, getDiffanalyzescheme(),"fmodelid","","","fid","fnumber",-1,1,0,""),
    execanalyzescheme("execanalyzescheme", "eb_execschemeentity", "t_eb_execschemeentity", 10, getExecAnalyzeScheme(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 0,""),

    /**
     * The constant name differs from its number: valueOf needs "epm_dimensionrelation", while
     * getEnumByNumber matches "dimensionrelation".
     */
    epm_dimensionrelation("dimensionrelation","epm_dimensionrelation", "t_eb_dimensionrelation", 14, getDimensionRelationName(),"fmodelid","","","fid","fnumber",-1,1,0,""),
    /**
     * dseq 20 is higher than every other value in the enum. The row hangs from
     * t_eb_dimensionrelation through frelationid.
     */
    dimmemberrelation("dimmemberrelation", "epm_dimmemberrelation", "t_eb_dimmemberrelation", 20, getDimmemberRelation(),"","","frelationid","","t_eb_dimensionrelation",-1,0,0,""),
    /**
     * Has no model filter column, so getModelFilterNameByTableName returns an empty string here,
     * not the "FID" given for unknown tables.
     */
    analysiscanvas("analysiscanvas", "eb_analysiscanvas", "t_eb_analysiscanvas", 11, getAnalysisCanvas(), "", "", "", "fid", "fnumber", 1, 1, 1,""),
    /**
     * Dependent of t_eb_analysiscanvas through fcanvasid, with isMainSubModel 0.
     */
    analysiscanvasbox("analysiscanvasbox", "eb_analysiscanvas_box", "t_eb_analysiscanvas_box", 11, getAnalysisCanvasBox(), "", "", "fcanvasid", "", "t_eb_analysiscanvas", -1, 0, 0,""),
    mainsubmodelbase("mainsubmodelbase", "eb_mainsubmodel_base", "t_eb_mainsubmodel", 14, getMainSubModelBase(), "", "", "", "fid", "fnumber", -1, 1, 0,""),
    /**
     * Filters by fsubmodel and has an empty code slot.
     */
    mainsubmodelsynclog("mainsubmodelsynclog", "bgmd_submodelsync_log", "t_eb_submodelsync_log", 15, getMainSubModelSyncLog(), "fsubmodel", "", "", "fid", "", -1, 1, 0,""),

    // 系统内置实体
    Entity("Entity", "epm_entitymembertree", "t_eb_StructOfEnt", 1, getEntity(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    /**
     * The system dimension entries restart dseq at 1 and count up to 13. All of them have
     * showLevel 2, isMainTable 1 and the same membersource filter.
     */
    Account("Account", "epm_accountmembertree", "t_eb_StructOfAccount", 2, getAccount(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    Year("Year", "epm_yearmembertree", "t_eb_StructOfFY", 3, getYear(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    Period("Period", "epm_periodmembertree", "t_eb_StructOfPeriod", 4, getPeriod(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    BudgetPeriod("BudgetPeriod", "epm_bperiodmembertree", "t_eb_structofbperiod", 5, getBudgetPeriod(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    Version("Version", "epm_versionmembertree", "t_eb_StructOfVersion", 6, getVersion(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    Currency("Currency", "epm_currencymembertree", "t_eb_StructOfCurrency", 7, getCurrency(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    AuditTrail("AuditTrail", "epm_audittrialmembertree", "t_eb_StructOfAuditTrial", 8, getAuditTrail(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    ChangeType("ChangeType", "epm_changetypemembertree", "t_eb_structofchangetype", 9, getChangeType(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    InternalCompany("InternalCompany", "epm_icmembertree", "t_eb_structoficentity", 10, getInternalCompany(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    DataType("DataType", "epm_datatypemembertree", "t_eb_structofdatetype", 11, getDataType(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    Metric("Metric", "epm_metricmembertree", "t_eb_structofmetric", 12, getMetric(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,""),
    /**
     * Among the system dimension entries, only userdefine declares a uniqueness column,
     * FDIMENSIONID.
     */
    userdefine("userdefine", "epm_userdefinedmembertree", "t_eb_structofdefined", 13, getuserdefine(), "fmodelid", "fmembersource != '7'", "", "fid", "fnumber", 2, 1,1,"FDIMENSIONID");

    /**
     * getNumber lowercases this, so a mixed-case value such as "Entity" comes back as "entity".
     */
    private String number;
    /**
     * The form-id lookups match this ignoring case, and getFormID returns it lowercased.
     */
    private String formId;
    /**
     * Stored as written and may be mixed case, as in t_eb_StructOfEnt. getTableName and the map
     * keys use the lowercased form, while getCatalogTableEnum and getNewEbIgnoreTable read the raw
     * field.
     */
    private String tableName;
    /**
     * getDseq returns this unchanged. Values repeat across entries and restart in the system
     * dimension block, so dseq does not identify a constant.
     */
    private int dseq;
    /**
     * Each bridge is built once per constant, and getChineseName asks it for text through
     * loadKDString on every call.
     */
    private MultiLangEnumBridge chineseName;
    /**
     * Names the column that holds the owning model's id. It is empty for several dependents and
     * for analysiscanvas and mainsubmodelbase, and getFilterModelField returns it uppercased.
     */
    private String filterModelFieId;
    /**
     * An extra SQL predicate that is empty for most entries. It is returned untouched so the
     * quoted literal keeps its case.
     */
    private String filterCondition;
    /**
     * For dependents, the column that points at the parent row. It is empty for every main table.
     */
    private String relationField;
    /**
     * The id column of main tables. Most dependents leave it empty, and getFIDName uses their
     * relation column instead.
     */
    private String fid;
    /**
     * Used two ways: it is the code column for main tables but the parent table name for
     * dependents, and getSecendTableByMainTable relies on the second meaning.
     */
    private String fnumber;
    // 2-内置实体 1-次实体 0-元数据 -1-特例
    private int showLevel;
    //是否是主表
    private int isMainTable;
    // 是否是本次需要导出的主子体系的主表
    private int isMainSubModel;
    // 掩码唯一性，用半角,分隔
    private String uniqueFields;

    /**
     * Cache keyed by lowercased table name. It is filled once when the class is initialized.
     */
    private static Map<String, DataModelTransEnum> tableNameMap;

    static {
        // Runs only after every constant is constructed, because the constants precede this block.
        // The constructor cannot fill the map, since static fields are still unset while the
        // constants are built.
        tableNameMap = new ConcurrentHashMap<>(16);
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            // Keys come from getTableName and are therefore lowercased, so getEnumByTableName can
            // lowercase its argument and look it up directly.
            tableNameMap.put(se.getTableName(), se);
        }
    }

    /**
     * Stores each argument as given; all case changes happen in the getters. The label helpers
     * called in the constant list are static methods that read no static field, so they work
     * during enum initialization.
     */
    private DataModelTransEnum(String number,String formId, String tableName, int dseq, MultiLangEnumBridge chineseName, String filterModelFieId, String filterCondition, String relationField, String fid, String fnumber, int showLevel, int isMainTable, int isMainSubModel,String uniqueFields) {
        this.number=number;
        this.formId = formId;
        this.tableName = tableName;
        this.dseq = dseq;
        this.chineseName = chineseName;
        this.filterModelFieId = filterModelFieId;
        this.relationField = relationField;
        this.filterCondition = filterCondition;
        this.fid = fid;
        this.fnumber = fnumber;
        this.showLevel = showLevel;
        this.isMainTable = isMainTable;
        this.isMainSubModel = isMainSubModel;
        this.uniqueFields = uniqueFields;
    }
    /**
     * Uppercases with the default locale, so viewmember gives "FVIEWID,FDIMENSIONID" and an empty
     * list stays empty.
     */
    public String getUniqueFields() {
        return uniqueFields.toUpperCase(Locale.getDefault());
    }
    /**
     * toLowerCase() without an argument also uses the default locale, the same locale the
     * uppercasing getters pass explicitly.
     */
    public String getNumber() {
        return number.toLowerCase();
    }
    public String getFormID() {
        return formId.toLowerCase();
    }

    public int getDseq() {
        return dseq;
    }

    public String getTableName() {
        return tableName.toLowerCase();
    }

    /**
     * Delegates to loadKDString on each call rather than caching the text.
     */
    public String getChineseName() {
        return chineseName.loadKDString();
    }

    /**
     * For example, fmodelid becomes FMODELID; an empty value stays empty.
     */
    public String getFilterModelField() {
        return filterModelFieId.toUpperCase(Locale.getDefault());
    }

    public String getRelationField() {
        return relationField.toUpperCase(Locale.getDefault());
    }

    /**
     * Returned without case change, so in a fragment such as fmembersource != '7' the quoted
     * literal keeps its case.
     */
    public String getFilterCondition() {
        return filterCondition;
    }

    public String getFID() {
        return fid.toUpperCase(Locale.getDefault());
    }

    /**
     * For dependents this is the parent table name uppercased, for example "T_EB_TEMPLATE".
     */
    public String getFnumber() {
        return fnumber.toUpperCase(Locale.getDefault());
    }

    public int getShowLevel() {
        return showLevel;
    }

    public int getIsMainTable() {
        return isMainTable;
    }
    public int getIsMainSubModel() {return isMainSubModel;}

    /**
     * Scans values() in a loop. The comparison calls equalsIgnoreCase on the argument, so a null
     * number throws NullPointerException and an unknown number returns null. For example, "ENTITY"
     * matches Entity because getNumber gives "entity".
     */
    public static DataModelTransEnum getEnumByNumber(String number) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (number.equalsIgnoreCase(se.getNumber())) {
                return se;
            }
        }
        return null;
    }

    /**
     * The same scan keyed on form id: "EB_DATASET" finds dataset, a null argument throws and an
     * unknown form id returns null.
     */
    public static DataModelTransEnum getEnumByFormID(String formid) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (formid.equalsIgnoreCase(se.getFormID())) {
                return se;
            }
        }
        return null;
    }

    public static DataModelTransEnum getEnumByTableName(String tablename) {
        // This refill runs only if the map has been emptied after class initialization, because
        // the static block has already filled it.
        if (tableNameMap.isEmpty()) {
            for (DataModelTransEnum se : DataModelTransEnum.values()) {
                tableNameMap.put(se.getTableName(), se);
            }
        }
        // Lowercasing the argument to match the keys lets "T_EB_StructOfEnt" find Entity. A null
        // table name throws NullPointerException here, and an unknown one returns null.
        String lowerCaseTable = tablename.toLowerCase();
        return tableNameMap.get(lowerCaseTable);
    }

    /**
     * Collects dependent tables by matching the argument against the code slot, where dependents
     * store their parent table name. For example, "T_EB_TEMPLATE" returns t_eb_weavedescentity,
     * t_eb_dimpropertysetting, t_eb_exportinfo, t_eb_floatrowtitle, t_eb_floatrowseq and
     * t_eb_template_multilan, in hash-set order.
     */
    public static Set<String> getSecendTableByMainTable(String mainTableName) {
        Set<String> returnSet = new HashSet<>(16);
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (mainTableName.equalsIgnoreCase(se.getFnumber())) {
                returnSet.add(se.getTableName());
            }
        }
        return returnSet;
    }

    /**
     * Lists the lowercased table names of every entry with isMainTable 0 in declaration order,
     * starting with t_eb_custompropertyvalue, t_eb_membersaveselect and t_eb_rulebatchrelation.
     */
    public static List<String> getSecendTables() {
        List<String> returnSet = new ArrayList<>(16);
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (se.getIsMainTable() == 0) {
                returnSet.add(se.getTableName().toLowerCase());
            }
        }
        return returnSet;
    }

    /**
     * Scans values() on each call, and a null form id throws.
     */
    public static boolean includeFormid(String formid) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (formid.equalsIgnoreCase(t.getFormID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans values() instead of using tableNameMap, and a null argument throws.
     */
    public static boolean includeTableName(String tableName) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (tableName.equalsIgnoreCase(t.getTableName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean includeNumber(String number) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (number.equalsIgnoreCase(t.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowercased number, so "eb_dataset" gives "dataset"; returns null when the form
     * id is unknown.
     */
    public static String getNumberByFormID(String formId) {
        DataModelTransEnum dataM = getEnumByFormID(formId);
        if (dataM == null) {
            return null;
        }
        return dataM.getNumber();
    }

    /**
     * Unknown form ids fall back to "FID". A known form id returns its model filter column, which
     * can be empty: "eb_custompropertyvalue" gives an empty string.
     */
    public static String getModelFilterNameByFormId(String formId) {
        DataModelTransEnum dataM = getEnumByFormID(formId);
        if (dataM == null) {
            return "FID";
        }
        return dataM.getFilterModelField().toUpperCase();
    }

    /**
     * For example, "t_eb_dataset" gives "FMODEL", "t_eb_model" gives "FID" from its own column,
     * and an unlisted table also gives "FID" through the fallback.
     */
    public static String getModelFilterNameByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) {
            return "FID";
        }
        return dataM.getFilterModelField().toUpperCase();
    }

    /**
     * Both branches return the code slot, so for a dependent the result is its parent table
     * uppercased: "t_eb_custompropertyvalue" gives "T_EB_CUSTOMPROPERTY". Unknown tables give
     * "FNUMBER".
     */
    public static String getFnumberName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) {
            return "FNUMBER";
        }
        if (dataM.getIsMainTable() == 1) {
            return dataM.getFnumber().toUpperCase();
        } else {
            return dataM.getFnumber().toUpperCase();
        }
    }

    /**
     * Main tables return their id column and dependents return their relation column. For example,
     * "t_eb_model" gives "FID", "t_eb_custompropertyvalue" gives "FPROPERTYID" and
     * "t_eb_exportinfo" gives "FTEMPLATE"; unknown tables give "FID".
     */
    public static String getFIDName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) {
            return "FID";
        }
        if (dataM.getIsMainTable() == 1) {
            return dataM.getFID().toUpperCase();
        } else {
            return dataM.getRelationField().toUpperCase();
        }
    }

    /**
     * The result is lowercased, so "epm_entitymembertree" gives "t_eb_structofent"; returns null
     * when the form id is unknown.
     */
    public static String getTableNameByFormID(String formID) {
        DataModelTransEnum dataM = getEnumByFormID(formID);
        if (dataM != null) {
            return dataM.getTableName();
        }
        return null;
    }

    /**
     * Returns null for unknown tables and an empty string for most known ones. Unlike the column
     * lookups, it has no default.
     */
    public static String getFilterConditionByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getFilterCondition();
        }
        return null;
    }


    /**
     * Known main tables give an empty string because they declare no relation column, and only
     * unknown tables get the "FID" default. For example, "t_eb_membersaveselect" gives "FVIEWID".
     */
    public static String getRelationFieldByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getRelationField();
        }
        return "FID";
    }


    /**
     * Reverse of getTableNameByFormID through the map: returns the lowercased form id, or null.
     */
    public static String getFormIDByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getFormID();
        }
        return null;
    }

    /**
     * A fixed list of four catalog and category tables read straight from the fields, returned as
     * a new mutable list on each call.
     */
    public static List<String> getCatalogTableEnum() {
        List<String> list = new ArrayList<>(10);
        list.add(datasetcatalog.tableName);
        list.add(examinecategory.tableName);
        list.add(templatecatalog.tableName);
        list.add(offsetrulecatalog.tableName);
        return list;
    }

    /**
     * Returns lowercased numbers in declaration order. Level 0 gives ["model", "dimension"], and a
     * level that no entry uses gives an empty list.
     */
    public static List<String> getNumberByLevel(int showlevel) {
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (t.getShowLevel() == showlevel) {
                returnArray.add(t.getNumber());
            }
        }
        return returnArray;
    }

    public static List<String> getMainTableFormIDByLevel(int showlevel, int transType) {
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // The transfer type decides the filter: in main-sub-model mode, entries must also have
        // isMainSubModel 1.
        boolean isMainSubModelType = OutputTypeEnum.values(transType).isMainSubModel();
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (isMainSubModelType) {
                // For level 1, this branch keeps eight form ids out of ten, because offsetrule and
                // currencyconvert carry isMainSubModel 0.
                if (t.getIsMainTable() == 1 && t.getShowLevel() == showlevel && t.getIsMainSubModel() == 1) {
                    returnArray.add(t.getFormID());
                }
            } else {
                if (t.getIsMainTable() == 1 && t.getShowLevel() == showlevel) {
                    returnArray.add(t.getFormID());
                }
            }
        }
        return returnArray;
    }

    /**
     * Concatenates the levels in the order 0, 2, 1, -1, so the model and dimension forms come
     * first, then customproperty and the system dimensions, then the level-1 and special entries.
     * These four are the only levels in the enum, so outside main-sub-model mode each main table's
     * form id appears exactly once.
     */
    public static List<String> getAllMainTableFormID(int transType) {
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        returnArray.addAll(getMainTableFormIDByLevel(0, transType));
        returnArray.addAll(getMainTableFormIDByLevel(2, transType));
        returnArray.addAll(getMainTableFormIDByLevel(1, transType));
        returnArray.addAll(getMainTableFormIDByLevel(-1, transType));
        return returnArray;
    }

    /**
     * Builds a fresh set of raw numbers, not form ids, and as a set it ends up with five distinct
     * values.
     */
    public static Set<String> getNewEbIgnoreForm() {
        Set<String> result = new HashSet<>();
        result.add(bizmodel.number);
        result.add(dataset.number);
        result.add(applicationscenario.number);
        result.add(bizmodel.number);
        result.add(offsetrule.number);
        result.add(analysiscanvas.number);
        return result;
    }

    /**
     * Table-name counterpart of getNewEbIgnoreForm over the same entries, read from the raw field.
     */
    public static Set<String> getNewEbIgnoreTable() {
        Set<String> result = new HashSet<>();
        result.add(bizmodel.tableName);
        result.add(dataset.tableName);
        result.add(applicationscenario.tableName);
        result.add(bizmodel.tableName);
        result.add(offsetrule.tableName);
        result.add(analysiscanvas.tableName);
        return result;
    }

    private static MultiLangEnumBridge getCentralAppType() {
        return new MultiLangEnumBridge(
                "审批类型", "ApprovalTypeListPlugin_9", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCentralAppRel() {
        return new MultiLangEnumBridge(
                "审批关系", "DataModelTransEnum_51", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCentralAppPlan() {
        return new MultiLangEnumBridge(
                "审批方案", "ApprovePlanListPlugin_6", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplyTemplateLog() {
        return new MultiLangEnumBridge(
                "申报模板分类", "DataModelTransEnum_52", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplyTemplate() {
        return new MultiLangEnumBridge(
                "申报模板", "TemplateUserPermPlugin_19", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplyTemplate_Config() {
        return new MultiLangEnumBridge(
                "申报模板配置", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMultiDimRelationName() {
        return new MultiLangEnumBridge(
                "维度映射关系方案", "DataModelTransEnum_40", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionRelationName() {
        return new MultiLangEnumBridge(
                "维度关系方案", "DataModelTransEnum_42", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimmemberRelation() {
        return new MultiLangEnumBridge(
                "维度成员关系", "DimensionRelationListPlugin_10", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMultiDimmemRelationName() {
        return new MultiLangEnumBridge(
                "多维度成员关系", "DataModelTransEnum_41", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDiffanalyzescheme() {
        return new MultiLangEnumBridge(
                "多维分析方案", "ExecuteAnalyseSchemeListPlugin_5", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExecAnalyzeScheme() {
        return new MultiLangEnumBridge(
                "执行分析方案", "MemberQuoteResourceEnum_36", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMember_Quote() {
        return new MultiLangEnumBridge(
                "维度成员引用实体", "DataModelTransEnum_50", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getuserdefine() {
        return new MultiLangEnumBridge(
                "自定义维度成员", "DataModelTransEnum_37", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMetric() {
        return new MultiLangEnumBridge(
                "度量", "DataModelTransEnum_36", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDataType() {
        return new MultiLangEnumBridge(
                "数据类型", "DataModelTransEnum_35", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getInternalCompany() {
        return new MultiLangEnumBridge(
                "往来组织", "DataModelTransEnum_34", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getChangeType() {
        return new MultiLangEnumBridge(
                "变动类型", "DataModelTransEnum_33", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAuditTrail() {
        return new MultiLangEnumBridge(
                "审计线索", "DataModelTransEnum_32", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCurrency() {
        return new MultiLangEnumBridge(
                "币种", "DataModelTransEnum_31", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getVersion() {
        return new MultiLangEnumBridge(
                "版本", "DataModelTransEnum_30", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBudgetPeriod() {
        return new MultiLangEnumBridge(
                "预算期间", "DataModelTransEnum_29", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getPeriod() {
        return new MultiLangEnumBridge(
                "期间", "DataModelTransEnum_28", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getYear() {
        return new MultiLangEnumBridge(
                "财年", "DataModelTransEnum_27", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAccount() {
        return new MultiLangEnumBridge(
                "科目", "DataModelTransEnum_26", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getEntity() {
        return new MultiLangEnumBridge(
                "组织", "DataModelTransEnum_25", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCurrencyconvert() {
        return new MultiLangEnumBridge(
                "货币折算", "DataModelTransEnum_24", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCustompropertyvalue() {
        return new MultiLangEnumBridge(
                "自定义属性值", "DataModelTransEnum_23", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCustomproperty() {
        return new MultiLangEnumBridge(
                "自定义属性", "DataModelTransEnum_22", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBroadcase() {
        return new MultiLangEnumBridge(
                "广播方案", "DataModelTransEnum_21", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetrulecatalog() {
        return new MultiLangEnumBridge(
                "抵销规则分类 ", "DataModelTransEnum_20", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetentry() {
        return new MultiLangEnumBridge(
                "抵销分录", "DataModelTransEnum_19", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetrule() {
        return new MultiLangEnumBridge(
                "抵销规则", "DataModelTransEnum_18", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimproperty() {
        return new MultiLangEnumBridge(
                "模板自定义属性设置", "DataModelTransEnum_17", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplatecatalog() {
        return new MultiLangEnumBridge(
                "预算模板分类", "DataModelTransEnum_16", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplatePart() {
        return new MultiLangEnumBridge(
                "预算模板区域", "DataModelTransEnum_55", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateMultiLang() {
        return new MultiLangEnumBridge(
                "模板样式多语言", "DataModelTransEnum_57", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateentity() {
        return new MultiLangEnumBridge(
                "预算模板", "DataModelTransEnum_15", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExportInfo() {
        return new MultiLangEnumBridge(
                "模板预览样式", "DataModelTransEnum_53", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateStyle() {
        return new MultiLangEnumBridge(
                "模板样式方案", "DataModelTransEnum_56", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getFloattotaltitle() {
        return new MultiLangEnumBridge(
                "浮动汇总行标题多语言", "DataModelTransEnum_58", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getFloatRowSeq() {
        return new MultiLangEnumBridge(
                "浮动行序号多语言", "DataModelTransEnum_59", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionPeriodvariable() {
        return new MultiLangEnumBridge(
                "变量-维度", "DataModelTransEnum_38", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getPeriodvariable() {
        return new MultiLangEnumBridge(
                "变量", "DataModelTransEnum_14", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getVariableSet() {
        return new MultiLangEnumBridge(
                "变量赋值", "DataModelTransEnum_43", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRulefunctionsentity() {
        return new MultiLangEnumBridge(
                "业务规则函数", "DataModelTransEnum_13", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRulebatch() {
        return new MultiLangEnumBridge(
                "批量规则", "DataModelTransEnum_46", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRulebatchrelation() {
        return new MultiLangEnumBridge(
                "业务规则", "DataModelTransEnum_47", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizrulesetacc() {
        return new MultiLangEnumBridge(
                "业务规则公式", "DataModelTransEnum_12", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizruleset() {
        return new MultiLangEnumBridge(
                "业务规则", "DataModelTransEnum_11", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExamineCategory() {
        return new MultiLangEnumBridge(
                "勾稽关系分组", "DataModelTransEnum_10", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExamine() {
        return new MultiLangEnumBridge(
                "勾稽关系", "DataModelTransEnum_9", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDatasetCatalog() {
        return new MultiLangEnumBridge(
                "业务模型分类", "DataModelTransEnum_8", "epm-eb-formplugin");

    }

    private static MultiLangEnumBridge getDataset() {
        return new MultiLangEnumBridge(
                "数据集", "DataModelTransEnum_7", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizModel() {
        return new MultiLangEnumBridge(
                "业务模型", "DataModelTransEnum_6", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplicationScenario() {
        return new MultiLangEnumBridge(
                "应用场景", "DataModelTransEnum_5", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getViewmember() {
        return new MultiLangEnumBridge(
                "视图成员", "DataModelTransEnum_4", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMembersaveselect() {
        return new MultiLangEnumBridge(
                "编制视图选择保存", "DataModelTransEnum_3", "epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDimensionViewGroup() {
        return new MultiLangEnumBridge(
                "维度视图组", "DataModelTransEnum_54", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionview() {
        return new MultiLangEnumBridge(
                "维度视图", "DataModelTransEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimension() {
        return new MultiLangEnumBridge(
                "预算维度", "DataModelTransEnum_1", "epm-eb-formplugin");
    }

    /**
     * Called from the model constant's declaration. Like the other helpers, it builds a new bridge
     * on each call.
     */
    private static MultiLangEnumBridge getModel() {
        return new MultiLangEnumBridge(
                "预算体系", "DataModelTransEnum_0", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAnalysisCanvas() {
        return new MultiLangEnumBridge(
                "沙盘模拟", "DataModelTransEnum_44", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getAnalysisCanvasBox() {
        return new MultiLangEnumBridge(
                "沙盘模拟沙盘", "DataModelTransEnum_45", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMainSubModelBase() {
        return new MultiLangEnumBridge(
                "主子体系暂存", "DataModelTransEnum_48", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getMainSubModelSyncLog() {
        return new MultiLangEnumBridge(
                "主子体系同步日志", "DataModelTransEnum_49", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateFormulaMultiLang() {
        return new MultiLangEnumBridge(
                "编制属性多语言", "DataModelTransEnum_60", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateTitleMultiLang() {
        return new MultiLangEnumBridge(
                "列标题多语言", "DataModelTransEnum_61", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateReadOnlyMems() {
        return new MultiLangEnumBridge(
                "动态模板只读成员关联", "DataModelTransEnum_62", "epm-eb-formplugin");
    }
}
