package kd.epm.eb.formplugin;

/**
 * Base of the budgeting list plug-ins that work on the records of one model: the list base, whose
 * model id a subclass gives (from its model field).
 */
public abstract class AbstractBaseListPlugin extends AbstractListPlugin {
}
