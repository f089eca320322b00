package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataDefaultBackgroundColorController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataReadOnlyBackgroundColorController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ReadOnlyRowColCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.TaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.AlignAndFontController;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.commons.collections4.MapUtils;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {

    private Map<String, Long> defaultDimMember;
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

    private boolean needCheckPerm = true;


	protected boolean allDataIsRefresh = true;
	/**
	 * 根据查询账表获取到所有的维度的成员。
	 * @param viewArea 查询账表的范围
	 * @return 所有行都已刷新或无法取得表格时返回null
	 */
	public ReportMemberModel getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
		// Reset on every call; it becomes false once any row with members still needs refreshing.
		allDataIsRefresh=true;
		if(viewArea ==null){
			// A null area gives an empty model, while null is returned when the sheet is missing
			// or every row is already refreshed.
			return new ReportMemberModel(Collections.emptyList(), Collections.emptyList(), Collections.emptyMap());
		}
		IEbSpreadManager ebspreadManager = getSpreadManager();
		ISheet sheet=null;
		if(ebspreadManager==null || ebspreadManager.getEbook()==null || (sheet = ebspreadManager.getEbook().getSheet(0))==null){
			return null;
		}
		List<String> row_dimnums = ebspreadManager.getRowpartitionDims();
		List<String> col_dimnums = ebspreadManager.getColpartitionDims();
		List<Set<CellDimMember>> rowdimMems=new ArrayList<>(16);
		List<Set<CellDimMember>> coldimMems=new ArrayList<>(16);

		row_dimnums.forEach(e->{
			rowdimMems.add(new HashSet<>(16));
		});
		col_dimnums.forEach(e->{
			coldimMems.add(new HashSet<>(16));
		});
		Map<String,List<String[]>> rowMemberRelMap=new HashMap<>(8);
		Map<String,List<String[]>> colMemberRelMap=new HashMap<>(8);

		// Both ends of the area are inclusive; for example rows 3 to 5 cover three rows.
		for(int row =viewArea.getStartrow(); row <=viewArea.getEndrow(); row++){
			//有视图时，已刷新的行直接跳过
			if((getView()==null || !getRefreshedRows().contains(row))){
				List<CellDimMember> row_dimMembers = ebspreadManager.getRowpartitionDimMems().get(row);
				if(row_dimMembers==null || row_dimMembers.size()==0){
					continue;
				}
                allDataIsRefresh=false;
                String[] rowMemberRel=new String[row_dimMembers.size()];
				for(int i=0;i<row_dimMembers.size();i++){
					CellDimMember cellDimMember = row_dimMembers.get(i);
					// The i-th member of a row belongs to the i-th row dimension, so a row must
					// not carry more members than there are row dimensions.
					rowdimMems.get(i).add(cellDimMember);
					rowMemberRel[i] = cellDimMember.getDimMemberNumber();
				}
				// Rows are grouped by the partition of their first member.
				List<String[]> rowMemberRelList = rowMemberRelMap.computeIfAbsent(row_dimMembers.get(0).getPartition(),k-> new ArrayList<>(1000));
				rowMemberRelList.add(rowMemberRel);

				// Column relations are gathered only while the map is still empty, normally on the
				// first unrefreshed row; later rows only add to the column member sets. If every
				// column of that row is empty, the next row tries again.
				boolean needCollectColRel=colMemberRelMap.isEmpty();
				// Columns run from the value area start up to, but not including, getRealMaxCols.
				for(int col=sheet.getValueAreaColStart();col < sheet.getRealMaxCols();col++){
					List<CellDimMember> col_dimMembers = ebspreadManager.getColpartitionDimMems().get(col);
					if(col_dimMembers==null || col_dimMembers.size()==0){
						continue;
					}
					String[] colMemberRel=new String[col_dimMembers.size()];
					for(int i=0;i<col_dimMembers.size();i++){
						CellDimMember cellDimMember = col_dimMembers.get(i);
						coldimMems.get(i).add(cellDimMember);
						colMemberRel[i] = cellDimMember.getDimMemberNumber();
					}
					if(needCollectColRel){
						List<String[]> colMemberRelList = colMemberRelMap.computeIfAbsent(col_dimMembers.get(0).getPartition(),k-> new ArrayList<>(1000));
						colMemberRelList.add(colMemberRel);
					}
				}
			}
		}
		//所有行都已刷新时，返回空
		if (allDataIsRefresh) {
			return null;
		}
		Map<String,Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
		for (int i=0;i< row_dimnums.size();i++){
			alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
		}
		for (int i=0;i< col_dimnums.size();i++){
			alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
		}
        // Dimensions already filled from rows and columns keep their members, because
        // computeIfAbsent only adds dimensions that appear on neither axis. A null member set from
        // the manager adds no entry, since computeIfAbsent skips null results.
        Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(ebspreadManager.getAlldimensionWithMembers()));
		//补充不是行和列上的维度
		for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
			alldimensionWithMembers.computeIfAbsent(entry.getKey(), f->toSetCellDimMember(entry.getValue()));
		}
		return new ReportMemberModel(Collections.singletonList(alldimensionWithMembers),Collections.singletonList(rowMemberRelMap),colMemberRelMap);
	}

	/**
	 * A null input gives null, so the caller adds no entry for that dimension.
	 */
	private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
		if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
		}
		return null;
	}

    @Override
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new DataDefaultBackgroundColorController());
        spreadLockControls.add(new TaskFlowLockCellController(getView()));
        spreadLockControls.add(new PageViewDimNoLeafController(getView()));
        spreadLockControls.add(new ApproveNeedLockCellController(getReportProcessId4ApproveLock(), getView(), getApproveBillInfo()));
        spreadLockControls.add(new NoLeafCellLockController());
        spreadLockControls.add(new RealNoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(getView()));
        spreadLockControls.add(new RollCellLockController());
        spreadLockControls.add(new DataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController(getView(), getApproveBillInfo()));
        spreadLockControls.add(new ActualChangesLeafCellLockController());
        spreadLockControls.add(new ReadOnlyRowColCellLockController());

        // Built-in controllers come first and enabled plugins from this form config are appended
        // after them.
        FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_lock_dym");
        bgm_report_style_fix.getPlugins().forEach( p -> {
            try {
                if (p.isEnabled()) {
                    Class<?> aClass = Class.forName(p.getClassName());
                    Class<ISpreadLockControl> iSpreadLockControlClass = ISpreadLockControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    for (Class<?> anInterface : interfaces) {
                        // getInterfaces lists only the interfaces the class declares itself, so a
                        // plugin that inherits the interface from a superclass or a subinterface
                        // is skipped. A matching class also needs an accessible no-arg
                        // constructor.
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

    private Map<Integer, Set<Integer>> lockedKeys = new LinkedHashMap<>();
    @Override
    protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
        SpreadLockContext spreadLockContext = super.lockCells(systemLockControllers);
        // Locked cells are kept only when the command was not stopped, and they build up across
        // calls. putAll replaces the whole set for a row that is already present instead of
        // merging it.
        if (spreadLockContext != null && spreadLockContext.getLockCells() != null && !spreadLockContext.isStopcommand()) {
            lockedKeys.putAll(spreadLockContext.getLockCells());
        }

        // The read-only background is applied whenever cells are locked, even if the command was
        // stopped.
        if (spreadLockContext != null && MapUtils.isNotEmpty(spreadLockContext.getLockCells())) {
            new DataReadOnlyBackgroundColorController().control(spreadLockContext);
        }
        return spreadLockContext;
    }

    @Override
    public String getBizAppId() {
        String appID = getView().getFormShowParameter().getAppId();
        // The match ignores case; any other or null app id falls back to BGM.
        if (!(ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGRP.getAppnum().equalsIgnoreCase(appID))) {
            appID = ApplicationTypeEnum.BGM.getAppnum();
        }
        return appID;
    }




    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls){
        // Anything already in the list is dropped first.
        spreadStyleControls.clear();
        // The query process gets only the dimension style and none of the form-config plugins.
        if((isReportQueryProcess())){
            spreadStyleControls.add(new SheetMetricDimStyleController());//维度样式
        }else{
            //维度样式
            spreadStyleControls.add(new SheetMetricDimStyleController());
            //行宽、行高
            spreadStyleControls.add(new SheetRowColWidthController());
            //列维是否居中
            spreadStyleControls.add(new ColDimCenterController());
            //普通单元格的样式 ，主要是基于金额的枚举
            spreadStyleControls.add(new EnumMetricCellController());
            //单元格对齐方式和字体
            spreadStyleControls.add(new AlignAndFontController());
            //其余的由表单配置中启用的插件提供
            FormConfig bgm_report_style_dym = FormMetadataCache.getFormConfig("bgm_report_style_dym");
            bgm_report_style_dym.getPlugins().forEach( p -> {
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
                    logger.error("获取自定义样式控制器失败",e);
                }
            });

        }
    }

    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        String serial = getPageCache().get("defaultDimMember");
        // The default members are read once and then removed from the cache; if nothing is cached,
        // the earlier value stays and is used when the page view is rebuilt.
        if(StringUtils.isNotEmpty(serial)){
            defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
            getPageCache().remove("defaultDimMember");
        }

    }

    protected SpreadLockContext getSpreadContext() {
        // Created on first use and reused afterwards.
        if (spreadLockContext == null) {
            spreadLockContext = new SpreadLockContext(getSpreadManager(), getTemplateModel());
        }
        return spreadLockContext;
    }

    protected void rebuildPageView() {
        ITemplateModel templateModel = getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
        // The page view is drawn unlocked and without hidden dimensions.
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setNeedCheckPerm(needCheckPerm);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(defaultDimMember);
        pageViewPanelDraw.setExtraQfilter(extraQfilter);
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.setCellMember(getCellMember());
        pageViewPanelDraw.setSysCurVarMemberMap(getSysCurVarMemberMap());
        pageViewPanelDraw.build();
    }

    @Override
    public String getSpreadKey() {
        return "report";
    }
}
