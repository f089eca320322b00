package kd.epm.eb.spread.template.afix;

import kd.epm.eb.spread.template.DefaultTemplateModel;

/** The model of a fixed template: the areas (getAreaRanges) carry its rows, columns and floating rows. */
public class FixTemplateModel extends DefaultTemplateModel {
}
