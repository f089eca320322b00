package kd.epm.eb.formplugin.perm;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class DimMembPermBasePlugin extends AbstractFormPlugin {
}
