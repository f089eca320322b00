/*
 * Lists the attachments of budget apply bills and central approval bills whose ids arrive in the
 * serialized relationIds parameter, and lets the user search, download, preview and open the
 * owning bill. afterCreateNewData queries bos_attachment once and pins the list to the matching
 * attachment ids. setFilter then narrows the list by name using searchValue, which search stores
 * before it refreshes the list. A custom data provider fills each page's fbillno column from the
 * owning bill. Download, preview and hyperlink clicks each reload the attachment record by the
 * primary key of the list's selected or focused row.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class ApproveBillAttachmentPlugin extends AbstractListPlugin implements SearchEnterListener, SetFilterListener, CreateListDataProviderListener {

    private static final Log log = LogFactory.getLog(ApproveBillAttachmentPlugin.class);
    /**
     * Last text entered in the search box. While it is empty, setFilter adds nothing, so the list
     * shows every attachment the id filter allows.
     */
    private String searchValue = "";

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billlistap = (BillList) this.getControl("billlistap");
        billlistap.addSetFilterListener(this);
        // 配置数据提供者
        billlistap.addCreateListDataProviderListener(this);

        // 传过来的数据是关联关系Id
        List<Long> relationIds = getRelationIds();
        // 转成字符串
        List<String> collect = relationIds.stream().map(Object::toString).collect(Collectors.toList());
        // Limits fbilltype to the two bill forms, so attachments of other forms that happen to
        // share a relation id are excluded.
        List<String> formIds = new ArrayList<>(16);
        formIds.add("eb_bgapplybill");
        formIds.add("eb_centralappbill");

        // 获取附件列表
        List<DynamicObject> attachmentpanelap = getAttachments(collect, "attachmentpanelap", formIds);
        // Only attachments on the attachmentpanelap panel of those forms and tied to a relation id
        // reach this list. Their primary keys become the fixed id filter of the list.
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject dynamicObject : attachmentpanelap) {
            ids.add(dynamicObject.getLong("id"));
        }
        // 过滤器
        QFilter filter = new QFilter("id", "in", ids);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billlistap.setFilterParameter(fp);
        // The preview button is hidden when the form opens; download and the bill hyperlink stay
        // available.
        getView().setVisible(false, "btn_view");
    }

    /**
     * 自定义数据提供者，回填单据编号
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        beforeCreateListDataProviderArgs.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Fills the fbillno column of each fetched page with the number of the bill that owns the
     * attachment, since the attachment rows carry only the bill's id in finterid.
     */
    class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // Pages whose entity has no fbillno property are returned untouched, so the bill
            // lookups run only when there is a column to fill.
            if (!rows.get(0).getDataEntityType().getProperties().containsKey("fbillno")) {
                return rows;
            }
            // Apply bills are reloaded from the relation ids on every page request and keyed by
            // bill primary key, which is matched against each row's finterid.
            Map<Object, DynamicObject> billList = getApplyBillList();
            if (billList == null) {
                return rows;
            }
            for (DynamicObject row : rows) {
                long finterid = row.getLong("finterid");
                DynamicObject dynamicObject = billList.get(finterid);
                if (dynamicObject != null) {
                    row.set("fbillno", dynamicObject.getString("billnumber"));
                }
            }

            // A second pass over the same rows fills fbillno from the central approval bill's
            // billno. An id found in both maps ends with the central bill's number, because this
            // pass runs last.
            Map<Object, DynamicObject> cenBillList = getCenBillList();
            for (DynamicObject row : rows) {
                long finterid = row.getLong("finterid");
                DynamicObject dynamicObject = cenBillList.get(finterid);
                if (dynamicObject != null) {
                    row.set("fbillno", dynamicObject.getString("billno"));
                }
            }

            return rows;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // For the search text "plan", the filter is fattachmentname like "%plan%". It is built on
        // every refresh but is added only when searchValue is non-empty.
        QFilter qFilter = new QFilter("fattachmentname", "like", "%" + searchValue + "%");
        if(StringUtils.isNotEmpty(searchValue)){
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册监听
        Search inputSearch = (Search) this.getControl("searchap");
        inputSearch.addEnterListener(this);
        BillList billlistap = (BillList) this.getControl("billlistap");
        billlistap.addSetFilterListener(this);
        billlistap.addCreateListDataProviderListener(this);
        // 添加超链接点击事件
        billlistap.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Download loads every selected row from bos_attachment and sends one download per record.
        // With three rows selected, three attachment URLs are passed to the view.
        if (StringUtils.equals(operateKey, "btn_download")) {
            Map<Object, DynamicObject> selectedAttachmentObjs = this.getSelectedAttachmentObjs();
            for (Map.Entry<Object, DynamicObject> entry : selectedAttachmentObjs.entrySet()) {
                DynamicObject value = entry.getValue();
                String downloadUrl = this.getDownUrl(value.getString("ffileid"));
                this.getView().download(downloadUrl);
            }
        } else if (StringUtils.equals(operateKey, "btn_view")) {
            // Preview uses the focused row, not the selection, and opens the preview URL derived
            // from the attachment's ffileid.
            DynamicObject focusRowObj = getFocusRowObj();
            String path = focusRowObj.getString("ffileid");
            String fattachmentname = focusRowObj.getString("fattachmentname");
            String previewUrl = getPreviewUrl(path, fattachmentname);
            this.getView().openUrl(previewUrl);
        }
    }

    private String getDownUrl(String path) {
        return this.getSelectedAttachmentFullUrl(path);
    }

    private DynamicObject getFocusRowObj() {
        // 获取点击的当前行
        BillList billlistap = (BillList) this.getControl("billlistap");
        Object focusRowPkId = billlistap.getFocusRowPkId();
        // The list's focus row primary key is an attachment id, so the record is loaded from
        // bos_attachment to read ffileid, the file name, finterid and fbilltype.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(focusRowPkId, "bos_attachment");
        return dynamicObject;
    }

    private String getSelectedAttachmentFullUrl(String path) {
        String attachmentFullUrl = UrlService.getAttachmentFullUrl(path);
        return attachmentFullUrl;
    }

    private String getPreviewUrl(String path, String fileName) {
        String downloadUrl = this.getSelectedAttachmentFullUrl(path);
        // The file is first copied into the temporary file cache under its attachment name. Only
        // after that is the preview URL built from the same file path.
        saveToTemp(downloadUrl, fileName);
        String attachmentPreviewUrl = UrlService.getAttachmentPreviewUrl(path);
        return attachmentPreviewUrl;
    }

    private String saveToTemp(String selectedAttachmentFullUrl, String fattachmentname) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream fileInputStream = null;
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(selectedAttachmentFullUrl);
        } catch (Exception e) {
            // Any failure while opening the file stream is rethrown as a business exception that
            // carries only the original message.
            throw new KDBizException(e.getMessage());
        }
        // The cached copy is kept for 2 * 3600 = 7200 seconds, that is, two hours.
        String url = tempFileCache.saveAsUrl(fattachmentname, fileInputStream, 2 * 3600);
        return url;
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        openBillPage();
    }

    private void openBillPage() {
        // 打开单据页面
        DynamicObject focusRowObj = getFocusRowObj();
        // 获取详情
        long billId = focusRowObj.getLong("finterid");
        // The bill is loaded from, and opened in, the form named in the attachment's fbilltype; an
        // apply bill opens with the plugin of its bill type.
        String billFormId = focusRowObj.getString("fbilltype");
        // The bill record is needed only when it is an apply bill, to read its type, scheme and
        // organization.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(billId, billFormId);
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(billFormId);
        baseShowParameter.setCustomParam("pkId", billId);
        baseShowParameter.setCustomParam("modelId", this.getModelId());
        XKMerge.setMainNewTabPage(this.getView(), baseShowParameter,this.getBizAppId());
        // For an apply bill, its billtype number is mapped to an ApplyBillType. That type supplies
        // the caption, the bill_type parameter and the extra plugin the form opens with.
        if ("eb_bgapplybill".equals(billFormId)) {
            String billtype = dynamicObject.getString("billtype"); // 取申请单的单据类型
            ApplyBillType billTypeEnum = ApplyBillType.getBillTypeByNumber(billtype);
            baseShowParameter.setCustomParam("schemeId", dynamicObject.getLong("applyscheme.id"));
            baseShowParameter.setCustomParam("orgId", dynamicObject.getLong("org.id"));
            baseShowParameter.setCustomParam("bill_type", billTypeEnum.getNumber());
            baseShowParameter.setCaption(billTypeEnum.getName());
            baseShowParameter.addCustPlugin(billTypeEnum.getBillPlugin());
        }
        baseShowParameter.setPkId(billId);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        IFormView parentView = this.getView().getParentView();
        // Appending the bill id to this view's page id gives each opened bill its own page id, so
        // opening two different bills yields two distinct pages.
        baseShowParameter.setPageId(this.getView().getPageId() + billId);
        baseShowParameter.setParentPageId(parentView.getPageId());
        baseShowParameter.setParentFormId(parentView.getEntityId());
        // The bill is shown from the parent view, and the parent's pending actions are then sent
        // with this view's response. After that, this attachment list closes itself.
        parentView.showForm(baseShowParameter);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    @Override
    public Long getModelId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modelId = customParams.get("modelId");
        // A missing modelId yields 0. A value whose text is not a number makes Long.parseLong
        // throw.
        if (modelId == null) {
            return 0L;
        }
        return Long.parseLong(modelId.toString());
    }

    private Map<Object, DynamicObject> getSelectedAttachmentObjs() {
        BillList billlistap = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // With nothing selected, download stops here and shows the localized "select the
        // attachments to download" message instead of loading anything.
        if (selectedRows == null || selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要下载的附件。", "ApproveBillAttachmentPlugin_01", "epm-eb-formplugin", new Object[0]));
        }
        List<Object> ids = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        // The map is keyed by attachment primary key. Only its values are used by the caller.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bos_attachment");
        return dynamicObjectMap;
    }

    private List<Long> getRelationIds() {
        List<Long> result = new ArrayList<>(16);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Both a missing parameter map and a missing relationIds entry yield an empty list.
        // Otherwise the Base64 text is deserialized and cast to a list of longs.
        if (customParams != null) {
            Object relationIds = customParams.get("relationIds");
            if (relationIds == null) {
                return result;
            }
            return (List<Long>) SerializationUtils.deSerializeFromBase64(relationIds.toString());
        }
        return result;
    }

    // 获取预算申请单
    private Map<Object, DynamicObject> getApplyBillList() {
        List<Long> relationIds = getRelationIds();
        return BusinessDataServiceHelper.loadFromCache(relationIds.toArray(), "eb_bgapplybill");
    }

    // 获取集中审批单
    private Map<Object, DynamicObject> getCenBillList() {
        List<Long> relationIds = getRelationIds();
        return BusinessDataServiceHelper.loadFromCache(relationIds.toArray(), "eb_centralappbill");
    }

    // 获取附件列表
    private List<DynamicObject> getAttachments(List<String> relationIds, String attachId, List<String> formIds) {
        // The relation ids arrive here as strings converted from the longs and are matched against
        // finterid. The panel key and the form ids further narrow the query to the attachment
        // panel of the two bill forms.
        QFilter filter = new QFilter("finterid", "in", relationIds);
        filter.and("fattachmentpanel", "=", attachId);
        filter.and("fbilltype", "in", formIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_attachment", filter.toArray());
        return new ArrayList<>(dynamicObjectMap.values());
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The text is stored before the refresh, because refreshing the list calls setFilter,
        // which reads searchValue to build the name filter.
        searchValue = searchEnterEvent.getText();
        BillList billlistap = (BillList) this.getControl("billlistap");
        billlistap.refresh();
    }
}
