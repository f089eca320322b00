/*
 * Flags in the page cache that custom_attribute_relation was edited, and after a save with a model
 * id, rebuilds that model's rule graph on a shared thread pool when the flag is set. The flag is
 * an entry in a ParamShowPageCachePojo set stored through CacheUtils. The background task removes
 * it and writes the pojo back only when the rebuild succeeds.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.HashSet;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

public class RuleParamBg024 extends EbParamPlugin {

	public static final String custom_attribute_relation="custom_attribute_relation";

	private static Log log= LogFactory.getLog(RuleParamBg024.class);


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key=e.getProperty().getName();

		LambdaUtils.run(()->{
			if (!custom_attribute_relation.equals(key)) {
				return;
			}
			ParamShowPageCachePojo paramShowPageCachePojo = CacheUtils.get(this.getPageCache(), ParamShowPageCachePojo.class);

			if(paramShowPageCachePojo==null){
				// The first change on a page finds no cached pojo, so one is created with an empty
				// set before the key is added.
				paramShowPageCachePojo=new ParamShowPageCachePojo().setPropertyChangedKeyStringSet(new HashSet<>(1));
			}
			paramShowPageCachePojo.getPropertyChangedKeyStringSet().add(custom_attribute_relation);

			CacheUtils.put(this.getPageCache(), paramShowPageCachePojo);
		});
	}

	@Override
	protected void afterSave() {
		super.afterSave();

		LambdaUtils.run(()->{
			Long modelId=this.getModelId();

			if (IDUtils.isNull(modelId)) {
				return;
			}

			ParamShowPageCachePojo paramShowPageCachePojo = CacheUtils.get(this.getPageCache(), ParamShowPageCachePojo.class);

			// A save without a prior change to this property finds no flag and skips the graph
			// rebuild.
			if(paramShowPageCachePojo!=null
					&& paramShowPageCachePojo.getPropertyChangedKeyStringSet().contains(custom_attribute_relation)){
				//异步执行
				syncExecute(modelId, paramShowPageCachePojo);
			}
		});
	}
	/**
	 * Hands the rebuild to EpmThreadPools.CommPools and returns at once, so the save does not wait
	 * for the graph update.
	 */
	public void syncExecute(Long modelId, ParamShowPageCachePojo paramShowPageCachePojo) {
		EpmThreadPools.CommPools.execute(() -> {
			updateGraphByModel(modelId, paramShowPageCachePojo);
		});
	}
	private void updateGraphByModel(Long modelId, ParamShowPageCachePojo paramShowPageCachePojo){
		try {
			RuleGraphService.getInstance().updateGraphByModel(modelId);

			paramShowPageCachePojo.getPropertyChangedKeyStringSet().remove(custom_attribute_relation);
			CacheUtils.put(this.getPageCache(),paramShowPageCachePojo);
		}catch (Throwable throwable){
			log.info("updateGraphByModel",throwable);
		}
	}
}
