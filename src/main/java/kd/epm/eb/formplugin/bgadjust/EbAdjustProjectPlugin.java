/*
 * Backs a two-grid form for named adjustment schemes: the left grid lists scheme names and the
 * right grid shows the dimension-member combinations of the selected scheme. On creation, stored
 * rows are loaded from bgm_adjustproject_coll or eb_adjustproject_coll, depending on the isBgm
 * show parameter, and grouped by their adjust name into a map. That map is kept Base64-serialized
 * in the page cache under dataEntity, beside leftKey, the current scheme name. Later handlers
 * rebuild the map through getDataEntity, edit it and write it back, while the flags entityInfo,
 * searchKey, cellClick, property and right_change in the same cache gate clicks and block
 * re-entry. Saving replaces all stored rows of the model in one new transaction, and confirming
 * also checks view membership and write permission before handing the chosen rows to the parent
 * view under the key import.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 调整方案表单插件：
 * <p>
 * eb_adjustproject_coll / bgm_adjustproject_coll 保存已收藏的维度组合方案
 */
public class EbAdjustProjectPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener, TreeNodeClickListener, RowClickEventListener {
    /**
     * Written to only by deleteData, which logs the delete filter before rethrowing a failed
     * delete as a KDBizException.
     */
    public static final Log log = LogFactory.getLog(EbAdjustProjectPlugin.class);

    /**
     * Button that steps to the previous left-grid scheme whose name contains the cached searchKey;
     * handled by upAndDownMove.
     */
    private static final String BTN_LSERACHBEF = "btn_lserachbef";
    /**
     * Button that steps to the next left-grid scheme whose name contains the cached searchKey;
     * handled by upAndDownMove.
     */
    private static final String BTN_LSEARCHAFT = "btn_lsearchaft";
    /**
     * Page-cache key holding the serialized custom dimension info. buildCustomDimInfo writes it,
     * and getCurrentDimNum reads it on later requests to map an adjcustomdimN control key to its
     * dimension number.
     */
    private static final String customDimsInfoCache = "customDimsInfoCache";
    /**
     * ----------------------左侧-------------------------
     */
    private static final String ENTITY = "entity";

    /**
     * ----------------------右侧-------------------------
     */
    private static final String ENTRYENTITY = "entryentity";
    // 调整项目增加行
    private static final String BNT_ADDROW = "bnt_addrow";
    // 调整项目删除行
    private static final String BNT_DELROW = "bnt_delrow";
    // 调整项目保存
    private static final String BNT_SAVE = "bnt_save";
    // 调整项目导出
    private static final String BNT_EXPORT = "bnt_export";
    // 页面确认返回
    private static final String BNT_CONFORM = "bnt_conform";
    /**
     * Search box whose Enter handler, registered in regeistSerachop, selects the first left-grid
     * scheme whose name contains the typed text.
     */
    private static final String BNT_SEARCHAP = "bnt_searchap";
    // 查询字段
    private static final String selectFiled = "id,adjentity,adjaccount,adjcustomdim1,adjcustomdim2,adjcustomdim3,adjcustomdim4,adjcustomdim5,adjcustomdim6,adjcustomdim7,adjcustomdim8,adjcustomdim9,adjcustomdim10,adjcustomdim11,adjcustomdim12,adjcustomdim13,adjcustomdim14,adjcustomdim15,adjcustomdim16,adjcustomdim17,adjcustomdim18,adjcustomdim19,adjcustomdim20,adjcustomdim21,adjcustomdim22,adjcustomdim23,adjcustomdim24,adjcustomdim25,adjcustomdim26,adjcustomdim27,adjcustomdim28,adjcustomdim29,adjcustomdim30,adjcustomdim31,adjcustomdim32,adjcustomdim33,adjcustomdim34,adjcustomdim35,adjcustomdim36,adjcustomdim37,adjcustomdim38,adjcustomdim39,adjcustomdim40,adjcustomdim41,adjcustomdim42,adjcustomdim43,adjcustomdim44,adjcustomdim45,adjcustomdim46,adjcustomdim47,adjcustomdim48,adjcustomdim49,adjcustomdim50,model,adjust";

    //数据字段
    private static final String property = "adjentity,adjaccount,adjcustomdim1,adjcustomdim2,adjcustomdim3,adjcustomdim4,adjcustomdim5,adjcustomdim6,adjcustomdim7,adjcustomdim8,adjcustomdim9,adjcustomdim10,adjcustomdim11,adjcustomdim12,adjcustomdim13,adjcustomdim14,adjcustomdim15,adjcustomdim16,adjcustomdim17,adjcustomdim18,adjcustomdim19,adjcustomdim20,adjcustomdim21,adjcustomdim22,adjcustomdim23,adjcustomdim24,adjcustomdim25,adjcustomdim26,adjcustomdim27,adjcustomdim28,adjcustomdim29,adjcustomdim30,adjcustomdim31,adjcustomdim32,adjcustomdim33,adjcustomdim34,adjcustomdim35,adjcustomdim36,adjcustomdim37,adjcustomdim38,adjcustomdim39,adjcustomdim40,adjcustomdim41,adjcustomdim42,adjcustomdim43,adjcustomdim44,adjcustomdim45,adjcustomdim46,adjcustomdim47,adjcustomdim48,adjcustomdim49,adjcustomdim50,adjmetric,adjinternalcompany";
    /**
     * Filled from the Base64 custom show parameter by getAdjcustomdim and buildCustomDimInfo. Its
     * value count N is used as the number of custom dimension columns, and the loops over it read
     * adjcustomdim1 through adjcustomdimN in that order.
     */
    private DynamicInfoCollection customdimInfo = null;
    /**
     * True only when the isBgm show parameter is TRUE ("bgm mode"). It switches storage to
     * bgm_adjustproject_coll, adds a bizmodel filter to loads and deletes, and brings the
     * adjmetric and adjinternalcompany columns into loading, saving and duplicate checks.
     */
    private boolean isBgmOrBg = false;

    /**
     * Business model id from the bizmodelId show parameter; it keeps its initial 0 unless
     * initParams has run in bgm mode. Handlers that read it or isBgmOrBg call initParams first.
     */
    private long bizmodelId = 0;

    /**
     * Runs only when the model show parameter converts to a non-zero id. The custom dimension
     * columns are configured and cached before initializeData fills the grids, so later F7
     * handlers can find the cached dimension info.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModelId() != 0) {
            initParams();
            getAdjcustomdim();
            buildCustomDimInfo();
            initializeData();
        }
    }

    /**
     * Reads the mode from the show parameters each time it is called, so it can be called again at
     * the start of each handler. When isBgm is absent or false, both fields keep their current
     * values.
     */
    public void initParams() {
        Boolean isBgmTemp = (Boolean) this.getView().getFormShowParameter().getCustomParam("isBgm");
        if (isBgmTemp != null && isBgmTemp == true) {
            this.isBgmOrBg = true;
            this.bizmodelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodelId");
        }
    }

