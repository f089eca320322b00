// Stand-in for the host platform: hears the creation of a list's columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
