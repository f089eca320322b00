/*
 * Saves imported system-dimension members asynchronously. After the base doExecute, it decodes the
 * Base64 string under "targetRoot" in the task map into a TreeNode and hands it to the
 * DimSysImportBasePlugin's taskSaveData; a plugin of another type fails the cast.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.importplugin.DimSysImportBasePlugin;

public class DimMemberSysImportTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) {
        super.doExecute(requestContext, map);
        DimSysImportBasePlugin plugin = (DimSysImportBasePlugin)this.getPlugin();
        plugin.taskSaveData((TreeNode) SerializationUtils.deSerializeFromBase64((String) map.get("targetRoot")));
    }

}