    /**
     * Loads the stored schemes and, when the caller passes agjustList, adds it as one more scheme.
     * The empty-list tip and early return leave dataEntity and entityInfo unset, so click and
     * search handlers stay inactive afterwards.
     */
    public void initializeData() {
        Map<String, DynamicObjectCollection> dataEntity = getUserSelectLow();
        // In ag mode (opinionState true) an empty stored list is not reported here and the method
        // carries on, so a caller-supplied list can still be shown.
        if (dataEntity.size() == 0 && !opinionState()) {
            if (this.isBgmOrBg && !ModelUtil.isBGModel(this.getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前业务模型暂无已收藏的方案。", "EbAdjustProjectPlugin_new_03", "epm-eb-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系暂无已收藏的方案。", "EbAdjustProjectPlugin_new_04", "epm-eb-formplugin"));
            }
            return;
        }
        // agjustList is a Base64-serialized DynamicObjectCollection of combination rows from the
        // opening view. When stored schemes are empty and ag mode is off, the method has already
        // returned and this list is not shown.
        String agjustList = (String) this.getView().getFormShowParameter().getCustomParam("agjustList");
        if (StringUtils.isNotEmpty(agjustList)) {
            DynamicObjectCollection agjustLists = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(agjustList);
            // With the internal-company column hidden in bgm mode, internal-company values on
            // incoming rows are cleared so they are neither shown nor saved.
            if (!isShowIC() && this.isBgmOrBg && null != agjustLists) {
                for (DynamicObject entry : agjustLists) {
                    if (null != entry.get("adjinternalcompany")) {
                        entry.set("adjinternalcompany", null);
                    }
                }
            }
            // The incoming rows become a scheme named by the empty string. conformRowEntitry
            // refuses to finish while such a nameless scheme exists, so the user must rename it
            // through leftKeyChange first.
            dataEntity.put("", agjustLists);
        }
        // Everything else reads the scheme map from this cache entry, so it must be written before
        // initLeftEntity and buildEntitryRow run.
        this.getPageCache().put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
        initLeftEntity();
        buildEntitryRow(dataEntity);
    }

    /**
     * 缓存当前选中的左侧 leftKey（最后一行）
     */
    private void setCacheLeftKey() {
        // Precondition: the left grid has at least one row. With an empty grid, size minus one is
        // -1 and get fails, which is why initLeftEntity calls this only for a non-empty map.
        DynamicObjectCollection entity = getModel().getEntryEntity("entity");
        // The last left row becomes the current scheme, so after any rebuild the scheme added last
        // in map iteration order is shown.
        String textfield = entity.get(entity.size() - 1).getString("textfield");
        getPageCache().put("leftKey", textfield);
        setEntryLock(textfield);
    }

    /**
     * 只解锁对应行，其余行置灰并加锁
     *
     * @param textfield
     */
    private void setEntryLock(String textfield) {
        // Builds an array of every row index except the matching one; for 4 rows with the match at
        // row 2 it becomes [0, 1, 3] and indexOne becomes [2]. The array has room for exactly n
        // minus 1 entries, so textfield must match exactly one row. leftKeyChange keeps names
        // unique for this reason.
        DynamicObjectCollection entity = getModel().getEntryEntity("entity");
        EntryGrid control = (EntryGrid) getControl("entity");
        int[] index;
        // A single row gets a one-slot array that is never used for locking, because the lock call
        // below needs more than one row.
        if (entity.size() == 1) {
            index = new int[1];
        } else {
            index = new int[entity.size() - 1];
        }

        int[] indexOne = new int[1];
        int count = 0;
        for (int i = 0; i < entity.size(); i++) {
            if (!entity.get(i).getString("textfield").equals(textfield)) {
                index[count] = i;
                // The greying call receives the array as filled so far, once per non-matching row.
                control.setRowBackcolor("#f2f2f2", index);
                count++;
            } else {
                indexOne[0] = i;
                // The matching row is unlocked individually so it stays editable while all others
                // are locked.
                control.setRowLock(false, indexOne);
            }
        }
        if (entity.size() > 1) {
            control.setRowLock(true, index);
        }
        getView().updateView("entity");
    }

    /**
     * Clears the left grid and recreates one row per map key, with the key as textfield, in the
     * map's iteration order. Filling happens between beginInit and endInit so that writing
     * textfield does not reach propertyChanged and leftKeyChange as a user rename.
     */
    public void initLeftEntity() {
        IDataModel dataModel = getModel();
        dataModel.deleteEntryData(ENTITY);
        Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
        // An empty map in ag mode skips the tip and just refreshes the empty grid.
        if (dataEntity.size() == 0) {
            if (!opinionState()) {
                if (this.isBgmOrBg && !ModelUtil.isBGModel(this.getModelId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前业务模型暂无已收藏的方案。", "EbAdjustProjectPlugin_new_03", "epm-eb-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系暂无已收藏的方案。", "EbAdjustProjectPlugin_new_04", "epm-eb-formplugin"));
                }
                return;
            }
        } else {
            dataModel.beginInit();
            for (Map.Entry<String, DynamicObjectCollection> entry : dataEntity.entrySet()) {
                int row = dataModel.createNewEntryRow(ENTITY);
                dataModel.setValue("textfield", entry.getKey(), row);
            }
            dataModel.endInit();
        }
        getView().updateView(ENTITY);
        // Runs only when the grid has at least one scheme row.
        if (dataEntity.size() > 0) {
            // Also stores leftKey and locks every other row, which determines which scheme
            // buildEntitryRow loads next.
            setCacheLeftKey();
        }
    }

    /**
     * True when the show parameter ag is "1". In that mode empty lists are not reported, and
     * confirming only saves the schemes without returning rows to the parent.
     */
    public boolean opinionState() {
        if ("1".equals(getView().getFormShowParameter().getCustomParam("ag"))) {
            return true;
        }
        return false;
    }

    /**
     * 参数是否显示内部公司维度
     *
     * @return
     */
    @Override
    public boolean isShowIC() {
        // Controls whether the internal-company column is shown even when no row holds a real
        // internal-company member.
        return "1".equals(getView().getFormShowParameter().getCustomParam("isShowIC"));
    }

    /**
     * -----------------------------渲染左侧数据-----------------------------------
     */

    public Map<String, DynamicObjectCollection> getUserSelectLow() {
        // Loads every stored row of this model (and, in bgm mode, of this business model) and
        // groups rows by their adjust value. With rows adjusted A, B, A it returns {A: [row1,
        // row3], B: [row2]}. The groups are visited in HashSet order, so the LinkedHashMap keeps
        // that order, not load order.
        QFilter qfs = new QFilter("model", "=", getModelId());
        // Called here as well because this public method can run before afterCreateNewData has set
        // the mode fields.
        initParams();
        if (this.isBgmOrBg) {
            qfs.and(new QFilter("bizmodel", "=", this.bizmodelId));
        }
        // Bgm storage also loads adjmetric and adjinternalcompany; the other entity loads only the
        // fields in selectFiled.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(this.isBgmOrBg ? "bgm_adjustproject_coll" : "eb_adjustproject_coll",
                this.isBgmOrBg ? "id,adjentity,adjaccount,adjcustomdim1,adjcustomdim2,adjcustomdim3,adjcustomdim4,adjcustomdim5,adjcustomdim6,adjcustomdim7,adjcustomdim8,adjcustomdim9,adjcustomdim10,adjcustomdim11,adjcustomdim12,adjcustomdim13,adjcustomdim14,adjcustomdim15,adjcustomdim16,adjcustomdim17,adjcustomdim18,adjcustomdim19,adjcustomdim20,adjcustomdim21,adjcustomdim22,adjcustomdim23,adjcustomdim24,adjcustomdim25,adjcustomdim26,adjcustomdim27,adjcustomdim28,adjcustomdim29,adjcustomdim30,adjcustomdim31,adjcustomdim32,adjcustomdim33,adjcustomdim34,adjcustomdim35,adjcustomdim36,adjcustomdim37,adjcustomdim38,adjcustomdim39,adjcustomdim40,adjcustomdim41,adjcustomdim42,adjcustomdim43,adjcustomdim44,adjcustomdim45,adjcustomdim46,adjcustomdim47,adjcustomdim48,adjcustomdim49,adjcustomdim50,model,adjust,adjmetric,adjinternalcompany" : selectFiled,
                qfs.toArray());
        DynamicObjectCollection dynamicObjec = new DynamicObjectCollection();
        dynamicObjec.addAll(Arrays.asList(dynamicObjects));
        Map<String, DynamicObjectCollection> dataEntity = new LinkedHashMap<>();
        if (dynamicObjec.size() > 0) {
            // The distinct scheme names; each name then takes one pass over all rows to collect
            // its members.
            Set<String> dynamicSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dynamicObjec) {
                String adjust = dynamicObject.getString("adjust");
                dynamicSet.add(adjust);
            }
            for (String next : dynamicSet) {
                DynamicObjectCollection dynamicObjecs = new DynamicObjectCollection();
                for (DynamicObject dynamicObject : dynamicObjec) {
                    if (next.equals(dynamicObject.getString("adjust"))) {
                        dynamicObjecs.add(dynamicObject);
                    }
                }
                dataEntity.put(next, dynamicObjecs);
            }
        }
        return dataEntity;
    }

