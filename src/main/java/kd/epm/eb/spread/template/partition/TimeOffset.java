package kd.epm.eb.spread.template.partition;

public class TimeOffset {


}
