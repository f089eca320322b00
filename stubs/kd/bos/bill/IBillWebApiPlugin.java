// Stand-in for the host platform: a web API plug-in; the host calls doCustomService with the call's parameters.
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
