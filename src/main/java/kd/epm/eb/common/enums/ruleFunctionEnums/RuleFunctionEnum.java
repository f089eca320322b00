/*
 * Catalogues the rule functions that budget rules can call. Each function has a short name, a
 * RuleFunctionTypeEnum group and a comma-separated list of FunctionItemEnum constant names that
 * its editor shows. Lookups by name ignore case and come in two forms: one returns null and one
 * throws. getFunctionsByType filters by group. The two predicates sort functions into the five
 * scope-in-same-view relations and the wider relation set.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/** The functions of budget rules: name, short name (prefix of its editor and converter classes), type and items. */
public enum RuleFunctionEnum {
    /**
     * Item strings must hold exact FunctionItemEnum constant names, separated by commas with no
     * spaces, because FunctionItemEnum.getItemByFunction resolves them with valueOf; their order
     * is the order the editor gets.
     */
    YearValue("YV", RuleFunctionTypeEnum.Finance, "ACCOUNT,DIMENSIONLIST,RELATIONFUN"),
    Member("MEM", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMGROUP,STRINGFUN,FIXSTRING"),
    CurrMBR("CMBR", RuleFunctionTypeEnum.Member, "DIMENSIONLIST"),
    Children("CHD", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBER"),
    Parent("PAR", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBER"),
    Ancestor("ACT", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBER,LEVEL"),
    Sibling("SL", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBER"),
    Relative("RE", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBER"),
    List("List", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBERRANGE"),
    XRange("XR", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBER,DIMENSIONLIST2,DIMEMBER2"),
    Prior("PRIOR", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBERRANGE,OFFSET"),
    Attribute("AB", RuleFunctionTypeEnum.Member, "DIMENSIONLIST,DIMEMBERRANGE,ATTRIBUTE,ATTRIBUTEVAL"),
    GetAttribute("GAB", RuleFunctionTypeEnum.String, "DIMENSIONLIST,DIMEMBER,ATTRIBUTE"),
    GetNumber("GNUM", RuleFunctionTypeEnum.String, "DIMENSIONLIST,DIMEMBER"),
    GetName("GNAME", RuleFunctionTypeEnum.String, "DIMENSIONLIST,DIMEMBER"),
    Concat("CC", RuleFunctionTypeEnum.String, "DIMGROUP,STRINGFUN,FIXSTRING,DIMGROUP2,STRINGFUN2,FIXSTRING2"),
    Left("LEFT", RuleFunctionTypeEnum.String, "NUMLENGTH"),
    Right("RIGHT", RuleFunctionTypeEnum.String, "NUMLENGTH"),
    Date("DT", RuleFunctionTypeEnum.Date, "PERIOD,DATETIME,MEMBERFUN"),
    IsAttribute("IA", RuleFunctionTypeEnum.Logic, "DIMENSIONLIST,ATTRIBUTE,ATTRIBUTEVAL"),
    IsChild("IC", RuleFunctionTypeEnum.Logic, "DIMENSIONLIST,DIMEMBER"),
    Count("CT", RuleFunctionTypeEnum.Math, "DIMENSIONLIST,DIMEMBERRANGE"),
    RecognitionSP("RSP", RuleFunctionTypeEnum.Finance, "SPECIFIEDPERIOD,RETURNPERIOD,RETURNCYCLE,RETURNSCALE"),
    RecognitionPC("RPC", RuleFunctionTypeEnum.Finance, "RETURNPERIOD,RETURNCYCLE,RETURNSCALE,TAXRATE,TAXRATECHECK"),
    RecognitionP("RP", RuleFunctionTypeEnum.Finance, "RETURNPERIOD,RETURNCYCLE,RETURNSCALE,RETURNENTITY");

    private final String shortName;
    private final RuleFunctionTypeEnum functionType;
    private final String items;

    RuleFunctionEnum(String shortName, RuleFunctionTypeEnum functionType, String items) {
        this.shortName = shortName;
        this.functionType = functionType;
        this.items = items;
    }

    /** The function's name as written in a rule. */
    public String getName() {
        // Returns the Java constant name, so renaming a constant changes the function name that
        // rules must contain.
        return name();
    }

    public String getShortName() {
        return shortName;
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    public String getExplain() {
        // The default explanation is the name followed by the lower-cased items, e.g. Children
        // gives "Children(dimensionlist,dimember)". It is keyed by ordinal, so adding or moving
        // constants shifts the keys.
        return ResManager.loadKDString(name() + "(" + items.toLowerCase() + ")", "RuleFunctionEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * Package-private, so only FunctionItemEnum and other classes in this package split the items
     * string. Each call returns a new array.
     */
    String[] getItemNames() {
        return items.split(",");
    }

    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        for (RuleFunctionEnum e : values()) {
            // Ignores case, so "children" and "CHILDREN" both give Children. Short names such as
            // "CHD" are not matched. A null name gives null.
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        RuleFunctionEnum e = getFunctionEnumByNameNoError(name);
        if (e == null) {
            // The message has the unknown name filled in, e.g. "不存在函数：Foo" for "Foo".
            throw new IllegalArgumentException(ResManager.loadKDString("不存在函数：%1", "RuleFunctionEnum_fn", "epm-eb-common", name));
        }
        return e;
    }

    /** The functions of the type; All gives every function. */
    public static List<RuleFunctionEnum> getFunctionsByType(RuleFunctionTypeEnum type) {
        List<RuleFunctionEnum> list = new ArrayList<>();
        for (RuleFunctionEnum e : values()) {
            // A null type and All both return every function in declaration order. Any other type
            // keeps only functions with that exact group, so a group no function uses gives an
            // empty list.
            if (type == null || type == RuleFunctionTypeEnum.All || e.functionType == type) {
                list.add(e);
            }
        }
        return list;
    }

    /** Whether the function's member scope is taken in the same view as its member. */
    public static boolean isWithScopeSameViewFunction(String name) {
        RuleFunctionEnum e = getFunctionEnumByNameNoError(name);
        // Only Children, Parent, Ancestor, Sibling and Relative qualify. Unknown names give false.
        return e == Children || e == Parent || e == Ancestor || e == Sibling || e == Relative;
    }

    /** Whether the function gives members by their relation to another member. */
    public static boolean isRelationFunction(String name) {
        RuleFunctionEnum e = getFunctionEnumByNameNoError(name);
        // Widens the set from isWithScopeSameViewFunction with CurrMBR and Prior, giving seven
        // functions. For example, "prior" gives true and "List" gives false.
        return isWithScopeSameViewFunction(name) || e == CurrMBR || e == Prior;
    }
}
