package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description 执行分析--分析列配置
 */
public class ExecColSettingPlugin extends AbstractFormPlugin {

    /**
     * Working copy of the columns in display order, filled lazily by getSchemeColSettings; its
     * index must match the grid row index, because handlers fetch a setting with get(focusRow).
     * After changing it, call cacheSchemeColSetting so a later load from the page cache sees the
     * change.
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    /**
     * Ids of previously saved columns deleted in this dialog, loaded lazily from and persisted to
     * the "removeList" page cache key; saveSchemeSetting deletes them from eb_execcolentity.
     */
    private final List<Long> removeIds = new ArrayList<>(16);
    /**
     * When false, propertyChanged returns at once; it is cleared around code that writes to the
     * grid itself, so those writes are not copied back into the list.
     */
    private boolean needDealPropertyChange = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is listened to here; toolbar actions arrive as operations through
        // beforeDoOperation and afterDoOperation.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据缓存给控件赋值，需要注意避免触发字段改变事件 {@link ExecColSettingPlugin#propertyChanged(PropertyChangedArgs)}
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        // getSchemeColSettings reads the page cache first and falls back to loading the scheme's
        // saved columns only when the cache is empty, so the first open also seeds the cache.
        initColData(schemeColSettings);
    }


    /**
     * Rebuilds the grid from scratch in list order, which restores the row-to-list index match
     * after a reorder or delete. A null list leaves the grid empty. Callers other than
     * afterCreateNewData clear the property-change flag first, because setValue here would
     * otherwise run propertyChanged for every cell.
     */
    private void initColData(List<SchemeColSetting> schemeColSettings) {
        // Clearing all rows first keeps the grid from ending up with more rows than the list.
        getModel().deleteEntryData("entryentity");
        if (schemeColSettings == null) {
            return;
        }

        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            // Rows are appended one per setting, so the returned index equals the setting's
            // position in the list.
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            getModel().setValue("number", schemeColSetting.getNumber(), newEntryRow);
            getModel().setValue("analyseinfo", schemeColSetting.getAnalyseInfo(), newEntryRow);
            getModel().setValue("showname", schemeColSetting.getShowName(), newEntryRow);
            getModel().setValue("isshow", schemeColSetting.getShow(), newEntryRow);
            getModel().setValue("desc", schemeColSetting.getDesc(), newEntryRow);

            SchemeColType colType = schemeColSetting.getColType();
            // 预置列分析内容、描述不可编辑
            if (SchemeColType.PRESET == colType) {
                getView().setEnable(false, newEntryRow, "desc");
            }
            // 只有自定义列允许编辑分析内容
            if (SchemeColType.DEFCol != colType) {
                getView().setEnable(false, newEntryRow, "analyseinfo");
            }
        }

        // Refreshes the client grid after the rows and enable states have been rewritten.
        this.getView().updateView("entryentity");
    }

    /**
     * Dispatches toolbar operations before the platform runs them: add number column, add formula
     * column, edit, delete, and the four move actions. Keys not listed fall through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "addnumcol":
                this.openNumColPage(true, null);
                break;
            case "addcol":
                this.openFormulaPage(true);
                break;
            case "editcol":
                this.editRow();
                break;
            case "delcol":
                this.deleteFormulaCol();
                break;
            case "move_up":
            case "move_down":
            case "move_top":
            case "move_bottom":
                this.movePosition(operateKey);
                break;
        }
    }

    /**
     * Custom-column creation runs after the "adddef" operation, and newEntryRow treats the grid's
     * last row as the row for the new column.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "adddef":
                newEntryRow();
                break;
        }
    }

    /**
     * Removes the focused column unless it is a preset column. Custom, formula and number columns
     * can all be deleted. With no focused row it only shows a tip.
     */
    private void deleteFormulaCol() {
        // 只能删除自定义列和公式计算列，不能删除预置列
        int selectRow = this.getSelectRow();
        if (selectRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        if (SchemeColType.PRESET == schemeColSetting.getColType()) {
            this.getView().showTipNotification(ResManager.loadKDString("预置列不允许删除或编辑。", "ExecColSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 非末行时先把选中列移到最后，保证其它列的排序连续
        int lastRow = schemeColSettings.size() - 1;
        // Example: orders 1..5 and the row with order 2 is deleted. changeToBottom turns 3,4,5
        // into 2,3,4 and gives the selected column order 5; after sorting and removing it, the
        // rest are 1..4 with no gap.
        if (selectRow != lastRow) {
            this.changeToBottom(schemeColSettings, selectRow);
        }
        // 删除
        schemeColSettings.remove(schemeColSetting);

        // Columns created in this dialog have never been stored, so only the ids of the others are
        // queued for deletion; the contains check keeps an id from being queued twice.
        if (!schemeColSetting.getNew()) {
            List<Long> removeIds = getCacheRemoveList();
            Long id = schemeColSetting.getId();
            if (!removeIds.contains(id)) {
                removeIds.add(id);
                cacheRemoveList(removeIds);
            }
        }

        // 需要注意避免触发字段改变事件 {@link ExecColSettingPlugin#propertyChanged(PropertyChangedArgs)}
        setDealPropertyChange(false);
        initColData(schemeColSettings);
        setDealPropertyChange(true);

        // The cache is updated last, so it holds the list without the deleted column and with the
        // new orders.
        cacheSchemeColSetting(schemeColSettings);
    }

    /**
     * Loads the remove list from the page cache only while the in-memory list is empty, then
     * returns the same list instance, which callers change in place before passing it to
     * cacheRemoveList.
     */
    private List<Long> getCacheRemoveList() {
        if (removeIds.size() == 0) {
            String result = this.getPageCache().get("removeList");
            if (result != null) {
                removeIds.addAll(SerializationUtils.fromJsonString(result, List.class));
            }
        }
        return removeIds;
    }

    /**
     * Stores the remove list as JSON under "removeList".
     */
    private void cacheRemoveList(List<Long> removeIds) {
        this.getPageCache().put("removeList", SerializationUtils.toJsonString(removeIds));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            this.saveSchemeSetting();
        }
    }

    /**
     * Saves the whole column list for the scheme and then deletes the queued removed ids; when
     * validation fails, nothing is saved and the dialog stays open.
     */
    private void saveSchemeSetting() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        if (checkBeforeSave(schemeColSettings)) {
            return;
        }
        List<DynamicObject> schemeSetting = ExecuteAnalyseUtil.getInstance().convertSchemeSettingToDyn(schemeColSettings);
        SaveServiceHelper.save(schemeSetting.toArray(new DynamicObject[0]));

        // The deletion runs after the save and only when at least one saved column was deleted.
        List<Long> cacheRemoveList = getCacheRemoveList();
        if (cacheRemoveList.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", cacheRemoveList);
            DeleteServiceHelper.delete("eb_execcolentity", new QFilter[]{qFilter});
        }

        // isModify is removed before close, so beforeClosed does not cancel the close and ask for
        // confirmation again.
        this.getPageCache().remove("isModify");
        getView().returnDataToParent("success");
        getView().close();
    }

    /**
     * 保存之前验证
     *
     * @param schemeColSettings
     * @return 校验不通过时返回true
     */
    private boolean checkBeforeSave(List<SchemeColSetting> schemeColSettings) {
        // An empty list passes validation and is saved as is.
        if (schemeColSettings.size() == 0) {
            return false;
        }

        Set<String> showColNumbers = new HashSet<>(16);
        // Collects the numbers of the shown columns and stops at the first column whose show name
        // or analysis content is empty, reporting only that one problem.
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            Boolean isShow = schemeColSetting.getShow();
            if (isShow) {
                showColNumbers.add(schemeColSetting.getNumber());
            }

            if (StringUtils.isEmpty(schemeColSetting.getShowName())) {
                getView().showTipNotification(ResManager.loadKDString("“显示名称”字段不允许为空。", "ExecColSettingPlugin_9", "epm-eb-formplugin", new Object[0]));
                return true;
            }

            if (StringUtils.isEmpty(schemeColSetting.getAnalyseInfo())) {
                getView().showTipNotification(ResManager.loadKDString("“分析内容”字段不允许为空。", "ExecColSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                return true;
            }

        }

        // Fails when no column is shown, or when the only shown column is the accumulated-amount
        // preset column; for example, showing that column plus one formula column passes.
        if (showColNumbers.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要展示的列。", "ExecColSettingPlugin_8", "epm-eb-formplugin", new Object[0]));
            return true;
        } else if (showColNumbers.size() == 1 && showColNumbers.contains(AnalysePreColType.AMOUNT_TOTAL.getNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许只设置累计数列展示。", "ExecColSettingPlugin_7", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * Copies a single edited grid cell into the matching list entry. Only the first entry of the
     * change set is used, and a null new value or a negative row index is ignored. Analysis
     * content is copied only for custom columns.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!needDealPropertyChange()) {
            return;
        }

        // 单行单值变化时处理
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();  // 更新后的值
        int selectRow = changeData.getRowIndex();
        // A null new value means a cleared cell is not copied into the list, so the list keeps its
        // previous text for that field.
        if (newValue == null || selectRow < 0) {
            return;
        }

        String name = e.getProperty().getName();
        List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings();
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        if ("showname".equals(name)) {
            schemeColSetting.setShowName(newValue.toString());
        } else if ("desc".equals(name)) {
            schemeColSetting.setDesc(newValue.toString());
        } else if ("isshow".equals(name)) {
            schemeColSetting.setShow(Convert.toBool(newValue));
        } else if (SchemeColType.DEFCol == schemeColSetting.getColType() && "analyseinfo".equals(name)) {    // 只有自定义列可以编辑分析内容
            schemeColSetting.setAnalyseInfo(newValue.toString());
        }

        // 未保存的列补充所属方案和主键
        updateSchemeId(schemeColSetting, schemeColSettings);

        // 重新缓存
        cacheSchemeColSetting(schemeColSettings);
        // Marks the dialog dirty so that closing without OK asks for confirmation.
        this.getPageCache().put("isModify", "true");
    }

    /**
     * Handles the results of the two child forms: "new" and "modify" come from the formula editor,
     * and "addNumCol" and "modifyNumCol" come from the number-column form. Results that are not
     * maps, such as a cancelled editor, are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        if ("new".equals(actionId) || "modify".equals(actionId)) {
            if (!(returnData instanceof Map)) {
                return;
            }

            Map<String, String> retData = (Map<String, String>) returnData;
            List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings();

            // 默认为新建
            int rowIndex;
            SchemeColSetting schemeColSetting = null;
            if ("new".equals(actionId)) {
                // Because the grid and the list have the same length, the new row index equals the
                // list size, which the append check below relies on.
                rowIndex = getModel().createNewEntryRow("entryentity");
                schemeColSetting = new SchemeColSetting();

                // 用逻辑主键代替物理主键
                long id = DB.genGlobalLongId();
                // The generated id is also the key used for this column in formula expressions and
                // in the colIndexNameMap passed to the formula editor.
                schemeColSetting.setId(id);
                schemeColSetting.setNumber("formula" + id);
                schemeColSetting.setNew(true);
                // 类型、所属方案、排序需要在新增时带出
                schemeColSetting.setColType(SchemeColType.FORMULA);
                Long schemeId = getSchemeId();
                // Example: existing orders 1,2,3 give a max of 3, so the new formula column gets
                // order 4 and sorts to the bottom.
                int maxOrder = getMaxOrder(schemeId);
                schemeColSetting.setOrder(maxOrder + 1);
                schemeColSetting.setSchemeId(schemeId);
                // 公式计算列默认勾选
                schemeColSetting.setShow(true);
            } else {
                // Modify reuses the focused row, which openFormulaPage checked was a formula
                // column when the editor was opened.
                rowIndex = this.getSelectRow();
                schemeColSetting = schemeColSettings.get(rowIndex);
            }

            // 值填充
            String exprdisplay = retData.get("exprdisplay");
            schemeColSetting.setShowName(exprdisplay);
            schemeColSetting.setAnalyseInfo(exprdisplay);
            Map<String, String> formulaMap = new HashMap<>(16);
            formulaMap.put("expr", retData.get("expr"));
            formulaMap.put("fm", retData.get("fm"));
            schemeColSetting.setFormula(SerializationUtils.toJsonString(formulaMap));

            // Writing these cells would run propertyChanged, which calls get(rowIndex); for a new
            // column that index is not in the list yet, so the flag is cleared until both values
            // are written.
            setDealPropertyChange(false);
            getModel().setValue("analyseinfo", exprdisplay, rowIndex);
            getModel().setValue("showname", exprdisplay, rowIndex);
            setDealPropertyChange(true);

            // Appends only for a new column; a modified column is already in the list and was
            // changed in place.
            if (rowIndex >= schemeColSettings.size()) {
                schemeColSettings.add(schemeColSetting);
            }
            cacheSchemeColSetting(schemeColSettings);

            // The analysis content of a formula column comes from the editor and cannot be typed
            // into the grid.
            this.getView().setEnable(false, rowIndex, "analyseinfo");
            this.getPageCache().put("isModify", "true");
        } else if ("addNumCol".equals(actionId) || "modifyNumCol".equals(actionId)) {
            // Number-column results are handled separately, because they carry a column name and
            // member data instead of an expression.
            handleNumColCallBack(event);
        }


    }


    /**
     * 计算当前所有列的最大排序值
     *
     * @param schemeId
     * @return
     */
    private int getMaxOrder(Long schemeId) {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        // The maximum starts at 1, so an empty list still gives 1 and the first added column gets
        // order 2.
        int max = 1;
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            int order = schemeColSetting.getOrder();
            if (order > max) {
                max = order;
            }
        }
        return max;
    }

    /**
     * Returns the shared list, filling it only when it is empty. It is taken from the Base64 page
     * cache entry when present; otherwise it is loaded for the current scheme and cached straight
     * away, so later calls use the cache.
     */
    private List<SchemeColSetting> getSchemeColSettings() {
        if (schemeColSettings.size() == 0) {
            String schemeColSetting = this.getPageCache().get("schemeColSetting");
            if (StringUtils.isEmpty(schemeColSetting)) {
                schemeColSettings.addAll(ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(getSchemeId()));
                cacheSchemeColSetting(schemeColSettings);
            } else {
                // The cached value is the Base64 form written by cacheSchemeColSetting and is
                // deserialized back into SchemeColSetting objects.
                schemeColSettings.addAll((Collection) SerializationUtils.deSerializeFromBase64(schemeColSetting));
            }
        }

        return schemeColSettings;
    }

    /**
     * The scheme id is passed in by the opening form as the "schemeId" custom parameter and
     * converted with ConvertUtils.toLong.
     */
    private Long getSchemeId() {
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    /**
     * Replaces the whole cached list with a Base64 serialization of the current one.
     */
    private void cacheSchemeColSetting(List<SchemeColSetting> schemeColSettings) {
        this.getPageCache().put("schemeColSetting", SerializationUtils.serializeToBase64(schemeColSettings));
    }


    /**
     * Opens the expression editor as a modal form. The close-callback id "new" or "modify" decides
     * in closedCallBack whether a new row is made or the focused column is updated. Editing needs
     * a focused formula column and passes its stored expr and fm values to the editor.
     */
    private void openFormulaPage(boolean isNew) {
        // 打开差异表达式编辑器，编辑时判断选中的列是否为公式列并赋值
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_diffeditexpr");
        if (!isNew) {
            // 编辑时
            int selectRow = this.getSelectRow();
            // 未选中行时不允许编辑
            if (selectRow == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }

            List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
            SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
            // Any column type other than formula is refused here, not just preset columns.
            if (SchemeColType.FORMULA != schemeColSetting.getColType()) {
                this.getView().showTipNotification(ResManager.loadKDString("预置列不允许删除或编辑。", "ExecColSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            String formula = schemeColSetting.getFormula();
            if (StringUtils.isNotEmpty(formula)) {
                Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
                formShowParameter.setCustomParam("expr", formulaMap.get("expr"));
                formShowParameter.setCustomParam("fm", formulaMap.get("fm"));
            }
        }

        // The editor gets the columns it may reference, as JSON keyed by column id.
        formShowParameter.setCustomParam("colIndexNameMap", SerializationUtils.toJsonString(getColNameMap()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id must match the strings tested in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, isNew ? "new" : "modify"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 可参与公式计算的列，key为列id，value为分析内容
     *
     * @return
     */
    private Map<String, String> getColNameMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        Map<String, String> colNameMap = new LinkedHashMap<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            // 参与计算的只有预置列和数字列
            if (SchemeColType.PRESET == schemeColSetting.getColType() || SchemeColType.NUMCOL == schemeColSetting.getColType()) {
                // 预置列只允许可参与计算的列
                AnalysePreColType colByNumber = AnalysePreColType.getColByNumber(schemeColSetting.getNumber());
                // Number columns are always included, while preset columns are included only when
                // their AnalysePreColType is found and marked as calculable; formula and custom
                // columns are never offered. The LinkedHashMap keeps the display order.
                if ((colByNumber != null && colByNumber.getCanCalculate() || SchemeColType.NUMCOL == schemeColSetting.getColType())) {
                    colNameMap.put(String.valueOf(schemeColSetting.getId()), schemeColSetting.getAnalyseInfo());
                }
            }
        }

        return colNameMap;
    }

    /**
     * Returns the grid's focused row, which callers treat as an index into the column list; -1
     * means no row is focused.
     */
    private int getSelectRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * 移动位置
     *
     * @param operateKey
     */
    private void movePosition(String operateKey) {
        int selectRow = this.getSelectRow();
        if (selectRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        if ("move_up".equals(operateKey) || "move_down".equals(operateKey)) {
            int exchangeRow;
            if ("move_up".equals(operateKey)) {
                // 向上移动
                exchangeRow = selectRow - 1;
            } else {
                exchangeRow = selectRow + 1;
            }

            // Example: with 4 rows, moving row 0 up gives -1 and moving row 3 down gives 4, and
            // both show the tip instead of swapping.
            if (exchangeRow < 0 || exchangeRow >= schemeColSettings.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为第一行或最后一行，无法移动。", "ExecColSettingPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }

            this.exchangePosition(schemeColSettings, selectRow, exchangeRow);

        } else if ("move_top".equals(operateKey)) {
            // 移动到顶部，即把列order设为1
            if (selectRow == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为第一行，无法移动。", "ExecColSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // changeToTop and changeToBottom assume the orders run 1..n in list order, which the
            // add paths and the delete path keep.
            this.changeToTop(schemeColSettings, selectRow);
        } else {
            // 移动到最后，即把列order设为最大
            int maxRow = schemeColSettings.size() - 1;
            if (selectRow == maxRow) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为最后一行，无法移动。", "ExecColSettingPlugin_5", "epm-eb-formplugin", new Object[0]));
                return;
            }

            this.changeToBottom(schemeColSettings, selectRow);
        }

        // 界面排序，本来也默认order（大排在下面，小排在上面），现在只是改order，需要重新排序赋值，重新排序赋值时，属性变化事件会重复执行，需要避免
        setDealPropertyChange(false);
        // The grid is rebuilt because only order values were changed and the list was sorted
        // again; rebuilding writes every cell, so the flag is cleared around it.
        initColData(schemeColSettings);
        setDealPropertyChange(true);

        cacheSchemeColSetting(schemeColSettings);
    }

    /**
     * Swaps the order values of two rows and sorts the list again; for example, orders 2 and 3
     * become 3 and 2, so the two columns change places.
     */
    private void exchangePosition(List<SchemeColSetting> schemeColSettings, int selectRow, int exchangeRow) {
        SchemeColSetting selectSetting = schemeColSettings.get(selectRow);
        SchemeColSetting exchangeSetting = schemeColSettings.get(exchangeRow);
        if (selectSetting != null && exchangeSetting != null) {
            int order = exchangeSetting.getOrder();
            exchangeSetting.setOrder(selectSetting.getOrder());
            selectSetting.setOrder(order);
            // 如果没有所属方案说明是新建时未保存的
            updateSchemeId(exchangeSetting, schemeColSettings);
            updateSchemeId(selectSetting, schemeColSettings);
        }
        // 排序
        ExecuteAnalyseUtil.getInstance().sortByOrder(schemeColSettings);
    }

    /**
     * Acts only when a setting's scheme id is 0. It then fills in the page's scheme id and gives
     * the setting a fresh global id, rewriting any formula expression that referenced the old id.
     */
    private void updateSchemeId(SchemeColSetting schemeColSetting, List<SchemeColSetting> schemeColSettings) {
        if (schemeColSetting.getSchemeId() == 0L) {
            schemeColSetting.setSchemeId(getSchemeId());
            // 另外修改id，因为要和公式列的公式做关联
            Long pkId_bef = schemeColSetting.getId();
            Long pkId = DB.genGlobalLongId();
            // 说明是新建的数据，重新给Id赋值
            updateFormula(pkId_bef, pkId, schemeColSettings);
            schemeColSetting.setId(pkId);
        }
    }

    /**
     * 在列变化后更新列依赖的公式
     *
     * @param pkId_bef        旧的逻辑主键id
     * @param pkId            新的逻辑主键id
     * @param schemeColSettings
     */
    private void updateFormula(Long pkId_bef, Long pkId, List<SchemeColSetting> schemeColSettings) {
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            SchemeColType colType = schemeColSetting.getColType();
            // 只对公式计算列进行变更
            if (SchemeColType.FORMULA != colType) {
                continue;
            }

            String formula = schemeColSetting.getFormula();
            Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
            String expr = formulaMap.get("expr");
            // The test is a plain substring match on the id's decimal text; expressions without it
            // are left as they are.
            if (!expr.contains(pkId_bef.toString())) {
                continue;
            }

            // String.replace changes every occurrence, so a column used more than once in one
            // expression is updated throughout.
            String replace = expr.replace(pkId_bef.toString(), pkId.toString());
            formulaMap.put("expr", replace);
            schemeColSetting.setFormula(SerializationUtils.toJsonString(formulaMap));
        }
    }

    /**
     * Gives the selected column order 1 and adds 1 to every column above it, leaving the ones
     * below alone. Example: orders 1,2,3,4 with row 2 moved to the top gives rows 0 and 1 orders 2
     * and 3, the selected row 1, and row 3 stays 4, so the sorted result is 1..4.
     */
    private void changeToTop(List<SchemeColSetting> schemeColSettings, int selectRow) {
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        schemeColSetting.setOrder(1);
        updateSchemeId(schemeColSetting, schemeColSettings);
        // 其它列排序+1
        for (int i = 0; i < schemeColSettings.size(); i++) {
            if (i == selectRow) {
                continue;
            }
            SchemeColSetting schemeSetting = schemeColSettings.get(i);
            if (i < selectRow) {
                schemeSetting.setOrder(schemeSetting.getOrder() + 1);
                updateSchemeId(schemeSetting, schemeColSettings);
                continue;
            }
        }
        // 重新排序
        ExecuteAnalyseUtil.getInstance().sortByOrder(schemeColSettings);
    }

    /**
     * Subtracts 1 from every column below the selection and gives the selection order equal to the
     * list size. Example: orders 1,2,3,4 with row 1 moved gives 3 to 2 and 4 to 3, and the
     * selected column gets 4. deleteFormulaCol also uses this to close the gap.
     */
    private void changeToBottom(List<SchemeColSetting> schemeColSettings, int selectRow) {
        // 其它列排序都-1
        for (int i = 0; i < schemeColSettings.size(); i++) {
            if (i == selectRow) {
                continue;
            }
            SchemeColSetting schemeSetting = schemeColSettings.get(i);
            if (i > selectRow) {
                schemeSetting.setOrder(schemeSetting.getOrder() - 1);
                updateSchemeId(schemeSetting, schemeColSettings);
                continue;
            }
        }
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        schemeColSetting.setOrder(schemeColSettings.size());
        updateSchemeId(schemeColSetting, schemeColSettings);
        // 重新排序
        ExecuteAnalyseUtil.getInstance().sortByOrder(schemeColSettings);
    }

    private void setDealPropertyChange(Boolean propertyChange) {
        this.needDealPropertyChange = propertyChange;
    }

    private Boolean needDealPropertyChange() {
        return needDealPropertyChange;
    }

    /**
     * While isModify is set, the close is cancelled and an OK/Cancel confirm with callback id
     * "closeConfirm" is shown instead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 有未保存的修改需要给提示
        String isModify = this.getPageCache().get("isModify");
        if (isModify != null) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("分析列存在未保存的修改内容，是否退出？", "ExecColSettingPlugin_6", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
        }
    }

    /**
     * Only the "closeConfirm" box is handled here. Cancel keeps the dialog open, and OK drops the
     * unsaved changes and closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (!"closeConfirm".equals(callBackId)) {
            return;
        }
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        // Clearing the flag first lets the following close pass through beforeClosed without
        // another prompt.
        this.getPageCache().remove("isModify");
        this.getView().close();
    }

    /**
     * Adds the list entry for a custom column whose grid row the "adddef" operation has just
     * created. The row's analysis content is left editable, the column is shown by default, and it
     * is placed after the current maximum order.
     */
    private void newEntryRow() {
        // The new row is taken to be the last one, at index count - 1, which also equals the list
        // size before the append.
        int size = this.getModel().getEntryRowCount("entryentity");
        // 自定义列分析内容可编辑
        this.getView().setEnable(true, size - 1, "analyseinfo");

        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        SchemeColSetting schemeColSetting = new SchemeColSetting();

        long id = DB.genGlobalLongId();
        schemeColSetting.setId(id);
        schemeColSetting.setNumber("defcol" + id);
        schemeColSetting.setNew(true);
        // 类型、所属方案、排序需要在新增时带出
        schemeColSetting.setColType(SchemeColType.DEFCol);
        Long schemeId = getSchemeId();
        int maxOrder = getMaxOrder(schemeId);
        schemeColSetting.setOrder(maxOrder + 1);
        schemeColSetting.setSchemeId(schemeId);
        // 自定义列默认勾选
        schemeColSetting.setShow(true);

        // The append keeps the list index in step with the row just added to the grid.
        schemeColSettings.add(schemeColSetting);
        cacheSchemeColSetting(schemeColSettings);
    }


    /**
     * Routes editing by column type: preset columns are refused, formula columns open the
     * expression editor, and number columns open the number-column form. Other types, such as
     * custom columns, get no dialog, because their cells are edited directly in the grid.
     */
    private void editRow() {
        int selectRow = this.getSelectRow();
        if (selectRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        // 公式算列可编辑公式，数字列可编辑数据
        if (SchemeColType.PRESET == schemeColSetting.getColType()) {
            this.getView().showTipNotification(ResManager.loadKDString("预置列不允许删除或编辑。", "ExecColSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (SchemeColType.FORMULA == schemeColSetting.getColType()) {
            this.openFormulaPage(false);
        } else if (SchemeColType.NUMCOL == schemeColSetting.getColType()) {
            this.openNumColPage(false, schemeColSetting);
        }
    }


    /**
     * Opens the number-column form as a modal form, passing the model, business model and dataset
     * ids from ExecuteAnalyseUtil. The callback id "addNumCol" or "modifyNumCol" tells
     * handleNumColCallBack whether to make a row or update the focused one.
     */
    private void openNumColPage(boolean isNew, SchemeColSetting schemeColSetting) {
        // 打开数据列配置页面，编辑时带出选中列的数据
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_numcolsetting");

        formShowParameter.setCustomParam("modelId", ExecuteAnalyseUtil.getInstance().getModelId(getView()));
        formShowParameter.setCustomParam("bizModelId", ExecuteAnalyseUtil.getInstance().getBizModelId(getView()));
        formShowParameter.setCustomParam("datasetId", ExecuteAnalyseUtil.getInstance().getDatasetId(getView()));
        // rowDimIds is passed on unchanged from this dialog's own custom parameters.
        formShowParameter.setCustomParam("rowDimIds", this.getView().getFormShowParameter().getCustomParam("rowDimIds"));

        // When editing, the current id, name and member map are sent so the form can show the
        // existing setup.
        if (!isNew) {
            formShowParameter.setCustomParam("pkId", schemeColSetting.getId());
            formShowParameter.setCustomParam("colName", schemeColSetting.getAnalyseInfo());
            formShowParameter.setCustomParam("members", SerializationUtils.toJsonString(schemeColSetting.getDataMap()));
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, isNew ? "addNumCol" : "modifyNumCol"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Applies the number-column form's result. A map result either creates a new number column at
     * the bottom or renames the focused one, and in both cases replaces its member map; any other
     * result is ignored.
     */
    private void handleNumColCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (returnData instanceof Map) {
            // 用逻辑主键代替物理主键
            long id = DB.genGlobalLongId();

            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            // The result map must contain "colname", because toString is called on it without a
            // null check.
            String colName = dataMap.get("colname").toString();

            List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings();

            // 默认为新建
            int rowIndex;
            SchemeColSetting schemeColSetting;
            if ("addNumCol".equals(actionId)) {
                rowIndex = getModel().createNewEntryRow("entryentity");
                schemeColSetting = new SchemeColSetting();

                schemeColSetting.setId(id);
                schemeColSetting.setNumber("numcol" + id);
                schemeColSetting.setShow(true);
                // 数据列
                schemeColSetting.setColType(SchemeColType.NUMCOL);
                Long schemeId = getSchemeId();
                schemeColSetting.setSchemeId(schemeId);
                int maxOrder = getMaxOrder(schemeId);
                schemeColSetting.setOrder(maxOrder + 1);
                // 列名
                schemeColSetting.setShowName(colName);
                schemeColSetting.setAnalyseInfo(colName);
            } else {
                rowIndex = this.getSelectRow();
                schemeColSetting = schemeColSettings.get(rowIndex);
                schemeColSetting.setShowName(colName);
                schemeColSetting.setAnalyseInfo(colName);
            }

            // members
            schemeColSetting.setDataMap((Map) dataMap.get("members"));

            // As in the formula callback, the flag keeps propertyChanged from looking up a list
            // index that a new row does not have yet.
            setDealPropertyChange(false);
            getModel().setValue("analyseinfo", colName, rowIndex);
            getModel().setValue("showname", colName, rowIndex);
            setDealPropertyChange(true);

            // Only a newly created row is past the end of the list, so only a new column is
            // appended.
            if (rowIndex >= schemeColSettings.size()) {
                schemeColSettings.add(schemeColSetting);
            }
            cacheSchemeColSetting(schemeColSettings);

            // A number column's analysis content is its column name from the child form, so the
            // grid cell is locked.
            this.getView().setEnable(false, rowIndex, "analyseinfo");
        }
    }
}
