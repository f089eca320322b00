/*
 * Edits a template's weave description, which is a text plus an attachment list, inside a dialog.
 * The dialog shares state with its parent page through the parent's page cache: "file_url" holds
 * the attachment list serialized to Base64, "desc_info" holds the text, and "weaveId" holds the
 * record id. When data is bound, it loads from that cache and falls back to the eb_weavedescentity
 * record of the passed templateId. It then removes duplicate attachments and binds them to the
 * panel. On OK, only a template parent receives the edited values. Uploads are checked against the
 * panel's list by file name and size.
 */
package kd.epm.eb.formplugin.template.weavedesc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * 编制说明设置界面：维护描述信息与附件
 */
public class TemplateWeaveDescSettingPlugin extends AbstractFormPlugin implements UploadListener, AttachmentDownloadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        this.addClickListeners("btn_ok"); //Button标识
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");  //AttachmentPanel标识：attachmentpanelap
        attach.addUploadListener(this);
        attach.addDownloadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化界面
        initData();

        // Outside a template parent, the dialog is read-only: the flexpanelap panel is hidden and
        // flexpanelap1 is disabled. Inside a template parent, only the close button is hidden.
        if(!this.isFromTemplate()){
            this.getView().setVisible(false, "flexpanelap");// 设置隐藏
            this.getView().setEnable(false, "flexpanelap1");// 设置禁用，不可编辑
        }else{
            this.getView().setVisible(false, "btn_close");
        }
    }

    /**
     * 点击附件，直接预览
     */
    @Override
    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        Object attachmentObj = evt.getTargetAttachments();
        if(attachmentObj ==  null) {
            return;
        }

        List<Map<String, Object>> attachments = (List<Map<String, Object>>)attachmentObj;
        for(Map<String, Object> attachment : attachments){
            // Entries with a resolvable real path get it as their url so clicking previews the
            // file; the others keep their original url.
            String realPath = AttachmentHelper.getRealPath(attachment);
            if(realPath != null) {
                attachment.put("url", realPath);
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData(){
        // A weaveId of 0 means no description record is known yet.
        long weaveId = 0;
        List<Map<String, Object>> attachments = new ArrayList<>(16);

        //查询描述信息
        String file_url = this.getView().getParentView().getPageCache().get("file_url");
        String desc = this.getView().getParentView().getPageCache().get("desc_info");

        //读取父页面缓存中的weaveId
        String weaveStr =  this.getView().getParentView().getPageCache().get("weaveId");
        if(StringUtils.isNotEmpty(weaveStr)){
            weaveId =  ConvertUtils.toLong(weaveStr);
        }

        // The database is only read when the parent cache holds neither attachments nor text, so
        // values edited earlier in the same parent session take precedence.
        if(StringUtils.isEmpty(file_url) && StringUtils.isEmpty(desc)){
            Long templateId = getTemplateId();
            if(templateId != 0){
                DynamicObject weaveInfo = BusinessDataServiceHelper.loadSingle("eb_weavedescentity", "id, desc", new QFilter[]{
                        new QFilter("template", "=", templateId)
                });
                if(weaveInfo != null ){
                    desc = weaveInfo.getLocaleString("desc").getLocaleValue();
                    weaveId = weaveInfo.getLong("id");

                    // 缓存到父页面
                    this.getView().getParentView().getPageCache().put("weaveId", String.valueOf(weaveId));
                }
            }
        }

        getModel().setValue("description", desc);
        if( !StringUtils.isEmpty(file_url) ){
            // This is the list that click serialized into the parent cache.
            attachments = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_url);
        }else{
            //1、查询数据表中的附件
            if(weaveId == 0){
                // With no cached list and no known record, there is nothing to load, so the method
                // returns before the panel binding and the description refresh below.
                return ;
            }

            attachments.addAll(AttachmentServiceHelper.getAttachments("eb_weavedescentity", weaveId, "attachmentpanelap"));
        }

        AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("attachmentpanelap");

        List<Map<String, Object>> attachmentDelRepeat = getAttachmentDelRepeat(attachments);
        if(attachmentDelRepeat.size() != 0){
            // The deduplicated files are copied to temporary storage. The result is cached under a
            // key that includes this page's id, so dialogs on different pages do not share it.
            Map<String, Object> attachCache = AttachmentHelper.saveToTemp(attachmentDelRepeat,"attachmentpanelap");
            this.getPageCache().put("TampAttCache" + this.getView().getPageId(), SerializationUtils.toJsonString(attachCache));
            AttachmentHelper.addPreView(attachmentDelRepeat);

            attachmentPanel.bindData(attachmentDelRepeat);
        }
        this.getView().updateView("description");
    }

    /**
     * 获取模板id
     */
    private Long getTemplateId(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object templateId = formShowParameter.getCustomParam("templateId");
        if(templateId ==  null){
            // 0 serves as the "no template" value, which initData and saveWeaveId test for.
            return 0l;
        }
        return IDUtils.toLong(templateId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        //1、附件内容
        List<Map<String, Object>> attachmentData = getAttachmentData();
        //2、描述内容
        String desc="";
        // description is a multilingual field; getLocaleValue takes the text for the current
        // language, and the text stays empty when the field is null.
        OrmLocaleValue descLocal = (OrmLocaleValue)getModel().getValue("description");
        if(descLocal != null){
            desc = descLocal.getLocaleValue();
        }

        //传递给方案界面，进行保存操作
        if( isFromTemplate()){
            this.getView().getParentView().getPageCache().put("file_url", SerializationUtils.serializeToBase64(attachmentData));
            this.getView().getParentView().getPageCache().put("desc_info", desc);
            // 同步方案模版页面中weaveid值
            if(this.getView().getParentView().getPageCache().get("weaveId") == null){
                // A new global id is reserved when none is cached, so the parent has an id to save
                // the record under.
                this.getView().getParentView().getPageCache().put("weaveId", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            }
        }
        this.getView().close();
    }

    /*
     * 上传前判断：排除重复内容
     * */
    @Override
    public void upload(UploadEvent evt) {
        List<Map<String, Object>> urls = new ArrayList<>(16);

        // 上传清单已存在，则不执行上传
        List<Map<String, Object>> attachmentData = getAttachmentData();

        List<Object> errMessage = new ArrayList<>(16);

        for( Object url: evt.getUrls()){
            Map<String, Object> urlData = (Map<String, Object>) url;
            // Passing false means a match only reports a duplicate and leaves the panel's list
            // unchanged.
            if(checkAttachmentContains(attachmentData, urlData, false)){
                errMessage.add(urlData.get("name"));
            }else{
                urls.add(urlData);
            }
        }

        // 提示已存在内容
        if (errMessage.size() != 0) {
            // When any file is a duplicate, the whole upload event is cancelled and the
            // non-duplicate files are uploaded by hand. For example, uploading a.txt (already
            // listed) and b.txt shows a message naming [a.txt], uploads b.txt, and rebinds the
            // panel with the old list plus b.txt.
            evt.setCancel(true);
            evt.setCancelMsg(ResManager.loadResFormat("%1已存在于上传的列表当中，上传失败。", "TemplateWeaveDescSettingPlugin_0", "epm-eb-formplugin", new Object[] {errMessage.toString()}));

            uploadFiles(urls);

            attachmentData.addAll(urls);
            AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("attachmentpanelap");

            // 重新绑定附件列表
            attachmentPanel.bindData(attachmentData);
        }else {
            // Without duplicates, the id is recorded only when the number of files is not exactly
            // one.
            if (urls.size() != 1) {
                // 不只有一个文件上传
                saveWeaveId();
            }
        }
    }

    /*
     * 检查附件是否已经上传现有附件列表
     * */
    private boolean checkAttachmentContains(List<Map<String, Object>> attachmentData, Map<String, Object> urlData, Boolean isInitData){
        // The loop runs over a copy because the isInitData branch removes from and adds to the
        // original list; changing the list being iterated would throw
        // ConcurrentModificationException.
        List<Map<String, Object>> attachmentData_tmp = new ArrayList<>(attachmentData);
        for( Map<String, Object> attachment: attachmentData_tmp){
            String name= attachment.get("name").toString();
            Long size =  Convert.toLong(attachment.get("size"));

            // Two attachments count as the same file when the names are equal and the sizes are
            // equal as Long values; every entry must have a name.
            if(name.equals(urlData.get("name")) && size.equals(Convert.toLong(urlData.get("size")))){
                // 属于初始化函数调用
                if(isInitData){
                    // 比较两个附件的修改时间
                    Date date1 = getConvertedDate(attachment);
                    Date date2 = getConvertedDate(urlData);

                    // The later modification time wins: an existing entry from 10:00 is replaced
                    // by an incoming one from 11:00, which is moved to the end of the list. Either
                    // way, the match returns true, so the caller skips the incoming entry.
                    if(date1.before(date2)){
                        attachmentData.remove(attachment);// 保留修改时间晚的
                        attachmentData.add(urlData);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private Date getConvertedDate(Map<String, Object> url){
        Date modifyTime = null;
        try {
            if(url.containsKey("lastModified")){
                // lastModified is parsed as "yyyy-MM-dd HH:mm:ss". If parsing fails, the catch
                // block converts the raw value directly.
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                Long time = sdf.parse(url.get("lastModified").toString()).getTime();

                modifyTime= Convert.toDate(time);
            }else{
                // 属于本次提交文件，设置当前时间
                modifyTime = Convert.toDate(System.currentTimeMillis());
            }

        }catch (Exception e){
            modifyTime = Convert.toDate(url.get("lastModified"));
        }

        return modifyTime;
    }
    /**
     * 获取界面中当前的附件内容
     */
    private List<Map<String, Object>> getAttachmentData(){
        AttachmentPanel attachmentPanel = (AttachmentPanel)getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if(attachmentData !=  null){
            return attachmentData;
        }else{
            // An empty list stands in for a panel without data, so callers can iterate and add
            // without null checks.
            return new ArrayList<>(16);
        }
    }


    //上传附件
    private void uploadFiles(List<Map<String, Object>> attachments) {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        if( attachments!=null && attachments.size()!=0 ){
            attachmentPanel.upload(attachments);

            // The id is recorded only when something was actually uploaded.
            saveWeaveId();
        }
    }

    private void saveWeaveId(){
        // A fresh id is the fallback when neither the parent cache nor the database has a record
        // id.
        long weaveId = DB.genGlobalLongId();// 默认生成新id

        String weaveIdStr = this.getView().getParentView().getPageCache().get("weaveId");
        if(StringUtils.isNotEmpty(weaveIdStr)){
            weaveId = ConvertUtils.toLong(weaveIdStr);
        }else{
            // 存在数据表值
            Long templateId = getTemplateId();
            if(templateId != 0){
                DynamicObject weaveInfo = QueryServiceHelper.queryOne("eb_weavedescentity", "id", new QFilter[]{
                        new QFilter("template", "=", templateId)
                });
                if(weaveInfo != null){
                    weaveId = weaveInfo.getLong("id");
                }
            }
        }
        // The id is written back in every case, so later calls find it in the cache instead of
        // querying again.
        this.getView().getParentView().getPageCache().put("weaveId", String.valueOf(weaveId));
    }


    private List<Map<String, Object>> getAttachmentDelRepeat(List<Map<String, Object>> attachments){
        List<Map<String, Object>> returnAttach =  new ArrayList<>(16) ;

        for( Map<String, Object> attachment: attachments){
            // The first occurrence of each file is kept unless a later duplicate is newer; in that
            // case checkAttachmentContains puts the newer one in its place.
            if(checkAttachmentContains(returnAttach, attachment, true)){
                continue;
            }
            returnAttach.add(attachment);
        }
        return returnAttach;
    }


    private boolean isFromTemplate(){
        IFormView parentView = this.getView().getParentView();
        String entityId = parentView.getEntityId();

        // Only these three template entities, compared ignoring case, count as a template parent.
        return "eb_fixtemplate".equalsIgnoreCase(entityId) || "eb_dynamictemplate".equalsIgnoreCase(entityId) || "eb_dynamictemplate2".equalsIgnoreCase(entityId);
    }

}
