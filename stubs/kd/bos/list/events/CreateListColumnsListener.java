// Stand-in for the host platform: hears the creation of a list's columns.
package kd.bos.list.events;

public interface CreateListColumnsListener {
}
