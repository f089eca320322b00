// Stand-in for the host platform: a tree menu.
package kd.bos.form.control;

public class TreeMenu extends Control {
}
