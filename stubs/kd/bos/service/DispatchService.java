// Stand-in for the host platform: calls a service of another application.
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factory, String service, String method, Object... args);
}
