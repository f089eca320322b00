/*
 * Imports dimension members from uploaded Excel workbooks and saves them either as new members
 * only or as new and updated members. The OK button starts a background job, and taskImport is the
 * public entry that runs doImport. $doImport builds a SaveMemberContext, and beforeDo turns the
 * uploaded streams into workbooks and checks their header rows against the template.
 * MemberExcelImportHandler then saves the rows, and afterDo either refreshes versions and caches
 * or returns an annotated error workbook. Uploaded file URLs live as a JSON list under the page
 * cache key "file_url"; upload and afterRemove keep that list current, and beforeDo reads it.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekDataUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.BgWorkBook;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.handler.MemberExcelImportHandler;
import kd.epm.eb.olap.service.view.valid.ValidResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * 导入Excel（含模板），可新增和更新数据。
 * </p>
 */
public class DimMemImportBasePlugin extends MainSubAbstractFormPlugin implements UploadListener {

	/**
	 * Static so the nested static BeforeDoCheck can log through it as well.
	 */
	protected static Log log= LogFactory.getLog(DimMemImportBasePlugin.class);


	@Override
	public void registerListener(EventObject e){
		// Both buttons route to click(). The attachment panel reports uploads and removals to
		// upload and afterRemove, which keep "file_url" in step with the panel.
		super.registerListener(e);
		this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = (AttachmentPanel) getControl("attachmentpanelap");
        attach.addUploadListener(this);
	}
	
	/**
	 * 点击事件
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only Button sources are expected; the key chooses between starting the import and
		// downloading the template.
		String key = ((Button) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			asyncImport();
		}else if("btndownload".equals(key)) {
			downImportTemplate();
		}
	}

	public void asyncImport() {
		// The job form cannot be stopped or sent to the background. It receives this page id and
		// this plugin's class name, serialized to base64, and closes with the action id
		// "memberImport" handled in closedCallBack.
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
		realTimeJobBuilder.setCanStop(false)
				.setShowClose(true)
				.setCanBackground(false)
				.setJobTitle(ResManager.loadKDString("维度成员导入","DimMemImportBasePlugin_60","epm-eb-formplugin",new Object[0]))
				.setTaskClassName("kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberImportTask")
				.addCustomParams("viewPluginTaskParam",
						SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(),
								this.getClass().getName())))
				.showForm(this, new CloseCallBack(this, "memberImport"));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// 接收后台数据，刷新界面
		if ("memberImport".equals(event.getActionId())) {
			// Returned data from the finished job is handed back to this view so the page
			// refreshes.
			ViewPluginTaskHelper.callBack(event.getReturnData(), this.getView());
		}
	}


	public void taskImport(){
		// Public entry that only delegates to doImport, which subclasses may override.
		doImport();
	}

	/**
	 * 导入
	 */
	protected void doImport(){
		// The finally block writes the end marker and the collected log even when $doImport
		// throws, for example when the dataset is missing or the uploaded file is rejected.
		LogStats stats = new LogStats("excel-import-log");
		stats.addInfo("begin-import.");
		try {
			$doImport(stats);
		} finally {
			stats.addInfo("end-import.");
			log.info(stats.toString());
		}

	}
	private void $doImport(@NotNull LogStats stats) {
		IModelCacheHelper modelCache=getIModelCacheHelper();
		Dimension dimension=modelCache.getDimension(getDimensionNumber());
		SaveMemberContext saveCtx=new SaveMemberContext(modelCache,
				getDimensionNumber(), dimension.getMemberModel(), dimension.getMemberTable(),
				getViewId());

		// Only the "new" radio value gives ADD; any other value, including null, gives
		// ADD_AND_UPDATE.
		saveCtx.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
		// Only the Account dimension needs a dataset. New EB models take their default eb_dataset,
		// and if none is found the id stays unset. Other models read the "dataset" form parameter.
		if (StringUtils.equals("Account", getDimensionNumber())) {
            if(NewEbAppUtil.isNewEbModel(getModelId())){
                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                if(datasetObj != null){
                    saveCtx.setDatasetId(datasetObj.getLong("id"));
                }
            }else {
                saveCtx.setDatasetId(getDatasetId());
            }
            // A missing dataset is fatal only for models that isModelByEB reports as not EB
            // models.
            if(!modelCache.getModelobj().isModelByEB() && IDUtils.isNull(saveCtx.getDatasetId())){
                throw new KDBizException(ResManager.loadKDString("数据集参数不能为空。","AccountMemberImport_12",
                        "epm-eb-formplugin", new Object[0]));
            }
		}
		//提供给plugin进行填充实际文件数据
		List<BgWorkBook> workbooks = Lists.newArrayListWithExpectedSize(8);
		List<ValidResult<String>> workBookValid = new ArrayList<>();
		ValidResult<String> valid = new ValidResult<>();
		MemberExcelImportHandler handle = new MemberExcelImportHandler(saveCtx);
		// beforeDo runs outside the try block, so a missing file or a bad header throws straight
		// out of this method without afterDo and without an error workbook.
		List<ImportEntity> importHeads = beforeDo(new ImportContext(getPageCache(), modelCache, getDimensionNumber(), getDimensionName(), getDimMemberKey()),
				workbooks);
		try {
			// The handler adds per-sheet results to workBookValid, and downErrorFile pairs them
			// with sheets in order.
			handle.execute(importHeads, workbooks, workBookValid, stats);
		} catch (Throwable ex) {
			// A handler failure becomes the overall ValidResult so afterDo treats the import as
			// failed. The message is used when it is present, otherwise the stack trace.
			CommonServiceHelper.dealException(this, "importMember", ex);
			if (StringUtils.isNotEmpty(ex.getMessage())) {
				valid = new ValidResult<>(ex.getMessage());
			} else {
				valid = new ValidResult<>(CommonServiceHelper.getStackTraceStr(ex));
			}
		} finally {
			// afterDo must run before the workbooks are closed, because downErrorFile parses their
			// sheets again to build the error file.
			afterDo(saveCtx, workbooks, importHeads, valid, workBookValid);
			POIUtils.safeClose(workbooks);
			workbooks.clear();
			workBookValid.clear();
			MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员批量导入", "DimMemImportBasePlugin_40", "epm-eb-formplugin");
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导入成员编码：%1$s。", "DimMemImportBasePlugin_41", "epm-eb-formplugin");
			// The audit log is written whether the import succeeded or not, listing the saved
			// member numbers joined by commas.
			this.writeLog(null, "import", opName, opDescription, new String[]{StringUtils.join(handle.getSaveMemberNumbers(), ',')});
		}
	}

