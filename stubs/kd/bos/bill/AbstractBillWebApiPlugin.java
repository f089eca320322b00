// Stand-in for the host platform: the base of a web API plug-in.
package kd.bos.bill;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {
}
