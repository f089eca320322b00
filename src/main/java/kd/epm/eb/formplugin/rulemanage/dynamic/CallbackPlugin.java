/*
 * Backs a small confirm-or-cancel dialog. When the page is created, it reads a CallbackPojo from
 * the show parameters into the page cache. A click on btnok passes the button key and this plugin
 * to CallbackUtils.deal and then closes the view, while btncancel only closes it. Every handler
 * passes its exception, with a tag, to CommonServiceHelper.dealException instead of letting it
 * propagate.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.CallbackPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CallbackUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class CallbackPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(CallbackPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        try {
            // super runs first, so the base list plugin registers its own listeners before these
            // two buttons are added.
            super.registerListener(e);
            //此处绑定表单内控件的回调事件
            addClickListeners(new String[]{"btnok","btncancel"});
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "CommonListPlugin#registerListener", ex);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            //获取给动态界面放的初始化值
            CallbackPojo callbackPojo = KdUtils.getParameterPojo(this.getView().getFormShowParameter(), CallbackPojo.class);
            // The page cache keeps the pojo across later requests of this page, which do not run
            // this method again.
            CacheUtils.put(this.getPageCache(), callbackPojo);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "CommonListPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            //先获取Control控件
            Control control = (Control) evt.getSource();
            String keyString = control.getKey();
            //此处写页面各控件click事件逻辑
            switch (keyString) {
                case "btnok":
                    // The callback is handled before close, and only the confirm button reaches
                    // it; cancel closes with nothing to process.
                    CallbackUtils.deal(keyString,this);
                    this.getView().close();
                    break;
                case "btncancel":
                    this.getView().close();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions raised by the callback end in
            // dealException.
            CommonServiceHelper.dealException(this, "CommonListPlugin#click", e);
        }
    }
}
