/*
 * Serves the list page of examine annotations. It installs itself as the list's data-provider
 * factory and hyperlink listener, runs the "upgrade" and "export" toolbar items, and opens a
 * read-only modal form when a row's "remark" link is clicked. The model id is read once from the
 * form parameter "KEY_MODEL_ID" and kept in the page cache. getModelId supplies it to the upgrade
 * call, to the annotation form and to the model cache helper that turns each row's stored
 * dimension-range JSON into display text.
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.examine.domain.report.ExamineAnnotation;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class ExamineAnnotationListPlugin extends AbstractListPlugin implements CreateListDataProviderListener{

    private static final String MODEL = "model";

    private static final String BILLLISTKEY = "billlistap";

    /**
     * Log entries are written under the ExamineListPlugin category, not this class.
     */
    private static final Log log = LogFactory.getLog(ExamineListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList)this.getControl(BILLLISTKEY);
        // Registered here so that createListDataProvider is called and can replace the provider
        // before the list first loads its rows.
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList)this.getControl(BILLLISTKEY);
        // Without this registration, billListHyperLinkClick would not receive the list's link
        // clicks.
        billList.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys other than "upgrade" and "export" fall through with no action.
        switch (itemKey){
            case "upgrade":
                upgrade();
                break;
            case "export":
                // Export is always requested in column layout from the toolbar.
                exportData(true);
                break;
            default:
                break;
        }
    }

    /**
     * 导出数据
     * @param exportDataByColumn
     */
    private void exportData(boolean exportDataByColumn) {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> ids;
        // With no rows selected, the filter gets an empty id list, so what is exported depends on
        // how the query treats "id in" with no values.
        if(CollectionUtils.isEmpty(selectedRows)){
            ids = new ArrayList<>(16);
        }else{
            // Each primary key is cast to Long, so a key of any other type throws
            // ClassCastException here.
            ids = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(x -> (Long)x).collect(Collectors.toList());
        }
        QFilter filter = new QFilter("id", "in", ids);
        BillList billList = (BillList)this.getControl(BILLLISTKEY);
        String orderBy = billList.getOrderBy();
        // Falls back to newest-modified first when the user has not sorted the list.
        orderBy = StringUtils.isEmpty(orderBy)?"modifydate desc":orderBy;
        List<ExamineAnnotation> examineAnnotations = ExamineCheckDataServiceImpl.getInstance().queryExamineAnnotation(Collections.singletonList(filter), orderBy);
        // An empty query result is reported as "please select the data to export", whether nothing
        // was selected or the selected ids matched nothing.
        if(CollectionUtils.isEmpty(examineAnnotations)){
            throw new KDBizException(ResManager.loadKDString("请选择需要导出的数据。", "ExamineCrossPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        ExamineResultExportUtil.exportAnnotationData(examineAnnotations, this.getView(), exportDataByColumn);
    }



    private void upgrade() {
        // A non-empty message from the service is shown as returned; otherwise the generic
        // "upgrade succeeded" text is shown.
        String info = ExamineServiceHelper.getInstance().upgradeExamineAnnotation(getModelId());
        if(org.apache.commons.lang.StringUtils.isNotEmpty(info)){
            getView().showSuccessNotification(info);
        }else{
            getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "ExamineListPlugin_45", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "remark": {
                BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
                Object focusRowPkId = list.getFocusRowPkId();
                // The focused row's primary key is cast to Long and used as the pk of the form to
                // open.
                openAnnotationPage((Long) focusRowPkId);
                // Cancelling stops the list's default link handling from also running for this
                // click.
                args.setCancel(true);
                break;
            }
            default:break;
        }
    }

    private void openAnnotationPage(Long pkId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // Appending this view's page id ties the modal's page id to the list page that opened it.
        showParameter.setPageId("eb_examine_annotatio_v1_" + getView().getPageId() + "_");
        showParameter.setFormId("eb_examine_annotatio_v1");
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setStatus(OperationStatus.VIEW);
        // The model id goes to the child form under the key "model".
        showParameter.setCustomParam(MODEL, getModelId());
        getView().showForm(showParameter);
    }

    @Override
    public Long getModelId() {
        // A cached value means the form parameter has already been read for this page.
        String model_cache = this.getPageCache().get(MODEL);
        if(model_cache != null){
            return (IDUtils.toLong(model_cache));
        }
        Object model_param = getFormCustomParam("KEY_MODEL_ID");
        // String.valueOf stores a null parameter as the text "null", so later calls parse that
        // text instead of re-reading the parameter.
        this.getPageCache().put(MODEL, String.valueOf(model_param));
        return IDUtils.toLong(model_param);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Each page of rows comes from the default provider, and its shortdimrange text is
                // then rewritten in place before the rows are returned.
                DynamicObjectCollection allRows = null;
                try {
                    allRows = super.getData(start,limit);
                    IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                    for (DynamicObject row : allRows) {
                        if (row.containsProperty("shortdimrange")) {
                            String shortdimrange = row.getString("shortdimrange");
                            if(StringUtils.isNotEmpty(shortdimrange)){
                                // The stored value is a JSON object of string to string, for
                                // example {"k":"v"}. It is replaced by the readable range text
                                // built from that map and the model cache.
                                Map<String, String> rangeMap = JsonUtils.readValue(shortdimrange, new TypeReference<Map<String, String>>() {});
                                row.set("shortdimrange", ExamineReportUtils.getDimRangeString(rangeMap, modelCacheHelper));
                            }
                        }
                    }
                    return allRows;
                } catch (KDBizException bizException){
                    throw bizException;
                }catch (Exception e){
                    log.error(e);
                    // Any other failure is logged and shown as a generic parse error that includes
                    // the request trace id.
                    throw new KDBizException(ResManager.loadResFormat("勾稽关系解析出错，请联系管理员【tranceId:%1】。","ExamineListPlugin_73","epm-eb-formplugin", RequestContext.get().getTraceId()));
                }
            }
        });
    }

    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        // Resolves the cache for the model returned by getModelId.
        return ModelCacheContext.getOrCreate(getModelId());
    }

}
