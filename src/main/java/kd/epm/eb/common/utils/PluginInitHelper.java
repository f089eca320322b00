package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/** Sets up a plug-in that a page makes itself (not the host) to work on the page's view, as the host does its own plug-ins. */
public class PluginInitHelper {

    private final IFormView view;

    public PluginInitHelper(IFormView view) {
        this.view = view;
    }

    public void initView(IFormPlugin plugin) {
        plugin.setView(view);
    }
}
