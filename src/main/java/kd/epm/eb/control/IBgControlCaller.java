package kd.epm.eb.control;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * The budget control engine as bills call it: the balances of the budget cells a bill uses.
 */
public interface IBgControlCaller {
    /** The balances of the cells the bill (as it is on the page) uses. */
    Collection<IBudgetBalance> queryBalance(DynamicObject bill);

    /** The balances of the cells the saved bill of the entity with the id uses. */
    Collection<IBudgetBalance> queryBalance(String entityNumber, String billId);
}
