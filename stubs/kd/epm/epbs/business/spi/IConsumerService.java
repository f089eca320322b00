// Stand-in for the suite's shared services: a page's plug-in that answers the messages other pages send it.
package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IConsumerService {
    EpbsOperationResult receiveMessage(IContext context);
}
