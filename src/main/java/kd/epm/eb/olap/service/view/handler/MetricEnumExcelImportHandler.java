package kd.epm.eb.olap.service.view.handler;

import kd.epm.eb.olap.service.view.context.SaveMemberContext;
public class MetricEnumExcelImportHandler {

    private final SaveMemberContext context;

    public MetricEnumExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    public SaveMemberContext getContext() {
        return context;
    }



}
