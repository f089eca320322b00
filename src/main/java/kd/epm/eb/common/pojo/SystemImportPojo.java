/*
 * Serializable holder for a system import's settings: a dimension number string and three enum
 * choices, an EntitySystemInportTypeEnum, an AccountSystemInportTypeEnum and a
 * DefinedImpSourceEnum. Only setDimensionNumberString returns this, so a chain of calls must start
 * with it. The three enum setters return void and need separate statements. Every field starts
 * null and no setter checks its argument, so a getter gives null until its setter has run.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.enums.EntitySystemInportTypeEnum;

public class SystemImportPojo implements Serializable {
    /**
     * Stays 1L. Serialization checks this number when an instance is read back.
     */
    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;

    private EntitySystemInportTypeEnum entitySystemInportTypeEnum;
    private AccountSystemInportTypeEnum accountSystemInportTypeEnum;
    private DefinedImpSourceEnum definedImpSourceEnum;
    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    /**
     * Returns this so a further call can follow on the same expression.
     */
    public SystemImportPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    public void setEntitySystemInportTypeEnum(EntitySystemInportTypeEnum entitySystemInportTypeEnum) {
        this.entitySystemInportTypeEnum = entitySystemInportTypeEnum;
    }

    public EntitySystemInportTypeEnum getEntitySystemInportTypeEnum() {
        return entitySystemInportTypeEnum;
    }

    public void setAccountSystemInportTypeEnum(AccountSystemInportTypeEnum accountSystemInportTypeEnum) {
        this.accountSystemInportTypeEnum = accountSystemInportTypeEnum;
    }

    public AccountSystemInportTypeEnum getAccountSystemInportTypeEnum() {
        return accountSystemInportTypeEnum;
    }

    public void setDefinedImpSourceEnum(DefinedImpSourceEnum definedImpSourceEnum) {
        this.definedImpSourceEnum = definedImpSourceEnum;
    }

    public DefinedImpSourceEnum getDefinedImpSourceEnum() {
        return definedImpSourceEnum;
    }
}
