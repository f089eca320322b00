package kd.epm.eb.business.erp.memreplace;

public class MemberConditionReplaceService {
}
