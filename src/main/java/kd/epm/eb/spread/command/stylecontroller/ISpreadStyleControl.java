package kd.epm.eb.spread.command.stylecontroller;

/** Works out styles of cells of the spread for one concern (alignment, formats, ...). */
public interface ISpreadStyleControl {

    default void control(SpreadStyleControlContext context) {
    }

    void controlFix(FixSpreadStyleControlContext context);
}
