// Stand-in for the suite's shared services: a page's plug-in that sends messages to the pages it opened
// (found by form id through InteractivePageUtil) and gets their answers.
package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IPluginProviderService {
    IFormView getView();

    IPageCache getPageCache();

    /** Sends the message to the open page of the form; a failed result when there is none or it does not answer. */
    @SuppressWarnings("unchecked")
    default <T> EpbsOperationResult<T> sendMessage(String formId, IContext context) {
        String pageId = InteractivePageUtil.getPageIdAndCache(getPageCache(), formId, false);
        IFormView page = pageId == null ? null : getView().getView(pageId);
        if (page == null) {
            return new EpbsOperationResult<>(false, "not found page!");
        }
        IConsumerService consumer = page.getService(IConsumerService.class);
        if (consumer == null) {
            return new EpbsOperationResult<>(false, "not found method!");
        }
        return consumer.receiveMessage(context);
    }
}
