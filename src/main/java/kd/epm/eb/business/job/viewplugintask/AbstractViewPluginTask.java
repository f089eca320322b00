package kd.epm.eb.business.job.viewplugintask;

public abstract class AbstractViewPluginTask {
}
