/*
 * Drives the scheme receive form: toolbar clicks, the initial open and the long-running save and
 * receive steps are all routed to ErpSchemeReceiveMainHelper. On binding, a receive context
 * wrapping the scheme notice bean is cached as both the current and the old context. If data was
 * already received the form binds at once; otherwise the open runs asynchronously. Asynchronous
 * work comes back in asyncTask keyed by action id, and a closing callback with the default async
 * id hands its return data to ViewPluginTaskHelper.
 */
package kd.epm.eb.formplugin.erp.receive;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.spi.IPluginProviderService;

/**
 * 映射主插件，数据处理逻辑
 */
public class ErpSchemeReceiveMainPlugin extends ErpSchemeReceiveMainParentPlugin implements ErpFormPluginConstant, IPluginProviderService
        , IViewPluginAsyncTask {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("barsave",// 保存按钮
                "barexit",// 退出按钮
                "barprevious", "barnext", // 上下一步按钮
                "barreceive", // 接收按钮
                "barbaseinfo"
        );
    }

    @Override
    public void afterBindData(EventObject e) {
        // 1.获取方案公示装载实体
        McSchemeNoticeBean mcSchemeNoticeBean = getMcSchemeNoticeBean();

        // 2.组装对象
        ReceiveSchemeContext receiveSchemeContext = new ReceiveSchemeContext();
        receiveSchemeContext.setMcSchemeNoticeBean(mcSchemeNoticeBean);
        // The same context object is cached twice, as the current and the old context, before
        // either branch runs.
        cacheSchemeContext(receiveSchemeContext);
        cacheOldSchemeContext(receiveSchemeContext);

        // 判断单据点击进来的时候 有没有做接收，没做接收的时候执行接收，已做接收的时候直接打开
        if (hasReceivedData(receiveSchemeContext.getMcSchemeNoticeBean())) {
            // 3.原来的afterBindData
            originAfterBind(this);
        } else {
            ErpSchemeReceiveMainHelper.asyncOpen(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (evt == null || evt.getSource() == null) {
            return;
        }
        // Unknown keys fall to default and are ignored; barsave and barreceive start async work,
        // and the others run at once.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "barsave":
                ErpSchemeReceiveMainHelper.asyncSave(this);
                break;
            case "barexit":
                ErpSchemeReceiveMainHelper.exit(this);
                break;
            case "barprevious":
                ErpSchemeReceiveMainHelper.previous(this);
                break;
            case "barnext":
                ErpSchemeReceiveMainHelper.next(this);
                break;
            case "barreceive": // 接收按钮
                ErpSchemeReceiveMainHelper.asyncReceive(this);
                break;
            case "barbaseinfo":
                ErpSchemeReceiveMainHelper.showBaseInfo(this);
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        String actionKey = mbce.getCallBackId();
        // Only a Yes answer to the "close" confirmation closes the view; other callback ids or
        // answers do nothing.
        if (actionKey.equals("close") && MessageBoxResult.Yes == mbce.getResult()) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            case "DEFAULT_ASYNC_CLOSE_CALLBACK": {
                ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 确定后，下一步单独处理
        if (afterDoOperationEventArgs != null && "confirmnext".equals(afterDoOperationEventArgs.getOperateKey())) {
            ErpSchemeReceiveMainHelper.next(this);
        }
    }

    @Override
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        switch (actionIdString) {
            case "async_open":
                // This mirrors the already-received branch of afterBindData: the open is done on
                // the scheme context first, then the original binding runs.
                ErpSchemeReceiveMainHelper.taskAsyncOpen(this.getSchemeContext());
                originAfterBind(this);
                break;
            case "barsave":
                ErpSchemeReceiveMainHelper.taskAsyncSave(this);
                break;
            case "barreceive":
                ErpSchemeReceiveMainHelper.taskAsyncReceive(this);
                break;
            default:
                break;
        }
    }

}
