// Stand-in for the host platform: a task that runs on every node.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface BroadcastTask {
    void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcast) throws KDException;
}
