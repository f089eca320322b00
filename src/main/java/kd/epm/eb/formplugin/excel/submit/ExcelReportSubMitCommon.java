package kd.epm.eb.formplugin.excel.submit;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.IFormController;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/** What the Excel add-in's submit shares: the server-side views its commands run on. */
public class ExcelReportSubMitCommon {

    /**
     * A view of the form (its data model of the entity formId, empty for none) under the page id,
     * without a client page: it keeps its page cache under the page id, and what it shows goes to
     * the spread. The form id of its show parameter stays empty, as the submit commands tell the
     * Excel add-in's view by it.
     */
    public static IFormView iniFormView(String pageId, String formId, ExcelSpreadContainer spreadContainer) {
        FormShowParameter params = new FormShowParameter();
        params.setPageId(pageId);
        params.setAppId("bgm");
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);
        ExcelFormView view = new ExcelFormView(spreadContainer);
        view.addService(IPageCache.class, new PageCache(pageId));
        view.initialize(params);
        view.getService(IFormController.class).loadData();
        return view;
    }
}
