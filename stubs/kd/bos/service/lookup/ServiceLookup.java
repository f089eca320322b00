// Stand-in for the host platform: finds the services of other applications; they answer through
// the services that this process hosts (DispatchServiceHelper).
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class ServiceLookup {
    private ServiceLookup() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        if (type != DispatchService.class) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        DispatchService service = (factory, name, method, args) -> DispatchServiceHelper.invokeBOSService(appId, name, method, args);
        return (T) service;
    }
}
