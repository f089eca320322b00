package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * The balance of a controlled budget cell: its budget, what bills executed and occupy, and what
 * is left. Members are asked for as controlled (true) or as the bill gave them (false).
 */
public interface IBudgetBalance {
    BgControlSetting getSetting();

    BizModel getBizModel();

    /** What is left to use: budget - execute - occupation. */
    BigDecimal getBalance();

    BigDecimal getBudget();

    BigDecimal getExecute();

    BigDecimal getOccupation();

    /** What bills in approval occupy. */
    BigDecimal getBudgetOccupation();

    BigDecimal getActualChanges();

    Member getMember(boolean controlled, String dimNumber);

    Member getOrgUnit(boolean controlled);

    Member getAccount(boolean controlled);

    Member getPeriod(boolean controlled);

    Member getCurrency(boolean controlled);

    Member getVersion(boolean controlled);

    /** The member numbers of the given dimensions joined. */
    String getMemberKey(boolean controlled, Collection<Dimension> dimensions);

    /** The balance as field values, to pass on to another page. */
    Map<String, Object> toMap();
}
