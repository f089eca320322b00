package kd.epm.eb.formplugin.billimpexp;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The page that imports bills from an Excel file (BillImpExpUtils.openImportPage): the user
 * uploads the file and clicks OK; the handler that the page's parameter IMPORTHANDLERCLASSNAME
 * names reads it into bills of the entity ("entityKey"). The rows of an entry go back to the page
 * that opened this one; bills are saved, and the rows in error offered as a file.
 */
public class BillImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final String PROJECT = "epm-eb-formplugin";
    private static final String FILE_URL = "fileurl";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        AttachmentPanel panel = getControl("attachmentpanelap");
        panel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        for (Object url : evt.getUrls()) {
            getPageCache().put(FILE_URL, (String) ((Map<?, ?>) url).get("url"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String url = getPageCache().get(FILE_URL);
        if (url == null) {
            getView().showTipNotification(ResManager.loadKDString("请上传文件。", "BillImportPlugin_0", PROJECT));
            return;
        }
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        AbstractBillImportHandler handler = handler((String) params.get(BillImpExpUtils.HANDLER));
        handler.init(getView(), params, (String) params.get(BillImpExpUtils.ENTITY_KEY));
        Map<String, Object> result;
        // the book stays open: the rows in error are written into it, and an entry's import hands it back
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            result = handler.importData(WorkbookFactory.create(in));
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件读取失败，请重新上传。", "BillImportPlugin_1", PROJECT));
        }
        if (params.get("importCategory") != null) {
            getView().returnDataToParent(result);
            getView().close();
            return;
        }
        if (Boolean.TRUE.equals(result.get("hasError"))) {
            getView().showTipNotification(ResManager.loadResFormat("导入成功%1条，失败%2条，失败原因请查看错误信息。", "BillImportPlugin_2", PROJECT,
                    result.get("success"), result.get("fail")));
            WriteExcelUtil.downFile(getView(), (Workbook) result.get("sheets"),
                    ResManager.loadKDString("导入错误信息.xlsx", "BillImportPlugin_3", PROJECT));
        } else {
            getView().showSuccessNotification(ResManager.loadResFormat("导入成功%1条。", "BillImportPlugin_4", PROJECT, result.get("success")));
        }
        getView().returnDataToParent(result.get("success"));
    }

    private static AbstractBillImportHandler handler(String className) {
        try {
            return (AbstractBillImportHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new KDBizException(ResManager.loadResFormat("导入处理类%1无法加载。", "BillImportPlugin_5", PROJECT, className));
        }
    }
}
