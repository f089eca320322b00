package kd.epm.eb.business.memberperm.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The import of template permissions: opens the import dialog (eb_temppermimport) that runs this
 * handler on the uploaded files; the page that opened it hears "IMPORTPERM" when it closes.
 */
public class TempPermImportHandler extends PermImportHandler {

    /** Form of the import dialog. */
    public static final String IMPORT_FORM = "eb_temppermimport";

    /** Action id of the dialog's close callback. */
    public static final String CALLBACK = "IMPORTPERM";

    /** Opens the import dialog of the model shown on the view, modal, with this handler. */
    public void openImportPage(IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("模板权限引入", "TempPermImportHandler_0", "epm-eb-business"));
        parameter.setCustomParam("handlerClass", getClass().getName());
        parameter.setCustomParam("model", view.getPageCache().get("model"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK));
        view.showForm(parameter);
    }
}
