/*
 * Runs the upload-and-import dialog for a template's multi-language cell texts. The opening form
 * passes the model, template id and template number, which are kept in the page cache. Uploading a
 * file stores its descriptor in the cache, and removing the file clears it. Pressing OK reads the
 * first sheet from row 3 using the column layout from TemplateMultiLangExportHelper and checks
 * each row. It then either offers a copy of the upload with error tips on the failing rows, or
 * replaces the template's stored texts through fullUpdate and closes the dialog with SUCCESS.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TemplateMultiLangImportPlugin extends AbstractBasePlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(TemplateMultiLangImportPlugin.class);

    /**
     * Key of the confirm button that starts the import.
     */
    private final String BTN_OK = "btn_ok";
    /**
     * Page-cache key that holds the JSON of the first uploaded file. click checks for this entry
     * before importing.
     */
    private final String IMPORT_FILE = "importFile";

    /**
     * Copies the caller's parameters into the page cache, where importData, parseData and
     * getModelId read them later. model and templateId are stored through toString, and
     * templateNumber through a cast to String.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IPageCache pageCache = this.getPageCache();
        pageCache.put("model",
                this.getView().getFormShowParameter().getCustomParam("model")
                        .toString());
        pageCache.put("templateId",
                this.getView().getFormShowParameter().getCustomParam("templateId")
                        .toString());
        pageCache.put("templateNumber", (String) this.getView().getFormShowParameter()
                .getCustomParam("templateNumber"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The attachment panel's upload and remove events keep the IMPORT_FILE cache entry in step
        // with what the user has attached.
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control eventSource = (Control) evt.getSource();

        String key = eventSource.getKey();
        if (BTN_OK.equals(key)) {
            // If no file has been uploaded, no import is attempted and the user gets a tip
            // instead.
            if (getPageCache().get(IMPORT_FILE) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件。", "TemplateMultiLangHelper_5", "epm-eb-formplugin"));
                return;
            }
            // 执行数据导入
            this.importData();
        }

    }

    /**
     * 上传监听
     *
     * @param evt UploadEvent
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] fileUrls = evt.getUrls();

        // Only the first URL is kept, so if several files are uploaded, just one is imported.
        if (fileUrls != null && fileUrls.length > 0) {
            getPageCache().put(IMPORT_FILE, JSON.toJSONString(fileUrls[0]));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // Clearing the entry makes a later OK press show the upload tip again.
        getPageCache().remove(IMPORT_FILE);
    }

    private void importData(){

        // Reads the cached JSON back as a map. Its name and url entries must both be non-blank,
        // otherwise the user is asked to upload again.
        Map<String, Object> fileMap = JSON.parseObject(getPageCache().get(IMPORT_FILE), Map.class);
        String name = (String) fileMap.get("name");
        if(StringUtils.isBlank(name)){
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。", "TemplateMultiLangHelper_6", "epm-eb-formplugin"));
            return;
        }

        String fileUrl = (String) fileMap.get("url");
        if(StringUtils.isBlank(fileUrl)){
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。", "TemplateMultiLangHelper_6", "epm-eb-formplugin"));
            return;
        }
        
        List<EnabledLang> enabledLangList = LanguageHelper.getEnabledLangList();
        // 数据列总长度（模板编码、单元格、语种1、语种2、......）
        int colIndex = enabledLangList.size() + 2;

        InputStream in = null;
        Workbook wb;
        List<List<String>> dataList;
        try {
            in = UploadUtil.getFileInputStream(fileUrl);
            wb = new XSSFWorkbook(in);
            // Reading starts at sheet row 3, the first data row the export writes, so the rows
            // above it are not read.
            dataList =
                    BgExcelReader.getInstance().readByWorkbook(wb).read(3, 0, colIndex - 1, false);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // 文件解析错误，请重新上传
            throw new KDBizException(
                    ResManager.loadKDString("文件解析错误，请重新上传文件。", "TemplateMultiLangHelper_7",
                            "epm-eb-formplugin"));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(ResManager.loadKDString("文件为空，导入失败。", "TemplateMultiLangHelper_8", "epm-eb-formplugin"));
        }

        // key: cell, value: map<langnumber, content>
        Map<String, Map<String, String>> multiLangList = new HashMap<>(dataList.size());
        // errorMap is keyed by the row's index in dataList, not by its sheet row number.
        Map<Integer, String> errorMap = new HashMap<>(dataList.size());

        // 校验定义
        this.parseData(dataList, errorMap, multiLangList, enabledLangList);

        long templateId = IDUtils.toLong(getPageCache().get("templateId"));
        // Any row error stops the save. Nothing is written, and the user gets a downloadable copy
        // of the file with tips instead. Errors that parseData throws abort the import before this
        // point.
        if(MapUtils.isNotEmpty(errorMap)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("上传的文件有误，详情请查看导出文件。", "TemplateMultiLangHelper_13", "epm-eb-formplugin"));
            exportError(wb, errorMap, enabledLangList);

        }else{
            // 保存
            TemplateMultiLangService.getInstance().fullUpdate(this.getModelId(), templateId, multiLangList);
            // 日志记录
            MultiLangEnumBridge opName = new MultiLangEnumBridge("导入","FixTemplateProcess_71","epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入成功。", "TemplateMultiLangHelper_15","epm-eb-formplugin");
            writeLog("eb_template_multilan", "import", opName,opDesc,null,false);

            // The parent form receives SUCCESS only on this path.
            this.getView().returnDataToParent("SUCCESS");
            this.getView().close();
        }

    }

    /**
     * Checks each row and collects its texts into multiLangList. A wrong column count, a blank
     * template number, or a number different from the cached one throws and aborts the whole
     * import. A blank cell code is only recorded in errorMap and the row is skipped, so the
     * remaining rows are still checked.
     */
    private void parseData(List<List<String>> dataList, Map<Integer, String> errorMap,
                           Map<String, Map<String, String>> multiLangList,
            List<EnabledLang> enabledLangList) {

        int langSize = enabledLangList.size();
        int colSize = langSize + 2;
        //模板编码
        String templateNumber = this.getPageCache().get("templateNumber");

        for (int row = 0; row < dataList.size(); row++) {
            List<String> dataLine = dataList.get(row);

            if (colSize != dataLine.size()) {
                throw new KDBizException(
                        ResManager.loadKDString("文件格式不正确，请使用正确的模板上传。", "TemplateMultiLangHelper_9", "epm-eb-formplugin"));
            }

            // 模板编码
            final String number = dataLine.get(0);
            if (StringUtils.isBlank(number)) {
                throw new KDBizException(ResManager.loadKDString("导入文件模板编码不能为空。", "TemplateMultiLangHelper_10", "epm-eb-formplugin"));
            }
            if (!templateNumber.equals(number)) {
                throw new KDBizException(ResManager.loadKDString("导入文件模板编码与当前模板编码不一致。", "TemplateMultiLangHelper_11", "epm-eb-formplugin"));
            }

            // 单元格
            String cell = dataLine.get(1);
            if(StringUtils.isBlank(cell)){
                errorMap.put(row, ResManager.loadKDString("单元格值不能为空", "TemplateMultiLangHelper_12", "epm-eb-formplugin"));
                continue;
            }
            // A cell code that appears in several rows shares one map, so a later row's texts
            // replace earlier ones language by language.
            Map<String, String> langMap = multiLangList.computeIfAbsent(cell, k -> new HashMap<>(langSize));

            for (int langIndex = 0; langIndex < langSize; langIndex++) {
                String lang = enabledLangList.get(langIndex).getNumber();
                // Languages are read from column 2 onward in enabledLangList order, so the second
                // enabled language is in column 3. Missing text is stored as an empty string.
                String langContent = dataLine.get(langIndex + 2);
                // 多语种内容
                langMap.put(lang, langContent == null ? "" : langContent);
            }
        }
    }

    /**
     * Copies every row of the uploaded first sheet into a new workbook built from the same layout,
     * adding the error tip to rows that failed.
     */
    private void exportError(Workbook importWorkbook, Map<Integer, String> errorMap, List<EnabledLang> enabledLangList){
        FileImportUtils fileImportUtils = TemplateMultiLangExportHelper.getFileImportUtils(enabledLangList);
        XSSFWorkbook errorWorkbook = new XSSFWorkbook();
        fileImportUtils.createImportSheetIndex(errorWorkbook, 1);

        Sheet sheet = importWorkbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.rowIterator();

        // Rows above the data are copied too. For them rowNum-3 is negative, which is never a key
        // in errorMap, so they get no tip.
        while(rowIterator.hasNext()){
            Row row = rowIterator.next();
            int rowNum = row.getRowNum();

            Row errorRow = fileImportUtils.createErrorRowByTemplate(errorWorkbook, sheet.getRow(rowNum));

            // Converts the sheet row back to a dataList index, since index 0 is sheet row 3. For
            // example, sheet row 5 looks up errorMap key 2.
            int errorRowNum = rowNum-3;
            String errorMsg = errorMap.get(errorRowNum);
            if(StringUtils.isNotBlank(errorMsg)){
                fileImportUtils.writeErrorTip(errorRow, errorMsg);
            }
        }

        String fileName = ResManager.loadKDString("导入错误详情", "TemplateMultiLangHelper_14", "epm-eb-formplugin");
        String url = fileImportUtils.saveFileAsUrl(errorWorkbook, fileName);
        // The download action is sent only when saving returned a non-empty URL.
        if(StringUtils.isNotEmpty(url)){
            this.getView().getService(IClientViewProxy.class).addAction("download",url);
        }
    }

    @Override
    public Long getModelId() {
        // The model id comes from the page cache filled in afterCreateNewData, not from the form
        // data.
        String modelId = this.getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }

}
