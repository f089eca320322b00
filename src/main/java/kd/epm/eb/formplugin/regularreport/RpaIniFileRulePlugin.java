/*
 * Runs a dialog for choosing and ordering the items of an RPA ini file rule, using two entry
 * grids: available items on the left and chosen items on the right. On new data it fills both
 * grids from a static catalogue of items, placing any item whose number is in the caller's
 * "defaultruleselect" list on the right. The go and back buttons move rows between the grids. The
 * OK button validates the right grid and returns its item numbers, in row order, to the parent
 * view.
 */
package kd.epm.eb.formplugin.regularreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.regularreport.enums.RpaIniFileEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class RpaIniFileRulePlugin extends AbstractBasePlugin {

	/**
	 * Static catalogue keyed by a style character, shared by every instance of the plugin. It
	 * holds a single key '1' with three items.
	 */
	private final static Map<Character,List<FileNameStyle>> rihtSelects = Maps.newHashMap();
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String SELECTED_OBJ="selectedobj";
    private static final String TO_SELECT_ENTRY_ENTITY="toselectentryentity";
    private static final String SELECT_ENTRY_ENTITY="selectentryentity";
    private static final String TOBE_SELECT_OBJ="tobeselectobj";
    private static final String TOBE_SELECT_NUMBER="tobeselectnumber";
    private static final String SELECTED_NUMBER="selectednumber";
    private static final String IS_SELECT="isselect";

    /**
	 * @Description 初始化可选的ini文件规则项
	 */
	private void initMap() {
		List<FileNameStyle> ls1 =  Lists.newArrayList();
		FileNameStyle fns01 = new FileNameStyle('1',RpaIniFileEnum.ENTERPRISECODE.getCode(),RpaIniFileEnum.ENTERPRISECODE.getName());
		FileNameStyle fns03 = new FileNameStyle('1',RpaIniFileEnum.PERIOD.getCode(),RpaIniFileEnum.PERIOD.getName());
		FileNameStyle fns04 = new FileNameStyle('1',RpaIniFileEnum.REPORTTYPECODE.getCode(),RpaIniFileEnum.REPORTTYPECODE.getName());
		ls1.add(fns01);
		ls1.add(fns03);
		ls1.add(fns04);
		// put replaces the list stored under '1', so calling this on each new form rebuilds the
		// entry without duplicating items.
		rihtSelects.put('1', ls1);
	}

    /**
	 * @Description 规则项对象
	 */
	public static class FileNameStyle {
		/**
		 * The same character that is used as the item's key in rihtSelects.
		 */
		private char fileStyle;
		private String number;
		private String name;
		public FileNameStyle(char fileStyle, String number, String name) {
			this.fileStyle = fileStyle;
			this.number = number;
			this.name = name;
		}
		public char getFileStyle() {
			return fileStyle;
		}
		public String getNumber() {
			return number;
		}
		public String getName() {
			return name;
		}
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btngo","btnback","btnok");
	}

	@Override
    public void afterCreateNewData(EventObject e) {
		// Must run before the grids are filled, because the loop below reads rihtSelects.
		initMap();
        super.afterCreateNewData(e);
        //删除
        getModel().deleteEntryData("toselectentryentity");
        getModel().deleteEntryData("selectentryentity");
		// Numbers of the items already chosen. Each item's index in this list becomes its row
		// index in the right grid, so the right grid keeps the caller's order.
		List<String> list= (List<String>)this.getView().getFormShowParameter().getCustomParam("defaultruleselect");

		int fsize=0;
		getModel().beginInit();// 高效刷新

		for(Map.Entry<Character,List<FileNameStyle>> entry:rihtSelects.entrySet()){
			List<FileNameStyle> ls= entry.getValue();

			// One left row is created for each catalogue item up front. Rows for items that turn
			// out to be chosen are deleted again inside the loop.
			getModel().batchCreateNewEntryRow("toselectentryentity", ls.size());
		    if (fsize==0){
		    	// Right rows are created only on the first pass, one per default number, so the
		    	// setValue calls below can write to any of them by index.
		    	getModel().batchCreateNewEntryRow("selectentryentity", list.size());
		    }
			int j=0;
			// For example, with items [enterpriseCode, period, reportTypeCode] and list
			// [reportTypeCode], rows 0 and 1 on the left get the first two items and j becomes 2.
			// Right row 0 gets reportTypeCode, and left row 2 is deleted, leaving two left rows.
			for (int i = 0; i < ls.size(); i++) {
				if (!list.contains(ls.get(i).number)){
					getModel().setValue(TOBE_SELECT_OBJ, ls.get(i).name,fsize+j);
					getModel().setValue(TOBE_SELECT_NUMBER, ls.get(i).number,fsize+j);
					j++;
				}else {
					//选择框
					getModel().setValue(SELECTED_OBJ, ls.get(i).name,list.indexOf(ls.get(i).number));
					getModel().setValue(SELECTED_NUMBER, ls.get(i).number,list.indexOf(ls.get(i).number));
					//左侧可选择框也要处理、去除选择好的
					getModel().deleteEntryRow("toselectentryentity",fsize+j);
				}
			}

			// The next catalogue entry appends after the left rows that survived this pass, so
			// fsize is the base index for its rows.
			fsize = getModel().getEntryEntity("toselectentryentity").size();
		}

		// Paired with beginInit above. Values set in between are applied together rather than row
		// by row.
		getModel().endInit();//高效刷新

    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "btngo":
			//选择控件
			//需要将左边的选择赋值给右边、并且设置选择
			//同时需要将左边的删除

			EntryGrid toEntryGrid = this.getView().getControl("toselectentryentity");
			//已选框当前行数
			int selectSize = getModel().getEntryEntity("selectentryentity").size();
			// Indices of the rows ticked in the left grid. They are read before any row is
			// deleted, so they still match the model here.
			int[] selectRows = toEntryGrid.getSelectRows();
			int r=0;
			int[] movedRows = new int[selectRows.length];
			for (int selectRow : selectRows) {
				DynamicObject toSelectEntryobj = getModel().getEntryRowEntity(TO_SELECT_ENTRY_ENTITY, selectRow);
				// Rows already flagged as selected are skipped, so clicking go twice does not copy
				// a row to the right grid twice.
				if (!toSelectEntryobj.getBoolean(IS_SELECT)){//未选中的再保存并选中
					getModel().createNewEntryRow("selectentryentity");
					getModel().setValue(SELECTED_OBJ,toSelectEntryobj.get(TOBE_SELECT_OBJ),selectSize+r);
					getModel().setValue(SELECTED_NUMBER,toSelectEntryobj.get(TOBE_SELECT_NUMBER),selectSize+r);
					//左侧选择框标记为已选
					getModel().setValue(IS_SELECT, Boolean.TRUE,selectRow);
					// Indices are collected and deleted in one call after the loop. Deleting
					// inside the loop would shift the later indices in selectRows. For example,
					// rows [0,2] with selectSize 1 become right rows 1 and 2, then left rows 0 and
					// 2 are removed.
					movedRows[r] = selectRow;
					r++;
				}
			}
			//循环结束后批量删除左侧已移走的行，避免行号错位
			getModel().deleteEntryRows(TO_SELECT_ENTRY_ENTITY, Arrays.copyOf(movedRows, r));
			break;

		case "btnback":
			//将被选择的退回左侧
			EntryGrid sEntryGrid = this.getView().getControl("selectentryentity");
			DynamicObjectCollection toSDoc = getModel().getEntryEntity("toselectentryentity");
			DynamicObjectCollection sDoc = getModel().getEntryEntity("selectentryentity");
			// New left rows are appended at size+i, after the existing rows.
			int size = toSDoc.size();
			int[] selects = sEntryGrid.getSelectRows();
			for (int i=0;i<selects.length;i++) {
				getModel().createNewEntryRow("toselectentryentity");
				getModel().setValue(TOBE_SELECT_OBJ, sDoc.get(selects[i]).get(SELECTED_OBJ),size+i);
				getModel().setValue(TOBE_SELECT_NUMBER, sDoc.get(selects[i]).get(SELECTED_NUMBER),size+i);
				// The flag is cleared so that go can move the returned row again.
				getModel().setValue(IS_SELECT, Boolean.FALSE,size+i);
			}
			//批量删除右侧已选行
			getModel().deleteEntryRows("selectentryentity", selects);
			break;

		case "btncancel":
			break;
		case "btnok":
			if (!checkData()) {
				break;
			}
			//选择框
			DynamicObjectCollection doc = this.getModel().getEntryEntity("selectentryentity");
			// Numbers are collected in right-grid row order, which is the order the parent
			// receives.
			List<String> filedCodes = Lists.newArrayListWithExpectedSize(doc.size());
			for (DynamicObject dynamicObject : doc) {
				String selectednumber = dynamicObject.getString(SELECTED_NUMBER);
				filedCodes.add(selectednumber);
			}

			// The parent receives a List<String> of item numbers, and the dialog then closes.
			this.getView().returnDataToParent(filedCodes);
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * @return boolean
	 * @Description 右侧选项不可为空，且本企业代码和报表类型码必选
	 */
	private boolean checkData() {
		IDataModel model = this.getModel();
		DynamicObjectCollection selectEntryEntity = model.getEntryEntity("selectentryentity");
		int size = selectEntryEntity.size();

		if (size == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空。", "MultiExportFileRulePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		// 判断 本企业代码/报表类型码是否已选
		Set<String> selectNumbers = new HashSet<>(10);
		// A set is used, so duplicate numbers on the right count once and row order does not
		// matter for this check.
		for (DynamicObject dynamicObject : selectEntryEntity) {
			selectNumbers.add(dynamicObject.getString(SELECTED_NUMBER));
		}
		// Both numbers must be present. Any other items are optional.
		if (!(selectNumbers.contains("enterpriseCode") && selectNumbers.contains("reportTypeCode"))) {
			this.getView().showErrorNotification(ResManager.loadKDString("本企业代码和报表类型码必选。", "RpaIniFileRulePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}

		return true;

	}
}
