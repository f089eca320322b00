package kd.epm.eb.ebBusiness.template.multilang.entity;

/** A dynamic title of a fixed template in one language: its range, prefix and suffix. */
public class TemplateTitleLangCoreDto {
    private final String titleRange;
    private final String prefix;
    private final String suffix;

    public TemplateTitleLangCoreDto(String titleRange, String prefix, String suffix) {
        this.titleRange = titleRange;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public String getTitleRange() {
        return titleRange;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }
}
