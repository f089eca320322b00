// Stand-in for the host platform: hears the creation of a list's data provider.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
