/*
 * Lists every input item a rule function editor can show, each tied to the form field key, the
 * kind of control and whether the user types into it. RuleFunctionEnum declares each function's
 * items as a comma-separated list of these constant names. getItemByFunction turns that list back
 * into constants in their declared order, and getAllItemKey gives every field key.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.List;

/** The input items of the rule function editors: the field key, its kind and whether it is typed in. */
public enum FunctionItemEnum {
    /**
     * Declaration order sets the order of getAllItemKey. Only RELATIONFUN, STRINGFUN, STRINGFUN2
     * and RETURNPERIOD have canInput false.
     */
    DIMENSIONLIST("dimensionlist", FunctionItemTypeEnum.LIST, true),
    DIMENSIONLIST2("dimensionlist2", FunctionItemTypeEnum.LIST, true),
    DIMEMBER("dimember", FunctionItemTypeEnum.F7TEXT, true),
    DIMEMBER2("dimember2", FunctionItemTypeEnum.F7TEXT, true),
    DIMEMBERRANGE("dimemberrange", FunctionItemTypeEnum.F7TEXT, true),
    ATTRIBUTE("attribute", FunctionItemTypeEnum.LIST, true),
    ATTRIBUTEVAL("attributeval", FunctionItemTypeEnum.F7TEXT, true),
    RELATIONFUN("relationfun", FunctionItemTypeEnum.TEXT, false),
    ACCOUNT("account", FunctionItemTypeEnum.F7TEXT, true),
    PERIOD("period", FunctionItemTypeEnum.F7TEXT, true),
    DATETIME("datetime", FunctionItemTypeEnum.TEXT, true),
    MEMBERFUN("memberfun", FunctionItemTypeEnum.LIST, true),
    LEVEL("level", FunctionItemTypeEnum.NUMBER, true),
    OFFSET("offset", FunctionItemTypeEnum.NUMBER, true),
    NUMLENGTH("numlength", FunctionItemTypeEnum.NUMBER, true),
    DIMGROUP("dimgroup", FunctionItemTypeEnum.LIST, true),
    STRINGFUN("stringfun", FunctionItemTypeEnum.TEXT, false),
    FIXSTRING("fixstring", FunctionItemTypeEnum.TEXT, true),
    DIMGROUP2("dimgroup2", FunctionItemTypeEnum.LIST, true),
    STRINGFUN2("stringfun2", FunctionItemTypeEnum.TEXT, false),
    FIXSTRING2("fixstring2", FunctionItemTypeEnum.TEXT, true),
    TAXRATE("taxrate", FunctionItemTypeEnum.DECIMAL, true),
    TAXRATECHECK("taxratecheck", FunctionItemTypeEnum.LIST, true),
    SPECIFIEDPERIOD("specifiedperiod", FunctionItemTypeEnum.LIST, true),
    RETURNPERIOD("returnperiod", FunctionItemTypeEnum.ENTITY, false),
    RETURNCYCLE("returncycle", FunctionItemTypeEnum.LIST, true),
    RETURNSCALE("returnscale", FunctionItemTypeEnum.DECIMAL, true),
    RETURNENTITY("returnentity", FunctionItemTypeEnum.F7, true);

    private final String key;
    private final FunctionItemTypeEnum itemType;
    private final boolean canInput;

    FunctionItemEnum(String key, FunctionItemTypeEnum itemType, boolean canInput) {
        this.key = key;
        this.itemType = itemType;
        this.canInput = canInput;
    }

    public String getKey() {
        return key;
    }

    public FunctionItemTypeEnum getItemType() {
        return itemType;
    }

    public boolean isCanInput() {
        return canInput;
    }

    /**
     * Compares the lower-case field key exactly, not the constant name; "DIMEMBER" gives null,
     * "dimember" gives DIMEMBER. Unknown or null keys give null.
     */
    public static FunctionItemEnum getItemByKey(String key) {
        for (FunctionItemEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    /** The items of the function's editor. */
    public static List<FunctionItemEnum> getItemByFunction(RuleFunctionEnum function) {
        // A null function gives an empty list rather than null.
        List<FunctionItemEnum> list = new ArrayList<>();
        if (function != null) {
            for (String name : function.getItemNames()) {
                // valueOf needs an exact constant name, so a space or lower-case letter in a
                // function's items string throws IllegalArgumentException. For example, Ancestor's
                // "DIMENSIONLIST,DIMEMBER,LEVEL" gives [DIMENSIONLIST, DIMEMBER, LEVEL].
                list.add(valueOf(name));
            }
        }
        return list;
    }

    /** The keys of all items, e.g. to hide them all. */
    public static String[] getAllItemKey() {
        // Builds a new array on each call, one key per constant (28 in all), in declaration order.
        FunctionItemEnum[] all = values();
        String[] keys = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            keys[i] = all[i].key;
        }
        return keys;
    }
}
