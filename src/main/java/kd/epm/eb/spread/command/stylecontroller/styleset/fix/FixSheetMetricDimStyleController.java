package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;

/** Gives the cells of each metric of a fixed report the number format of the template. */
public class FixSheetMetricDimStyleController extends SheetMetricDimStyleController {
}
