package kd.epm.eb.common.orm;

public class EbExecutecaseRule {
}
