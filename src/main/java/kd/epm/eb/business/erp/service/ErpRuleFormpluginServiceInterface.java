package kd.epm.eb.business.erp.service;

public interface ErpRuleFormpluginServiceInterface {
}
