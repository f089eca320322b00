// Stand-in for the suite's shared services: a message from one page to another: the operation asked for and its data.
package kd.epm.epbs.common.bean;

public interface IContext {
    String getOpKey();
}
