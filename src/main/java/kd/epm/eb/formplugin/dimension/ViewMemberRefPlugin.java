/*
 * Lists the view members that share one model, optionally narrowed by dimension and member number,
 * and pairs each member with the member it references in another view. afterCreateNewData reads
 * the caller's custom parameters, queries eb_viewmember, and builds a lookup keyed by view id and
 * number. It also builds a sorted list and hands both to rebuildEntryEntity, which writes the
 * grid's tar and org columns. hyperLinkClick reads those columns back from the clicked row and
 * returns an id pair to the parent form before closing. Business exceptions pass through
 * unchanged; any other exception is logged and rethrown as a business exception that carries the
 * request trace id.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberRefPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";
	public static final String BTN_CONFIRM = "btnok";
	
	public static final Log log = LogFactory.getLog(ViewMemberRefPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners(BTN_CONFIRM);
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			super.afterCreateNewData(e);
			// A null or zero model means there is nothing to scope the query by, so a localized
			// tip is shown and the grid stays empty.
			Long model = (Long) PluginUtils.getCustomParams(this.getView(), "model");
			if(model == null || model == 0 ) {
				this.getView().showTipNotification(ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u5b58\u5728", "ViewMemberRefPlugin_1", "epm-eb-formplugin",new Object[0]));
				return;
			}
			QFilter qFilter = new QFilter("model","=",model);
			Long dimension = (Long) PluginUtils.getCustomParams(this.getView(), "dimension");
			if ( dimension != null && dimension != 0) {
				qFilter.and("dimension","=",dimension);
			}
			// The view parameter is not a filter; it only decides sort order below, so members of
			// every view in the model are still loaded.
			Long view = (Long) PluginUtils.getCustomParams(this.getView(), "view");
			String number = (String) PluginUtils.getCustomParams(this.getView(), "number");
			if(StringUtils.isNotEmpty(number)) {
				qFilter.and("number","=",number);
			}
			DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember",
					"id,number,name,shownumber,view.id,view.name,membersource,refview.id", qFilter.toArray());
			
			if (CollectionUtils.isEmpty(query)) {
				return;
			}
			// Keys join view id and member number, so view 100 with number A01 becomes "100_A01";
			// on duplicate keys the first row wins.
			Map<String, DynamicObject> map = query.stream()
					.collect(Collectors.toMap(x->x.getString("view.id")+"_"+x.getString("number"),
							Function.identity(), (x1, x2) -> x1));
			// members of the current view first, then ordered by member source
			List<DynamicObject> refList=query.stream().sorted(Comparator.comparing((DynamicObject o) -> view.longValue() == o.getLong("view.id") ? 0 : 1)
					.thenComparing(x->x.getString("membersource"))).collect(Collectors.toList());
			// The map holds every queried member, so rebuildEntryEntity can find the same-numbered
			// member in a referenced view.
			rebuildEntryEntity(map,refList);
		}  catch (KDBizException e1) {
            throw e1;
        } catch (Exception e1) {
            log.error(e1);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3010tranceId:%1\u3011\u3002",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
	}
	
	@Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        try {
            // Only rows with a referenced view get tar columns, so a zero tarid means the row was
            // filled in the no-reference branch and the org columns identify the member.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, evt.getRowIndex());
            Map<String,Object> map=new HashMap<>(16);
            Long tarid = entryRowEntity.getLong("tarid");
            Long tarviewid=null;
            if(tarid !=null && tarid!=0) {
            	tarviewid=entryRowEntity.getLong("tarviewid");
            }else {
            	tarid = entryRowEntity.getLong("orgid");
            	tarviewid=entryRowEntity.getLong("orgviewid");
            }
			map.put("tarid", tarid);
			map.put("tarviewid", tarviewid);
			IFormView parentView = this.getView();
			// The map is handed to the parent before close so the parent's close callback can read
			// tarid and tarviewid.
			parentView.returnDataToParent(map);
			parentView.close();
        
        }  catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3010tranceId:%1\u3011\u3002",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }
	
	public void rebuildEntryEntity(Map<String,DynamicObject> map,List<DynamicObject> refList) {
		if (CollectionUtils.isEmpty(refList)) {
			return;
		}
		IDataModel dataModel =this.getModel();
		// Rows from any earlier fill are removed first; all rows are then created in one batch so
		// setValue can address them by index.
		dataModel.deleteEntryData(ENTRYENTITY);
		// The setValue calls are bracketed by beginInit and endInit, and the grid is refreshed
		// once with updateView afterwards.
		this.getModel().beginInit();
		 this.getModel().batchCreateNewEntryRow(ENTRYENTITY, refList.size());
		int rowIndex = 0;
		for (DynamicObject origin : refList) {
			Long orgId = origin.getLong("refview.id");
			// The referenced member is looked up by the referencing row's refview id plus its own
			// number, so refview 200 and number A01 look up "200_A01"; a miss leaves object null.
			DynamicObject object = map.get(orgId+"_"+origin.getString("number"));
			// With a reference, the row's own member goes to the tar columns, and the referenced
			// member fills the org columns only if it was found and the source is neither ADD nor
			// PRESET.
			if ( orgId !=null&&orgId != 0) {
				if (object != null&&!ViewMemberSourceEnum.ADD.getIndex().equals(origin.getString("membersource"))
						&&!ViewMemberSourceEnum.PRESET.getIndex().equals(origin.getString("membersource"))) {
					dataModel.setValue("orgview", object.getString("view.name"),
							rowIndex);
					dataModel.setValue("orgnumber", object.getString("number"),
							rowIndex);
					dataModel.setValue("orgshownumber", object.getString("shownumber"),
							rowIndex);
					dataModel.setValue("orgname", object.getString("name"),
							rowIndex);
					dataModel.setValue("orgid", object.getLong("id"),
							rowIndex);
					dataModel.setValue("orgviewid", object.getLong("view.id"),
							rowIndex);
				}
				dataModel.setValue("tarview", origin.getString("view.name"),
						rowIndex);
				dataModel.setValue("tarnumber", origin.getString("number"),
						rowIndex);
				dataModel.setValue("tarshownumber", origin.getString("shownumber"),
						rowIndex);
				dataModel.setValue("tarname", origin.getString("name"),
						rowIndex);
				dataModel.setValue("tarid", origin.getLong("id"),
						rowIndex);
				dataModel.setValue("tarviewid", origin.getLong("view.id"),
						rowIndex);
				dataModel.setValue("totarview", ResManager.loadKDString("\u8df3\u8f6c", "ViewMemberRefPlugin_2",
                        "epm-eb-formplugin",new Object[0]),
						rowIndex);
			} else {
				// Without a reference, the member itself is shown as the origin, and no tar
				// columns are set for this row.
				dataModel.setValue("orgview", origin.getString("view.name"),
						rowIndex);
				dataModel.setValue("orgnumber", origin.getString("number"),
						rowIndex);
				dataModel.setValue("orgshownumber", origin.getString("shownumber"),
						rowIndex);
				dataModel.setValue("orgname", origin.getString("name"),
						rowIndex);
				dataModel.setValue("orgid", origin.getString("id"),
						rowIndex);
				dataModel.setValue("orgviewid", origin.getString("view.id"),
						rowIndex);
				dataModel.setValue("totarview", ResManager.loadKDString("\u8df3\u8f6c", "ViewMemberRefPlugin_2",
                        "epm-eb-formplugin",new Object[0]),
						rowIndex);
			}

			rowIndex++;
		}
		this.getModel().endInit();
		this.getView().updateView(ENTRYENTITY);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// The confirm button only closes the form and returns no data to the parent; data is
		// returned only through a hyperlink click.
		if (BTN_CONFIRM.equals(key)) {
			this.getView().close();
		}
	}


	@Override
	public Long getModelId() {
		// Falls back to 0L when the caller passed no model parameter.
		Long model = (Long) PluginUtils.getCustomParams(this.getView(), "model");
		if (model != null) {
			return model;
		}
		return 0L;
	}

}
