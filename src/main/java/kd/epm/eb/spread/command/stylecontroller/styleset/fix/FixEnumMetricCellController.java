package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;

/** Collects the cells of enumeration metrics of a fixed report for their drop-down lists. */
public class FixEnumMetricCellController extends EnumMetricCellController {
}
