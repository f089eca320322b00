package kd.epm.eb.common.pojo;

import kd.bos.form.IFormView;

public class ImportCheckPojo {
    private ImportPojo importPojo;
    private IFormView formView;

    public ImportPojo getImportPojo() {
        return importPojo;
    }

    public void setImportPojo(ImportPojo importPojo) {
        this.importPojo = importPojo;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }
}
