package kd.epm.eb.common.reportprocess.service.impl;

public class ReportProcessQuoteService {
}
