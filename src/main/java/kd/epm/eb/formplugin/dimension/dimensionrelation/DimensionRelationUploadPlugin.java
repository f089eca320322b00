/*
 * Drives a dialog that imports dimension relation rows from an uploaded Excel workbook and offers
 * a blank template for download. The upload and afterRemove handlers keep a JSON list of file URLs
 * in the page cache under "file_url". The OK button reads the first URL and combines its rows with
 * the relation cached by the parent view and with the head, property and model parameters passed
 * when the dialog was opened, then hands them to DimRelationWriter. If the writer reports error
 * marks, an error workbook is built from the same template and downloaded; the row count and a
 * repeat flag then go back to the parent and the dialog closes.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dimRelation.DimRelationWriter;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;
import kd.epm.eb.common.utils.excel.CellDropdown;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils.Sheet;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度关系导入
 */
public class DimensionRelationUploadPlugin extends AbstractFormPlugin implements UploadListener {

	protected static Log log = LogFactory.getLog(DimensionRelationUploadPlugin.class);

	/**
	 * Key of the show parameter holding the scheme id, which decides the headers and dropdowns
	 * written into both template and error workbooks.
	 */
	private final static String CURRENT_SCHEME_ID = "currentNodeId";

	/**
	 * Template workbook shared by the blank template download and the error export.
	 */
	private static final String TEMPPATH = "dimensionrelation/dimensionrelation.xlsx";

