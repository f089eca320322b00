/*
 * Searches one model and dimension for virtual members and deletes the rows a user selects.
 * Because the dimension picker is restricted to the chosen model, the model must be set before the
 * dimension can be picked. Search validates both fields, clears the grid and refills it from the
 * dimension's member entity. Delete resolves each selected row to a cached Member by dimension
 * number and member number, then removes it through CusMemberServiceHelper.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.decompose.service.CusMemberServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class VitualMemberPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit dimensionEdit = (BasedataEdit)getControl("dimension");
		dimensionEdit.addBeforeF7SelectListener(this);
		addClickListeners("search","delete");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String name = beforeF7SelectEvent.getProperty().getName();
		// Only the dimension picker is filtered; with no model selected it raises an error instead
		// of opening an unrestricted list.
		if("dimension".equals(name)){
			if(getModel().getValue("model") != null){
				beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model","=", ((DynamicObject)getModel().getValue("model")).getLong("id")));
			}else{
				throw new KDBizException("please check model");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("search".equals(key)) {
			if(getModel().getValue("model") == null){
				throw new KDBizException("please check model");
			}
			if(getModel().getValue("dimension") == null){
				throw new KDBizException("please check dimension");
			}
			// The grid is cleared first so repeated searches do not stack rows.
			getModel().deleteEntryData("entryentity");
			
			Long modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
			Long dimensionId = ((DynamicObject)getModel().getValue("dimension")).getLong("id");
			
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			// The cached dimension supplies the member entity name, so the query goes to whichever
			// entity holds this dimension's members.
			Dimension dimension = modelCacheHelper.getDimension(dimensionId);
			
			// virtual members are those whose number ends with "._inv"
			DynamicObjectCollection memberDyna = QueryServiceHelper.query(dimension.getMemberModel(), "id,number,dimension.id,dimension.number", new QFilter[] { new QFilter("model", "=", modelId).and(new QFilter("dimension.id", "=", dimensionId)).and("number", "like", "%._inv")});
			
			// Each matching member gets one new row carrying dimension id, dimension number and
			// member number, but not the member id; delete relies on the two numbers.
			for (DynamicObject dynamicObject : memberDyna) {
				int i = getModel().createNewEntryRow("entryentity");
				getModel().setValue("dimensionid", dynamicObject.getLong("dimension.id"), i);
				getModel().setValue("dimnumber", dynamicObject.getString("dimension.number"), i);
				getModel().setValue("membernumber", dynamicObject.getString("number"), i);
			}
			
		}else if("delete".equals(key)){
			EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
			// Selected indexes point into the entry collection read below, so they must match the
			// grid's current row order.
			int[] selectRows = grid.getSelectRows();
			if(selectRows==null || selectRows.length == 0){
				throw new KDBizException("please check more 1 rows");
			}
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			
			Long modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			
			for (int index : selectRows) {
				DynamicObject dynamicObject = entryEntity.get(index);
				String number = dynamicObject.getString("membernumber");
				// The member is resolved from the model cache instead of the database, using the
				// dimension number and member number saved in the row.
				Member member = modelCacheHelper.getMember(dynamicObject.getString("dimnumber"), 0l, number);
				
				// Members are deleted one at a time; an exception stops the loop, leaves earlier
				// deletions in place and skips the success tip.
				CusMemberServiceHelper.delCosmicMember(modelId,member);
			}
			
			// The entry rows themselves are not removed here, so deleted members stay listed until
			// the next search.
			this.getView().showSuccessNotification("save success !!!");
		}
	}

}
