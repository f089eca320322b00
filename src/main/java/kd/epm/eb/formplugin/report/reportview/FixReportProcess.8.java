package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixTaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.utils.ObjectMapperCache;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Plugin for fixed-template report processing. It rebuilds its spread manager from the page cache
 * on demand and assembles the lock and style controllers: built-in ones first, then any enabled
 * custom plugins registered on the "bgm_report_lock_fix" and "bgm_report_style_fix" forms.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {
    private Log log = LogFactory.getLog(FixReportProcess.class);
    private Map<String, Long> defaultDimMember;
    private Map<String, String> cellMember;
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    private String drillthrough_key;
    private Log logger = LogFactory.getLog(FixReportProcess.class);

    @Override
    public IEbSpreadManager getSpreadManager() {
        if (this.ebSpreadManager != null) {
            return this.ebSpreadManager;
        }

        String serial = this.getPageCache().getBigObject("spread_mananger_cache_key");
        // Restore only runs when the cached serial contains "areaManager". Otherwise the field
        // stays null and null is returned, so every caller has to handle a missing manager.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
            ebSpreadManager = FixSpreadManagerSerializerUtil.read(getTemplateId(), serial);
            Long reportProcessId = getProcessId();
            ((FixSpreadManager) ebSpreadManager).setAreaFloatDimEntryMap(() -> {
                String areaFloatSerial = getPageCache().getBigObject("spread_mananger_area_float_cache_key_" + reportProcessId);
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(areaFloatSerial)) {
                    return (Map) SerializationUtils.deSerializeFromBase64(areaFloatSerial);
                }
                return Collections.emptyMap();
            });
            if (CollectionUtils.isNotEmpty(this.ebSpreadManager.getMultiAreaManager())) {
                for (MultiAreaManager areaManager : this.ebSpreadManager.getMultiAreaManager()) {
                    areaManager.setSheetSupplier(() -> {
                        try {
                            // This key must match the one written in cacheSpreadManager. For
                            // example, process 1001 and area index 2 give
                            // "spread_mananger_area_data_cache_key_1001_2".
                            String cacheKey = "spread_mananger_area_data_cache_key_" +
                                    reportProcessId + "_" + areaManager.getAreaIndex();
                            String sheetSerial = getPageCache().getBigObject(cacheKey);
                            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sheetSerial)) {
                                return (ESheet) ObjectMapperCache.getObjectMapper(ESheet.class)
                                        .readValue(sheetSerial, ESheet.class);
                            }
                            // When no sheet was cached for an area, a blank sheet with its value
                            // area starting at row 0, column 0 is returned instead of null.
                            ESheet sheet = new ESheet();
                            sheet.setValueAreaColStart(0);
                            sheet.setValueAreaRowStart(0);
                            return sheet;
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            // Any read failure is logged and rethrown as KDBizException, so a
                            // corrupt cached sheet stops the caller rather than yielding an empty
                            // area.
                            throw new KDBizException("ESheetDeserializer error. " + e.getMessage());
                        }
                    });
                }
            }
        }

        return ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        this.cacheSpreadManager(false);
    }

    public void cacheSpreadManager(boolean isDefer) {
        // A deferred call only sets the flag. destory then writes the main serial, but not the
        // float dim map or the per-area sheets.
        if (isDefer) {
            this.isCacheSpreadManager = true;
        } else if (this.ebSpreadManager != null) {
            getPageCache().putBigObject("spread_mananger_cache_key", FixSpreadManagerSerializerUtil.toJson(getTemplateId(), ebSpreadManager));
            Long reportProcessId = this.getProcessId();
            Map<String, Map<String, Map<Integer, List<IRowColDimensionEntry>>>> areaFloatDimEntryMap =
                    ((FixSpreadManager) ebSpreadManager).getAreaFloatDimEntryMap(false);
            // The float dim map is stored only when non-null. Otherwise any value cached earlier
            // under this process id is left as it was.
            if (areaFloatDimEntryMap != null) {
                getPageCache().putBigObject("spread_mananger_area_float_cache_key_" + reportProcessId,
                        SerializationUtils.serializeToBase64(areaFloatDimEntryMap));
            }

            if (CollectionUtils.isNotEmpty(this.ebSpreadManager.getMultiAreaManager())) {
                try {
                    for (MultiAreaManager areaManager : this.ebSpreadManager.getMultiAreaManager()) {
                        // Areas with no data or no data sheet are skipped, so any sheet cached
                        // earlier for that area index stays in the page cache.
                        if (areaManager.getData() != null && areaManager.getData().getDataSheet() != null) {
                            String sheetJson = ObjectMapperCache.getObjectMapper(ESheet.class)
                                    .writeValueAsString(areaManager.getData().getDataSheet());
                            String cacheKey = "spread_mananger_area_data_cache_key_" +
                                    reportProcessId + "_" + areaManager.getAreaIndex();
                            getPageCache().putBigObject(cacheKey, sheetJson);
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new KDBizException("ESheetSerializer error. " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (this.isCacheSpreadManager) {
            // When the manager is null, null is passed as the cached serial. The flag is reset
            // afterwards whether or not anything was written.
            this.getPageCache().putBigObject("spread_mananger_cache_key",
                    this.ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(getTemplateId().longValue(), ebSpreadManager));
        }
        this.isCacheSpreadManager = false;
    }


    @Override
    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
        // The entity member id is also kept in the page cache as a string. If the map has no
        // entity entry, an earlier "defaultEntityId" value is not removed.
        if (this.defaultDimMember != null) {
            Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
            if (Objects.nonNull(defaultOrgId)) {
                this.getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
            }
        }
    }

    @Override
    public Map<String, String> getCellMember() {
        return cellMember;
    }

    @Override
    public void setCellMember(Map<String, String> cellMember) {
        this.cellMember = cellMember;
    }

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    //右键菜单隐藏
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,
                ContextMenuItemsEnum.INSERTROWS,
                ContextMenuItemsEnum.INSERTCOLUMNS,
                ContextMenuItemsEnum.INSERTROWMANY,
                ContextMenuItemsEnum.INSERTCOLUMNMANY,
                ContextMenuItemsEnum.DELETEROWS,
                ContextMenuItemsEnum.DELETECOLUMNS,
                ContextMenuItemsEnum.INSERTSHEET,
                ContextMenuItemsEnum.DELETESHEET,
                ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND,
                ContextMenuItemsEnum.SLICERSORTDESCEND,
                ContextMenuItemsEnum.INSERTCOMMENT,
                ContextMenuItemsEnum.RICHTEXT,
                ContextMenuItemsEnum.EDITCOMMENT,
                ContextMenuItemsEnum.DELETECOMMENT,
                ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS,
                ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS,
                ContextMenuItemsEnum.UNHIDECOLUMNS,
                ContextMenuItemsEnum.HIDESHEET,
                ContextMenuItemsEnum.UNHIDESHEET,
                ContextMenuItemsEnum.REMOVESLICER,
                ContextMenuItemsEnum.DELETEROWORCOLUMNS,
                ContextMenuItemsEnum.INSERTROWORCOLUMNS
        );
    }

    //工具栏隐藏
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return Lists.newArrayList(
                ToolBarItemsEnum.FONTSTYLE,
                ToolBarItemsEnum.FONTDECORATION,
                ToolBarItemsEnum.FOREANDBACKCOLOR,
                ToolBarItemsEnum.CELLSBORDER,
                ToolBarItemsEnum.CLEARCELLS,
                ToolBarItemsEnum.CELLSFORMAT,
                ToolBarItemsEnum.TEXTALIGN,
                ToolBarItemsEnum.TEXTINDENT,
                ToolBarItemsEnum.LOCKCELLS,
                ToolBarItemsEnum.MERGECELLS,
                ToolBarItemsEnum.DATAVALIDATION,
                ToolBarItemsEnum.INSERTROWANDCOL,
                ToolBarItemsEnum.SWITCHVIEW,
                ToolBarItemsEnum.UPLOADFILE,
                ToolBarItemsEnum.VERTICALALIGN
        );
    }


    protected List<Integer> getHideMetricColIndex() {
        return null;
    }

    protected List<Integer> getHideMetricRowIndex() {
        return null;
    }

    protected String getSpreadSerialFromDb() {
        QFilter qFilter = new QFilter("id", "=", getTemplateId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            // Only the first row for the template id is read. Null means no template row exists,
            // and try-with-resources closes the data set on every path.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getString("spreadserial");
            }
            return null;
        }
    }


    protected SpreadLockContext getSpreadContext() {
        return null;
    }


    protected FixSpreadLockContext getFixSpreadContext() {
        return new FixSpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }


    @Override
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return null;
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        FixSpreadStyleControlContext spreadStyleControlContext = new FixSpreadStyleControlContext(this.getSpreadManager(), this.getTemplateModel());
        return spreadStyleControlContext;
    }


    /**
     * 表格锁定控制器
     */
    @Override
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {

        // Built-in controllers are added in this fixed order before any custom ones, so custom
        // controllers always come last in the list.
        spreadLockControls.add(new FixPageViewDimNoLeafController(this.getView()));

        // The approve bill is queried once and shared by the approve-lock and adjust-decompose
        // controllers.
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(getApproveBillId());

        spreadLockControls.add(new FixTaskFlowLockCellController(this.getView()));
        spreadLockControls.add(new FixApproveNeedLockCellController(getReportProcessId4ApproveLock(), this.getView(), approveBillInfo));
        spreadLockControls.add(new FixNoLeafCellLockController());
        spreadLockControls.add(new RealFixNoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(this.getView()));
        spreadLockControls.add(new FixRollCellLockController());
        spreadLockControls.add(new FixDataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController(this.getView(), approveBillInfo));
        spreadLockControls.add(new FixActualChangesLeafCellLockController());
        spreadLockControls.add(new FixMetricCellLockController());

        //自定义锁定控制器
        FormConfig bgm_report_control_fix = FormMetadataCache.getFormConfig("bgm_report_lock_fix");
        // Only enabled plugins are loaded. A class is added only if it directly declares
        // ISpreadLockControl, because getInterfaces does not return interfaces inherited from a
        // superclass. It must also have an accessible no-arg constructor for newInstance.
        bgm_report_control_fix.getPlugins().forEach(p -> {
            try {
                if (p.isEnabled()) {
                    Class<?> aClass = Class.forName(p.getClassName());
                    Class<ISpreadLockControl> iSpreadLockControlClass = ISpreadLockControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    for (Class<?> anInterface : interfaces) {
                        if (anInterface.equals(iSpreadLockControlClass)) {
                            ISpreadLockControl customControl = (ISpreadLockControl) aClass.newInstance();
                            spreadLockControls.add(customControl);
                        }
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                logger.error("获取自定义样式控制器失败", e);
            }
        });
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        spreadStyleControls.add(new FixSheetMetricDimStyleController());
        spreadStyleControls.add(new FixEnumMetricCellController());
        //自定义样式控制器
        FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_style_fix");
        // Same loading rules as the lock controllers: enabled plugins only, direct
        // ISpreadStyleControl implementations only, each built through its no-arg constructor, and
        // added after the two built-in style controllers.
        bgm_report_style_fix.getPlugins().forEach(p -> {
            try {
                if (p.isEnabled()) {
                    Class<?> aClass = Class.forName(p.getClassName());
                    Class<ISpreadStyleControl> iSpreadLockControlClass = ISpreadStyleControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    for (Class<?> anInterface : interfaces) {
                        if (anInterface.equals(iSpreadLockControlClass)) {
                            ISpreadStyleControl customControl = (ISpreadStyleControl) aClass.newInstance();
                            spreadStyleControls.add(customControl);
                        }
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                logger.error("获取自定义样式控制器失败", e);
            }
        });
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        if ("cellf7".equals(e.getKey())) {
            // The "cellf7" control is created per request and forwards its close callback to this
            // plugin.
            e.setControl(new FixReportProcess.CellF7Control(this));
        }
    }

    @Override
    public String getMutexKey() {
        // Returns null when no mutex key has been put in the page cache.
        return getPageCache().get("mutexKey");
    }

    /**
     * Minimal control whose only job is to pass closed-callback events from the cell F7 back to
     * the owning plugin.
     */
    private static class CellF7Control extends Control implements ICloseCallBack {
        private IFormPlugin formPlugin;

        public CellF7Control(IFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
            formPlugin.closedCallBack(closedCallBackEvent);
        }

    }

    @Override
    public Map<String, String> getDimMapping() {
        // The page cache takes precedence over the show parameter. If both are empty, a new empty
        // mutable map is returned.
        String f7serial = this.getPageCache().get("f7_mapping_cache");
        if (f7serial == null) {
            f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        Map<String, String> dim_f7Key = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
            dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
        }
        return dim_f7Key;
    }


    @Override
    public boolean beginSaveReportData() {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        // Without a spread manager or any area range, nothing is saved, yet success is shown and
        // true is returned.
        if (ebSpreadManager == null || this.getTemplateModel() == null || this.getTemplateModel().getAreaRanges() == null || this.getTemplateModel().getAreaRanges().isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        String dataunit = this.getTemplateModel().getTemplateBaseInfo().getDataunit();
        BigDecimal unit = null;
        // The data unit is a power of ten. For example, "3" gives 10^3 = 1000, while "" or "0"
        // leaves unit null. A non-numeric value throws NumberFormatException and a negative one
        // throws ArithmeticException, both before the try block.
        if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
            int dataUnit = Integer.parseInt(dataunit);
            unit = BigDecimal.TEN.pow(dataUnit);
        }
        try {
            // The modified flag is cleared before saving and stays cleared even if the save below
            // throws.
            this.setModified(false);
            //保存是前先校验表格类型是否是否允许编辑
            resolveSpreadLock(false);
            // resolveSpreadLock must run first so this check sees the current lock state. A fully
            // locked page skips the save but still reports success and returns true.
            if (this.wholePageIsLocked()) {
                //非法保存 不做任何事
                logger.info("wholePageIsLocked " + this.getProcessId());
            } else {
                Map<String, String> pageViewMemberMap = new HashMap<>(16);
                Map<String, PageViewDimMember> pageviewdims = ebSpreadManager.getPageViewDims();

                // Page view dimensions are passed to the save by member number, keyed by
                // dimension.
                for (Map.Entry<String, PageViewDimMember> pageviewdim : pageviewdims.entrySet()) {
                    pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                }
                boolean b = this.doSaveReportData(pageViewMemberMap);
                // When doSaveReportData returns false, no success notice is shown and false is
                // passed back to the caller.
                if (!b) {
                    return b;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
            return true;
        } catch (KDBizException ex) {
            this.logger.error(ex);
            // Empty dimension members (EB030001) show a tip for 10000 ms, and EB070001 shows the
            // exception message. Both return false without writing an operation log.
            if (ex.getErrorCode().getCode().equals("EB030001")) {
                this.getView().showTipNotification(ResManager.loadResFormat("请检查维度成员数据，维度成员为空，%1", "FixReportProcess_6", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(ex)}), 10000);
                return false;
            } else if (ex.getErrorCode().getCode().equals("EB070001")) {
                this.getView().showTipNotification(ex.getMessage());
                return false;
            } else {
                // Any other business exception is recorded as a failed "save" operation and
                // rethrown wrapped, so the caller sees an exception rather than false.
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
                this.writeLog(null, "save", opNameBridge, opDescBridge, null);
                throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(ex)}));
            }
        } catch (Exception e) {
            // Non-business exceptions follow the same path: log, record the failed save operation,
            // then rethrow as KDBizException.
            this.logger.error(e);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
            this.writeLog(null, "save", opNameBridge, opDescBridge, null);
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)}));
        }

    }

}
