package kd.epm.eb.olap.service;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RuleRetryService {

    private static final RuleRetryService INSTANCE = new RuleRetryService();

    public static RuleRetryService getInstance() {
        return INSTANCE;
    }

    public void retryErrorCalc(QFilter arg0, IModelCacheHelper arg1) {
        throw new UnsupportedOperationException("retryErrorCalc");
    }
}
