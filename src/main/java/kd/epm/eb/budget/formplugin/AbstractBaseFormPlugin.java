package kd.epm.eb.budget.formplugin;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The base of the budget forms' plug-ins.
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {
}
