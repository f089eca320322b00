package kd.epm.eb.business.examinev2.cache;

public class ExamineCache {
}
