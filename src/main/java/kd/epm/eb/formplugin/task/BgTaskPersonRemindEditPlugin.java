/*
 * Edits the reminder message template stored for one model, given by the "modelId" custom
 * parameter. When the form opens, it builds a tree of placeholder keywords from BgTaskMessageEnum
 * and caches the tree and the keyword numbers in the page cache. It then loads the model's saved
 * eb_task_msg_reminder text, or the default message if none is saved. Clicking a leaf node inserts
 * "{number}" at the textarea cursor. Saving checks each braced token against the cached numbers.
 * Any unknown token triggers a confirm dialog, whose callback uses the cached button key to decide
 * whether to save only, or to save and return to the parent.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskPersonRemindEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * 控件定义
     */
    private final static String MESSAGE_CONTENT_TEXT = "text";
    /**
     * MESSAGE_CONTENT is the field on the eb_task_msg_reminder record, while MESSAGE_CONTENT_TEXT
     * is the textarea on this form.
     */
    private final static String MESSAGE_CONTENT = "messagecontent";
    private final static String RESTORE_DEFAULT = "restoredefault";
    private static final String TREE_VIEW_MESSAGE = "treeviewmessage";
    private final static String BTN_OK = "btnok";
    private final static String BTN_OK_BACK = "btnokback";
    /**
     * These page cache keys hold the tree JSON, the keyword number list and the button that
     * started a save. The confirm callback runs in a later event and reads the saved button key
     * back from this cache.
     */
    private static final String CACHE_TREE_VIEW_MESSAGE = "cache_tree_view_message";
    private static final String CACHE_CONTROL_MESSAGE_LIST = "cache_control_message_list";
    private static final String CACHE_SAVE_TYPE = "cache_save_type";
    /**
     * 树形控件默认的最大层级数
     */
    private static final int MAX_LEVEL = 16;
    /**
     * 前端设置焦点
     */
    private final static String FOCUS = "focus";

    /**
     *特殊确定字段
     */
    private final static String SPECIAL_FIELD = "special_field";

    /**
     * 收件人
     */
    private final static String RECIPIENT = "recipient";

    /**
     * Braces mark a placeholder in the message text, for example "{number}".
     */
    private static final String LEFT_BRACE = "{";
    private static final String RIGHT_BRACE = "}";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "recipient" and "datetiming" are registered too, but click() sends them to its default
        // branch, so they do nothing here.
        addClickListeners(RESTORE_DEFAULT,BTN_OK,BTN_OK_BACK,RECIPIENT,"datetiming");
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW_MESSAGE);
        // Without this listener, treeNodeClick would never receive tree clicks.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This call fills the tree and keyword caches that treeNodeClick and saveControlMessage
        // read later.
        this.initTreeViewMessage();
        Long modelid = getModelId();
        QFilter qFilters = new QFilter("model", "=", modelid);
        DynamicObject reminder = BusinessDataServiceHelper.loadSingle("eb_task_msg_reminder", "id,model,messagecontent", qFilters.toArray());
        if(reminder != null){
            ILocaleString localeString = reminder.getLocaleString(MESSAGE_CONTENT);
            // If only a "GLang" value is present and the current locale has none, the string form
            // is copied into the current locale slot so the textarea is not shown empty.
            if(localeString.get("GLang") != null && localeString.getLocaleValue() == null){
                localeString.setLocaleValue(localeString.toString());
            }
            getModel().setValue(MESSAGE_CONTENT_TEXT,localeString);
        }
        else{
           // A model with no saved record starts from the shared default message.
           getModel().setValue(MESSAGE_CONTENT_TEXT,BgTaskPersonRemindNewPlugin.getDefaultMessage());
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both OK buttons go through saveControlMessage, and the key decides whether the form
        // closes afterwards.
        switch (key) {
            case BTN_OK:
            case BTN_OK_BACK:
                this.saveControlMessage(key);
                break;
            case RESTORE_DEFAULT:
                setDefaultControlMessage();
                break;
            case "btncancel":
                this.setParentMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Returns "success" to the parent and closes the form. Cancel uses it, and so does a confirmed
     * save-and-back.
     */
    public void setParentMessage(){
        getView().returnDataToParent("success");
        getView().close();
    }

    /**
     * 恢复默认提示内容，并将光标置于末尾
     */
    private void setDefaultControlMessage() {
        LocaleString defaultMessage = BgTaskPersonRemindNewPlugin.getDefaultMessage();
        this.getModel().setValue(MESSAGE_CONTENT_TEXT, defaultMessage);
        // Places the cursor after the last character of the current-locale default text.
        setTextareaCursorPosition(defaultMessage.getLocaleValue().length());
    }

    /**
     * Sends the client action that moves the textarea caret to the given index.
     */
    private void setTextareaCursorPosition(int length) {
        Map<String, Object> cursorMap = new HashMap<>(16);
        cursorMap.put("cursorIndex", length);
        cursorMap.put("ctrlKey", MESSAGE_CONTENT_TEXT);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
    }

    /**
     * The first enum constant becomes the root. A later constant is attached only if its parent id
     * was already seen earlier in enum order; otherwise it stays out of the tree. Its number is
     * still added to the keyword list.
     */
    private void initTreeViewMessage() {
        TreeNode rootLeft = null;
        //allNode用于根据父节点，获取父节点TreeNode，把子节点加到父节点的children属性中；
        Map<String, TreeNode> allNode = new HashMap<>(16);
        List<String> controlMessages = new ArrayList<>(16);
        for (BgTaskMessageEnum controlMessageEnum : BgTaskMessageEnum.values()) {
            controlMessages.add(controlMessageEnum.getNumber());
            TreeNode node = new TreeNode();
            node.setId(controlMessageEnum.getId());
            node.setText(controlMessageEnum.getName());
            node.setParentid(controlMessageEnum.getParentId());
            Map<String, String> data = new HashMap<>(16);
            data.put("name", controlMessageEnum.getName());
            data.put("number", controlMessageEnum.getNumber());
            data.put("id", controlMessageEnum.getId());
            // The click handler reads "number" from this map to build the inserted token.
            node.setData(data);
            if (rootLeft == null) {
                rootLeft = node;
            } else if (allNode.containsKey(node.getParentid())) {
                TreeNode parentNode = allNode.get(node.getParentid());
                if (parentNode.getChildren() == null) {
                    parentNode.setChildren(new ArrayList<>(MAX_LEVEL));
                }
                parentNode.getChildren().add(node);
            }
            allNode.put(node.getId(), node);

        }
        // With no enum constants, nothing is cached and the tree is left as it is.
        if (rootLeft == null) {
            return;
        }
        this.getPageCache().put(CACHE_TREE_VIEW_MESSAGE, SerializationUtils.toJsonString(rootLeft));
        this.getPageCache().put(CACHE_CONTROL_MESSAGE_LIST, SerializationUtils.toJsonString(controlMessages));
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW_MESSAGE);
        treeView.deleteAllNodes();
        treeView.updateNode(rootLeft);
        treeView.addNode(rootLeft);
        treeView.expand(rootLeft.getId());

    }

    /**
     * Rebuilds the tree from the page cache, or returns null when it was never cached.
     */
    private TreeNode getRootNode() {
        String treeCache = this.getPageCache().get(CACHE_TREE_VIEW_MESSAGE);
        return StringUtils.isNotEmpty(treeCache) ? SerializationUtils.fromJsonString(treeCache, TreeNode.class) : null;
    }

    /**
     * Defaults to the end of the text's string form. The tree control's client state can override
     * this, either through a "focus" map keyed by field or through a direct integer under the
     * field key.
     */
    private int getCursorFocusIndex(IFormView view, String buttonKey, String textFieldKey) {
        String textValue = String.valueOf(view.getModel().getValue(textFieldKey));
        //设置默认光标位置
        int cursorIndex = StringUtils.isEmpty(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKey);
        if (listPostData instanceof Map) {
            Map map = (Map<String, Object>) listPostData;
            if (map.get(FOCUS) != null) {
                Map<String, Integer> focus = (Map<String, Integer>) map.get(FOCUS);
                if(focus.get(textFieldKey) != null && focus.get(textFieldKey) instanceof Integer){
                    cursorIndex = focus.get(textFieldKey);
                }
            } else if (map.get(textFieldKey) != null) {
                cursorIndex = (int) map.get(textFieldKey);
            }
        }
        return cursorIndex;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = String.valueOf(evt.getNodeId());
        TreeNode rootNode = this.getRootNode();
        if (StringUtils.isNotEmpty(nodeId) && rootNode != null) {
            TreeNode selectedNode = rootNode.getTreeNode(nodeId, MAX_LEVEL);
            // Only leaves insert text, so clicking a group node or an unknown id does nothing.
            if (selectedNode == null || !CollectionUtils.isEmpty(selectedNode.getChildren())) {
                //叶子节点才可以点击；
                return;
            }
            Map<String, String> data = (Map<String, String>) selectedNode.getData();
            String number = data.get("number");
            StringBuilder appendSb = new StringBuilder();
            // A leaf with number "x" yields the token "{x}".
            appendSb.append("{").append(number).append("}");
            IDataModel model = this.getModel();
            String messageContent = String.valueOf(model.getValue(MESSAGE_CONTENT_TEXT));
            //获取焦点在文本区的哪个位置，获取失败，默认为值的末尾
            int cursorFocusIndex = getCursorFocusIndex(this.getView(), TREE_VIEW_MESSAGE, MESSAGE_CONTENT_TEXT);
            String postText = messageContent.substring(cursorFocusIndex);
            //点击时光标在其他节点内部，直接将辅助内容插入在节点之后
            if (postText.indexOf(LEFT_BRACE) > postText.indexOf(RIGHT_BRACE) || (!postText.contains(LEFT_BRACE) && postText.contains(RIGHT_BRACE))) {
                cursorFocusIndex += (postText.indexOf(RIGHT_BRACE) + 1);
                postText = messageContent.substring(cursorFocusIndex);
            }
            String preText = messageContent.substring(0, cursorFocusIndex);
            StringBuilder showText = new StringBuilder().append(preText).append(appendSb).append(postText);
            // The limit of 2000 includes the inserted token. Longer text is rejected with a tip,
            // and the field is left unchanged.
            if(showText.length() <= 2000){
                // Only the current-locale value of the existing locale string is replaced, so
                // other locales are kept.
                ILocaleString ls = (ILocaleString)model.getValue(MESSAGE_CONTENT_TEXT);
                if(ls != null){
                    ls.setLocaleValue(showText.toString());
                }
                model.setValue(MESSAGE_CONTENT_TEXT, ls);
                // Puts the caret right after the inserted token.
                this.setTextareaCursorPosition(cursorFocusIndex + appendSb.length());
            }
            else{
                this.getView().showTipNotification(ResManager.loadKDString("提示内容长度不能超过2000。", "BgTaskPersonRemindEditPlugin_1", "epm-eb-formplugin"));
            }

        }
    }

    private boolean saveControlMessage(String key) {
        boolean result = false;
        // The button key is cached first, because confirmCallBack needs it if a confirm dialog is
        // shown.
        this.getPageCache().put(CACHE_SAVE_TYPE, key);
        List<String> controlMessageList = this.getControlMessageList();
        IDataModel model = this.getModel();
        StringBuilder checkResultSb = new StringBuilder();
        String messageContent = String.valueOf(model.getValue(MESSAGE_CONTENT_TEXT));
        // The text itself is passed in, even though the parameter is named textFieldKey.
        List<String> checkResultsContent = this.getCheckResults(controlMessageList, messageContent);
        if (CollectionUtils.isNotEmpty(checkResultsContent)) {
            checkResultSb.append(ResManager.loadResFormat("提示内容输入的关键字：%1。", "ControlMessageSetPlugin_2", "epm-eb-formplugin", StringUtils.join(checkResultsContent, "、")));
        }
        if (checkResultSb.length() > 0) {
            checkResultSb.append(ResManager.loadKDString("系统无法识别，请确认是否按文本处理。", "ControlMessageSetPlugin_3", "epm-eb-formplugin"));
            // In this branch nothing is saved yet and false is returned. Saving happens only in
            // confirmCallBack.
            this.getView().showConfirm(checkResultSb.toString(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(SPECIAL_FIELD, this));
        } else {
            this.saveMessage();
            if ("btnokback".equals(key)) {
                getView().returnDataToParent("success");
                getView().close();
            }
            // Returns true only when the save happened immediately.
            result = true;
        }
        return result;
    }

    /**
     * Updates the record for this model if one exists, otherwise creates it. The content saved is
     * the string form of the textarea value.
     */
    private void saveMessage() {
        Long modelid = getModelId();
        String messageContent = String.valueOf(this.getModel().getValue(MESSAGE_CONTENT_TEXT));
        QFilter qFilters = new QFilter("model", "=", modelid);
        DynamicObject reminder = BusinessDataServiceHelper.loadSingle("eb_task_msg_reminder", "id,model,messagecontent", qFilters.toArray());
        if(reminder == null){
            reminder = BusinessDataServiceHelper.newDynamicObject("eb_task_msg_reminder");
            reminder.set(MESSAGE_CONTENT, messageContent);
            reminder.set("model", modelid);
            SaveServiceHelper.save(new DynamicObject[]{reminder});
        }
        else{
            reminder.set(MESSAGE_CONTENT, messageContent);
            SaveServiceHelper.update(reminder);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55", "epm-eb-formplugin"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case SPECIAL_FIELD:
                // Only a Yes result saves. Any other result leaves the record unchanged and the
                // form open.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // The cached key chooses between saving only and saving then closing with
                    // "success".
                    if (BTN_OK.equals(this.getPageCache().get(CACHE_SAVE_TYPE))) {
                        this.saveMessage();
                    }
                    if (BTN_OK_BACK.equals(this.getPageCache().get(CACHE_SAVE_TYPE))) {
                        this.saveMessage();
                        this.setParentMessage();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Collects every "{...}" token whose inner text is not a known keyword number, with braces
     * restored. substringsBetween returns null when there are no brace pairs, which gives an empty
     * list. For example, "{a} and {zz}" with list [a] yields ["{zz}"]. A repeated unknown token is
     * listed once per occurrence.
     */
    private List<String> getCheckResults(List<String> controlMessageList, String textFieldKey) {
        String[] strings = org.apache.commons.lang3.StringUtils.substringsBetween(textFieldKey, LEFT_BRACE, RIGHT_BRACE);
        if (strings == null) {
            return new ArrayList<>(16);
        }
        List<String> checkResults = new ArrayList<>(strings.length);
        for (String string : strings) {
            if (!controlMessageList.contains(string)) {
                checkResults.add(LEFT_BRACE + string + RIGHT_BRACE);
            }
        }
        return checkResults;
    }

    private List<String> getControlMessageList() {
        String listCache = this.getPageCache().get(CACHE_CONTROL_MESSAGE_LIST);
        // If the cache is missing, the list is empty and every braced token counts as unknown.
        return StringUtils.isNotEmpty(listCache) ? SerializationUtils.fromJsonStringToList(listCache, String.class) : new ArrayList<>(16);
    }

    public Long getModelId() {
        // Reads the "modelId" custom parameter passed in when the form was shown and converts it
        // with IDUtils.toLong.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }
}
