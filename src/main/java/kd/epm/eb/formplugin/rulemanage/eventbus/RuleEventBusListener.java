/*
 * Forwards events about dimensions being added to a model or a data set on to rule services. The
 * subscriber methods are marked for a Guava event bus, which calls the one whose parameter type
 * matches the posted event. A single lazily created instance is exposed through a holder class.
 * Neither handler keeps any state between calls.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

import com.google.common.eventbus.Subscribe;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 维度事件监听类
 */
public class RuleEventBusListener {
    private final static Log log=LogFactory.getLog(RuleEventBusListener.class);
    /**
     * The holder class is loaded only on the first call to getInstance, so JVM class
     * initialization creates exactly one instance without explicit locking.
     */
    private static class InnerClass {
        private static RuleEventBusListener instance = new RuleEventBusListener();
    }
    public static RuleEventBusListener getInstance() {
        return InnerClass.instance;
    }
    private RuleEventBusListener(){

    }

    @Subscribe
    public void ruleEvent(RuleEvent ruleEvent){
        RuleEventTypeEnum ruleEventTypeEnum = ruleEvent.getRuleEventTypeEnum();
        if (RuleEventTypeEnum.ADD_DIMENSION == ruleEventTypeEnum){
            Long modelIdLong = ruleEvent.getModelIdLong();
            // Events with a null or zero model id are ignored, so no dimension update runs for
            // them.
            if (ObjUtils.notNullOrZero(modelIdLong)) {
                RuleUtils.addDimensionNone(modelIdLong);
            }
        }
    }

    /**
     * 数据设计监听的事件处理
     * @param event
     */
    @Subscribe
    public void dataSetAddDimListener(DataSetAddDimEvent event){
        // Only the map's values, the dimension numbers, are passed on, and its keys are not used.
        // The use scopes are extended with the none member first, and only then are the external
        // dimensions of the model's rules recomputed.
        Collection<String> dimNumberSet = event.getDims().values();
        //新增维度之后 需要更新所有规则范围的 维度加外部维度off的大小
        RuleRelationService.getInstance().addDimensionNoneMember2UseScope(event.getModelId(),event.getDataSetId(),dimNumberSet);
        //最新的 需要把新添加维度加进去
        RuleRelationService.getInstance().updateRuleDimExternal(event.getModelId());
    }
}
