package kd.epm.eb.formplugin.report.reportview;
import com.google.common.base.Stopwatch;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Plugin for fixed-layout reports: handles toolbar items, rebuilds the cell context menu on each
 * click, and runs the lock and style controllers over the spread.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport,
		IRptMutexSupport {

	private Log log = LogFactory.getLog(FixReportProcess.class);
	private Log logger = LogFactory.getLog(FixReportProcess.class);
	/**
	 * Keys are "row&col". They are filled only by resolveSpreadLock(false) when no lock controller
	 * stopped the chain. Nothing shown here clears them.
	 */
	private Set<String> lockedCells = new HashSet<>(16);
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		LogStats stats = new LogStats("budget-oper-log : ");
		stats.add(evt.getItemKey());
		try {
			String key = evt.getItemKey();
			switch(key){
				case "btn_close" :
					getView().close();
					break;
				case "btn_save":
					saveReportData();
					setNeedCalcRule(false);
					String booleanStr = getView().getPageCache().get("refresh_boolean_CacheKey");
					// The spread is refreshed when the cache flag is missing, empty or "true". Any
					// other value, such as "false", skips the refresh.
					if(kd.bos.dataentity.utils.StringUtils.isEmpty(booleanStr) || Boolean.parseBoolean(booleanStr)){
                        refreshSpreadAfterSave();
                    }
					// The flag is removed so it applies to this one save only.
					getView().getPageCache().remove("refresh_boolean_CacheKey");
					break;
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8": {
                    dataUnitChange(key); //数据单位转换
                    break;
                }
              
                case "show_dimname":
                case "show_dimnumber":
                case "show_dimnamenumber":
                case "btn_showsimname":
                case "btn_showsimnamenum":
                case "btn_showlongnumber":
                case "btn_showlongname":
                case "btn_showlongnamenum":
                case "show_dimnumbername":
                case "btn_shownumsimname":
                case "btn_showlongnumname":{
                    // Order matters. The display type is cached and the dimensions are rebuilt
                    // before names are reset and the manager is cached. Formula cell values are
                    // then replaced using the new type.
                    int memberDisplayType = getMemberDisplayTypeFromBtnKey(key);
                    cacheMemberDisplayType(memberDisplayType);
                    buildSpreadRowColDimension(memberDisplayType,null);
                    resetDimPropertyName();
                    cacheSpreadManager();
                    replaceFormulaCellValue(memberDisplayType);

                    break;
                }
				case "data_update":{
					FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
					visitDataUpdatePage(formShowParameter);
					break;
				}
			}
		}catch(Exception e) {
			log.error(e.getMessage(),e);
			// The exception is rethrown after logging. The finally block still ends the spread
			// proxy and writes the operation stats on failure.
			throw e;
		} finally {
			endSpreadProxy();
			logger.info(stats.toString());
		}
	}

	@Override
	public void cellClick(SpreadSelector selector) {
		Long modelId = getModelId();
		// In admin mode the method returns before super.cellClick, so no selection handling or
		// menu building happens.
		if(AdminModelUtil.checkAdminModeNeedResult(modelId, getView())){
			return;
		}
		super.cellClick(selector);

		showDimensionInfoOnBottom(selector);

		// These items are dropped on every click and re-added below only when the spread manager
		// has a non-empty process id. Otherwise menus from an earlier cell would stay.
		getspreadContainer().deleteContextMenuItems("clearSelectArea","relQueryExecuteRecord","predictData","olapDataLog");
		showSortMenu(selector);
		IEbSpreadManager spreadManager = getSpreadManager();
		if(null != spreadManager && IDUtils.isNotEmptyLong(spreadManager.getProcessId())) {
			getspreadContainer().addContextMenuItems("clearSelectArea", ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));

			getspreadContainer().addContextMenuItems("relQueryExecuteRecord", ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin", new Object[0]),ExecuteAnalyseUtil.getSubMenus(),new ContextMenuWorkArea().setViewport(true));

			if(PredictParamService.getInstance().isShow(modelId)){
                getspreadContainer().addContextMenuItems("predictData", ResManager.loadKDString("智能预测", "BgTaskExecutePlugin_99", "epm-eb-formplugin", new Object[0]),new ContextMenuWorkArea().setViewport(true));

            }
		}

		showTemplateHyperLink(selector);

		if (canQuickAnalyze()) {
			QuickAnalyzeMenuList quickAnalyzeMenuList = new QuickAnalyzeMenuList(getSpreadManager(), selector, getspreadContainer());
			quickAnalyzeMenuList.displayMenuItems();
		}

    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}


	public void spreadF7Click(int row, int col) {
		SpreadSelector spreadSelector = new SpreadSelector(row, col, 1, 1);
		// The selected cell is stored in the page cache so a later callback can find which cell
		// opened the F7.
		getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        // Multi-select is on unless "selectExist" is exactly "true".
        boolean multiSelect = !"true".equals(getPageCache().get("selectExist"));
        openF7Form(areaInfo, multiSelect, getView());
	}

	/**
	 * 标题保护控制器
	 *
	 * */
	@Override
	protected void resolveSpreadLock() {
		// The overridden hook always applies lock styles to the view.
		resolveSpreadLock(true);
	}


    /**
     * 标题保护器控制，updateView 为 false 时只记录被锁定的单元格
     */
    private FixSpreadLockContext resolveSpreadLock(boolean updateView){
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        this.resolveSpreadLockController(spreadStyleControls);

        FixSpreadLockContext controlContext = getFixSpreadContext();
        // Returns null without writing the stop flag when there is no context or spread manager.
        if (controlContext == null || controlContext.getEbSpreadManager() == null){
            return  null;
        }
        controlContext.setFormView(getView());

        boolean spreadLockContextIsStop = false;

        for (ISpreadLockControl style : spreadStyleControls) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            style.controlfix(controlContext);
            log.info("SpreadFixLockControl:{} cost:{}ms", style.getLockKey(),
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
            // A controller can stop the chain, and the remaining controllers are skipped. The
            // outcome is cached as "true" or "false".
            if(controlContext.isStopcommand()){
                spreadLockContextIsStop = true;
                break;
            }
        }
        this.getPageCache().put("spreadLockContextIsStop", String.valueOf(spreadLockContextIsStop));

        if (controlContext.getAreasStyles().size() > 0){
            if (updateView){
                getspreadContainer().setCellStyle(controlContext.getAreasStyles());
            }else{
                // After a stop, locked cells are not recorded, although the stop flag is still
                // cached.
                if(!spreadLockContextIsStop){
                    for(AreasStyle areasStyle : controlContext.getAreasStyles()){
                        List<CellArea> range = areasStyle.getRange();
                        if(CollectionUtils.isNotEmpty(range)){
                            for(CellArea cellArea : range){
                                int r = cellArea.getR();
                                int rc = cellArea.getRc();
                                int c = cellArea.getC();
                                int cc = cellArea.getCc();
                                // An area with r=2, rc=3, c=1, cc=2 covers rows 2 to 4 and columns
                                // 1 to 2. That adds six keys, "2&1" through "4&2".
                                for(int i = r;i<r+rc;i++) {
                                    for(int j = c;j<c+cc;j++) {
                                        lockedCells.add(i+"&"+j);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        return controlContext;
    }
	/**
	 * 构建单元格的样式及枚举下拉单元格
	 */
	@Override
	public void setCellStyles(){

		List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        this.resolveSpreadStyleController(spreadStyleControls);
		FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
		spreadStyleControlContext.setFormView(getView());
		spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));

		if (spreadStyleControlContext.getAreasStyles().size() > 0){
		    getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
		}

		if (spreadStyleControlContext.getRowEnumCells().size() > 0){
			// Row and column enum lists go in separate calls. Plain enum cells pass true as the
			// last flag, and F7 enum cells pass false.
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowEnumCells(),true,true);
        }
		if (spreadStyleControlContext.getColEnumCells().size() > 0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getColEnumCells(),true,true);
        }
		if (spreadStyleControlContext.getRowF7EnumCells().size() > 0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowF7EnumCells(),true,false);
        }
        if (spreadStyleControlContext.getColF7EnumCells().size() > 0){
        	getspreadContainer().setFListCells(spreadStyleControlContext.getColF7EnumCells(),true,false);
        }

	}

}
