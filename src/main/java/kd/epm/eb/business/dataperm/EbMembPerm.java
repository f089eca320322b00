package kd.epm.eb.business.dataperm;

public interface EbMembPerm {
}
