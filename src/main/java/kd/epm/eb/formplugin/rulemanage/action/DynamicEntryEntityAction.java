/*
 * Drives a dialog that shows an entry grid named entryentity and lets the user pick rows. The
 * caller passes a DynamicEntryEntityPojo as JSON in the form's custom parameter, keyed by that
 * class's name, and preOpenForm, registerListener, afterBindData and click each read it from
 * there. hyperLinkClick instead reads a pojo from the page cache. afterBindData preselects the
 * rows the caller asked for. The OK button writes the chosen row indexes back into the pojo and
 * returns it as JSON to the parent form before closing. Hyperlink clicks are handed to a
 * DynamicInterface class named in the pojo.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.action.CommonAction;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicInterface;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each public method is a handler the owning form plugin forwards its event to. Errors go to
 * CommonServiceHelper.dealException, tagged with the class and method name, in every method but
 * preOpenForm.
 */
public class DynamicEntryEntityAction extends CommonAction {

    public DynamicEntryEntityAction(AbstractFormPlugin plugin) {
        super(plugin);
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        try {
            // Reads the pojo from the page cache, not from the show parameter; if nothing is
            // cached, the click is ignored.
            DynamicEntryEntityPojo dynamicEntryEntityPojo = CacheUtils.get(getPageCache(), DynamicEntryEntityPojo.class);
            if (dynamicEntryEntityPojo == null) {
                return;
            }

            String classNameString = dynamicEntryEntityPojo.getClassNameString();

            if (StringUtils.isBlank(classNameString)) {
                return;
            }

            try {
                // Loads the named class and creates a new instance through its no-argument
                // constructor on every click; if the class cannot be found, created or accessed,
                // the click is dropped without a message.
                DynamicInterface dynamicInterface = (DynamicInterface) Class.forName(classNameString).newInstance();
                dynamicInterface.hyperLinkClick(dynamicEntryEntityPojo, hyperLinkClickEvent, getView());
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                // do nothing
                LambdaUtils.doNothing(e);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(getPlugin(), "DynamicEntryEntityAction" + "#hyperLinkClick", e);
        }
    }


    /**
     * 界面参数 多选预赋值
     *
     * @param e
     */
    public void afterBindData(EventObject e) {
        try {
            String contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());

            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(contentString, DynamicEntryEntityPojo.class);

            // Row indexes the caller wants preselected; null or empty returns before the grid is
            // touched.
            List<Integer> inputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getInputSelectRowIndexIntegerList();

            if (CollectionUtils.isEmpty(inputSelectRowIndexIntegerList)) {
                return;
            }

            EntryGrid entryGrid = (EntryGrid) getControl("entryentity");

            // Unboxes into the int[] that selectRows takes; for example, [0, 2] selects the first
            // and third rows.
            int[] inputSelectRowIndexIntArray = new int[inputSelectRowIndexIntegerList.size()];
            for (int i = 0; i < inputSelectRowIndexIntegerList.size(); i++) {
                inputSelectRowIndexIntArray[i] = inputSelectRowIndexIntegerList.get(i);
            }

            entryGrid.selectRows(inputSelectRowIndexIntArray, 0);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(getPlugin(), "DynamicEntryEntityAction" + "#afterBindData", ex);
        }
    }


    /**
     * 界面事件
     *
     * @param evt
     */
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();
            String keyString = control.getKey();
            switch (keyString) {
                case "btnok":
                    // Re-reads the input pojo so the returned JSON keeps every field the caller
                    // sent, plus the output selection.
                    String contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());

                    // 获取入参
                    DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(contentString, DynamicEntryEntityPojo.class);


                    EntryGrid entryGrid = (EntryGrid) getControl("entryentity");

                    // 获取选中的行
                    int[] outputSelectRowIndexIntArray = entryGrid.getSelectRows();
                    // Two rows selected at indexes 1 and 3 give the output list [1, 3]. With no
                    // selection the output list is set to null, and the dialog refuses to return
                    // only when mustSelectBoolean is true.
                    if (ArrayUtils.isNotEmpty(outputSelectRowIndexIntArray)) {
                        List<Integer> outputSelectRowIndexIntegerList = new ArrayList<>(16);
                        for (int outputSelectRowIndexInt : outputSelectRowIndexIntArray) {
                            outputSelectRowIndexIntegerList.add(outputSelectRowIndexInt);
                        }
                        dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(outputSelectRowIndexIntegerList);
                    } else {
                        dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(null);
                        if (Boolean.TRUE.equals(dynamicEntryEntityPojo.getMustSelectBoolean())) {
                            // Throwing here skips returnDataToParent and close, so the dialog is
                            // not closed; the catch below hands the message to dealException.
                            throw new KDBizException(ResManager.loadKDString("请选择数据。", "DynamicEntryEntityPlugin_1",
                                    "epm-eb-formplugin",
                                    new Object[0]));
                        }

                    }

                    // The parent receives the whole pojo, input fields included, as one JSON
                    // string.
                    getView().returnDataToParent(JsonUtils.getJsonString(dynamicEntryEntityPojo));
                    getView().close();
                    break;
                default:
                    // do nothing
            }
        } catch (KDBizException e) {
            CommonServiceHelper.dealException(getPlugin(), "DynamicEntryEntityAction" + "#click", e);
        }
    }

    /**
     * 注册监听监听事件
     *
     * @param e
     * @param hyperLinkClickListener
     */
    public void registerListener(EventObject e, HyperLinkClickListener hyperLinkClickListener) {
        try {
            // The OK button listener is always added. The grid's hyperlink listener is added only
            // when the pojo names hyperlink header columns, so grids without link columns never
            // reach hyperLinkClick.
            getPlugin().addClickListeners("btnok");
            // 获取入参
            String contentString = getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(contentString, DynamicEntryEntityPojo.class);
            if (CollectionUtils.isNotEmpty(dynamicEntryEntityPojo.getHyperLinkHeaderStringSet())) {
                EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
                entryGrid.addHyperClickListener(hyperLinkClickListener);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(getPlugin(), "DynamicEntryEntityAction" + "#registerListener", ex);
        }
    }


    /**
     * 界面参数设置
     *
     * @param e
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        Object contentString = e.getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        // Writes the value back unchanged under the same key.
        e.getFormShowParameter().setCustomParam(DynamicEntryEntityPojo.class.getName(), contentString);
    }


}
