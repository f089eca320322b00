package kd.epm.eb.business.erp.dto;

public class ReceiveSchemeContext {
}
