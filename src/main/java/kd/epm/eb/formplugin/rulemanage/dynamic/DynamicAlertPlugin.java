/*
 * Shows an alert dialog whose title, description, message and buttons come from a DynamicAlertPojo
 * passed as JSON in the form's custom parameters. afterCreateNewData picks one of two layouts. The
 * read_more layout shows only the full message; the normal layout shows title, description, a
 * message cut to a maximum length and a button set chosen by the operation type. In click, the
 * read-more link reopens the same pojo in read_more mode, and OK returns a JSON result to the
 * parent page and closes the dialog.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class DynamicAlertPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(DynamicAlertPlugin.class);


    public static final String eb_dynamic_alert = "eb_dynamic_alert";//动态表单页面编码
    public static final String image_flex = "image_flex";//图片控件编码
    public static final String title_flex = "title_flex";//标题控件编码
    public static final String title = "title";//标题Label编码
    public static final String description_flex = "description_flex";//描述控件编码
    public static final String description = "description";//描述Label编码
    public static final String message_flex = "message_flex";//主要消息控件编码
    public static final String message = "message";//主要消息Label编码
    public static final String read_more_flex = "read_more_flex";//“查看更多”控件编码
    public static final String split_line = "split_line";//“分割线”控件编码


    /**
     * Of the four registered keys, click below acts only on read_more and btnok; know and
     * btncancel reach its default branch.
     */
    @Override
    public void initialize(){
        //注册click事件
        this.addClickListeners(new String[]{"read_more"
                , "know"
                , "btncancel"
                , "btnok"
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            String contentString = this.getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
            DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue(contentString, DynamicAlertPojo.class);


            // This branch serves the dialog opened by the read_more click handler. Everything but
            // the message area is hidden, including the read-more link and the OK and Cancel
            // buttons, and the message is shown whole without truncation.
            if ("read_more".equals(dynamicAlertPojo.getOperationTypeString())) {
                this.getView().setVisible(false, new String[]{image_flex, title_flex, description_flex});
                this.getView().setVisible(false, new String[]{read_more_flex, split_line});
                this.getView().setVisible(false, new String[]{"btncancel", "btnok"});
                this.getModel().setValue(message, dynamicAlertPojo.getMessageString());
                return;
            }


            //隐藏不要的按钮
            if ("know".equals(dynamicAlertPojo.getOperationTypeString())) {
                this.getView().setVisible(false, new String[]{"btncancel", "btnok"});
            } else {
                this.getView().setVisible(false, new String[]{"know"});
            }


            this.getModel().setValue(title, dynamicAlertPojo.getTitleString());
            this.getModel().setValue(description, dynamicAlertPojo.getDescriptionString());


            //判断消息是否为空，为空隐藏“消息”，“查看更多”控件
            if (StringUtils.isBlank(dynamicAlertPojo.getMessageString())) {
                this.getView().setVisible(false, new String[]{message_flex, read_more_flex});
                return;
            }

            Integer maxLengthInteger = dynamicAlertPojo.getMaxLengthInteger();
            // Without a configured limit, messages are cut at 100 characters.
            if (maxLengthInteger == null) {
                maxLengthInteger = 100;
            }

            //判断消息的长度是否大于最大长度，如果小于的话，直接显示到page，否则截取并显示到page
            if (dynamicAlertPojo.getMessageString().length() <= maxLengthInteger) {
                this.getModel().setValue(message, dynamicAlertPojo.getMessageString());
                this.getView().setVisible(false, new String[]{read_more_flex});
            } else {
                this.getModel().setValue(message, dynamicAlertPojo.getMessageString().substring(0, maxLengthInteger) + "...");
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicAlertPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            //先获取Control控件
            Control control = (Control) evt.getSource();
            switch (control.getKey()) {
                case "read_more":
                    LambdaUtils.run(() -> {
                        // The handler reads this dialog's own parameter again instead of keeping
                        // state. It changes only the page title, operation type and size before
                        // opening a new dialog with it.
                        String contentString = (String) this.getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
                        DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue(contentString, DynamicAlertPojo.class);

                        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("查看更多","DynamicAlertPlugin_1","epm-eb-formplugin",new Object[0]));
                        dynamicAlertPojo.setOperationTypeString("read_more");

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setWidthString("960px");
                        stylePojo.setHeightString("580px");//或者使用auto
                        dynamicAlertPojo.setStylePojo(stylePojo);


                        //打开加载项
                        DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
                    });

                    break;
                case "btnok":
                    LambdaUtils.run(() -> {
                        //组装返回数据
                        ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                        // The type is always btnok here, since this case is reached only for that
                        // key. The parent also receives the caller's returnBackParamString
                        // unchanged.
                        returnDataToParentPojo.setTypeString(control.getKey());

                        String contentString = this.getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
                        DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue(contentString, DynamicAlertPojo.class);
                        returnDataToParentPojo.setParamString(dynamicAlertPojo.getReturnBackParamString());

                        //将信息带回父页面
                        this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
                        this.getView().close();//关闭警告弹框
                    });

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Failures in either case go to the shared handler tagged with this method's name.
            CommonServiceHelper.dealException(this, "DynamicAlertPlugin#click", e);
        }
    }
}
