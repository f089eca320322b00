package kd.epm.eb.common.pageinteraction;

public interface SubPage {
}
