package kd.epm.eb.ebBusiness.template.multilang.entity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The texts of one dynamic column title of a fixed template in each language: the prefix and the
 * suffix of the title cells of its range (eb_templatetitle_lang: titlerange, pretext, suftext).
 */
public class TemplateTitleLangCoreDto {

    private String titleRange;
    private ILocaleString preText;
    private ILocaleString sufText;

    public String getTitleRange() {
        return titleRange;
    }

    public void setTitleRange(String titleRange) {
        this.titleRange = titleRange;
    }

    public ILocaleString getPreText() {
        return preText;
    }

    public void setPreText(ILocaleString preText) {
        this.preText = preText;
    }

    public ILocaleString getSufText() {
        return sufText;
    }

    public void setSufText(ILocaleString sufText) {
        this.sufText = sufText;
    }
}
