/*
 * Routes the regular handleData hook into the offset logic of handleDataFix, so both hooks run the
 * same code.
 */
package kd.epm.eb.formplugin.report.reportview.command.datahandle;

public class MergerIntegrationDataHandle extends FixMergerIntegrationDataHandle{

    @Override
    public void handleData(ReportDataHandleContext handleContext){
        super.handleDataFix(handleContext);
    }
}
