// Stand-in for the host platform: hears the creation of a list's data provider.
package kd.bos.list.events;

public interface CreateListDataProviderListener {
}
