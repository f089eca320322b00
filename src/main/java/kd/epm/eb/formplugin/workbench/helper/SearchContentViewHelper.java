/*
 * Refills a search-result entry on a form from a list of field maps. Report pages get one flat row
 * per map. Template pages get a tree rebuilt from the model's template catalogs, the matched maps
 * and the matched templates' own records. The tree is built depth-first from the catalog numbered
 * root, then written row by row, with expand or collapse set for each row and the first row
 * selected.
 */
package kd.epm.eb.formplugin.workbench.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class SearchContentViewHelper {
    private static final Log log = LogFactory.getLog(SearchContentViewHelper.class);

    public static void updateEntryEntity(List<Map<String, Object>> pairs, IFormView formView,long modelId,String entityName){
        // Existing rows are always deleted, so empty input leaves the entry empty; the view is
        // refreshed only when the input is non-empty.
        formView.getModel().deleteEntryData(entityName);
        if(CollectionUtils.isNotEmpty(pairs)){

            if("report".equals(formView.getFormShowParameter().getCustomParam("pageType"))){
                // Row i receives each key of map i as a field name, with that key's value.
                formView.getModel().batchCreateNewEntryRow(entityName, pairs.size());
                for(int i=0;i<pairs.size();i++){
                    for (Map.Entry<String, Object> entry : pairs.get(i).entrySet()) {
                        formView.getModel().setValue(entry.getKey(),entry.getValue(),i);
                    }
                }
            }else if("template".equals(formView.getFormShowParameter().getCustomParam("pageType"))){
                // The tree builder always writes to treeentryentity, whatever entityName names.
                buildTreeEntryEntity(formView,modelId, pairs);
            }
            formView.updateView(entityName);
        }
    }


    /**
     * Each map is read for id, pid and type: pid groups maps under their parent, and type
     * "template" marks the ids whose template records are loaded.
     */
    public static void buildTreeEntryEntity(IFormView view,long modelId,List<Map<String,Object>> maps){
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(maps)){
            Map<Long,List<Long>> parentCataLogMap=new HashMap<>(16);
            Map<Long,DynamicObject> dyoMap=new HashMap<>(16);
            DynamicObjectCollection catalogDyos = getCatalogDyos(modelId);
            // dyoMap resolves an id to its catalog or template record; a catalog id missing from
            // it is never written as its own row.
            catalogDyos.forEach(d->dyoMap.put(d.getLong("id"),d));
            Map<Long,List<Map<String,Object>>> cataLogToTemMap=new HashMap<>(16);
            List<Long> templateNodeIds=new ArrayList<>();
            maps.forEach(m->{
                Long pid = IDUtils.toLong(m.get("pid"));
                Long templateId = IDUtils.toLong(m.get("id"));
                cataLogToTemMap.computeIfAbsent(pid,k->new ArrayList<>(16)).add(m);
                parentCataLogMap.computeIfAbsent(pid,k->new ArrayList<>(16)).add(templateId);
                if("template".equals(m.get("type"))){
                    templateNodeIds.add(templateId);
                }
            });

            DynamicObjectCollection templateDynamicCollection = QueryServiceHelper.query("eb_templateentity","id,name,templatecatalog.id",new QFilter("id","in",templateNodeIds).toArray());
            templateDynamicCollection.forEach(d->{
                Long id = d.getLong("id");
                dyoMap.put(id,d);
            });

            // The catalog numbered root anchors the tree; without it nothing is written.
            Optional<DynamicObject> first = catalogDyos.stream().filter(k -> "root".equals(k.getString("number"))).findFirst();
            if(!first.isPresent()){
                return ;
            }
            //目录树的第一层
            Long templateCataLogId=first.get().getLong("id");
            //处理有报表但没被授权目录，层级提到前端展示
            List<Long> orDefault = parentCataLogMap.getOrDefault(templateCataLogId, new ArrayList<>());;
            // Lifts to root level every parent that is not itself a child in any list. Example:
            // with root 1, matches under pids 1 and 5, and 5 never listed as a child, 5 is
            // appended to root's children so that its templates still show.
            for (Long key:parentCataLogMap.keySet()){
                if(!key.equals(templateCataLogId)){
                    if(parentCataLogMap.values().stream().noneMatch(v->v.contains(key))){
                        orDefault.add(key);
                    }
                }
            }
            parentCataLogMap.put(templateCataLogId,orDefault);

            DynamicObject object = dyoMap.get(templateCataLogId);
            if(object==null){
               return ;
            }
            DynamicObjectCollection result=new DynamicObjectCollection();
            EntryType entityType = (EntryType)view.getModel().getDataEntityType().getAllEntities().get("treeentryentity");
            // The root row comes first and is built without beginInit and endInit, unlike the
            // later catalog rows.
            result.add(createRowDyo(entityType,object,false));
            List<Long> ids = parentCataLogMap.get(templateCataLogId);
            Set<Long> idSet=new HashSet<>(16);
            if(org.apache.commons.collections.CollectionUtils.isNotEmpty(ids)){
                ids.forEach(id->{
                    // idSet records each catalog written by the walk so that it is written only
                    // once.
                    fillTemplateCatalogTreeEntryEntity(result,entityType,parentCataLogMap,dyoMap,cataLogToTemMap,idSet,id);
                });
            }
            // Maps whose parent is root and that the walk did not write as catalogs, such as
            // templates directly under root, are appended last.
            List<Map<String,Object>> list = cataLogToTemMap.get(templateCataLogId);
            if(org.apache.commons.collections.CollectionUtils.isNotEmpty(list)){
                for (Map<String, Object> l:list){
                    Long id = IDUtils.toLong(l.get("id"));
                    if(idSet.contains(id)){
                        continue;
                    }
                    addSingleRowDynamicObject(result,entityType,l);
                    idSet.add(id);
                }
            }
            TreeEntryGrid treeEntry=(TreeEntryGrid)view.getControl("treeentryentity");
            List<Integer> re=new ArrayList<>(16);
            List<Integer> ri=new ArrayList<>(16);
            for(int i=0;i<result.size();i++){
                DynamicObject dynamicObject = result.get(i);
                String type = dynamicObject.getString("type");
                Long id = dynamicObject.getLong("id");
                view.getModel().createNewEntryRow("treeentryentity",i,dynamicObject);
                // Rows expanded are the first row, every non-catalog row, and any catalog that is
                // the pid of some matched catalog map; other catalogs are collapsed.
                if(i==0 || (!"templatecatalog".equals(type) || maps.stream().anyMatch(m-> "templatecatalog".equals(String.valueOf(m.get("type"))) && id.equals(IDUtils.toLong(m.get("pid")))))){
                    ri.add(i);
                }else{
                    re.add(i);
                }
            }
            treeEntry.expand(ri.stream().mapToInt(Integer::intValue).toArray());
            treeEntry.collapse(re.stream().mapToInt(Integer::intValue).toArray());
            treeEntry.selectRows(0);
        }

    }

    /**
     * Writes catalog id and what lies beneath it, and returns true only when it wrote that
     * catalog's own row. It returns false for an id already written or missing from dyoMap, and
     * for a catalog with neither matched maps nor child ids. The caller then writes the map
     * itself, which is how matched templates and leaf catalogs become rows.
     */
    private static boolean fillTemplateCatalogTreeEntryEntity(DynamicObjectCollection result,EntryType entityType,Map<Long,List<Long>> parentCataLogMap,Map<Long,DynamicObject> dyoMap,Map<Long,List<Map<String,Object>>> cataLogToTemMap,Set<Long> idSet,long id){

            if(idSet.contains(id) || dyoMap.get(id) == null){
                return false;
            }
            // A catalog with no matched maps of its own is written only if some child id is listed
            // under it, and then each child is walked.
            List<Map<String, Object>> list = cataLogToTemMap.get(id);
            if(org.apache.commons.collections.CollectionUtils.isEmpty(list)){
                List<Long> cataLogs = parentCataLogMap.get(id);
                if(org.apache.commons.collections.CollectionUtils.isEmpty(cataLogs)){
                    return false;
                }else{
                    idSet.add(id);
                    addSingleRowDynamicObject(result,entityType,dyoMap.get(id));
                    boolean flag=true;
                    for (Long cataLog:cataLogs){
                        if(fillTemplateCatalogTreeEntryEntity(result,entityType,parentCataLogMap,dyoMap,cataLogToTemMap,idSet,cataLog)){
                            flag=false;
                        }
                    }
                }
            }else{
                idSet.add(id);
                addSingleRowDynamicObject(result,entityType,dyoMap.get(id));
                // Each matched map is first tried as a catalog; on false, the map itself becomes a
                // row.
                list.forEach(l->{
                    if(!fillTemplateCatalogTreeEntryEntity(result,entityType,parentCataLogMap,dyoMap,cataLogToTemMap,idSet,IDUtils.toLong(l.get("id")))){
                        addSingleRowDynamicObject(result,entityType,l);
                    }
                });
            }
        return true;
    }

    /**
     * Maps are copied field by field through the whitelist, skipping nulls; DynamicObjects are
     * converted by createRowDyo; any other object adds nothing.
     */
    private static void addSingleRowDynamicObject(DynamicObjectCollection result,EntryType entityType,Object object) {
        if(object instanceof Map) {
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.beginInit();
            Map<String,Object> map=(Map<String, Object>) object;
            getProperties().forEach(col -> {
                Object val = map.get(col);
                if (val != null) {
                    rowObj.set(col, val);
                }
            });
            // Only template rows get a view label.
            if ("template".equals(map.get("type"))) {
                rowObj.set("view", ResManager.loadKDString("查看", "", "", new Object[0]));
            }
            rowObj.endInit();
            result.add(rowObj);
        }else if(object instanceof DynamicObject){
            result.add(createRowDyo(entityType,(DynamicObject) object,true));
        }
    }

    private static Set<String> getProperties() {
        return Sets.newHashSet(new String[]{
                "id"
                , "pid"
                , "template"
                , "tabkey"
                , "version"
                , "type"
                , "tid"
                , "reportstatus"
        });
    }

    /**
     * Results are ordered by sequence and kept in ThreadCache under a key built from the model id,
     * so later calls with the same key reuse the first query.
     */
    public static DynamicObjectCollection getCatalogDyos(long modelId) {
        return (DynamicObjectCollection) ThreadCache.get("getCatalogDyos_" + modelId, () -> {
            return QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent,isleaf,level", new QFilter("model", "=", modelId).toArray(), "sequence");
        });
    }
    /**
     * Template records take pid from their catalog and type "template"; anything else is treated
     * as a catalog, with pid taken from parent. Both id and tid hold the record id, and the
     * template field holds its name.
     */
    private static DynamicObject createRowDyo(EntryType entityType,DynamicObject cataLogDyo,boolean updateView) {
        DynamicObject rowObj = new DynamicObject(entityType);
        // With updateView false, beginInit and endInit are skipped; the root row is built this
        // way.
        if (updateView) {
            rowObj.beginInit();
        }
        if ("eb_templateentity".equals(cataLogDyo.getDataEntityType().getName())) {
            rowObj.set("pid", cataLogDyo.getLong("templatecatalog.id"));
            rowObj.set("type", "template");
        } else {
            rowObj.set("type", "templatecatalog");
            rowObj.set("pid", cataLogDyo.getLong("parent"));
        }
        rowObj.set("id", cataLogDyo.getLong("id"));
        rowObj.set("tid", cataLogDyo.getLong("id"));
        rowObj.set("template", cataLogDyo.getString("name"));
        if (updateView) {
            rowObj.endInit();
        }
        return rowObj;
    }
}
