// Stand-in for the host platform: calls a service of the host platform itself; the services this
// process hosts answer through kd.bos.servicehelper.DispatchServiceHelper.
package kd.bos.web;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String service, String method, Object[] args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService("bos", service, method, args);
    }
}
