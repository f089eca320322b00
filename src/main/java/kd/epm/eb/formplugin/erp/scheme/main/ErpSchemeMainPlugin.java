/*
 * Runs the scheme editing page. registerListener wires the toolbar buttons, and click sends each
 * button key to an ErpSchemeMainHelper action: save, assign, exit, previous and next step, base
 * info, or check report. When new data is created, the context for the scheme id is loaded and
 * cached as both the current and the old context. Results from dialogs return through
 * confirmCallBack and closedCallBack. asyncTask maps the barsave action to
 * ErpSchemeMainHelper.save with its flag set to true.
 */
package kd.epm.eb.formplugin.erp.scheme.main;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.helper.DisSchemeServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.eb.formplugin.erp.helper.ErpSchemeMainHelper;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.formplugin.erp.ErpDisSchemeFormExecuteUtil;

/**
 * 编辑页面
 *
 */
public class ErpSchemeMainPlugin extends ErpSchemeMainParentPlugin
        implements ErpFormPluginConstant, IPluginProviderService, IViewPluginAsyncTask {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click. A key left out here never reaches click.
        this.addClickListeners(new String[]{"barsave", "barassign", "barexit", "barbaseinfo", "barprevious", "barnext", "barcheckreport"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ErpSchemeMainHelper.initStep(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDisSchemeContext();
    }

    private void initDisSchemeContext() {
        DisSchemeContext schemeContext=DisSchemeServiceHelper.getDisSchemeContext(getSchemeId());
        cacheSchemeContext(schemeContext);
        // The same object goes under both keys, but each is serialized on its own. Later changes
        // to the current context therefore leave the old copy as loaded.
        cacheOldSchemeContext(schemeContext);
    }

    protected Wizard getWizard() {
        return ErpSchemeMainHelper.getWizard(this);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Events without a source are ignored. The cast below expects each remaining source to be
        // a Control.
        if (evt == null || evt.getSource() == null) {
            return;
        }

        String key = ((Control) evt.getSource()).getKey();
        // Keys not listed fall to the empty default, so clicks from other controls do nothing
        // here.
        switch (key) {
            case "barsave" -> ErpSchemeMainHelper.asyncSave(this);//保存
            case "barassign" -> ErpSchemeMainHelper.assign(this);//分发
            case "barexit" -> ErpSchemeMainHelper.exit(this);//退出
            case "barprevious" -> ErpSchemeMainHelper.previous(this);//上一步
            case "barnext" -> ErpSchemeMainHelper.next(this);//下一步
            case "barbaseinfo" -> ErpSchemeMainHelper.showBaseInfo(this);//基础信息
            case "barcheckreport" -> ErpSchemeMainHelper.showCheckReport(this);//校验报告
            default -> {
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String actionKey = mbce.getCallBackId();
        // Only the "close" confirmation answered with Yes closes the view. Any other callback id
        // or answer leaves it open.
        if (actionKey.equals("close") && MessageBoxResult.Yes == mbce.getResult()) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            // The assign dialog's return data is treated as a map and passed, with the view, to
            // the shared execute callback.
            case "barassign" -> ErpDisSchemeFormExecuteUtil.executeCloseCallback(this.getView(), (Map<String, Object>) closedCallBackEvent.getReturnData());
            // Return data from a finished view-plugin async task is handed to ViewPluginTaskHelper
            // together with the view.
            case "DEFAULT_ASYNC_CLOSE_CALLBACK" -> ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
            default -> {
            }
        }
    }

    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        switch (actionIdString) {
            // Only barsave runs anything here, a save with the flag true. Other action ids are
            // ignored.
            case "barsave" -> ErpSchemeMainHelper.save(this, true);
            default -> {
            }
        }
    }
}
