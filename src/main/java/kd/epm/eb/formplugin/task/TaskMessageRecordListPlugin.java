/*
 * Narrows the message detail list with one extra filter passed by the opener as a
 * Base64-serialized QFilter under the custom param "QFilter".
 */
package kd.epm.eb.formplugin.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * @description：消息明细表
 */
public class TaskMessageRecordListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        //qFilter参数
        String formCustomParam = (String) getFormCustomParam("QFilter");
        // Without the param the list keeps its default filters.
        if(StringUtils.isNotEmpty(formCustomParam)){
            e.getQFilters().add((QFilter) SerializationUtils.deSerializeFromBase64(formCustomParam));
        }

    }
}
