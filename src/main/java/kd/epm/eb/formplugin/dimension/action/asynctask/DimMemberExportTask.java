/*
 * Runs a dimension-member export as an asynchronous view-plugin task. After the base doExecute, it
 * builds a MemberExportAction from the task's view, plugin, model and page cache, plus a
 * DimManagerInfo decoded from the Base64 string under "dimInfo" in the task map. It then calls
 * taskDoAction.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.MemberExportAction;

public class DimMemberExportTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) {
        super.doExecute(requestContext, map);
        MemberExportAction memberExportAction = new MemberExportAction(this.getView(), this.getPlugin(), this.getView().getModel(), this.getView().getPageCache(),(DimManagerInfo) SerializationUtils.deSerializeFromBase64((String) map.get("dimInfo")));
        memberExportAction.taskDoAction();
    }

}
