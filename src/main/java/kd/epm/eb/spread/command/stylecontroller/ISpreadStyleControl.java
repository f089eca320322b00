package kd.epm.eb.spread.command.stylecontroller;

public interface ISpreadStyleControl {

    void controlFix(FixSpreadStyleControlContext arg0);
}
