/*
 * Runs the currency conversion chosen by convertType against the report plugin of a task page. It
 * reads the template's base info and the spread manager's members by dimension, and requires
 * exactly one Version member. It then calls the conversion service either over the whole range or
 * per entity.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.currencyConvert.CurrencyConvertServiceImpl;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * The currency conversion of the report open on a task page, as the conversion dialog chose it:
 * "report" converts the report's whole range, "entity" each organisation of its one version. A
 * report with more than one version is not converted.
 */
public class BgCurrencyConvertCommand extends BgTaskExecuteCommand {

    /**
     * Any value other than "report" or "entity" still passes the version check, then converts
     * nothing.
     */
    private final String convertType;

    public BgCurrencyConvertCommand(String convertType) {
        this.convertType = convertType;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
        // Without an open report there is nothing to convert, so it returns without any message.
        if (reportProcessPlugin == null) {
            return;
        }
        BgTemplate templateBaseInfo = reportProcessPlugin.getTemplateModel().getTemplateBaseInfo();
        Map<String, Set<String>> allDimensionWithMembers = reportProcessPlugin.getSpreadManager().getAlldimensionWithMembers();
        Set<String> versionSet = allDimensionWithMembers.get(SysDimensionEnum.Version.getNumber());
        // A missing Version dimension is refused like several versions. Members {V1, V2} throw and
        // so does no entry at all; only {V1} goes on.
        if (versionSet == null || versionSet.size() != 1) {
            throw new CurrencyConvertException(ResManager.loadKDString("报表存在多个版本，不允许折算。", "BgCurrencyConvertCommand_0", "epm-eb-formplugin"));
        }
        Long modelId = formPlugin.getModelId();
        if ("report".equals(convertType)) {
            CurrencyConvertServiceImpl.getInstance().executeConvertByRange(modelId, templateBaseInfo.getDatasetID(), templateBaseInfo.getNumber(), allDimensionWithMembers);
        } else if ("entity".equals(convertType)) {
            // Passes only the single version set and the Entity dimension's members, not the whole
            // dimension map.
            CurrencyConvertServiceImpl.getInstance().executeConvertByEntity(modelId, templateBaseInfo.getDatasetID(), templateBaseInfo.getNumber(), versionSet,
                    allDimensionWithMembers.get(SysDimensionEnum.Entity.getNumber()));
        }
    }
}
