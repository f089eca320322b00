package kd.epm.eb.spread.model;

/** An item of the spread context menu, by key. */
public class MenuItem {

    private String key;

    public MenuItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }



}
