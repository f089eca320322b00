/*
 * Defines one step of the scheme distribution wizard. Step metadata (index, form id, previous and
 * next flags) is abstract. The data operations (validate, storeData, getSaveData) default to
 * calling the step's child form through callMethod. callMethod sends the operation name through
 * the main plugin's sendMessage, keyed by this step's form id, and unwraps the result. loadData
 * opens the child form inside the main view and passes along the scheme id and the serialized
 * scheme context.
 */
package kd.epm.eb.formplugin.erp.wizard;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 数据分发引导插件提供调用的基本方法
 */
public interface IWizard {

    /**
     * 获取当前面板位于多个面板的位置（步骤）
     *
     * @return 位置
     */
    int getIndex();


    /**
     * 获取面板对应的表单id
     *
     * @return 表单id
     */
    String getFormId();

    /**
     * 返回当前面板是否有上一步指标
     *
     * @return
     * true： 当前面板有上一步骤
     * false： 当前面板没有上一步骤
     */
    boolean hasPrevious();

    /**
     * 返回当前面板是否有下一步指标
     *
     * @return
     * true： 当前面板有下一步骤
     * false： 当前面板没有下一步骤
     */
    boolean hasNext();

    /**
     * 校验
     */
    default boolean validate(ErpSchemeMainPlugin plugin) {
        // Validation passes only when the child answers with a non-null true. A failure or a
        // missing reply counts as invalid.
        Object value = callMethod(plugin, "validate", null);
        return value != null && (Boolean) value;
    }

    /**
     * 加载当前面板数据
     */
    default boolean loadData(ErpSchemeMainPlugin plugin) {
        String pageId = plugin.getView().getPageId() + getFormId();
        FormShowParameter parameter = new FormShowParameter();
        // The child form opens inside the "flexmain" container. It receives the scheme id and the
        // Base64-serialized scheme context as custom parameters, so it can rebuild the wizard
        // state.
        parameter.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache() ,getFormId(), true));
        parameter.setFormId(getFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexmain");
        parameter.setCustomParam("schemeId", plugin.getSchemeId());
        parameter.setCustomParam("schemeContext", SerializationUtils.serializeToBase64(plugin.getSchemeContext()));
        // beforeLoadData can adjust the parameter or stop the load. When it returns false, no form
        // is shown and loadData reports false.
        if (!beforeLoadData(plugin, parameter)) {
            return false;
        }
        plugin.getView().showForm(parameter);
        return true;
    }

    /**
     * 加载数据前执行的方法
     *
     * @param plugin 原面板
     * @param parameter 子面板交互参数
     *
     * @return
     * true： 执行继续加载子面板
     * false： 不加载子面板
     */
    default boolean beforeLoadData(ErpSchemeMainPlugin plugin, FormShowParameter parameter) {
        return true;
    }

    /**
     * 缓存当前面板数据
     */
    default boolean storeData(ErpSchemeMainPlugin plugin) {
        // A DisSchemeContext returned by the child replaces the main plugin's cached context. Any
        // other reply, including null, is ignored, and the method reports success either way.
        Object value = callMethod(plugin, "storeData", null);
        if (value instanceof DisSchemeContext) {
            plugin.cacheSchemeContext((DisSchemeContext) value);
        }
        return true;
    }

    /**
     * 获取当前面板数据
     */
    default Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin) {
        // The reply is cast unchecked, so it is null when the child fails or has no such method.
        Object value = callMethod(plugin, "getSaveData", null);
        return (Map<String, List<McDisSchemeDetailSaveBean>>) value;
    }

    /**
     * 利用父子面板传递数据的方法
     *
     * @param plugin 原面板
     * @param operation 方法
     * @param data 数据
     */
    default Object callMethod(ErpSchemeMainPlugin plugin, String operation, Object data) {
        EpbsOperationResult<Object> result = plugin.sendMessage(getFormId(), new EpbsAppContext(operation, data));
        // A null reply yields null. A failed reply shows its message unless the message is empty
        // or "not found method!", which is treated as the child lacking the operation and passed
        // over silently. A successful reply returns its data.
        if (result == null) {
            return null;
        }
        if (!result.isSuccess()) {
            if (StringUtils.isNotEmpty(result.getMsg()) && !"not found method!".equals(result.getMsg())) {
                plugin.getView().showTipNotification(result.getMsg());
            }
            return null;
        }
        return result.getData();
    }
}
