/*
 * Defines one step of the ERP scheme receive wizard, with default behaviour that drives the step's
 * form through the main plugin. loadData shows the step form inside the main page and gives it the
 * scheme id and the serialized scheme context. validate, storeData and getSaveData then ask that
 * form for results by method name through callMethod, which relays a message through the main
 * plugin and turns any failure into null. storeData writes a returned context back into the main
 * plugin's cache.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.erp.receive.ErpSchemeReceiveMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 接收步骤接口
 */
public interface IReceiveWizard {

    /**
     * 获取步骤索引
     */
    int getIndex();

    /**
     * 获取步骤表单ID
     */
    String getFormId();

    /**
     * 是否有上一步
     */
    boolean hasPrevious();

    /**
     * 是否有下一步
     */
    boolean hasNext();

    /**
     * 验证当前步骤数据，返回验证通过状态
     */
    default boolean validate(ErpSchemeReceiveMainPlugin plugin) {
        // Only a Boolean true from the step form passes; a null result, a failed call or false all
        // count as not valid.
        Object validate = callMethod(plugin,"validate",null);
        if(validate != null && (Boolean)validate){
            return true;
        }
        return false;
    }

    /**
     * 显示当前步骤表单（子类可覆盖）
     * @param plugin 主插件
     */
    default boolean loadData(ErpSchemeReceiveMainPlugin plugin) {
        String pageId = plugin.getView().getPageId()+getFormId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(),getFormId(),true));
        parameter.setFormId(getFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexmain");
        parameter.setCustomParam("schemeId",plugin.getSchemeId());
        parameter.setCustomParam("schemeContext", SerializationUtils.serializeToBase64(plugin.getSchemeContext()));
        // The subclass hook runs after every parameter is set, so it can change them or veto the
        // display before showForm is called.
        if(!beforeLoadData(plugin,parameter)){
            return false;
        }
        plugin.getView().showForm(parameter);
        return true;
    }

    /**
     * 显示表单前的处理，返回false时不显示（子类可覆盖）
     * @param plugin 主插件
     */
    default boolean beforeLoadData(ErpSchemeReceiveMainPlugin plugin,FormShowParameter parameter) {
        return true;
    }

    /**
     * 当前步骤数据采集接口
     */
    default boolean storeData(ErpSchemeReceiveMainPlugin plugin) {
        // Results of any other type are ignored, and this step never blocks moving on because true
        // is returned regardless.
        Object data = callMethod(plugin,"storeData",null);
        if(data instanceof ReceiveSchemeContext){
            plugin.cacheSchemeContext((ReceiveSchemeContext)data);
        }
        return true;
    }

    default Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeReceiveMainPlugin plugin) {
        Object saveDataObj = callMethod(plugin,"getSaveData",null);
        // Unchecked cast; null comes back when the call fails or the step form returns nothing.
        Map<String, List<McDisSchemeDetailSaveBean>> mergedData = (Map<String, List<McDisSchemeDetailSaveBean>>) saveDataObj;
        return mergedData;
    }

    default Object callMethod(ErpSchemeReceiveMainPlugin plugin,String customerParam,Object customData){
        EpbsOperationResult<Object> result = plugin.sendMessage(getFormId(), new EpbsAppContext(customerParam,customData));
        if(result == null){
            return null;
        }
        if(!result.isSuccess()){
            // Failures are shown as a tip unless the message is empty or "not found method!", so a
            // step form lacking the named method yields null without a tip.
            if(StringUtils.isNotEmpty(result.getMsg()) && !"not found method!".equals(result.getMsg())){
                plugin.getView().showTipNotification(result.getMsg());
            }
            return null;
        }
        return result.getData();
    }

}