	private final static String SPILTSTR = "$_$";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The attachment panel must register this listener, or upload and afterRemove never update
		// the cached URL list that importData reads.
		this.addClickListeners("btnok", "btndownload");
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 隐藏新建和覆盖按钮
		this.getView().setVisible(false, "newandcover");
		// 设置上传的最大附件数
		Map<String, Object> dataMap = new HashMap<String, Object>(16);
		// Limits the panel to one attachment, matching importData, which reads only the first
		// cached URL.
		dataMap.put("maxatmcount", 1);
		this.getView().updateControlMetadata("attachmentpanelap", dataMap);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			importData();
			break;
		case "btndownload":
			downloadTemplate();
			break;
		default:
			break;
		}
	}

	private DimRelation getCurRelation() {
		DimRelation dimRelation = null;
		// The relation is stored Base64-serialized in the parent view's page cache; when the key
		// is absent or empty this returns null, and that null is passed to the writer as is.
		String relationCache = this.getView().getParentView().getPageCache().get("dimRelation");
		if (StringUtils.isNotEmpty(relationCache)) {
			dimRelation = (DimRelation) SerializationUtils.deSerializeFromBase64(relationCache);
		}
		return dimRelation;
	}

	private void importData() {
		// 获取关联数据
		DimRelation curRelation = getCurRelation();
		// 加载head和property表头
		List<String> head = (List<String>) getView().getFormShowParameter().getCustomParam("head");

		// 读取excel导入数据
		Sheet sheet = new Sheet(0, 2, 0, head.size());
		// The page cache holds "file_url" as a JSON list written by upload and afterRemove, and
		// the first entry of that list is passed to the reader as the file location.
		String fileUrl = getPageCache().get("file_url");
		List<String> urls = fileUrl == null ? null : SerializationUtils.fromJsonString(fileUrl, List.class);
		// No upload yet, or every uploaded file removed, gives a null or empty list; the dialog
		// then shows a tip and stays open.
		if (urls == null || urls.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传文件。", "DimensionRelationUploadPlugin_28", "epm-eb-formplugin"));
			return;
		}
		List<String[]> dataList = ExcelImExportUtils.getInstance().read(urls.get(0), sheet);

		Map<String, String> propertyMap = (Map<String, String>) getView().getFormShowParameter()
				.getCustomParam("property");

		RelationWriteParam writeParam = new RelationWriteParam();
		writeParam.setDataList(dataList);
		writeParam.setDimRelation(curRelation);
		writeParam.setHead(head);
		writeParam.setPropertyMap(propertyMap);
		writeParam.setModelId(getModelId());

		RelationWriteResult writeResult = DimRelationWriter.execute(writeParam);

		Map<String, Object> resultMap = new HashMap<>(2);
		MultiLangEnumBridge logDesc = new MultiLangEnumBridge("导入成功。", "DimensionRelationUploadPlugin_26", "epm-eb-formplugin");
		// Any error mark triggers the error workbook download and switches the log text, but the
		// import result is still returned below.
		if (!writeResult.getErrorMarkList().isEmpty()) {
			// 导出错误提示
			exportExcel(dataList, writeResult.getErrorMarkList());
			logDesc = new MultiLangEnumBridge("导入完成，存在错误。", "DimensionRelationUploadPlugin_27", "epm-eb-formplugin");
		}
		int count = writeResult.getCount();
		resultMap.put("count", count);
		// The repeat flag compares written rows with rows read: for example, 10 rows read and a
		// count of 8 gives repeat true, while 10 and 10 gives false.
		if (count != dataList.size()) {
			resultMap.put("repeat", true);
		} else {
			resultMap.put("repeat", false);
		}
		writeLog("import", new MultiLangEnumBridge("导入", "DimensionRelationUploadPlugin_25", "epm-eb-formplugin"), logDesc);
		this.getView().returnDataToParent(resultMap);
		this.getView().close();
	}

	private void exportExcel(List<String[]> dataList, List<ErrorMark> errorMarkList) {
		String filename = getFileName(ResManager.loadKDString("导入出错详情", "DimensionRelationUploadPlugin_7", "epm-eb-formplugin"));
		// Headers and dropdown cells are rebuilt from the scheme id so the error workbook has the
		// same layout as the template.
		Pair<List<String[]>, List<CellDropdown>> headDataInfo = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils
				.getHeadDataInfo(getSchemeId());
		Sheet sheet = new Sheet(0, 2, 0, 0, (short) 10);
		String url = ExcelImExportUtils.getInstance().writeWithTemplateWithError(TEMPPATH, filename, headDataInfo.getLeft(),
				dataList, sheet, errorMarkList, headDataInfo.getRight());
		ExcelImExportUtils.getInstance().download(this.getView(), url);
	}

	private void downloadTemplate() {
		Pair<List<String[]>, List<CellDropdown>> headDataInfo = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils
				.getHeadDataInfo(getSchemeId());
		String filename = getFileName("");
		Sheet sheet = new Sheet(0, 2, 0, 0, (short) 10);
		sheet.setTitle(
				ResManager.loadKDString("维度关系记录", "DimensionRelationUploadPlugin_19", "epm-eb-formplugin"));
		sheet.setTip(ResManager.loadKDString("红色*必填", "DimensionRelationUploadPlugin_20", "epm-eb-formplugin"));
		sheet.setTitlePosition(0, 0);
		sheet.setTipPosition(1, 0);
		// An empty data list means the template holds only the headers plus the title in row 0 and
		// the red-asterisk tip in row 1.
		String url = ExcelImExportUtils.getInstance().writeWithTemplate(TEMPPATH, filename, headDataInfo.getLeft(),
				new ArrayList<>(1), sheet, null, headDataInfo.getRight());
		// The browser download action is issued only when the writer returned a URL.
		if (StringUtils.isNotEmpty(url)) {
			getView().getService(IClientViewProxy.class).addAction("download", url);
		}
	}

	private String getFileName(String extName) {
		// The first placeholder takes extName and the second today's date as yyyyMMdd, so an empty
		// extName leaves only the base name, the separator and the date.
		return ResManager.loadResFormat("维度成员关系%1_%2", "DimensionRelationUploadPlugin_21", "epm-eb-formplugin",
				new Object[] { extName, DateFormatUtils.format(new Date(), "yyyyMMdd") });
	}

	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
		String fileUrl = getPageCache().get("file_url");
		List<String> urls = null;
		// On the first upload there is no cached list yet, so a new one is started; later uploads
		// append, keeping the earliest file at index 0.
		if (fileUrl == null) {
			urls = new ArrayList<>(10);
		} else {
			urls = SerializationUtils.fromJsonString(fileUrl, List.class);
		}

		for (Object url : evt.getUrls()) {
			// Each event entry is a map whose "url" key holds the stored file location.
			urls.add(((Map<String, String>) url).get("url"));
		}

		getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		String file_url = getPageCache().get("file_url");
		// Nothing cached means nothing was uploaded, so there is nothing to remove.
		if (file_url == null) {
			return;
		}
		List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
		Object[] objects = evt.getUrls();
		for (Object object : objects) {
			String url = ((Map<String, String>) object).get("url");
			// List.remove drops only the first equal entry, so one removal event removes one
			// occurrence of each URL it carries.
			urls.remove(url);
		}
		// The list is written back even when it is now empty, which importData treats the same as
		// no upload.
		getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
	}

	@Override
	public Long getModelId() {
		// The model id passed by the caller is handed to the writer through RelationWriteParam.
		return (Long) getView().getFormShowParameter().getCustomParam("model");
	}

	private String getSchemeId() {
		return (String) getView().getFormShowParameter().getCustomParam(CURRENT_SCHEME_ID);
	}

}