	/**
	 * 上传前的检查，并获取上传文件对应的 BgWorkBook
	 *
	 * @param context
	 * @param workbooks
	 * @return
	 */
	protected List<ImportEntity> beforeDo(ImportContext context, List<BgWorkBook> workbooks) {
		// Streams come from the URLs cached by upload. BeforeDoCheck throws if there are none, if
		// a file cannot be parsed or if a header row does not match. It fills workbooks as a side
		// effect and returns one template ImportEntity per sheet.
		List<InputStream> inputStreams = UploadUtil.getFileInputStreams(this.getPageCache(), "file_url");
		BeforeDoCheck check = new BeforeDoCheck(context);
		check.execute(inputStreams);
		workbooks.addAll(check.getWorkbooks());
		return check.getImportHeads();
	}

	/**
	 * 导入后续处理
	 *
	 * @param context
	 * @param workbooks
	 * @param importHeads
	 * @param valid
	 * @param validResults
	 */
	protected void afterDo(@NotNull SaveMemberContext context, List<BgWorkBook> workbooks, List<ImportEntity> importHeads,
						   @NotNull ValidResult<String> valid, @NotNull List<ValidResult<String>> validResults) {
		// Success needs the overall result and every per-sheet result to be OK; with an empty
		// list, only the overall result decides.
		boolean result = valid.isOk();
		for (ValidResult<String> validResult : validResults) {
			result = result && validResult.isOk();
		}
		if (result) {
			//操作成功,关闭窗口
			getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DimMemImportBasePlugin_0", "epm-eb-formplugin", new Object[0]));
			getView().close();

			//刷新维度版本号
			Long modelId = context.getModel().getId();
			Long dimensionId = context.getDimensionId();
			Long viewId = context.getViewId();

			// After a successful save the dimension version, the member property cache version and
			// the permission and filter versions are bumped, and the centralized cache is cleared,
			// before the OLAP sync runs.
			CubeUtils.updateDimensionVersion(modelId, dimensionId);
			MemberPropCacheService.updateVersion(modelId, dimensionId);
			// 更新成员相关租户配置版本号 和 成员过滤的过滤体版本号
			DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimensionId, "afterBatViewMembChanged");

			CubeUtils.clearCentralizedCache(modelId,dimensionId);
            syncOlapData();
		} else {
			// 有错误
			downErrorFile(context, workbooks, importHeads, valid, validResults);
		}
	}

	/**
	 * 下载导入模板
	 */
	private void downImportTemplate() {
		// Builds the same kind of ImportContext that the import check uses, so the downloaded
		// template's headers are the ones checkWorkBookStyle expects.
		ImportContext context = new ImportContext(getPageCache(),getIModelCacheHelper(), getDimensionNumber(),
				getDimensionName(), getDimMemberKey());
		ImportEntity importEntity = ImportTemplateHeader.get(context).getTemplateData(true);
		FileImportUtils instance = FileImportUtils.getInstance(importEntity);
		String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName());
		// The download is offered only when saving the file produced a URL.
		if (StringUtils.isNotEmpty(url)) {
			POIUtils.downloadFile(this.getView(), url);
		}
	}

	/**
	 * 导入数据出现错误
	 *
	 * @param context
	 * @param workbooks
	 * @param importHeads
	 * @param valid
	 * @param validResults
	 */
	protected void downErrorFile(@NotNull SaveMemberContext context, List<BgWorkBook> workbooks, List<ImportEntity> importHeads,
								 ValidResult<String> valid, @NotNull List<ValidResult<String>> validResults) {
		// index walks validResults across every sheet of every workbook, in iteration order.
		// Sheets beyond the list get a fresh ValidResult, the same default that $doImport uses
		// when there is no overall error.
		int index = 0;
		Workbook errorBook = null;
		POIUtils utils = POIUtils.get();
		try {
			// Streaming workbook keeping 100 rows in memory, with compressed temp files and a
			// shared strings table.
			errorBook = new SXSSFWorkbook(null, 100, true, true);
			CellStyle errorStyle = POIUtils.getErrorStyle(errorBook);
			POIUtils.POIConfig config = new POIUtils.POIConfig();
			// Copying is set to begin at column index 1 without styles; the messages below are
			// written into column 0.
			config.getSheetConfig(0).COPY_ColBeginIndex = 1;
			config.getSheetConfig(0).COPY_Style = false;
			config.getSheetConfig(0).rowConfig.cellConfig.COPY_Style = false;
			for (BgWorkBook workbook : workbooks) {
				XSSFReader.SheetIterator iterator = workbook.getSheetIterator();
				while (iterator.hasNext()) {
					try (InputStream sheetInput = iterator.next()) {
						BgWorkBook.BgSheet sheet = workbook.parse(iterator.getSheetName(), sheetInput);
						Sheet errorSheet = errorBook.createSheet(iterator.getSheetName());
						ValidResult<String> sheetValid = index < validResults.size() ? validResults.get(index++) : new ValidResult<>();
						// The callback receives each copied row index. Row 2 is the header row,
						// matching getDefaultRowIndex, and gets the overall message. Other
						// messages are looked up by the row index as a string, so row 5 reads key
						// "5".
						utils.copySheet(sheet, errorSheet, config.getSheetConfig(0), (rowIndex) -> {
							// 总体错误信息写在表头行的首列
							if (2 == rowIndex && StringUtils.isNotEmpty(valid.getErrMsg())) {
								Cell errCell = POIUtils.getCell(errorSheet, 2, 0);
								if (errCell != null) {
									errCell.setCellStyle(errorStyle);
									errCell.setCellValue(valid.getErrMsg());
								}
							}
							if (!sheetValid.isOk()){
								String errMsg = sheetValid.getValidResultMap().get(String.valueOf(rowIndex));
								if(StringUtils.isNotEmpty(errMsg)) {
									Cell errCell = POIUtils.getCell(errorSheet, rowIndex, 0);
									if (errCell != null) {
										errCell.setCellStyle(errorStyle);
										errCell.setCellValue(errMsg);
									}
								}
							}
						});
						// Flushes the sheet's buffered rows so the streaming window does not hold
						// the whole copy.
						POIUtils.flush(errorSheet);
					}
				}
			}
			this.getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "DimMemImportBasePlugin_1", "epm-eb-formplugin", new Object[0]));
			POIUtils.downloadFile(this.getView(), errorBook);
		} catch (Throwable ex) {
			// Any failure while building the file is rethrown as a KDBizException carrying only
			// the original message; the finally block still closes errorBook.
			throw new KDBizException(ex.getMessage());
		} finally {
			POIUtils.safeClose(errorBook);
		}
	}

	private void checkOlapConnection() {
    	// Throws when the data source for the model's cube is reported offline.
    	if(!OlapServiceHelper.checkIsOnlineByCube(getModelId())){
    		throw new KDBizException(ResManager.loadKDString("数据源链接不可用。", "DimMemImportBasePlugin_39", "epm-eb-formplugin", new Object[0]));
		}
	}
    private void syncOlapData() {
        // Pushes the member changes to OLAP. The dataset comes from the form parameter, not from
        // the SaveMemberContext.
        ShrekDataUtils.syncData(getModelId(), getDimensionNumber(), getDatasetId(), getViewId());
    }
	/**
	 * 获取数据集
	 *
	 * @param modelObj	模型
	 * @param number	维度编码
	 * @return
	 */
	protected List<Dataset> getDataSets(DynamicObject modelObj, String number) {
		// A single dataset applies only to the Account dimension of a BGMD or new EB model that
		// needs DML OLAP. New EB models use their default eb_dataset, and other models use the
		// "dataset" form parameter. Every other case is delegated to DatasetServiceHelper.
		if((ModelServiceHelper.isBGMDModel(modelObj.getLong("id")) || NewEbAppUtil.isNewEbModel(modelObj.getLong("id"))) &&
				ShrekOlapServiceHelper.needDMLOlap(modelObj) &&
				SysDimensionEnum.Account.getNumber().equals(number)) {
			Long datasetId  = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));
            if(NewEbAppUtil.isNewEbModel(modelObj.getLong("id"))){//NewEb
                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelObj.getLong("id"));
                datasetId = datasetObj.getLong("id");
            }
			DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
			Dataset dataset = new Dataset(datasetObj.getLong("id"), datasetObj.getString("number"));
			return Collections.singletonList(dataset);
		} else {
			return DatasetServiceHelper.getDatasets(modelObj, number);
		}
	}

	
	@Override
	public void upload(UploadEvent evt)
    {
		UploadListener.super.upload(evt);
        // Each entry of evt.getUrls() is a Map holding a "url". New URLs are appended to the
        // cached JSON list, which is created when absent and written back only when non-empty.
        String file_url = getPageCache().get("file_url");
        List<String> urls = null;
    	if (file_url == null) {
    		urls = new ArrayList<>(10);
		} else {
			urls = SerializationUtils.fromJsonString(file_url, List.class);
		}
        for (Object obj: evt.getUrls()) {
        	urls.add((String)((Map) obj).get("url"));
        }
        if (!urls.isEmpty()) {
    		getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
		}
    }
	
	@Override
	public void afterRemove(UploadEvent evt) {
    	// Nothing happens when no list is cached. List.remove drops only the first match, so a URL
    	// uploaded twice leaves one copy behind.
    	String file_url = getPageCache().get("file_url");
    	if (file_url == null) {
    		return;
		}
    	List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
		Object[] objects = evt.getUrls();
		for (Object object : objects) {
			String url = (String) ((Map) object).get("url");
			urls.remove(url);
		}
		getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
	}

	protected boolean isAddNew(){
		// Compares the radio value with the enum's index.
		return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}

	protected boolean isAddAndUpdate(){
		return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}

	@Override
	public Long getModelId() {
		// Form parameters are cast directly here, while getViewId and getDatasetId convert through
		// IDUtils.toLong.
		return (Long) this.getView().getFormShowParameter().getCustomParam("model");
	}

	protected String getDimMemberKey(){
		return (String) this.getView().getFormShowParameter().getCustomParam("memberKey");
	}

	protected Long getDimensionId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
	}

	protected String getDimensionNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
	}

	protected String getDimensionName() {
		return (String) this.getView().getFormShowParameter().getCustomParam("dimensionName");
	}

    protected Long getViewId(){
        return IDUtils.toLong(PluginUtils.getCustomParams(getView(), "viewId"));
	}

    protected Long getDatasetId(){
        return IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dataset"));
	}

	/**
	 * execute runs in a fixed order: reject an empty upload, parse every stream into a BgWorkBook,
	 * then compare each sheet's header row with a fresh template ImportEntity. That adds one entry
	 * to importHeads per sheet.
	 */
	static class BeforeDoCheck {
		private final ImportContext context;

		protected ImportContext getContext() {
			return context;
		}

		private List<BgWorkBook> workbooks = null;

		protected void setWorkbooks(List<BgWorkBook> workbooks) {
			this.workbooks = workbooks;
		}

		public List<BgWorkBook> getWorkbooks() {
			return workbooks;
		}

		private List<ImportEntity> importHeads = new ArrayList<>();

		public List<ImportEntity> getImportHeads() {
			return importHeads;
		}

		public BeforeDoCheck(ImportContext context) {
			this.context = context;
		}

		public void execute(List<InputStream> inputStreams) {
			checkInputStream(inputStreams);
			this.setWorkbooks(getWorkbooks(inputStreams));
			checkWorkBookStyle(getWorkbooks());
		}

		protected void checkInputStream(List<InputStream> inputStreams) {
			if (inputStreams == null || inputStreams.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。", "DimMemImportBasePlugin_20", "epm-eb-formplugin", new Object[0]));
			}
		}

		protected List<BgWorkBook> getWorkbooks(List<InputStream> inputStreams) {
			if (inputStreams == null || inputStreams.isEmpty()) {
				return Collections.emptyList();
			}
			// Raises POI's byte-array limit to 200,000,000 bytes so that large uploads can be
			// parsed.
			IOUtils.setByteArrayMaxOverride(200000000);
			List<BgWorkBook> workbooks = new ArrayList<>(inputStreams.size());
			try {
				for (InputStream inputStream : inputStreams) {
					workbooks.add(new BgWorkBook(inputStream));
				}
			} catch (Exception ex) {
				log.error("getWorkbooks", ex);
				throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin", new Object[0]));
			}
			return workbooks;
		}

		protected void checkWorkBookStyle(List<BgWorkBook> workbooks) {
			try {
				for (BgWorkBook workbook : workbooks) {
					XSSFReader.SheetIterator iterator = workbook.getSheetIterator();
					while (iterator.hasNext()) {
						try (InputStream sheet = iterator.next()) {
							final BgWorkBook.BgSheet bgSheet = workbook.parse(iterator.getSheetName(), sheet);
							// The header row index comes from getDefaultRowIndex and is 2 unless a
							// subclass overrides it.
							String[] headRow = bgSheet.get(getDefaultRowIndex());
							if (headRow == null) {
								throw new KDBizException(ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。", "DimMemImportBasePlugin_21", "epm-eb-formplugin", new Object[0]));
							}
							ImportEntity importHead = ImportTemplateHeader.get(getContext()).getTemplateData(true);
							getImportHeads().add(importHead);
							Map<String, Header> sheetHeaderMap = importHead.getSheetHeaderMap();
							for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
								// Template keys are column indexes as strings; for key "3", the
								// trimmed template header must equal column 3 of the header row. A
								// missing cell reads as "" and a null template header never
								// matches.
								int colNum = Integer.parseInt(entry.getKey());
								String head1 = entry.getValue()
										.getHeader();
								if (head1 != null)
									head1 = head1.trim();

								String head2 = bgSheet.getValue(headRow, colNum, "");

								if (!(head2.equals(head1))) {
									log.info("head1=" + head2 + ", head2=" + head1);
									throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin", new Object[0]));
								}
							}
						}
					}
				}
			} catch (KDBizException ex) {
				throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin", new Object[0]));
			} catch (Throwable ex) {
				log.error("checkWorkBookStyle-error", CommonServiceHelper.getStackTraceStr(ex));
				throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin", new Object[0]));
			}
		}

		protected int getDefaultRowIndex() {
			return 2;
		}

	}

}
