/*
 * Backs an export dialog for related execution records. On export it builds a
 * RelQueryExecuteExportSetting from the chosen export range and the opener's isExportAll flag. It
 * returns that setting to the parent as a Base64 serialized string and then closes.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.epm.eb.common.execanalyse.RelQueryExecuteExportSetting;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class RelQueryExecuteRecordExportSettingPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener( e );
        addClickListeners( "btn_export" );
    }

    @Override
    public void click(EventObject evt) {
        super.click( evt );
        Control source = (Control) evt.getSource();
        if ("btn_export".equals( source.getKey() )) {
            String value = (String) getModel().getValue( "exportrange" );
            // With no export range chosen the click does nothing and the dialog stays open.
            if (null != value) {
                RelQueryExecuteExportSetting setting = new RelQueryExecuteExportSetting( value );
                setting.setExportAll( (Boolean) getCustomFormParam( "isExportAll" ) );
                // The setting is returned as a Base64 string, so the parent must deserialize it
                // before use.
                getView().returnDataToParent( SerializationUtils.serializeToBase64( setting ) );
                getView().close();
            }
        }
    }
}
