/*
 * Keeps a page-cached list of uploaded files as name/url objects, adding entries on upload and
 * dropping them by name on removal. On OK it passes that list to an import handler; the template
 * button asks the same handler for a template. The handler class is named by the "handlerClass"
 * custom form parameter, and both buttons do nothing when it is empty.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.memberperm.handler.PermImportHandler;
import kd.epm.eb.common.utils.CommonMethod;

public class TempPermImportPlugin extends AbstractFormPlugin implements UploadListener, CommonMethod {

    @Override
    public void afterUpload(UploadEvent evt) {
        // Reads the cached list, appends one object per uploaded file with id 0, then writes the
        // list back.
        List<SimpleObject> urls = this.getOrCacheUrls(null);
        for (Object urlParam : evt.getUrls()) {

            // Each uploaded entry is a map carrying "url" and "name".
            Map<String, Object> urlMap = (Map<String, Object>) urlParam;
            String url = (String) urlMap.get("url");
            String name = (String) urlMap.get("name");
            urls.add(new SimpleObject(0L, name, url));
        }
        this.getOrCacheUrls(urls);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        List<SimpleObject> urls = this.getOrCacheUrls(null);
        Set<String> urlSet = new HashSet<>(16);
        for (Object urlParam : evt.getUrls()) {

            Map<String, Object> urlMap = (Map<String, Object>) urlParam;
            String name = (String) urlMap.get("name");
            urlSet.add(name);
        }
        if(!urlSet.isEmpty()){
            // Matching is by file name, so every cached entry sharing a removed name is dropped.
            urls.removeIf(urlObj->urlSet.contains(urlObj.getName()));
        }
        this.getOrCacheUrls(urls);
    }

    private List<SimpleObject> getOrCacheUrls(List<SimpleObject> urls){
        return getOrCacheObjWithDef(urls, null, "urlCache",false, ArrayList.class,false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok","btndownload","btndwntemp"});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if("btnok".equals(key)){
            doImport();
        }
        else if ("btndwntemp".equals(key)){
            downloadTempFile();
        }
    }

    private void downloadTempFile(){
        PermImportHandler importHandler = this.getImportHandler();
        if(importHandler != null){
            importHandler.downImpTemplate(this.getView());
        }
    }

    private void doImport() {
        List<SimpleObject> urls = this.getOrCacheUrls(null);
        // Stops with a business message when no file is cached.
        if(isEmpty(urls)){
            //请导入数据
            throw new KDBizException(ResManager.loadKDString("请导入数据。","DimMembPermImportPlugin_1", "epm-eb-formplugin",new Object[0]));
        }
        //执行导入
        PermImportHandler importHandler = this.getImportHandler();
        if(importHandler != null){
            importHandler.execute(this.getView(), urls);
        }
    }

    private PermImportHandler getImportHandler(){
        String handlerClass = (String) this.getCustomFormParam("handlerClass");
        if (notEmpty(handlerClass)) {
            try {
                // A new handler is created reflectively on each call, so it needs a public
                // no-argument constructor; any failure is rethrown wrapped in a RuntimeException.
                return (PermImportHandler) Class.forName(handlerClass).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
