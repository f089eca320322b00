// Stand-in for the host platform: ApiResult.
package kd.bos.entity.api;

public class ApiResult {
}
