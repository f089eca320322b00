package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * The balance of one controlled budget cell: its members (a bill is controlled on the cell it
 * gives, so both views of the members are the same), its setting and its amounts. What is left is
 * the budget times the rule's flexible coefficient less what was executed and is occupied.
 */
public class BudgetBalance implements IBudgetBalance {
    private final BizModel bizModel;
    private final BgControlSetting setting;
    private final Map<String, Member> members = new LinkedHashMap<>(16);
    private BigDecimal budget = BigDecimal.ZERO;
    private BigDecimal execute = BigDecimal.ZERO;
    private BigDecimal occupation = BigDecimal.ZERO;
    private Long modelId;
    private BigDecimal coefficient = BigDecimal.ONE;

    public BudgetBalance(BizModel bizModel, BgControlSetting setting) {
        this.bizModel = bizModel;
        this.setting = setting;
    }

    /** Sets the member of its dimension. */
    public void setMember(String dimNumber, Member member) {
        members.put(dimNumber, member);
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /** The flexible coefficient of the rule: how much of the budget may be used. */
    public void setCoefficient(BigDecimal coefficient) {
        this.coefficient = coefficient == null ? BigDecimal.ONE : coefficient;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public void setOccupation(BigDecimal occupation) {
        this.occupation = occupation;
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public BigDecimal getBalance() {
        return budget.multiply(coefficient).subtract(execute).subtract(occupation);
    }

    @Override
    public BigDecimal getBudget() {
        return budget;
    }

    @Override
    public BigDecimal getExecute() {
        return execute;
    }

    @Override
    public BigDecimal getOccupation() {
        return occupation;
    }

    @Override
    public BigDecimal getBudgetOccupation() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getActualChanges() {
        return BigDecimal.ZERO;
    }

    @Override
    public Member getMember(boolean controlled, String dimNumber) {
        return members.get(dimNumber);
    }

    @Override
    public Member getOrgUnit(boolean controlled) {
        return members.get(SysDimensionEnum.Entity.getNumber());
    }

    @Override
    public Member getAccount(boolean controlled) {
        return members.get(SysDimensionEnum.Account.getNumber());
    }

    @Override
    public Member getPeriod(boolean controlled) {
        return members.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    @Override
    public Member getCurrency(boolean controlled) {
        return members.get(SysDimensionEnum.Currency.getNumber());
    }

    @Override
    public Member getVersion(boolean controlled) {
        return members.get(SysDimensionEnum.Version.getNumber());
    }

    @Override
    public String getMemberKey(boolean controlled, Collection<Dimension> dimensions) {
        StringBuilder key = new StringBuilder();
        for (Dimension dimension : dimensions) {
            Member member = members.get(dimension.getNumber());
            key.append(member == null ? "" : member.getNumber()).append('!');
        }
        return key.toString();
    }

    /**
     * The balance as the calculation detail page reads it: each dimension's member (number and
     * name, an account also as bgnumber and bgname), the model, the setting (coefficient and
     * control type), the amounts of the cell's period ("budget : period", ...) and the balance.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(16);
        members.forEach((dim, member) -> {
            HashMap<String, Object> values = new HashMap<>(8);
            values.put("id", member.getId());
            values.put("number", member.getNumber());
            values.put("name", member.getName());
            values.put("bgnumber", member.getNumber());
            values.put("bgname", member.getName());
            map.put(dim, values);
        });
        HashMap<String, Object> model = new HashMap<>(2);
        model.put("id", modelId);
        map.put("model", model);
        HashMap<String, Object> settings = new HashMap<>(4);
        settings.put("coefficient", coefficient);
        settings.put("controltype", setting == null || setting.getSettingType() == null ? null : setting.getSettingType().getNumber());
        map.put("setting", settings);
        Member period = getPeriod(true);
        String periodNumber = period == null ? "" : period.getNumber();
        map.put("budget : " + periodNumber, budget);
        map.put("execute : " + periodNumber, execute);
        map.put("occupation : " + periodNumber, occupation);
        map.put("balance", getBalance());
        return map;
    }
}
