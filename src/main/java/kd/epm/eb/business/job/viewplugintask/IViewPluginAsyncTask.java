package kd.epm.eb.business.job.viewplugintask;

public interface IViewPluginAsyncTask {
}
