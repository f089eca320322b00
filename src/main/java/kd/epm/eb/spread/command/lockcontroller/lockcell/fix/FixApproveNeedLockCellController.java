package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

public class FixApproveNeedLockCellController {


}
