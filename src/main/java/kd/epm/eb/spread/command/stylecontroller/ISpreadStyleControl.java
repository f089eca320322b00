package kd.epm.eb.spread.command.stylecontroller;

public interface ISpreadStyleControl {

    Object controlFix(FixSpreadStyleControlContext arg0);
}
