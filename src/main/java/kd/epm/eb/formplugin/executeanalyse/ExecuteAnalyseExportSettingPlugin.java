/*
 * Backs an export-options dialog. It preselects the member display type from the opener's
 * pageShowType parameter. On export it passes back the opener's isSelExport flag unchanged,
 * together with the display type currently chosen, and then closes.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 执行记录分析-导出设置参数
 */
public class ExecuteAnalyseExportSettingPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_export");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("memshowtype", getCustomFormParam("pageShowType"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btn_export".equals(source.getKey())) {
            // The parent receives two keys: isSelExport is copied from the opening parameters, and
            // memShowType reflects any change the user made.
            Map<String, Object> map = new HashMap<>(2);
            map.put("isSelExport", getCustomFormParam("isSelExport"));
            map.put("memShowType", getModel().getValue("memshowtype"));
            getView().returnDataToParent(map);
            getView().close();
        }
    }
}
