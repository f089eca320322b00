package kd.epm.eb.business.memberperm.handler;

import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.business.bailorg.entity.SimpleObject;

/**
 * An import of permissions, run by the import dialog (eb_temppermimport) that names the handler's
 * class in its parameter handlerClass: offers the template of the file and imports the uploaded files.
 */
public abstract class PermImportHandler {

    /** Offers the empty template of the import file for download on the view. */
    public abstract void downImpTemplate(IFormView view);

    /** Imports the uploaded files (each a name and a url) into the model that the dialog was opened for. */
    public abstract void execute(IFormView view, List<SimpleObject> urls);
}
