package kd.epm.eb.spread.command.lockcontroller;

public interface ISpreadLockControl {

    void control(SpreadLockContext arg0);

    void controlfix(FixSpreadLockContext arg0);

    String getLockKey();
}
