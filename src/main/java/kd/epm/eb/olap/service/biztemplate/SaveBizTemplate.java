package kd.epm.eb.olap.service.biztemplate;

public class SaveBizTemplate {

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }
}
