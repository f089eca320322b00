package kd.epm.eb.business.job.viewplugintask;

public class ViewPluginTaskParam {
}
