package kd.epm.eb.business.examinev2.domain;

public class ExamineRadio {
}
