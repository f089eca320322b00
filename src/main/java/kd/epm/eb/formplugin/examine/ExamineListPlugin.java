/*
 * An empty class for the examine list, with no members and no behaviour.
 */
package kd.epm.eb.formplugin.examine;

public class ExamineListPlugin {
}
