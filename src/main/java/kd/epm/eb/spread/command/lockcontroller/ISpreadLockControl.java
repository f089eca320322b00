package kd.epm.eb.spread.command.lockcontroller;

/** Finds cells of the spread to lock (and styles to set) for one reason; the key names the reason. */
public interface ISpreadLockControl {

    void control(SpreadLockContext context);

    void controlfix(FixSpreadLockContext context);

    String getLockKey();
}
