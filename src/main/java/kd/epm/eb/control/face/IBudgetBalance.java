package kd.epm.eb.control.face;

public interface IBudgetBalance {
}
