/*
 * Turns a template preview into a member picker for a check formula being edited in the
 * grandparent view. Every cell is locked, so each double-click goes through doubleClickLockedCell.
 * That method collects the dimension members that define the clicked cell and passes them to
 * dealFormulaMembBackInfo. dealFormulaMembBackInfo builds a display label, shows it in the
 * grandparent's "examineformultext" control, and appends an ExamineFormulaInfo to a map. The map
 * is kept Base64-serialized in the grandparent's page cache under "formulaInfo_cache", and
 * "datachange" is set to "true" there.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AllCellLockController;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.MapUtils;

public class ExamineDynamicTemplateProcess extends DynamicTemplateProcess2 {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs after the superclass has built the form, so the toolbar, split container and spread
		// controls exist when they are hidden.
		handleBtnVisiable();
	}

	private void handleBtnVisiable() {
		//隐藏menu
		this.getView().setVisible(false, new String[]{"toolbarap"});
		// 隐藏右侧
		SplitContainer splRptRule = getControl("splitcontainerap_below");
		splRptRule.hidePanel(SplitDirection.right, true);
		// The right panel is hidden and also collapsed, so the picker shows only the spread area.
		splRptRule.setCollapse("splitpanelap_tem_right", true);
		
		// 隐藏toolbar
		List<ToolBarItemsEnum> lockToolBarItems = ToolBarItemsEnum.getValuesNoMerge();
		if (lockToolBarItems.size() > 0) {
			// The toolbar items from getValuesNoMerge are locked, with an empty second list,
			// before the toolbar itself is closed.
			getSpreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<ToolBarItemsEnum>());
		}
		getSpreadContainer().closeToolbar();

	}

	@Override
	public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
		// Locking every cell makes a double-click reach doubleClickLockedCell instead of starting
		// a cell edit.
		spreadLockControls.add(new AllCellLockController());
	}

	@Override
	public void doubleClickLockedCell(int row, int col) {
		try {
			// Converts the column and row into a cell position string and then into a Point,
			// because the member and view lookups take those forms.
			String pos = ExcelUtils.xy2Pos(col, row);
			Point point = ExcelUtils.pos2Point(pos);
			Map<String, String> allDimNum = getAllDimMembNumByCell(point);
			Map<String, Long> dimensionView = getDimensionViewByPos(pos);
			// When no dimension members resolve for the cell, nothing is sent back to the parent.
			if (MapUtils.isEmpty(allDimNum)) {
				return;
			}
			List<IPageDimensionEntry> pageMem = getTemplateModel().getPagemembentry();
			if (CollectionUtils.isNotEmpty(pageMem)) {
				// Page dimensions are dropped, so only the dimensions that vary by cell position
				// stay in the collected members.
				pageMem.forEach(k -> {
					String s = allDimNum.remove(k.getDimension().getNumber());
				});

			}
			// The five column names must stay in the same order as the arguments passed to addInfo
			// below.
			DynamicInfoCollection membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]),
					new String[]{"id", "number", "name", "dimNum", "viewNum"});

			for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
				String viewNum = null;
				Long viewId = dimensionView.get(entry.getKey());
				// The view number is looked up only when the cell has a view id, but the member
				// lookup below still passes viewId, which may be null.
				if (IDUtils.isNotEmptyLong(viewId)) {
					View view = this.getModelCacheHelper().getDimension(entry.getKey()).getView(viewId);
					viewNum = view == null ? null : view.getNumber();
				}

				Member m = getModelCacheHelper().getMember(entry.getKey(), viewId, entry.getValue());
				if (m != null) {
					membInfo.addInfo(m.getId(), m.getNumber(), m.getName(), entry.getKey(), viewNum);
					// The Account member also supplies the dataset id and account id for the whole
					// collection.
					if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
						membInfo.setDatasetId(m.getDatasetId());
						membInfo.setAccountId(m.getId());
					}
				}
			}
//			表格的勾稽
			dealFormulaMembBackInfo(membInfo, "formulaAdd");

			//返回表单参数
			this.getView().sendFormAction(this.getView().getParentView().getParentView());

		} catch (KDBizException ex) {
			// Business exceptions pass through unchanged; any other failure is logged and rethrown
			// with the request trace id.
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
	}

	/**
	 * 处理勾稽成员回带公式区域信息
	 */
	private void dealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
		// The label is built as template name, main dimension name and member name, joined by '|'.
		// For example, "T1", "Entity" and "E01" give "T1|Entity|E01|", and the trailing bar is cut
		// at the substring step. With no matching member it ends as "T1|Entity".
		String name = getTemplateModel().getTemplateBaseInfo().getName();
		StringBuilder showVal = new StringBuilder(name);
		Object maindimension = this.getView().getParentView().getParentView().getModel().getValue("maindimension");
		if (maindimension == null) {
			this.getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// The grandparent's main dimension value is expected to contain a '-', and the part after
		// the first '-' is used as the dimension number.
		String[] split = maindimension.toString().split("-");
		Dimension dimension = this.getModelCacheHelper().getDimension(split[1]);
		if (dimension == null) {
			this.getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		showVal.append('|').append(dimension.getName()).append('|');

		for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
			// Only the first member whose dimension matches the main dimension is added to the
			// label.
			if (dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
				showVal.append((String) info.getValueByPropName("name"));
				showVal.append('|');
				break;
			}
		}

		if (showVal.length() != 0) {
			CustomControl customControl = (CustomControl) this.getView().getParentView().getParentView().getControl("examineformultext");
			String memberKey = "formult" + System.currentTimeMillis();

			// The existing map is read first, so the new entry is appended after earlier picks
			// instead of replacing them.
			Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
			String newShowVal = showVal.substring(0, showVal.length() - 1);
			customControl.setData(EbExamineEditPlugin.packAddText(memberKey, newShowVal));
			formulaMemberInfo.setName(newShowVal);
			ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
			examineFormulaInfo.setTemplateId(this.getTemplateModel().getTemplateBaseInfo().getId());
			examineFormulaInfo.setTemplateName(this.getTemplateModel().getTemplateBaseInfo().getName());
			examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
			formultInfo.put(memberKey, examineFormulaInfo);
			this.getView().getParentView().getParentView().getPageCache().put("datachange", "true");
			if (formultInfo == null) {
				this.getView().getParentView().getParentView().getPageCache().remove("formulaInfo_cache");
			} else {
				// The whole map is written back to the cache, so the grandparent reads every pick
				// made so far.
				this.getView().getParentView().getParentView().getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(formultInfo));
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "EbExamineEditPlugin_18", "epm-eb-formplugin", new Object[0]));

		}
	}

	/**
	 * 从缓存中获取勾稽成员区域数据
	 */
	private Map<String, ExamineFormulaInfo> getFormulaInfo() {
		// Returns an empty LinkedHashMap when the cache has no entry, so callers can put into the
		// result without a null check.
		Map<String, ExamineFormulaInfo> fromulaInfo = null;
		String infoStr = this.getView().getParentView().getParentView().getPageCache().get("formulaInfo_cache");
		if (infoStr != null) {
			fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
		}
		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}
		return fromulaInfo;
	}

}
