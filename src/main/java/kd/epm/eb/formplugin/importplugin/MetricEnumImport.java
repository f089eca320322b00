/*
 * Imports metric enumeration members from Excel. The confirm button builds a save context for the
 * Metric dimension and lets beforeDo fill the workbooks, which MetricEnumExcelImportHandler then
 * processes. afterDo either returns the resulting rows to the parent view and closes, or writes an
 * error file. New-only mode saves with ADD and otherwise with ADD_AND_UPDATE. The workbooks are
 * closed and the lists cleared whether or not the import succeeds.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.BgWorkBook;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.handler.MetricEnumExcelImportHandler;
import kd.epm.eb.olap.service.view.valid.ValidResult;

import org.jetbrains.annotations.NotNull;

/**
 * @description: excel导入
 */
public class MetricEnumImport extends DimMemImportBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "new" and "newandcover" controls are hidden on this page.
        this.getView().setVisible(false, "new", "newandcover");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        // Only "btnok" starts the import; every other button goes to the base handler.
        if ("btnok".equals(key)) {
            doImport();
        } else {
            super.click(evt);
        }
    }


    @Override
    protected void doImport() {
        // The finally block logs the collected stats even when the import throws.
        LogStats stats = new LogStats("excel-import-log");
        stats.addInfo("begin-import.");
        try {
            importWithStats(stats);
        } finally {
            stats.addInfo("end-import.");
            log.info(stats.toString());
        }
    }

    private void importWithStats(@NotNull LogStats stats) {
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        SaveMemberContext saveCtx = new SaveMemberContext(modelCache, dimension.getNumber(), dimension.getMemberModel(), dimension.getMemberTable(), getViewId());
        saveCtx.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);

        List<BgWorkBook> workbooks = Lists.newArrayListWithExpectedSize(8);
        List<ValidResult<String>> workBookValid = new ArrayList<ValidResult<String>>();
        ValidResult<String> valid = new ValidResult<String>();

        MetricEnumExcelImportHandler handle = new MetricEnumExcelImportHandler(saveCtx);
        // beforeDo fills the workbooks list that the handler reads next.
        List<ImportEntity> importHeads = beforeDo(new ImportContext(getPageCache(), modelCache, getDimensionNumber(), getDimensionName(), getDimMemberKey()), workbooks);

        List<Map<String, String>> result = new ArrayList<Map<String, String>>(16);
        try {
            result = handle.execute(workbooks, workBookValid, stats);
        } catch (Throwable ex) {
            CommonServiceHelper.dealException(this, "importMember", ex);
            if (StringUtils.isNotEmpty(ex.getMessage()))
                valid = new ValidResult<String>(ex.getMessage());
            else
                valid = new ValidResult<String>(CommonServiceHelper.getStackTraceStr(ex));

            return;
        } finally {
            // afterDo runs before the workbooks are closed because the error-file path still reads
            // them.
            afterDo(saveCtx, workbooks, importHeads, valid, workBookValid, result);
            POIUtils.safeClose(workbooks);
            workbooks.clear();
            workBookValid.clear();
        }
    }


    /**
     * @param context      保存上下文
     * @param workbooks    excel内容
     * @param importHeads  excel头部与维度属性映射
     * @param valid        excel解析校验是否成功
     * @param validResults excel转换为ImportEntity是否成功
     * @param value        execel返回的值
     * @description: 导入结束后
     */
    protected void afterDo(@NotNull SaveMemberContext context, List<BgWorkBook> workbooks, List<ImportEntity> importHeads,
                           @NotNull ValidResult<String> valid, @NotNull List<ValidResult<String>> validResults, List<Map<String, String>> value) {
        // Success needs the parse result and every workbook result to be OK; for example, one
        // failed result out of three sends control to the error-file download.
        boolean result = valid.isOk();
        for (ValidResult<String> _valid : validResults) {
            result = result && _valid.isOk();
        }
        if (result) {
            this.getView().returnDataToParent(value);
            this.getView().close();
        } else {
            //下载错误文件
            downErrorFile(context, workbooks, importHeads, valid, validResults);
        }
    }

}
