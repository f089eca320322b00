package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

/**
 * Fills the received records (eb_receive_data) of one kind of business entity when a batch is
 * taken in, and finishes them after they are saved.
 */
public interface IErpReceiveInitService {

    /** The receiving state the next calls work in. */
    void setSchemeContext(ReceiveSchemeContext schemeContext);

    /** Fills the origin values of a received record from its to-do item, and what it maps to locally. */
    void addProperty(IModelCacheHelper modelCache, BizEntityLoadProperty property, McSchemeNoticeBean notice,
                     McToDoListBean todo, DynamicObject receiveData);

    /** Finishes the saved records of the entity in the batch. */
    void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCache, BizEntityLoadProperty property,
                   McSchemeNoticeBean notice);
}
