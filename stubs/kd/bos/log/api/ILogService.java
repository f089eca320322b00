// Stand-in for the host platform: the service that writes the operation log.
package kd.bos.log.api;

public interface ILogService {
}
