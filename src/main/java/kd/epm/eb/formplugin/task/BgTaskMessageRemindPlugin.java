/*
 * Declares an empty class with no members or behaviour.
 */
package kd.epm.eb.formplugin.task;

public class BgTaskMessageRemindPlugin {
}
