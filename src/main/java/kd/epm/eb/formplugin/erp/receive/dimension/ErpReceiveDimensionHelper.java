/*
 * Backs an entry grid page that maps ERP-side dimensions arriving in a receive batch to dimensions
 * of the receiving model. afterBindData loads the batch's dimension receive records through
 * queryMappings, fills one grid row per record and locks rows that are already received. User
 * actions then change rows only in the page model: the operate hyperlink marks a row as new,
 * clicking the receive number opens a dimension selector whose close callback writes the chosen
 * dimension, and clearing the number resets the row. storeData turns the grid rows back into
 * receive data objects, saves them, and re-maps member receive records for each source dimension
 * whose target changed. State shared between calls lives in the plugin's scheme context, including
 * a per-entity id map that queryMappings replaces and getStoreData refills, and in an "isChanged"
 * page-cache flag.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.init.ErpDimensionMemberInitServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;

/**
 * 基础维度接收映射
 */
public class ErpReceiveDimensionHelper {
    //被接收维度标识
    private static final String COL_disid = "disid";
    //被接收维度名称
    private static final String COL_disname = "disname";
    //被接收维度编码
    private static final String COL_disnumber = "disnumber";
    //接收维度名称
    private static final String COL_receivename = "receivename";
    //接收维度编码
    private static final String COL_receivenumber = "receivenumber";
    //接收维度标识
    private static final String COL_receiveid = "receiveid";
    //操作
    private static final String COL_operate = "operate";
    //状态
    private static final String COL_tips = "tips";
    //更新人
    private static final String COL_modifyer = "modifyer";
    //更新时间
    private static final String COL_modifytime = "modifytime";
    //创建人
    private static final String COL_creator = "creator";
    //创建时间
    private static final String COL_createtime = "createtime";
    //分录
    private static final String ENTRY_entryentity = "entryentity";

