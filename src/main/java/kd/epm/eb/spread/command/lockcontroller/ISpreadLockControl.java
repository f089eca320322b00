package kd.epm.eb.spread.command.lockcontroller;

public interface ISpreadLockControl {

    Object control(SpreadLockContext arg0);

    Object controlfix(FixSpreadLockContext arg0);

    String getLockKey();
}
