/*
 * Bundles an ImportPojo with an IFormView so that both travel as one object. Its setters return
 * this.
 */
package kd.epm.eb.common.pojo;

import kd.bos.form.IFormView;

public class ImportCheckPojo {
    private ImportPojo importPojo;
    private IFormView formView;

    public ImportPojo getImportPojo() {
        return importPojo;
    }

    public ImportCheckPojo setImportPojo(ImportPojo importPojo) {
        this.importPojo = importPojo;
        return this;
    }

    public IFormView getFormView() {
        return formView;
    }

    public ImportCheckPojo setFormView(IFormView formView) {
        this.formView = formView;
        return this;
    }
}
