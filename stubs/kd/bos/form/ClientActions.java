// Stand-in for the host platform: builds the actions a page sends to the client.
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public final class ClientActions {
    private ClientActions() {
    }

    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
