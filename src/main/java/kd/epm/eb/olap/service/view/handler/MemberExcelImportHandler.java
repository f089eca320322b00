package kd.epm.eb.olap.service.view.handler;

import kd.epm.eb.olap.service.view.context.SaveMemberContext;
public class MemberExcelImportHandler {

    private final SaveMemberContext context;

    public MemberExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    public SaveMemberContext getContext() {
        return context;
    }


    private Object saveMemberNumbers;

    public Object getSaveMemberNumbers() {
        return saveMemberNumbers;
    }
}
