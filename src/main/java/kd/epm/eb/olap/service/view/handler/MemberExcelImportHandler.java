package kd.epm.eb.olap.service.view.handler;

public class MemberExcelImportHandler {

    private Object saveMemberNumbers;

    public Object getSaveMemberNumbers() {
        return saveMemberNumbers;
    }
}
