package kd.epm.eb.business.adjust.service;

public interface IAdjustBillService {
}