    /**
     * 构建分录信息
     *
     * @param dataEntity
     */
    public void buildEntitryRow(Map<String, DynamicObjectCollection> dataEntity) {
        // Clears the right grid and fills it with the rows cached for leftKey. When that key is in
        // the map, entityInfo is set to "1", which enables click() and searchEntry. A leftKey that
        // is missing from a non-empty map leaves the right grid empty without a tip.
        IPageCache pageCache = getPageCache();
        String leftKey = pageCache.get("leftKey");
        getModel().deleteEntryData(ENTRYENTITY);
        if (dataEntity.size() > 0) {
            DynamicObjectCollection dynamicObjects;
            dynamicObjects = dataEntity.get(leftKey);
            if (dynamicObjects != null) {
                // Filling inside beginInit/endInit keeps rightEntryChange from treating each
                // loaded value as a user edit.
                getModel().beginInit();
                setEntryValue(dynamicObjects);
                getModel().endInit();
                pageCache.put("entityInfo", "1");
            }
        } else {
            if (this.isBgmOrBg && !ModelUtil.isBGModel(this.getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前业务模型暂无已收藏的方案。", "EbAdjustProjectPlugin_new_03", "epm-eb-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系暂无已收藏的方案。", "EbAdjustProjectPlugin_new_04", "epm-eb-formplugin"));
            }
        }
        getView().updateView(ENTRYENTITY);
    }

    /**
     * 渲染右侧数据
     *
     * @param dynamicObjects
     */
    private void setEntryValue(DynamicObjectCollection dynamicObjects) {
        // Copies each cached row into a new right-grid row. In bgm mode it also tracks whether any
        // row holds a real internal-company member. The internal-company column is shown when
        // isShowIC is true, or when some row's member is neither null nor the member numbered
        // ICNone in this model.
        int infos = getAdjcustomdim();
        boolean isShowIC = isShowIC();
        boolean hasIC = false;
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.and("number", "=", "ICNone");
        // The member numbered ICNone stands for "no internal company", so rows holding it do not
        // force the column visible.
        Long icNoneID = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id", qfBuilder.toArray()).getLong("id");
        for (DynamicObject dynamicObject : dynamicObjects) {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("adjentity", dynamicObject.get("adjentity"), row);
            getModel().setValue("adjaccount", dynamicObject.get("adjaccount"), row);
            if (this.isBgmOrBg) {
                getModel().setValue("adjmetric", dynamicObject.get("adjmetric"), row);
                getModel().setValue("adjinternalcompany", dynamicObject.get("adjinternalcompany"), row);
                Long icId = dynamicObject.getLong("adjinternalcompany.id");
                // Once hasIC is true it stays true; later rows only copy values.
                if (!isShowIC && !hasIC && IDUtils.isNotNull(icId) && !IDUtils.equals(icNoneID, icId)) {
                    hasIC = true;
                }
            }
            setAdjcustomdin(dynamicObject, row, infos);
        }
        getView().setVisible(isShowIC || hasIC, "adjinternalcompany");
    }

    /**
     * Copies adjcustomdim1 through adjcustomdimN from the source row to the same grid row; with
     * infos 3 that is adjcustomdim1, adjcustomdim2 and adjcustomdim3, and with infos 0 nothing is
     * copied.
     */
    private void setAdjcustomdin(DynamicObject dynamicObject, int rowEntity, int infos) {
        // 设置自定义维度
        if (infos > 0) {
            for (int j = 1; j <= infos; j++) {
                getModel().setValue("adjcustomdim".concat(j + ""), dynamicObject.get("adjcustomdim".concat(j + "")), rowEntity);
            }
        }
    }


    /**
     * Hides all fifty custom columns, then shows and renames only those listed in the custom
     * parameter, using each info's controlkey and name. Existing right-grid rows with an empty
     * cell in such a column get the info's defMemberId. The info is then cached for
     * getCurrentDimNum on later requests.
     */
    public void buildCustomDimInfo() {
        IFormView formView = this.getView();

        formView.setVisible(Boolean.FALSE, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4",
                "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20",
                "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
                "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30",
                "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40",
                "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45",
                "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50");
        String custom = (String) this.getView().getFormShowParameter().getCustomParam("custom");
        if (StringUtils.isNotEmpty(custom)) {
            customdimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(custom);
        }
        if (!customdimInfo.isEmpty()) {
            IDataModel dataModel = getModel();
            // Counts rows present at this point; afterCreateNewData calls this before
            // initializeData, so rows filled later do not receive defaults here.
            int rowCounts = getModel().getEntryRowCount("entryentity");
            EntryGrid grid = (EntryGrid) getControl("entryentity");

            for (DynamicInfoCollection.InfoObject info : customdimInfo.getValues()) {
                String controlkey = (String) info.getValueByPropName("controlkey");

                for (int i = 0; i < rowCounts; i++) {
                    if (dataModel.getValue(controlkey, i) == null) {
                        dataModel.setValue(controlkey, info.getValueByPropName("defMemberId"), i);
                    }
                }

                String name = (String) info.getValueByPropName("name");
                // The header text comes from the dimension info's name, so one generic column
                // serves any custom dimension.
                grid.setColumnProperty(controlkey, "header", new LocaleString(name));
                formView.setVisible(Boolean.TRUE, controlkey);
            }

            formView.updateView("entryentity");
        }
        // Written on every call so the cache always matches the current custom parameter.
        getPageCache().put(customDimsInfoCache, SerializationUtils.serializeToBase64(customdimInfo));
    }

    /**
     * Re-reads the custom parameter on each call and returns its number of entries, N. Callers
     * loop over adjcustomdim1 to adjcustomdimN with it.
     */
    public int getAdjcustomdim() {
        String custom = (String) getView().getFormShowParameter().getCustomParam("custom");
        if (StringUtils.isNotEmpty(custom)) {
            customdimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(custom);
        }
        return customdimInfo.getValues().size();
    }


    /**
     * -----------------------------注册监听事件-----------------------------------
     */


    @Override
    public void registerListener(EventObject e) {
        // Buttons, F7 filters for the fifty custom columns plus adjaccount, adjentity, adjmetric
        // and adjinternalcompany, and cell and row clicks on both grids are all bound here.
        // Listeners are attached per request, so this must run before any of their handlers.
        super.registerListener(e);
        this.addClickListeners(BNT_ADDROW, BNT_DELROW, BNT_SAVE, BNT_EXPORT, BNT_CONFORM, BTN_LSERACHBEF, BTN_LSEARCHAFT);
        EntryGrid entry = this.getControl(ENTRYENTITY);
        EntryGrid entity = this.getControl(ENTITY);
        this.addF7SelectListeners("adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20",
                "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
                "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30",
                "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40",
                "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45",
                "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50",
                "adjaccount", "adjentity", "adjmetric", "adjinternalcompany");
        entry.addCellClickListener(this);
        entity.addCellClickListener(this);
        entry.addRowClickListener(this);
        entity.addRowClickListener(this);
        regeistSerachop();
    }

    /**
     * The anonymous listener captures this request's view, page cache and left grid. Blank text
     * clears searchKey, after which the up and down buttons ask for a name again.
     */
    private void regeistSerachop() {
        IFormView view = this.getView();
        IPageCache pageCache = getPageCache();
        EntryGrid entryGrid = this.getControl("entity");
        Search serach = getControl(BNT_SEARCHAP);
        serach.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (null == event.getText() || "".equals(event.getText())) {
                    pageCache.remove("searchKey");
                    getView().showTipNotification(ResManager.loadKDString("请输入方案名称后按回车键", "EbAdjustProjectPlugin_5", "epm-eb-formplugin"));
                    return;
                } else {
                    searchEntry(event, entryGrid, pageCache, view);
                }
            }
        });

    }

    /**
     * Acts only after a scheme has been loaded (entityInfo "1"). It selects the first left row
     * whose name contains the text, using case-sensitive substring matching, and stores the text
     * as searchKey. When nothing matches, searchKey is removed and a no-data tip is shown.
     */
    private void searchEntry(SearchEnterEvent event, EntryGrid entryGrid, IPageCache pageCache, IFormView view) {
        int ll = 0;
        String entityInfo = getPageCache().get("entityInfo");
        if ("1".equals(entityInfo)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                String textfield = entryEntity.get(i).getString("textfield");
                if (textfield.contains(event.getText())) {
                    pageCache.put("searchKey", event.getText());
                    updateEntity(entryGrid, pageCache, i, textfield);
                    // ll counts matches and can only become 1, because the loop stops at the first
                    // hit.
                    ll++;
                    break;
                }
            }
        }
        if (ll == 0) {
            pageCache.remove("searchKey");
            view.showTipNotification(ResManager.loadKDString("暂无相关数据", "EbAdjustProjectPlugin_6", "epm-eb-formplugin"));
        }
    }

    /**
     * Selects row i, makes textfield the current scheme, locks every other left row and reloads
     * the right grid, in that order, because buildEntitryRow reads leftKey from the cache.
     */
    private void updateEntity(EntryGrid entryGrid, IPageCache pageCache, int i, String textfield) {
        initParams();
        entryGrid.selectRows(i);
        pageCache.put("leftKey", textfield);
        this.setEntryLock(textfield);
        entityClickRow();
    }


    /**
     * 检查右侧维度组合是否至少有一行不全为空
     *
     * @param collections
     * @return
     */
    private boolean checkEntry(DynamicObjectCollection collections) {
        // Returns true as soon as one row has an organisation or account member, a metric member
        // in bgm mode, or any of adjcustomdim1 to adjcustomdimN. An empty collection or one with
        // only blank rows returns false.
        int infos = this.getAdjcustomdim();
        for (DynamicObject collection : collections) {
            if (collection.get("adjentity") == null && collection.get("adjaccount") == null) {
                if (this.isBgmOrBg) {
                    collection.get("adjmetric");
                    if (collection.get("adjmetric") != null) {
                        return true;
                    }
                }
                if (infos > 0) {
                    for (int j = 1; j <= infos; j++) {
                        if (collection.get("adjcustomdim".concat(j + "")) != null) {
                            return true;
                        }
                    }
                }
            } else {
                // A row with either organisation or account set already counts as non-empty,
                // without looking at the other columns.
                return true;
            }
        }
        return false;
    }


    /**
     * Rebuilds the right grid from the cached scheme named by leftKey.
     */
    private void entityClickRow() {
        buildEntitryRow(getDataEntity());
        getView().updateView(ENTRYENTITY);
    }


    /**
     * 批量注册维度的f7监听
     *
     * @param f7Keys
     */
    private void addF7SelectListeners(String... f7Keys) {
        // Keys without a matching control on the form are skipped, so the fixed list of fifty
        // custom keys can be longer than the columns the form actually has.
        BasedataEdit f7 = null;
        for (String f7Key : f7Keys) {
            f7 = this.getControl(f7Key);
            if (null != f7) {
                f7.addBeforeF7SelectListener(this);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String entityInfo = getPageCache().get("entityInfo");
        initParams();
        if ("1".equals(entityInfo)) {
            switch (key) {
                case BNT_ADDROW:
                    addRowEntitry();
                    break;
                case BNT_DELROW:
                    remoRowEntitry();
                    break;
                case BNT_SAVE:
                    saveRowEntitry();
                    break;
                case BNT_EXPORT:
                    exportEntitry();
                    break;
                case BNT_CONFORM:
                    conformRowEntitry();
                    break;
                case BTN_LSERACHBEF:
                case BTN_LSEARCHAFT:
                    upAndDownMove(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理左侧上下移动。
     */
    private void upAndDownMove(String key) {
        // Lists, in grid order, the scheme names containing searchKey, finds leftKey among them
        // and moves one step. With rows A1, B, A2, A3, search A and current A2, the list is [A1,
        // A2, A3]: previous selects A1 (grid row 0) and next selects A3 (grid row 3). If leftKey
        // is not among the matches, nothing changes.
        if (null == getPageCache().get("searchKey")) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入名称后按回车键", "EbAdjustProjectPlugin_7", "epm-eb-formplugin"));
            return;
        }
        String searchKey = getPageCache().get("searchKey");
        String leftKey = getPageCache().get("leftKey");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY);
        List<String> contains = new LinkedList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getString("textfield").contains(searchKey)) {
                contains.add(dynamicObject.getString("textfield"));
            }
        }
        if (BTN_LSERACHBEF.equals(key)) {
            for (int i = 0; i < contains.size(); i++) {
                if (contains.get(i).equals(leftKey)) {
                    // At either end of the match list only a tip is shown and the selection stays.
                    if (i == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("选中的是第一行内容。", "EbAdjustProjectPlugin_8", "epm-eb-formplugin"));
                    } else {
                        EntryGrid entryGrid = this.getControl(ENTITY);
                        int row = i - 1;
                        for (int j = 0; j < entryEntity.size(); j++) {
                            // Matches are mapped back to their grid row by name, which relies on
                            // scheme names being unique.
                            if (contains.get(row).equals(entryEntity.get(j).getString("textfield"))) {
                                updateEntity(entryGrid, getPageCache(), j, contains.get(row));
                            }
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < contains.size(); i++) {
                if (contains.get(i).equals(leftKey)) {
                    if (i == contains.size() - 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("选中的是最后一行内容。", "EbAdjustProjectPlugin_9", "epm-eb-formplugin"));
                    } else {
                        EntryGrid entryGrid = this.getControl(ENTITY);
                        int row = i + 1;
                        for (int j = 0; j < entryEntity.size(); j++) {
                            if (contains.get(row).equals(entryEntity.get(j).getString("textfield"))) {
                                updateEntity(entryGrid, getPageCache(), j, contains.get(row));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the current scheme's rows into the map under the localized prompt text that asks for
     * a scheme name. An existing scheme with that name is replaced by Map.put. The cache and both
     * grids are then rebuilt. saveRowEntitry rejects that text as a scheme name, so the copy has
     * to be renamed before it can be saved from the save button.
     */
    private void exportEntitry() {
        initParams();
        IPageCache pageCache = getPageCache();
        Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
        String textfield = pageCache.get("leftKey");
        if (dataEntity.get(textfield) != null) {
            DynamicObjectCollection dynamicObjects = dataEntity.get(textfield);
            dataEntity.put(ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin"), dynamicObjects);
            pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
            initLeftEntity();
            buildEntitryRow(dataEntity);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            initParams();
            if ("deleteProject".equals(callBackId)) {
                deleteEntryEntity();
            }
        }
    }

    /**
     * Deletes the scheme in the first selected left row from both the cache and storage. The
     * storage delete happens at once, outside saveData's transaction. With schemes left, the grids
     * are rebuilt and the last left row becomes current; with none left, both grids are cleared
     * and entityInfo is removed, which disables the buttons.
     */
    private void deleteEntryEntity() {
        IPageCache pageCache = getPageCache();
        EntryGrid control = this.getControl(ENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTITY, selectRow);
        String textfield = entryRowEntity.getString("textfield");
        if (dataEntity.get(textfield) != null) {
            // leftKey is cleared first so that the rebuild below selects a new current scheme
            // through setCacheLeftKey.
            pageCache.remove("leftKey");
            dataEntity.remove(textfield);
            deleteData(textfield);
            pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
            if (dataEntity.size() > 0) {
                initLeftEntity();
                buildEntitryRow(dataEntity);
            } else {
                // 删除全部
                getModel().deleteEntryData(ENTITY);
                getModel().deleteEntryData(ENTRYENTITY);
                pageCache.remove("entityInfo");
            }
        }
    }

    /**
     * Deletes every stored row with this model and scheme name, limited to the business model in
     * bgm mode.
     */
    private void deleteData(String textfield) {
        // Removes every stored row with this model and scheme name, whichever userid it carries.
        // The entity is chosen by AdjustUtil.isBgm or AdjustUtil.isBG on the view, while the
        // bizmodel condition follows isBgmOrBg.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("adjust", "=", textfield);
        if (this.isBgmOrBg) {
            qFilter.and(new QFilter("bizmodel", "=", this.bizmodelId));
        }
        try {
            DeleteServiceHelper.delete(
                    ((AdjustUtil.isBgm(getView(), 0L) || AdjustUtil.isBG(getView(), 0L)) ? "bgm_adjustproject_coll" : "eb_adjustproject_coll"),
                    qFilter.toArray());
        } catch (Exception e) {
            log.error("eb_adjustproject_coll:delete" + qFilter.toString());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Closes at once when there are no schemes. Any nameless scheme aborts with an error. Outside
     * ag mode, the selected right rows, or all rows when none are selected, are checked for
     * internal-company use, saved, validated and returned to the parent under import; in ag mode
     * the schemes are only saved.
     */
    private void conformRowEntitry() {
        Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
        if (dataEntity.size() == 0) {
            this.getView().close();
            return;
        }
        for (Map.Entry<String, DynamicObjectCollection> entry : dataEntity.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey())) {
                throw new KDBizException(ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin"));
            }
        }

        if (!opinionState()) {
            DynamicObjectCollection entryEntity = new DynamicObjectCollection();
            EntryGrid entryentity = (EntryGrid) getControl(ENTRYENTITY);
            int[] selectRow = entryentity.getSelectRows();
            if (selectRow.length < 1) {
                entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            } else {
                for (int i = 0; i < selectRow.length; i++) {
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, selectRow[i]);
                    entryEntity.add(entryRowEntity);
                }
            }


            // With the internal-company column hidden in bgm mode, any row holding a member other
            // than ICNone stops the confirm with a message built from the caller's paramString,
            // before anything is saved.
            if (!isShowIC() && this.isBgmOrBg) {
                boolean hasIC = false;
                QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
                qfBuilder.and("number", "=", "ICNone");
                Long icNoneID = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id", qfBuilder.toArray()).getLong("id");
                for (DynamicObject entry : entryEntity) {
                    Long icID = entry.getLong("adjinternalcompany.id");
                    if (IDUtils.isNotNull(icID) && !IDUtils.equals(icID, icNoneID)) {
                        hasIC = true;
                        break;
                    }
                }

                if (hasIC) {
                    String paramString = (String) this.getView().getFormShowParameter().getCustomParam("paramString");
                    this.getView().showErrorNotification(BusinessTipUtils.adjustICEntry(paramString));
                    return;
                }
            }

            // 保存数据
            saveData();
            // 校验维度成员是否在当前视图中
            String viewErrorInfo = checkDimMemberView(entryEntity);
            if (StringUtils.isNotEmpty(viewErrorInfo)) {
                throw new KDBizException(viewErrorInfo);
            }
            // 校验维度权限
            String errorInfo = checkDimMemberPerm(entryEntity);
            if (StringUtils.isNotEmpty(errorInfo)) {
                throw new KDBizException(errorInfo);
            }
            // The parent receives the rows under the single key import.
            Map<String, DynamicObjectCollection> DynamicObjectMap = new HashMap<>(16);
            DynamicObjectMap.put("import", entryEntity);
            this.getView().returnDataToParent(DynamicObjectMap);
        } else {
            saveData();
        }
        this.getView().close();
    }

    /**
     * Replaces storage wholesale: it deletes every row of the model (and business model in bgm
     * mode) and saves fresh objects built from the cached map. Both steps run in one
     * TX.requiresNew transaction; any exception marks it for rollback and is rethrown as a
     * KDBizException with the same message. The save operation log entry uses leftKey as the
     * scheme name.
     */
    private void saveData() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if (this.isBgmOrBg) {
            qFilter.and(new QFilter("bizmodel", "=", this.bizmodelId));
        }
        try (TXHandle th = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete((this.isBgmOrBg ? "bgm_adjustproject_coll" : "eb_adjustproject_coll"), qFilter.toArray());
                List<DynamicObject> objectList = saveEntityData();
                SaveServiceHelper.save(objectList.toArray(new DynamicObject[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。", "EbAdjustProjectPlugin_19", "epm-eb-formplugin"));
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // Logging runs only after the transaction block completes without an exception.
        String keyName = getPageCache().get("leftKey");
        MultiLangEnumBridge opName = new MultiLangEnumBridge("方案保存", "EbAdjustProjectPlugin_28", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("调整/调剂方案%1$s已成功保存。", "EbAdjustProjectPlugin_29", "epm-eb-formplugin");
        writeLog(keyName, "save", opName, opDescription, new String[]{keyName});
    }

    /**
     * Rejects saving when the current scheme name is empty or equals the placeholder prompt text
     * used by exportEntitry, then saves all cached schemes, not only the current one.
     */
    private void saveRowEntitry() {
        initParams();
        String textfield = getPageCache().get("leftKey");
        if (ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin").equals(textfield) || StringUtils.isEmpty(textfield)) {
            throw new KDBizException(ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin"));
        }
        saveData();
    }

    /**
     * Turns each cached row into a new storage object tagged with the model, the scheme name as
     * adjust, and the current user id. In bgm mode it also sets bizmodel, adjmetric and
     * adjinternalcompany, and then copies adjcustomdim1 to adjcustomdimN. Rows whose columns are
     * all empty are saved too.
     */
    public List<DynamicObject> saveEntityData() {
        List<DynamicObject> addDynamic = new ArrayList<>(16);
        Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
        if (0 < dataEntity.size()) {
            for (Map.Entry<String, DynamicObjectCollection> entry : dataEntity.entrySet()) {
                for (DynamicObject dynamicObject : entry.getValue()) {
                    DynamicObject dob = BusinessDataServiceHelper.newDynamicObject(
                            (AdjustUtil.isBgm(getView(), 0L) || AdjustUtil.isBG(getView(), 0L)) ? "bgm_adjustproject_coll" : "eb_adjustproject_coll");
                    dob.set("adjentity", dynamicObject.get("adjentity"));
                    dob.set("adjaccount", dynamicObject.get("adjaccount"));
                    dob.set("model", this.getModelId());
                    dob.set("adjust", entry.getKey());
                    dob.set("userid", IDUtils.toLong(RequestContext.get().getUserId()));
                    if (this.isBgmOrBg) {
                        dob.set("bizmodel", this.bizmodelId);
                        dob.set("adjmetric", dynamicObject.get("adjmetric"));
                        dob.set("adjinternalcompany", dynamicObject.get("adjinternalcompany"));
                    }
                    int infos = getAdjcustomdim();
                    if (infos > 0) {
                        for (int j = 1; j <= infos; j++) {
                            dob.set("adjcustomdim".concat(j + ""), dynamicObject.get("adjcustomdim".concat(j + "")));
                        }
                    }
                    addDynamic.add(dob);
                }
            }
        }
        return addDynamic;
    }

    /**
     * Removes the selected right rows only when at least one row stays and at least one remaining
     * row has a dimension member. With 3 rows and selection [1], seq 2 is removed and seq 1 and 3
     * remain. Selecting all rows, or leaving one row, shows the at-least-one-row tip.
     */
    private void remoRowEntitry() {
        initParams();
        IDataModel model = getModel();
        IPageCache pageCache = getPageCache();
        EntryGrid entryentity = (EntryGrid) getControl(ENTRYENTITY);
        int[] selectRow = entryentity.getSelectRows();
        if (selectRow.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中需要删除的行。", "EbAdjustProjectPlugin_22", "epm-eb-formplugin"));
        } else {
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
            if (!(entryEntity.size() > 1 && selectRow.length < entryEntity.size())) {
                this.getView().showTipNotification(ResManager.loadKDString("至少有一行调整明细。", "EbAdjustProjectPlugin_23", "epm-eb-formplugin"));
            } else {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                DynamicObjectCollection retained = new DynamicObjectCollection();
                List<Integer> index = new ArrayList<>(selectRow.length);
                for (int i : selectRow) {
                    index.add(i);
                }
                for (DynamicObject dynamicObject : entryEntity) {
                    // seq is 1-based while grid selection indices are 0-based, hence the minus one
                    // when comparing.
                    int seq = dynamicObject.getInt("seq") - 1;
                    if (index.contains(seq)) {
                        collection.add(dynamicObject);
                    } else {
                        retained.add(dynamicObject);
                    }
                }
                // The retained rows must pass checkEntry, so a delete that would leave only blank
                // rows is refused.
                if (checkEntry(retained)) {
                    removeEnrty(model, pageCache, entryEntity, retained);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("至少有一行调整明细。", "EbAdjustProjectPlugin_23", "epm-eb-formplugin"));
                }
            }
        }

        getView().updateView(ENTRYENTITY);
    }

    /**
     * Rebuilds the right grid from the retained rows inside beginInit/endInit, then caches the
     * model's entry collection under leftKey. The caller must pass the retained rows as collection
     * and the entry collection obtained from the model as entryEntity.
     */
    private void removeEnrty(IDataModel model, IPageCache pageCache, DynamicObjectCollection entryEntity, DynamicObjectCollection collection) {
        model.deleteEntryData(ENTRYENTITY);
        getModel().beginInit();
        setEntryValue(collection);
        getModel().endInit();
        Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
        String leftKey = pageCache.get("leftKey");
        dataEntity.put(leftKey, entryEntity);
        pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
    }

    /**
     * Only left-grid rows switch schemes. The flag set by cellClick for the delete cross is
     * consumed here once, so that click does not also switch the scheme. Clicking the current
     * scheme again does nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        initParams();
        IPageCache pageCache = getPageCache();
        EntryGrid source = (EntryGrid) evt.getSource();
        if (ENTITY.equals(source.getEntryKey())) {
            if (pageCache.get("cellClick") != null) {
                pageCache.remove("cellClick");
                return;
            }
            DynamicObject entity = getModel().getEntryRowEntity(ENTITY, evt.getRow());
            String textfield = entity.getString("textfield");
            String leftKey = pageCache.get("leftKey");
            if (StringUtils.equals(textfield, leftKey)) {
                return;
            }
            pageCache.put("leftKey", textfield);
            // Changes leftKey before rebuilding, because buildEntitryRow loads the rows named by
            // it.
            buildEntitryRow(getDataEntity());
        }
    }

    /**
     * 获取当前组合
     *
     * @return
     */
    private Map<String, DynamicObjectCollection> getDataEntity() {
        // Returns a new deserialized copy on each call, or an empty HashMap when nothing is
        // cached. Changes to the result are lost unless the map is serialized back into
        // dataEntity, as every editing handler does.
        IPageCache pageCache = getPageCache();
        String data = pageCache.get("dataEntity");
        Map<String, DynamicObjectCollection> dataEntity = new HashMap<>(16);
        if (StringUtils.isNotEmpty(data)) {
            dataEntity = (Map<String, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(data);
        }
        return dataEntity;
    }


    /**
     * -------------------------监听-------------------------------------------
     */

    /**
     * 属性变化
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes left-grid renames to leftKeyChange and right-grid dimension edits to
        // rightEntryChange. The latter test is a substring check on the comma-separated property
        // list, so any name occurring inside that text matches.
        IPageCache pageCache = getPageCache();
        String name = e.getProperty().getName();
        String leftKey = pageCache.get("leftKey");
        initParams();
        Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
        if ("textfield".equals(name)) {
            leftKeyChange(e, pageCache, leftKey, dataEntity);
        } else if (property.contains(name)) {
            // 维度组合变化
            rightEntryChange(pageCache, name, leftKey, dataEntity);
        }
    }

    /**
     * Returns at once while right_change is "1", so the reset of a rejected value does not
     * recurse. Works only with exactly one right row selected. If that row is complete and the
     * grid then holds two equal combinations, the changed field is cleared with a tip; otherwise
     * the whole grid is cached under leftKey.
     */
    private void rightEntryChange(IPageCache pageCache, String name, String leftKey,
                                  Map<String, DynamicObjectCollection> dataEntity) {
        String propertyChange = pageCache.get("right_change");
        if ("1".equals(propertyChange)) {
            return;
        }
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 1) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
            DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
            // 是否填写满
            if (isEntryRowFill(entryRowEntity) && isStringBuffList(entity)) {
                pageCache.put("right_change", "1");
                this.getView().showTipNotification(ResManager.loadKDString("维度组合已存在。", "EbAdjustProjectPlugin_27", "epm-eb-formplugin"));
                // The field is cleared on the row object itself while the guard flag is set, then
                // the flag is removed.
                entryRowEntity.set(name, null);
                pageCache.put("right_change", null);
            } else {
                dataEntity.put(leftKey, entity);
                pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
            }
        }
    }

    /**
     * Handles a rename of the selected left row. Returns at once while property is "1", so writing
     * the old name back does not recurse. A name already in the map, or an empty name, is rejected
     * by restoring leftKey. Otherwise the rows move to the new key and leftKey follows, keeping
     * names unique for setEntryLock and upAndDownMove.
     */
    private void leftKeyChange(PropertyChangedArgs e, IPageCache pageCache, String leftKey,
                               Map<String, DynamicObjectCollection> dataEntity) {
        String propertyChange = pageCache.get("property");
        if ("1".equals(propertyChange)) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        //1.获取新方案名称
        String newValue = (String) changeSet[0].getNewValue();
        EntryGrid entryGrid = this.getControl(ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        DynamicObject entity = getModel().getEntryRowEntity(ENTITY, selectRows[0]);
        if (dataEntity.get(newValue) != null) {
            pageCache.put("property", "1");
            this.getView().showTipNotification(ResManager.loadKDString("已存在相同方案名。", "EbAdjustProjectPlugin_25", "epm-eb-formplugin"));
            // 赋值原始值
            entity.set("textfield", leftKey);
            pageCache.put("property", null);
        } else if (StringUtils.isEmpty(newValue)) {
            pageCache.put("property", "1");
            entity.set("textfield", leftKey);
            pageCache.put("property", null);
        } else {
            // Map.remove returns the old scheme's rows, which are put back under the new name.
            DynamicObjectCollection dynamicObjects = dataEntity.remove(leftKey);
            dataEntity.put(newValue, dynamicObjects);
            pageCache.put("leftKey", newValue);
            pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
        }
    }

    /**
     * A row counts as complete when organisation, account and each of adjcustomdim1 to
     * adjcustomdimN are set, plus metric in bgm mode. Internal company is not required, and a null
     * row counts as complete. Only complete rows are checked for duplicates.
     */
    private boolean isEntryRowFill(DynamicObject entryRow) {
        // 维度组合改变 右侧DynamicCollection
        if (entryRow != null) {
            // 组织维度
            DynamicObject adjentity = (DynamicObject) entryRow.get("adjentity");
            // 科目维度
            DynamicObject adjaccount = (DynamicObject) entryRow.get("adjaccount");
            if (adjentity == null || adjaccount == null) {
                return false;
            } else {
                int infos = this.getAdjcustomdim();
                // 自定义维度
                if (infos > 0) {
                    for (int i = 1; i <= infos; i++) {
                        DynamicObject adjcustomdim = (DynamicObject) entryRow.get("adjcustomdim" + i);
                        if (adjcustomdim == null) {
                            return false;
                        }
                    }
                }
                if (this.isBgmOrBg) {
                    DynamicObject adjmetric = (DynamicObject) entryRow.get("adjmetric");
                    if (adjmetric == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 实体分录新增行定制逻辑
     *
     */

    private void addRowEntitry() {
        // Adds a blank right row. It reaches the cache only when a later field change on a single
        // selected row makes rightEntryChange store the grid.
        initParams();
        getModel().createNewEntryRow(ENTRYENTITY);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        if ("adjaccount".equals(propName)) {
            initParams();
            qs.add(getDimQFilter(propName));
            qs.add(new QFilter("isleaf", "=", true));
            showP.setCustomParam("isOnlyLeaf", Boolean.TRUE);
            evt.setFormShowParameter(showP);
            LeftTreeF7Parameter f7Parameter = new LeftTreeF7Parameter();
            f7Parameter.setKeepTree(true);
            f7Parameter.setOnlyLeaf(true);
            switchLeftTreeF7(evt, 0L, f7Parameter);
        } else if (!"model".equals(propName)) {
            qs.add(getDimQFilter(propName));
            qs.add(new QFilter("isleaf", "=", true));
            showP.setCustomParam("isOnlyLeaf", Boolean.TRUE);
            evt.setFormShowParameter(showP);
            LeftTreeF7Parameter f7Parameter = new LeftTreeF7Parameter();
            f7Parameter.setKeepTree(true);
            f7Parameter.setOnlyLeaf(true);
            switchLeftTreeF7(evt, 0L, f7Parameter);
        } else {
            qs = showP.getListFilterParameter().getQFilters();
            qs.add(ModelUtil.getModelQfilterByApp(getView()));
        }
        AdjustUtil.setWriteDimMemFilter(qs, getModelId(), this.bizmodelId, this.getCurrentDimNumber(propName));
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return this.getCurrentDimNum(controlKey);
    }

    /**
     * Base filter: this model, level above 1, leaf members only. Custom columns add their
     * dimension number, adjentity excludes the member numbered RatePreset, version excludes actual
     * members, and year keeps members whose longnumber starts with Year!AllYear!.
     */
    private QFilter getDimQFilter(String ctrlKey) {
        QFilter qf = null;
        long modelId = this.getModelId();
        qf = new QFilter("model", "=", modelId);
        qf.and("level", ">", 1);
        qf.and(new QFilter("isleaf", "=", Boolean.TRUE));
        String dimNum = getCurrentDimNum(ctrlKey);
        if (ctrlKey.contains("custom")) {
            qf.and(new QFilter("dimension.number", "=", dimNum));
        } else if ("adjentity".equals(ctrlKey)) {
            qf.and(new QFilter("number", "!=", "RatePreset"));
        } else if ("version".equals(ctrlKey)) {
            //不能选择实际
            qf.and("isactual", "!=", 1);
        } else if ("year".equals(ctrlKey)) {
            qf.and("longnumber", "like", "Year!AllYear!%");
        }
        return qf;
    }

    /**
     * 获取当前显示的维度编码
     *
     * @param ctrlKey 基础资料控件key
     * @return 返回维度编码
     */
    private String getCurrentDimNum(String ctrlKey) {
        // Custom control keys are resolved through the cached info: the entry whose controlkey
        // equals ctrlKey supplies its number. That cache must have been written by
        // buildCustomDimInfo. Other keys match any system dimension whose number, lowercased,
        // appears inside the key, and the last match in enum order wins. Without a match the
        // result is null.
        String dimNum = null;
        if (ctrlKey.contains("custom")) {
            String customDimStr = this.getPageCache().get(customDimsInfoCache);
            DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        } else {
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }
        return dimNum;
    }

    @Override
    public Long getModelId() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        return Convert.toLong(model);
    }

    /**
     * Only the operationcolumnap delete cross reacts. It first sets the cellClick flag so the row
     * click that comes with it does not switch schemes, then asks for confirmation with callback
     * id deleteProject.
     */
    public void cellClick(CellClickEvent e) {
        initParams();
        String entryKey = e.getFieldKey();
        switch (entryKey) {
            case "operationcolumnap":
                getPageCache().put("cellClick", "1");
                // 叉号 删除方案
                this.getView().showConfirm(ResManager.loadKDString("是否删除当前方案?", "EbAdjustProjectPlugin_26", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteProject",
                        this));
                break;
            default:
                break;
        }
    }

    /**
     * Re-applies the lock for the scheme in the single selected row, reading that row from the
     * left grid.
     */
    public void cellDoubleClick(CellClickEvent e) {
        EntryGrid source = (EntryGrid) e.getSource();
        int[] selectRows = source.getSelectRows();
        if (selectRows.length == 1) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTITY, selectRows[0]);
            setEntryLock(rowEntity.getString("textfield"));
        }
    }

    /**
     * Returns true when two rows share one combination. The key for each row concatenates the ids
     * of organisation, account, adjcustomdim1 to adjcustomdimN and, in bgm mode, metric and
     * internal company. Two rows with identical ids give a set of size 1 against 2 rows, so the
     * result is true.
     */
    private boolean isStringBuffList(DynamicObjectCollection event) {
        Set<String> buffList = new HashSet<>();
        for (DynamicObject dynamicObject : event) {
            StringBuilder stringBuilder = new StringBuilder();
            String adjentity = dynamicObject.getString("adjentity.id");
            String adjaccount = dynamicObject.getString("adjaccount.id");
            stringBuilder.append(adjentity).append(adjaccount);
            int infos = getAdjcustomdim();
            if (infos > 0) {
                for (int i = 1; i <= infos; i++) {
                    stringBuilder.append(dynamicObject.getString("adjcustomdim" + i + ".id"));
                }
            }
            if (this.isBgmOrBg) {
                stringBuilder.append(dynamicObject.getString("adjmetric.id"));
                stringBuilder.append(dynamicObject.getString("adjinternalcompany.id"));
            }
            buffList.add(stringBuilder.toString());
        }
        return event.size() != buffList.size();
    }

    /**
     * 校验维度成员权限
     *
     * @param entryEntity
     * @return
     */
    private String checkDimMemberPerm(DynamicObjectCollection entryEntity) {
        // For each row it checks write permission on organisation (in its business-model view),
        // account, metric in bgm mode (view 0), and each custom dimension (in its view). A null
        // permission set skips the check. Problems are joined per row as "row N: ..." and rows are
        // joined with ";". An empty result means no problem.
        List<String> errorInfoList = new ArrayList<>(16);
        int rowNum = 0;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(this.bizmodelId);
        for (DynamicObject dynamicObject : entryEntity) {
            // rowNum counts within the rows passed in, so when only selected rows are confirmed it
            // is their position in the selection, not in the grid.
            rowNum++;
            StringBuilder errorInfo = new StringBuilder();
            // 组织
            if (dynamicObject.get("adjentity") != null) {
                Long entityMemId = dynamicObject.getLong("adjentity.id");
                Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
                Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), this.getModelId(), this.bizmodelId, entityViewId, DimMembPermType.WRITE, true);
                if (writePermMembIds != null && !writePermMembIds.contains(entityMemId)) {
                    errorInfo.append(ResManager.loadKDString("组织成员没有写入权限", "EbAdjustProjectPlugin_1", "epm-eb-formplugin")).append(",");
                }
            }
            // 科目
            if (dynamicObject.get("adjaccount") != null) {
                Long accountMemId = dynamicObject.getLong("adjaccount.id");
                Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Account.getNumber(), this.getModelId(), this.bizmodelId, 0L, DimMembPermType.WRITE, true);
                if (writePermMembIds != null && !writePermMembIds.contains(accountMemId)) {
                    errorInfo.append(ResManager.loadKDString("科目成员没有写入权限", "EbAdjustProjectPlugin_2", "epm-eb-formplugin")).append(",");
                }
            }
            // 度量
            if (this.isBgmOrBg && dynamicObject.get("adjmetric") != null) {
                Long metricMemId = dynamicObject.getLong("adjmetric.id");
                Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Metric.getNumber(), this.getModelId(), this.bizmodelId, 0L, DimMembPermType.WRITE, true);
                if (writePermMembIds != null && !writePermMembIds.contains(metricMemId)) {
                    errorInfo.append(ResManager.loadKDString("度量成员没有写入权限", "EbAdjustProjectPlugin_3", "epm-eb-formplugin")).append(",");
                }
            }
            // 校验其他维度成员权限
            for (DynamicInfoCollection.InfoObject info : this.customdimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                if (dynamicObject.get(controlKey) != null) {
                    Long dimMemberId = dynamicObject.getLong(controlKey + ".id");
                    String dimKeyName = this.getCurrentDimNumber(controlKey);
                    Long dimViewId = dimViewMap.get(dimKeyName);
                    Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimKeyName, this.getModelId(), this.bizmodelId, dimViewId, DimMembPermType.WRITE, true);
                    // todo 当获取的成员权限为null时是否要阻塞
                    if (writePermMembIds != null && !writePermMembIds.contains(dimMemberId)) {
                        String name = (String) info.getValueByPropName("name");
                        errorInfo.append(name).append(ResManager.loadKDString("成员没有写入权限", "EbAdjustProjectPlugin_4", "epm-eb-formplugin")).append(",");
                    }
                }
            }
            if (StringUtils.isNotEmpty(errorInfo.toString())) {
                // Drops the comma left after the last problem in the row.
                errorInfo.deleteCharAt(errorInfo.lastIndexOf(","));
                String rowError = ResManager.loadResFormat(
                        "第%1行：%2",
                        "EbAdjustProjectPlugin_new_02",
                        "epm-eb-formplugin",
                        new Object[]{rowNum, errorInfo});
                errorInfoList.add(rowError);
            }
        }
        return String.join(";", errorInfoList);
    }

    /**
     * 校验组合中维度成员是否在当前默认视图中
     *
     * @param entryEntity
     * @return
     */
    private String checkDimMemberView(DynamicObjectCollection entryEntity) {
        // Checks that each row's organisation and custom dimension members exist in their default
        // views for the business model, collecting the names of missing members. Each failing row
        // adds one line ending in a newline; an empty string means all members were found.
        List<String> errorInfoList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        int rowNum = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            rowNum++;
            Set<String> dimMemberNames = new HashSet<>(16);
            // 组织
            if (dynamicObject.get("adjentity") != null) {
                Long orgId = dynamicObject.getLong("adjentity.id");
                Long orgViewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.bizmodelId, SysDimensionEnum.Entity.getNumber());
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
                if (member == null) {
                    dimMemberNames.add(dynamicObject.getString("adjentity.name"));
                }
            }
            // 检查其他维度
            for (DynamicInfoCollection.InfoObject info : this.customdimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                if (dynamicObject.get(controlKey) != null) {
                    Long dimMemberId = dynamicObject.getLong(controlKey + ".id");
                    String dimNumber = this.getCurrentDimNumber(controlKey);
                    Long dimViewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.bizmodelId, dimNumber);
                    Member member = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemberId);
                    if (member == null) {
                        dimMemberNames.add(dynamicObject.getString(controlKey + ".name"));
                    }
                }
            }
            // Names are held in a HashSet, so a repeated member name appears once and the joined
            // order is not fixed.
            if (!dimMemberNames.isEmpty()) {
                String errorInfo = String.join(";", dimMemberNames);
                String rowError = ResManager.loadResFormat(
                        "第%1行：维度成员“%2”不是当前默认视图的成员。",
                        "EbAdjustProjectPlugin_new_05",
                        "epm-eb-formplugin",
                        new Object[]{rowNum, errorInfo}) + "\n";
                errorInfoList.add(rowError);
            }
        }
        return String.join("", errorInfoList);
    }

}