    /**
     * 页面初始化数据
     *
     * @param erpReceiveDimensionPlugin cont
     */
    public static void afterBindData(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        // When the scheme context is not in edit mode the whole entry grid is disabled, but the
        // data below still loads.
        if (!erpReceiveDimensionPlugin.getSchemeContext().isEdit()) {
            erpReceiveDimensionPlugin.getView().setEnable(Boolean.FALSE, ENTRY_entryentity);
        }
        // queryMappings also replaces and re-caches the scheme context's dimension id map, so it
        // must run before the grid is rebuilt.
        DynamicObjectCollection mappings = queryMappings(erpReceiveDimensionPlugin);
        erpReceiveDimensionPlugin.getModel().beginInit();
        erpReceiveDimensionPlugin.getModel().deleteEntryData(ENTRY_entryentity);
        // Rows are cleared and refilled between beginInit and endInit. The empty branch also ends
        // init, refreshes, locks and clears the change flag before returning, so both paths leave
        // the page in the same state.
        if (mappings == null || mappings.isEmpty()) {
            erpReceiveDimensionPlugin.getModel().endInit();
            erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity);
            setLock(erpReceiveDimensionPlugin);
            setChanged(erpReceiveDimensionPlugin, false);
            return;
        }
        // Rows are created in one batch and then filled by index, so grid row i always holds
        // element i of mappings.
        erpReceiveDimensionPlugin.getModel().batchCreateNewEntryRow(ENTRY_entryentity, mappings.size());
        // Receive dimension names and numbers come from the cached epm_dimension records of the
        // receive model. They are keyed by id so that each record's mappingrelation can be looked
        // up.
        QFBuilder builder = new QFBuilder("model", "=", getReceiveModelId(erpReceiveDimensionPlugin));
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache("epm_dimension",
                "id,number,name", builder.toArray());
        Map<Long, DynamicObject> dimMap = new HashMap<>(dimensions.size());
        dimensions.values().forEach(f -> dimMap.put(f.getLong("id"), f));
        String addnew = ResManager.loadKDString("新增", "ErpReceiveDimensionHelper_1", "epm-eb-formplugin");
        for (int i = 0; i < mappings.size(); i++) {
            DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, i);
            DynamicObject mapping = mappings.get(i);
            entry.set("id", mapping.get("id"));
            entry.set(COL_disid, mapping.get("originbizid"));
            entry.set(COL_disname, mapping.get("origindataname"));
            entry.set(COL_disnumber, mapping.get("origindatanumber"));
            // A mapped id that is not a dimension of the receive model leaves the three receive
            // columns empty.
            DynamicObject dimObj = dimMap.get(mapping.getLong("mappingrelation"));
            if (dimObj != null) {
                entry.set(COL_receivename, dimObj.getLocaleString("name"));
                entry.set(COL_receivenumber, dimObj.getString("number"));
                entry.set(COL_receiveid, mapping.getLong("mappingrelation"));
            }
            // An empty or unknown tips value is treated as NEEDNEW, which puts the "新增" hyperlink
            // text into the operate column. MARKEDNEW rows instead show the source name together
            // with the stored target number.
            ReceiveTypeEnum type = ReceiveTypeEnum.getByValue(mapping.getString(COL_tips));
            if (type == null) {
                type = ReceiveTypeEnum.NEEDNEW;
            }
            if (ReceiveTypeEnum.NEEDNEW == type) {
                entry.set(COL_operate, addnew);
            } else if (ReceiveTypeEnum.MARKEDNEW == type) {
                entry.set(COL_receivename, mapping.get("origindataname"));
                entry.set(COL_receivenumber, mapping.get("targetbiznumber"));
            }
            // The normalized status is written back, so a record with an unrecognized tips value
            // is later saved as NEEDNEW.
            entry.set(COL_tips, type.getValue());
            entry.set(COL_modifyer, mapping.get("modifier"));
            entry.set(COL_modifytime, mapping.get("modifytime"));
        }
        erpReceiveDimensionPlugin.getModel().endInit();
        erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity);
        setLock(erpReceiveDimensionPlugin);
        setChanged(erpReceiveDimensionPlugin, false);
    }

    /**
     * 加锁：接收维度和关联状态字段加锁
     */
    public static void setLock(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        // Applies the grey style and row lock to the status, receive name and receive number
        // columns of received rows in this page's grid.
        setLock(getEntryGrid(erpReceiveDimensionPlugin), COL_tips, COL_receivename, COL_receivenumber, COL_tips);
    }

    /**
     * 状态为已接收的行：指定列置灰并锁定该行
     */
    public static void setLock(EntryGrid entryGrid, String tipsCol, String... cols) {
        // Nothing is styled or locked when the grid, the status column or the column list is
        // missing.
        if (entryGrid == null || StringUtils.isEmpty(tipsCol) || cols == null || cols.length == 0) {
            return;
        }
        List<CellStyle> styles = new ArrayList<>(16);
        List<Integer> lockRows = new ArrayList<>(16);
        // The first pass collects the indexes of rows whose status equals RECEIVED. If there are
        // none, the grid is left untouched.
        for (int i = 0; i < entryGrid.getEntryData().getDataEntitys().length; i++) {
            DynamicObject entry = entryGrid.getEntryData().getDataEntitys()[i];
            if (ReceiveTypeEnum.RECEIVED.getValue().equals(entry.get(tipsCol))) {
                lockRows.add(i);
            }
        }
        if (lockRows.isEmpty()) {
            return;
        }
        // Each locked row gets one grey foreground style per listed column. For example, two
        // received rows and three columns yield six styles.
        for (Integer row : lockRows) {
            for (String col : cols) {
                CellStyle style = new CellStyle();
                style.setFieldKey(col);
                style.setForeColor("#999999");
                style.setRow(row);
                styles.add(style);
            }
        }
        entryGrid.setCellStyle(styles);
        // setRowLock takes a primitive int array, so the Integer list is copied into one.
        int[] rows = new int[lockRows.size()];
        for (int i = 0; i < lockRows.size(); i++) {
            rows[i] = lockRows.get(i);
        }
        entryGrid.setRowLock(true, rows);
    }

    /**
     * 查询映射关系：过滤掉已映射到非自定义维度的记录
     */
    public static DynamicObjectCollection queryMappings(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        ReceiveSchemeContext schemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        // A fresh map replaces whatever the context held for the dimension entity. It maps source
        // business id to target id for every record that has a target, including records that are
        // filtered out below.
        Map<Long, Long> idmap = new HashMap<>(16);
        schemeContext.getMappings().put(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), idmap);
        // The records are read for the current batch and tenant from the scheme notice bean,
        // limited to the dimension receive entity.
        DynamicObjectCollection collections = EbReceiveDataService.getInstance().queryDynamicObjectCollection(
                schemeContext.getMcSchemeNoticeBean().getBatchId(),
                schemeContext.getMcSchemeNoticeBean().getTenantinfo(),
                BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                "id,modifier,modifytime,tips,origindatanumber,origindataname,entitynumber,originbizid,originseq," +
                        "mappingrelation,targetbiznumber");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        IModelCacheHelper receiveHelper = ModelCacheContext.getOrCreate(getReceiveModelId(erpReceiveDimensionPlugin));
        receiveHelper.getDimensionMap();
        for (DynamicObject obj : collections) {
            String dimNumber = obj.getString("origindatanumber");
            String tips = obj.getString(COL_tips);
            Long obizid = obj.getLong("originbizid");
            Long targetbizid = obj.getLong("mappingrelation");
            // A record is dropped when its target is a receive-model dimension that is not
            // user-defined. Records without a target, or whose target is not found in the model
            // cache, are kept.
            if (IDUtils.isNotNull(targetbizid)) {
                idmap.put(obizid, targetbizid);
                Dimension dimension = receiveHelper.getDimension(targetbizid);
                if (dimension != null && !BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    continue;
                }
            }
            collection.add(obj);
        }
        // The context is cached again so that later requests see the rebuilt id map.
        erpReceiveDimensionPlugin.cacheSchemeContext(schemeContext);
        return collection;
    }

    // 接收模型
    public static Long getReceiveModelId(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        // Both model ids are read from the notice bean of the plugin's scheme context.
        return erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarModelId();
    }

    // 接收业务模型
    public static Long getReceiveBizModelId(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        return erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarBizModelId();
    }

    /**
     * 注册监听
     */
    public static void registerListener(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        // Grid hyperlinks are routed to hyperLinkClick through the plugin, and clicks on the
        // receive number and barshowview controls are routed to click.
        EntryGrid entryGrid = getEntryGrid(erpReceiveDimensionPlugin);
        entryGrid.addHyperClickListener(erpReceiveDimensionPlugin);
        erpReceiveDimensionPlugin.addClickListeners(COL_receivenumber);
        erpReceiveDimensionPlugin.addClickListeners("barshowview");
    }

    public static EntryGrid getEntryGrid(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        return erpReceiveDimensionPlugin.getView().getControl(ENTRY_entryentity);
    }

    /**
     * 超链接事件处理
     */
    public static void hyperLinkClick(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin,
                                      HyperLinkClickEvent hyperLinkClickEvent) {
        if (hyperLinkClickEvent == null) {
            return;
        }
        // Only the operate column's hyperlink has an action; hyperlinks in other fields are
        // ignored.
        if (hyperLinkClickEvent.getFieldName().equals(COL_operate)) {
            addnew(erpReceiveDimensionPlugin, hyperLinkClickEvent);
        }
    }

    // 标记新增
    private static void addnew(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin,
                               HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // A negative row index from the event is ignored.
        if (rowIndex < 0) {
            return;
        }
        IModelCacheHelper receiveHelper = ModelCacheContext.getOrCreate(getReceiveModelId(erpReceiveDimensionPlugin));
        receiveHelper.getDimensionNums();
        DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
        // Marking a row as new copies the source name and number into the receive columns and
        // clears the operate hyperlink text. The receive id is left as it was.
        entry.set(COL_tips, ReceiveTypeEnum.MARKEDNEW.getValue());
        entry.set(COL_receivename, entry.get(COL_disname));
        entry.set(COL_receivenumber, entry.getString(COL_disnumber));
        entry.set(COL_operate, null);
        setModify(entry);
        erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity, rowIndex);
        setLock(erpReceiveDimensionPlugin);
        // The notification shows the name and number just copied into the row.
        erpReceiveDimensionPlugin.getView().showSuccessNotification(
                ResManager.loadResFormat("已标记新增维度“%1(%2)”。", "ErpReceiveDimensionHelper_2",
                        "epm-eb-formplugin", entry.get(COL_receivename), entry.get(COL_receivenumber)));
    }

    // 修改人修改时间
    private static void setModify(DynamicObject entry) {
        // Stamps the row with the current time and with the current user, loaded as a bos_user
        // object with id, number and name.
        entry.set(COL_modifytime, new Date());
        entry.set(COL_modifyer, BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),
                "bos_user", "id,number,name"));
    }

    /**
     * 属性变更事件
     *
     * @param erpReceiveDimensionPlugin cont
     * @param e                         arg
     */
    public static void propertyChanged(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, PropertyChangedArgs e) {
        // Events without a property or change set are ignored.
        if (erpReceiveDimensionPlugin == null || e == null || e.getProperty() == null || e.getChangeSet() == null
                || e.getChangeSet().length == 0) {
            return;
        }
        String prop = e.getProperty().getName();
        // Only changes to the receive number are handled, and only the row of the first change set
        // entry is used.
        if (COL_receivenumber.equals(prop)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
            // The modifier and time are updated on every change of the number, not only when it is
            // cleared.
            setModify(entry);
            // Clearing the number resets the row to "needs new", whether it was marked new or
            // mapped to a receive dimension, and clears the id and name.
            if (newValue == null || StringUtils.isEmpty((String) newValue)) {
                // 未关联接收维度时恢复为待新增状态
                entry.set(COL_operate, ResManager.loadKDString("新增",
                        "ErpReceiveDimensionHelper_1", "epm-eb-formplugin"));
                entry.set(COL_tips, ReceiveTypeEnum.NEEDNEW.getValue());
                entry.set(COL_receiveid, 0L);
                entry.set(COL_receivename, null);
                erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity, rowIndex);
                // Re-locking reapplies the grey style and lock to received rows after the row
                // refresh.
                setLock(erpReceiveDimensionPlugin);
            }
        }
    }

    /**
     * 点击事件
     */
    public static void click(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, EventObject evt) {
        if (erpReceiveDimensionPlugin == null || evt == null) {
            return;
        }
        // The event source is cast to Control, and its key selects the action.
        String key = ((Control) evt.getSource()).getKey();
        if (COL_receivenumber.equals(key)) {
            openF7(erpReceiveDimensionPlugin, evt);
        } else if ("barshowview".equals(key)) {
            showReceiveView(erpReceiveDimensionPlugin, evt);
        }
    }

    // 显示接收视图
    private static void showReceiveView(ErpReceiveDimensionPlugin plugin, EventObject evt) {
        if (plugin == null || evt == null) {
            return;
        }
        // validate rejects only a null plugin, so the view opens whenever a plugin is present.
        if (!validate(plugin, null)) {
            return;
        }
        String formId = "eb_receive_view";
        String pageId = plugin.getView().getPageId() + formId;
        FormShowParameter parameter = new FormShowParameter();
        // The modal eb_receive_view form gets a page id from InteractivePageUtil, plus the scheme
        // id and the whole scheme context serialized to Base64.
        parameter.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), formId, true));
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("schemeId", plugin.getSchemeContext().getMcSchemeNoticeBean().getSchemeId());
        parameter.setCustomParam("schemeContext", SerializationUtils.serializeToBase64(plugin.getSchemeContext()));
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the eb_seldimension selector, limited to user-defined dimensions of the receive model
     * whose numbers no row already uses.
     */
    private static void openF7(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, EventObject evt) {
        if (erpReceiveDimensionPlugin == null || evt == null) {
            return;
        }
        Long modelId = getReceiveModelId(erpReceiveDimensionPlugin);
        // Every non-empty receive number in the grid is excluded, including numbers copied from
        // the source when a row was marked new.
        List<String> selectedNumbers = new ArrayList<>(16);
        for (int i = 0; i < erpReceiveDimensionPlugin.getModel().getEntryRowCount(ENTRY_entryentity); i++) {
            DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, i);
            if (StringUtils.isNotEmpty(entry.getString(COL_receivenumber))) {
                selectedNumbers.add(entry.getString(COL_receivenumber));
            }
        }
        Set<String> canSelect = new HashSet<>(16);
        List<Dimension> dimensionList = ModelCacheContext.getOrCreate(modelId).getDimensionList();
        if (dimensionList != null) {
            dimensionList.forEach(f -> {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(f)) {
                    canSelect.add(f.getNumber());
                }
            });
        }
        // Example: if the model has user-defined dimensions A and B and one row already holds A,
        // only B stays selectable.
        canSelect.removeAll(selectedNumbers);
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", modelId));
        if (!canSelect.isEmpty()) {
            qFilters.add(new QFilter("number", "in", canSelect));
        } else {
            // When nothing is selectable, the filter is narrowed to id 0 rather than being left
            // with only the model filter.
            qFilters.add(new QFilter("id", "=", 0L));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_seldimension");
        // When the selector closes, the callback arrives with action id SELECT_DIM, which
        // closedCallBack handles. The filters travel Base64-serialized under the "Qflters"
        // parameter key.
        CloseCallBack closeCallBack = new CloseCallBack(erpReceiveDimensionPlugin, "SELECT_DIM");
        showParameter.setCustomParam("size", 1);
        showParameter.setCustomParam("Qflters", SerializationUtils.serializeToBase64(qFilters));
        showParameter.setCustomParam("model", String.valueOf(modelId));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("维度选择",
                "BgmControldinemsionPlugin_5", "epm-eb-formplugin"));
        erpReceiveDimensionPlugin.getView().showForm(showParameter);
    }

    /**
     * 保存维度映射关系并更新成员映射
     *
     * @param erpReceiveDimensionPlugin cont
     * @param iContext                  ibgmcontext
     */
    public static ReceiveSchemeContext storeData(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, IContext iContext) {
        ReceiveSchemeContext receiveSchemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        // The old mapping is read from all dimension records of the batch before saving, so the
        // comparison below sees the targets as they were before this save.
        Map<Long, Long> oldMapping = buildMapping(EbReceiveDataService.getInstance().queryAllDynamicObjectCollection(
                receiveSchemeContext.getMcSchemeNoticeBean().getBatchId(),
                receiveSchemeContext.getTenant(),
                BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                "originbizid,mappingrelation"));
        // getStoreData builds the objects from the grid rows and also writes their targets into
        // the context's id map.
        List<DynamicObject> dynamicObjects = getStoreData(erpReceiveDimensionPlugin, iContext);
        //将检测状态修改为已设置映射
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows still in CHECK status are saved as SETEDMAPPING; other statuses are saved
            // unchanged.
            if (ReceiveTypeEnum.CHECK.getValue().equals(dynamicObject.get(COL_tips))) {
                dynamicObject.set(COL_tips, ReceiveTypeEnum.SETEDMAPPING.getValue());
            }
        }
        // Each object carries the id of an existing receive record, so the update writes onto that
        // record.
        SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
        Map<Long, Long> newMapping = buildMapping(dynamicObjects.toArray(new DynamicObject[0]));
        //更新成员映射
        updateMemberMapping(receiveSchemeContext, oldMapping, newMapping);
        // After a save the page's change flag is cleared.
        setChanged(erpReceiveDimensionPlugin, false);
        return receiveSchemeContext;
    }

    /**
     * 成员映射处理
     */
    public static void updateMemberMapping(ReceiveSchemeContext schemeContext,
                                           Map<Long, Long> oldMapping, Map<Long, Long> newMapping) {
        // The list is reused and cleared at the start of each source dimension.
        List<Object[]> updateMappings = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                schemeContext.getMcSchemeNoticeBean().getTarModelId());
        for (Map.Entry<Long, Long> entry : newMapping.entrySet()) {
            updateMappings.clear();
            // Source dimensions whose target is unchanged are skipped, so only re-mapped
            // dimensions touch member data. Example: with old {10→100} and new {10→100, 11→200},
            // dimension 10 is skipped.
            if (IDUtils.equals(entry.getValue(), oldMapping.get(entry.getKey()))) {
                continue;
            }
            //查询新接收维度下已存在成员映射
            Map<String, Tuple<Long, String, Long>> memberMap = ErpDimensionMemberInitServiceImpl.queryMemberMap(modelCacheHelper, entry.getValue());
            // When the new target has no member map, updateMappingsNoMemberMap handles the member
            // records and no SQL query runs for that dimension.
            if (memberMap == null || memberMap.isEmpty()) {
                ErpDimensionMemberInitServiceImpl.updateMappingsNoMemberMap(schemeContext.getMcSchemeNoticeBean().getBatchId(),
                        schemeContext.getTenant(),
                        entry.getKey(),
                        memberMap,
                        entry.getValue());
                continue;
            }
            //按原维度查询成员接收数据，并按新接收维度下的成员重新映射
            SqlBuilder builder = new SqlBuilder();
            // Member-view receive records of this batch whose source dimension is the map key are
            // read straight from t_eb_receive_data. Each row is then re-mapped against the new
            // target's member map, and the updates collect in updateMappings.
            builder.append("select fid,ftips,forigindatanumber,foriginviewid from t_eb_receive_data ");
            builder.append(" where fbatchid = ?", schemeContext.getMcSchemeNoticeBean().getBatchId());
            builder.append(" and fentitynumber = ?", BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
            builder.append(" and forigindimensionnid = ?", entry.getKey()); // 原维度id
            try (DataSet ds = queryDataSet("queryOldMemberMappingIds", BgBaseConstant.epm, builder)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // The new target dimension is looked up in the model cache for each row to
                    // pass its number.
                    ErpDimensionMemberInitServiceImpl.processMapping(
                            row,
                            memberMap,
                            updateMappings,
                            entry.getValue(),
                            modelCacheHelper.getDimension(entry.getValue()).getNumber(),
                            0L);
                }
            }
            // The collected updates are applied once per dimension, after try-with-resources has
            // closed the data set.
            ErpDimensionMemberInitServiceImpl.updateMappingsHasMemberMap(updateMappings);
        }
    }

    // 查询数据集
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
        // All SQL reads in this class go through this single wrapper around DB.queryDataSet.
        return DB.queryDataSet(algoKey, dbRoute, sb);
    }

    // 原业务id -> 映射关系id
    public static Map<Long, Long> buildMapping(DynamicObject[] dynamicObjects) {
        // A null array gives an empty map. When a source id repeats, the last record's target
        // wins.
        Map<Long, Long> mapping = new HashMap<>(16);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                mapping.put(dynamicObject.getLong("originbizid"), dynamicObject.getLong("mappingrelation"));
            }
        }
        return mapping;
    }

    // 是否有改变
    private static boolean isChanged(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        // The flag is either present or absent, and any non-empty cached value counts as changed.
        return StringUtils.isNotEmpty(erpReceiveDimensionPlugin.getPageCache().get("isChanged"));
    }

    // 设置是否有改变
    private static void setChanged(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, boolean isChanged) {
        if (isChanged) {
            erpReceiveDimensionPlugin.getPageCache().put("isChanged", "true");
        } else {
            erpReceiveDimensionPlugin.getPageCache().remove("isChanged");
        }
    }

    /**
     * 根据分录构建待保存的接收数据
     */
    public static List<DynamicObject> getStoreData(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, IContext iContext) {
        ReceiveSchemeContext schemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        List<DynamicObject> storeData = new ArrayList<>(16);
        // queryMappings runs again here, which replaces the context's id map before it is refilled
        // below.
        DynamicObjectCollection mappings = queryMappings(erpReceiveDimensionPlugin);
        Map<Long, DynamicObject> mappingsMap = new HashMap<>(16);
        mappings.forEach(f -> {
            DynamicObject object = mappingsMap.put(f.getLong("id"), f);
        });
        DynamicObjectCollection entryEntity = erpReceiveDimensionPlugin.getModel().getEntryEntity(ENTRY_entryentity);
        Long receiveModelId = getReceiveModelId(erpReceiveDimensionPlugin);
        Long receiveBizModelId = getReceiveBizModelId(erpReceiveDimensionPlugin);
        for (DynamicObject entry : entryEntity) {
            // Each grid row becomes a new eb_receive_data object. The mapping relation -1 is set
            // as a default before endInit. MARKEDNEW rows keep -1 and store the receive number in
            // targetbiznumber, while every other status stores the row's receive id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_receive_data");
            dynamicObject.set("mappingrelation", -1L);
            dynamicObject.endInit();
            storeData.add(dynamicObject);
            dynamicObject.set("id", entry.get("id"));
            dynamicObject.set("originbizid", entry.get(COL_disid));
            dynamicObject.set(COL_tips, entry.get(COL_tips));
            String tips = entry.getString(COL_tips);
            if (ReceiveTypeEnum.MARKEDNEW.getValue().equals(tips)) {
                dynamicObject.set("targetbiznumber", entry.get(COL_receivenumber));
            } else {
                dynamicObject.set("mappingrelation", entry.get(COL_receiveid));
            }
            dynamicObject.set("modifier", entry.get(COL_modifyer));
            dynamicObject.set(COL_modifytime, entry.get(COL_modifytime));
        }
        // The context's id map, created by queryMappings, gets each saved row's source id and
        // target. For example, a marked-new row with source 10 adds 10→-1.
        Map<Long, Long> mapping = (Map) schemeContext.getMappings().get(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
        for (DynamicObject obj : storeData) {
            mapping.put(obj.getLong("originbizid"), obj.getLong("mappingrelation"));
        }
        return storeData;
    }

    public static void closedCallBack(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin,
                                      ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent == null || erpReceiveDimensionPlugin == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // Only the SELECT_DIM action from the dimension selector is handled.
        if ("SELECT_DIM".equals(actionId)) {
            selectDim(erpReceiveDimensionPlugin, closedCallBackEvent);
        }
    }

    private static void selectDim(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent == null || erpReceiveDimensionPlugin == null) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        // The return data must be a non-empty list, and only its first element is used as the
        // chosen dimension id.
        if (!(returnData instanceof List)) {
            return;
        }
        List list = (List) returnData;
        if (list.isEmpty()) {
            return;
        }
        Long id = IDUtils.toLong(list.get(0));
        if (IDUtils.isNull(id)) {
            return;
        }
        // The target row comes from the grid selection; with no selection it is row 0.
        int row = getEntryFocusRow(erpReceiveDimensionPlugin);
        if (row < 0) {
            return;
        }
        DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, row);
        Long receiveid = entry.getLong(COL_receiveid);
        // Choosing the dimension the row already holds changes nothing. Otherwise the row gets the
        // name and number from the cached epm_dimension, status SETEDMAPPING, a cleared operate
        // link, a new modifier and time, and the change flag is set.
        if (!IDUtils.equals(receiveid, id)) {
            entry.set(COL_receiveid, id);
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(id, "epm_dimension", "id,number,name");
            entry.set(COL_receivename, dimension.get("name"));
            entry.set(COL_receivenumber, dimension.get("number"));
            entry.set(COL_tips, ReceiveTypeEnum.SETEDMAPPING.getValue());
            entry.set(COL_operate, null);
            setModify(entry);
            setChanged(erpReceiveDimensionPlugin, true);
            erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity, row);
            setLock(erpReceiveDimensionPlugin);
        }
    }

    /**
     * Returns the first selected row index, or 0 when no row is selected.
     */
    private static int getEntryFocusRow(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin) {
        EntryGrid entry = getEntryGrid(erpReceiveDimensionPlugin);
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            return 0;
        }
        return rows[0];
    }

    /**
     * Returns false only for a null plugin; the context argument is not examined.
     */
    public static boolean validate(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, IContext iContext) {
        if (erpReceiveDimensionPlugin == null) {
            return false;
        }
        return true;
    }

    /**
     * 确认后将检测状态改为已设置映射，并执行父页面的下一步操作
     *
     * @param erpReceiveDimensionPlugin cont
     * @param evt                       evt
     */
    public static void confirmCallBack(ErpReceiveDimensionPlugin erpReceiveDimensionPlugin, MessageBoxClosedEvent evt) {
        // The method proceeds only on a Yes answer and only when a parent view exists.
        if (erpReceiveDimensionPlugin == null || evt == null || evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        IFormView parent = erpReceiveDimensionPlugin.getView().getParentView();
        if (parent == null) {
            return;
        }
        // CHECK rows become SETEDMAPPING in the page model, stamped with the current user id and
        // time. Nothing is saved here.
        for (DynamicObject entry : erpReceiveDimensionPlugin.getModel().getEntryEntity(ENTRY_entryentity)) {
            String tips = entry.getString(COL_tips);
            if (ReceiveTypeEnum.CHECK.getValue().equals(tips)) {
                entry.set(COL_tips, ReceiveTypeEnum.SETEDMAPPING.getValue());
                entry.set(COL_modifyer, RequestContext.get().getCurrUserId());
                entry.set(COL_modifytime, new Date());
            }
        }
        erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity);
        setLock(erpReceiveDimensionPlugin);
        // The parent's confirmnext operation runs first, then sendFormAction sends the parent
        // view's pending actions along with this request.
        parent.invokeOperation("confirmnext");
        erpReceiveDimensionPlugin.getView().sendFormAction(parent);
    }
}
