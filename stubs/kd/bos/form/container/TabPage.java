// Stand-in for the host platform: a page of a tab.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public void setText(LocaleString text) {
        state(getKey() + ".text", text);
    }
}
