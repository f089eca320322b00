package kd.epm.eb.business.billimpexp;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Opening the import of bills. */
public class BillImpExpUtils {
    /** The page that imports bills. */
    public static final String IMPORT_FORM = "eb_billimport";
    /** The parameter naming the class that reads the file (an AbstractBillImportHandler). */
    public static final String HANDLER = "IMPORTHANDLERCLASSNAME";
    /** The parameter naming the entity of the bills. */
    public static final String ENTITY_KEY = "entityKey";

    private BillImpExpUtils() {
    }

    /** Opens the import page of the entity's bills (entityName its caption) with the parameters; its answer goes to the call-back. */
    public static void openImportPage(IFormView view, String entityKey, String entityName, Map<String, Object> params, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_FORM);
        parameter.setCaption(ResManager.loadResFormat("引入%1", "BillImpExpUtils_0", "epm-eb-business", entityName));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        parameter.setCustomParam(ENTITY_KEY, entityKey);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
