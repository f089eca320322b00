package kd.epm.eb.formplugin.memberf7.newf7.base;

public class SearchControlPojo {
}
