package kd.epm.eb.formplugin.utils;

/** The template model helper as the template designer names it: the spread's (kd.epm.eb.spread.template). */
public class TemplateModelHelper extends kd.epm.eb.spread.template.TemplateModelHelper {
}
