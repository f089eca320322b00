package kd.epm.eb.olap;

public interface IOlapServiceCaller {


}
