package kd.epm.eb.common.pojo;

/** A template picked for a scope: its id, number, name and type ("0" a budget template, "1" an apply template). */
public class TemplateEntryPojo {
    private final Long id;
    private final String number;
    private final String name;
    private final String templateType;

    public TemplateEntryPojo(Long id, String number, String name, String templateType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getTemplateType() {
        return templateType;
    }
}
