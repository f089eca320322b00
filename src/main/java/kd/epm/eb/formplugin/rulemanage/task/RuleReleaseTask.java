/*
 * Runs the base view-plugin task setup first, then reads the release type from the payload and
 * passes it to the bound RuleReleasePlugin's doRuleRelease.
 */
package kd.epm.eb.formplugin.rulemanage.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin;

public class RuleReleaseTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> payload) {
        super.doExecute(requestContext, payload);
        String typeString = (String) payload.get("typeString");
        ((RuleReleasePlugin) getPlugin()).doRuleRelease(typeString);
    }

}
