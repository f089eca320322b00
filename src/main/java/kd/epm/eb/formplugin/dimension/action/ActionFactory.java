package kd.epm.eb.formplugin.dimension.action;

import java.lang.reflect.Constructor;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * Makes the member actions of the dimension pages: add child (and add again), edit and delete, and
 * the bare permission check of a member. The actions are made by class name, each with the page it
 * works on.
 */
public class ActionFactory {
    private static final String PACKAGE = ActionFactory.class.getPackage().getName() + ".";

    private ActionFactory() {
    }

    /** What an action works on: the model, dimension, member and view. */
    public static DimManagerInfo buildDim(Long modelId, Long dimensionId, Long memberId, Long viewId) {
        return new DimManagerInfo(modelId, dimensionId, memberId, viewId);
    }

    /** The member action of the kind, checking the kind's permission. */
    public static IAction getAction(DimMembActionEnum actionEnum, IFormView view, IFormPlugin plugin,
            IDataModel dataModel, IPageCache pageCache, DimManagerInfo dimInfo) {
        String className;
        switch (actionEnum) {
            case EDIT:
                className = "MemberEditAction";
                break;
            case DELETE:
                className = "MemberDeleteAction";
                break;
            case ADDCHILD:
            case ADDAGAIN:
            default:
                className = "MemberAddNewAction";
                break;
        }
        IAction action = newAction(className, view, plugin, dataModel, pageCache, dimInfo);
        action.setPermKey(actionEnum.getKey());
        return action;
    }

    /** Only the permission check of the member for the kind of action (as the button with the key). */
    public static IAction getMemberPermAction(IFormView view, IFormPlugin plugin, IDataModel dataModel,
            IPageCache pageCache, DimManagerInfo dimInfo, String actionKey, DimMembActionEnum actionEnum) {
        IAction action = newAction("MemberPermAction", view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey(actionKey);
        action.setPermKey(actionEnum.getKey());
        return action;
    }

    private static IAction newAction(String className, IFormView view, IFormPlugin plugin, IDataModel dataModel,
            IPageCache pageCache, DimManagerInfo dimInfo) {
        try {
            Class<?> type = Class.forName(PACKAGE + className);
            Constructor<?> constructor = type.getConstructor(IFormView.class, IFormPlugin.class, IDataModel.class,
                    IPageCache.class, DimManagerInfo.class);
            return (IAction) constructor.newInstance(view, plugin, dataModel, pageCache, dimInfo);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
