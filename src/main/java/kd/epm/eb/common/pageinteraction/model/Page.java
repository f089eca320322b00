package kd.epm.eb.common.pageinteraction.model;

public class Page {

}
