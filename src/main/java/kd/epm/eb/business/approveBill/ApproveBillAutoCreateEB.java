package kd.epm.eb.business.approveBill;

/**
 * Creates approve bills for reports of the budget (EB) application.
 */
public class ApproveBillAutoCreateEB extends ApproveBillAutoCreate {

    @Override
    protected String source() {
        return "eb";
    }
}
