// Stand-in for the host platform: the value chosen for a spreadsheet cell, to fill back into it.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {
    private final int r;
    private final int c;
    private final Long id;
    private final String number;
    private final String name;

    public F7ItemFillBackArgs(int r, int c, Long id, String number, String name) {
        this.r = r;
        this.c = c;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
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
}
