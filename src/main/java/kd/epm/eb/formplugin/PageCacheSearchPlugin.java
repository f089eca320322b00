/*
 * Looks up cached data for a page id and shows each cache entry as a key and value row of the
 * "entryentity" grid. The toolbar picks one of three lookups: the form page cache, the EB cache
 * service, or the serialized form model. Each lookup builds a key-to-string map and passes it to
 * fillEntry, which clears and refills the grid. Long values are cut to 100 characters for display,
 * and the full text is kept in a hidden field. Double-clicking a value cell downloads that full
 * text as a file.
 */
package kd.epm.eb.formplugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.LargeTextEdit;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class PageCacheSearchPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements CellClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering "cachevalue" as a custom control makes the framework ask onGetControl for
        // it, so the LargeTextEdit subclass below is used for that column.
        this.getView().addCustomControls(new String[]{"cachevalue"});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("cachevalue".equals(key)) {
            // The detail popup reads the focused row's full text through getValText. Rows with
            // values of 100 characters or fewer have no cachevalue_tag, so they get null and fall
            // through to the normal popup.
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    String text = PageCacheSearchPlugin.this.getValText();
                    if (text != null && text.length() > 10000) {
                        getView().showTipNotification(ResManager.loadKDString("该文本内容大于10000字符，请双击该单元格转为文档下载", "", "", new Object[0]));
                    } else {
                        super.detailClick(args);
                    }
                }
            };
            // Because the control is built by hand, it needs its key, entry key, model and view
            // before it is returned; these bind it to the grid column.
            control.setKey("cachevalue");
            control.setEntryKey("entryentity");
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }


    /**
     * Writes one row's value to a text file named after its cache key. The full text from
     * cachevalue_tag is preferred, so a 250-character value is written whole rather than as its
     * 100-character prefix. Short values fall back to the visible cachevalue, and a missing value
     * becomes an empty string.
     */
    private void downTextFile(int index) {

        String text = (String) getModel().getValue("cachevalue_tag", index);
        String name = (String) getModel().getValue("cachekey", index);
        if (name == null) {
            name = "XXX";
        }
        if (text == null) {
            text = StringUtils.defaultString((String) getModel().getValue("cachevalue", index));
        }
        String fileName = name + ".txt";

        InputStream inputStream = new ByteArrayInputStream(text.getBytes());
        // The client download action is sent only when the temp-file cache returns a non-empty
        // URL.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy iClientViewProxy = getView().getService(IClientViewProxy.class);
            iClientViewProxy.addAction("download", url);
        }

        if (inputStream != null) {
            try {
                // A failure on close is rethrown as a KDException with a system error code.
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }

    }

    /**
     * Returns the full text of the grid's focused row. It returns null when the grid control is
     * absent or when that row's value was short enough to be shown whole.
     */
    private String getValText() {
        String text = null;

        EntryGrid entryentity = (EntryGrid) getControl("entryentity");
        if (entryentity != null) {
            int index = entryentity.getEntryState().getFocusRow();
            text = (String) getModel().getValue("cachevalue_tag", index);
        }
        return text;
    }

    @Override
    public void registerListener(EventObject e) {

        // Both listeners are needed: the toolbar listener routes the search buttons to itemClick,
        // and the cell listener enables the double-click download.
        this.addItemClickListeners(new String[]{"toolbarap"});

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addCellClickListener(this);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        if ("search".equals(itemKey)) {
            searchPageCache();
        } else if ("searchebcache".equals(itemKey)) {
            searchEbCache();
        } else if("searchmodeldata".equals(itemKey)) {
            searchModelCache();
        }

    }


    private void searchEbCache() {
        // Existing rows are deleted first, so a page id with no cached value leaves an empty grid.
        // An empty page id changes nothing.
        String pageId = (String) getModel().getValue("pageid");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId)) {
            getModel().deleteEntryData("entryentity");

            Object cacheValue = CacheServiceHelper.get(pageId, Object.class);
            if (null != cacheValue){
                String cacheString = null;
                // String values are shown as they are and other objects are serialized to JSON,
                // giving a single row keyed by the page id.
                if (cacheValue instanceof String){
                    cacheString = (String) cacheValue;
                }else {
                    cacheString = JSONUtils.toString(cacheValue);
                }
                Map<String, String> cacheVal = new HashMap<>(16);
                cacheVal.put(pageId, cacheString);
                fillEntry(cacheVal);
            }
        }
    }

    private void searchPageCache() {

        String pageId = (String) getModel().getValue("pageid");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId)) {
            pageId = pageId.trim();
            // Reads two regions, "<acct>.pagecache.<pageId>" and the same key with ".bo" appended.
            // Results are merged into a new HashMap, and because of putAll a key present in both
            // regions shows the ".bo" value.
            DistributeSessionlessCache sessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache");

            String regionKey = CacheKeyUtil.getAcctId() + ".pagecache." + pageId;
            Map<String, String> allCache = new HashMap<>(sessionlessCache.getAll(regionKey));


            regionKey = regionKey + ".bo";
            Map<String, String> allBoCache = sessionlessCache.getAll(regionKey);
            allCache.putAll(allBoCache);

            fillEntry(allCache);

        }
    }

    private void searchModelCache() {

        String pageId = (String) getModel().getValue("pageid");
        String formKey = (String)getModel().getValue("formKey");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId) &&
                kd.epm.eb.common.utils.StringUtils.isNotEmpty(formKey)) {
            String pId = pageId.trim();
            DistributeSessionlessCache sessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("formmodel",
                    new DistributeCacheHAPolicy(true,true));
            // 先查新缓存
            String regionKey = String.format("%s.%s.%s",CacheKeyUtil.getAcctId(),formKey,pId);
            String cacheStr = sessionlessCache.get(regionKey);
            // The newer key layout "<acct>.<formKey>.<pageId>" is tried first. The
            // "pagecache.model" layout is used only when the newer key yields an empty string.
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(cacheStr)){
                // 老缓存
                regionKey = String.format("%s.pagecache.model.%s.%s",CacheKeyUtil.getAcctId(), formKey,pId);
                cacheStr = sessionlessCache.get(regionKey);
            }
            Map<String,String> allVal = new HashMap<>(16);
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(cacheStr)){
                // The cached string is deserialized with its entity state and its references are
                // loaded. After that, each property of the form's entity type becomes one grid
                // row.
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
                DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                option.setIncludeDataEntityState(true);
                DynamicObject object = (DynamicObject)DataEntitySerializer.deSerializerFromString(cacheStr,dataEntityType,option);
                BusinessDataReader.loadRefence(new DynamicObject[]{object}, dataEntityType);
                dataEntityType.getProperties().forEach(prop ->{
                    if (prop instanceof EntryProp){
                        // Entry rows are read from their own list key built in the newer layout,
                        // even when the main object came from the older key. The shown value
                        // combines the entry's item properties with the row strings as a JSON
                        // array.
                        String entryCacheKey = String.format("%s.%s.%s.%s",CacheKeyUtil.getAcctId(),formKey,prop.getName(),pId);
                        String[] strRows = sessionlessCache.getList(entryCacheKey);
                        IDataEntityType itemType = ((EntryProp)prop).getItemType();
                        allVal.put(prop.getName(),String.format("keyIndex:%s,rowDatas:%s",itemType.getProperties().toString(),SerializationUtils.toJsonString(strRows)));
                    }else{
                        Object val = prop.getValueFast(object);
                        // Null property values are stored as an empty string, so they still appear
                        // as a row.
                        if (val == null){
                            allVal.put(prop.getName(),"");
                        }else{
                            allVal.put(prop.getName(),val.toString());
                        }
                    }
                });
            }

            // This runs even when nothing was found, so an empty map clears the grid.
            fillEntry(allVal);
        }
    }


    /**
     * Rebuilds the grid from the map, one row per entry, in the map's iteration order. A value
     * longer than 100 characters is split: for a 150-character value, the first 100 characters go
     * to cachevalue and all 150 go to cachevalue_tag. A null map leaves the grid cleared and does
     * not refresh the view.
     */
    private void fillEntry(Map<String, String> cacheAll) {
        getModel().deleteEntryData("entryentity");
        if (cacheAll != null) {
            DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");
            cacheAll.forEach((cacheKey, cacheVal) -> {
                DynamicObject dynamicObject = entryRows.addNew();
                dynamicObject.set("cachekey", cacheKey);

                if (cacheVal.length() > 100) {
                    dynamicObject.set("cachevalue", cacheVal.substring(0, 100));
                    dynamicObject.set("cachevalue_tag", cacheVal);
                } else {
                    dynamicObject.set("cachevalue", cacheVal);
                }
            });
            // The new rows are written back to the model's entry cache and then pushed to the
            // client; otherwise they would not be displayed.
            getModel().updateEntryCache(entryRows);
            getView().updateView("entryentity");

        }
    }

    /**
     * Single clicks need no handling; only the double-click below acts.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();

        // Only double-clicks on the value column start a download, using the clicked row rather
        // than the focused one.
        if ("cachevalue".equals(fieldKey)) {
            downTextFile(cellClickEvent.getRow());
        }
    }
}
