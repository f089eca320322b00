/*
 * Plain holder with no logic: each setter stores its string as given, null included, and each
 * getter returns it unchanged.
 */
package kd.epm.eb.business.examinev2.domain;

/**
 * The title and the four counters (all, blocking, annotation required, hint only) above the examine results.
 */
public class ExamineRadio {

    private String title;
    /**
     * The counters are held as text, so any formatting of a count is done by whoever sets it.
     */
    private String radio1;
    private String radio2;
    private String radio3;
    private String radio4;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRadio1() {
        return radio1;
    }

    public void setRadio1(String radio1) {
        this.radio1 = radio1;
    }

    public String getRadio2() {
        return radio2;
    }

    public void setRadio2(String radio2) {
        this.radio2 = radio2;
    }

    public String getRadio3() {
        return radio3;
    }

    public void setRadio3(String radio3) {
        this.radio3 = radio3;
    }

    public String getRadio4() {
        return radio4;
    }

    public void setRadio4(String radio4) {
        this.radio4 = radio4;
    }
}
