package kd.epm.eb.spread.command.lockcontroller.lockcell;

public class ApproveNeedLockCellController {


}
