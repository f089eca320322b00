/*
 * Lets a user send task reminders to task executors, either at once or at a chosen time. The
 * parent form passes a JSON list of rows in "parentParamsValues", each with an id, one receiver, a
 * sendid and placeholder values. The model's template is filled per row, rows sharing an id are
 * grouped into one grid row with a receiver list, and the grouped map is cached in the page cache
 * so later requests (F7 filtering, return from the template editor) can read it. On OK the grid is
 * expanded per executor, messages are merged per receiver into TaskMessageInfo objects, and these
 * are either stored as a scheduled record or sent on a thread pool, after which the parent gets a
 * result and the view closes.
 */
package kd.epm.eb.formplugin.task;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.taskmessage.TaskMessageRemindHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.taskmessage.TaskMessageInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgTaskPersonRemindNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    private static final String MESSAGE_CONTENT = "messagecontent";
    private static final String SETTING = "setting";
    private static final String BTN_OK = "btnok";
    private static final String BTN_OK_BACK = "btnokback";
    private static final String ENTRYENTITY = "entryentity";
    private static final String RECIPIENT = "recipient";
    private static final String REMIND_RECORD ="remindrecord";

    private static final Log logger = LogFactory.getLog(BgTaskMessageRemindPlugin.class);

    private static final String DATETIMEFIELD = "datetimefield";
    /**
     * Row id to grouped row, insertion-ordered so grid rows follow the order in which each id
     * first appears; beforeF7Select reloads it from the page cache instead of trusting this field.
     */
    private Map<String,ParamObject> showParamsValues=new LinkedHashMap();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SETTING, BTN_OK, BTN_OK_BACK, RECIPIENT, "datetiming",REMIND_RECORD);
        // The executors F7 gets this plugin as listener so beforeF7Select can limit the choice to
        // the row's original receivers.
        BasedataEdit control = this.getControl("executors");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //Fill the message template for every incoming row
        List<ParamObject> paramObjects = replaceAllMessageData();
        //Group the rows by id together with their receivers
        this.initShowParamsValues(paramObjects);
        this.initControl();
    }

    private List<ParamObject> replaceAllMessageData() {
        List<String> paramsKeyList = this.getControlMessageList();
        // The "parentParamsValues" custom param must be present, or toString throws. getString
        // casts, so id, receiver, sendid and every placeholder value must arrive as JSON strings.
        List<ParamObject> parentParamsValues = SerializationUtils.fromJsonStringToList(this.getView().getFormShowParameter().getCustomParam("parentParamsValues").toString(), ParamObject.class);
        ILocaleString messageRemind=getMessageRemind();
        for (ParamObject parentParamsValue : parentParamsValues) {
            // replaceMessageData writes the replaced text back into the object it receives, so
            // each row is given a LocaleString built from the template map rather than the loaded
            // template itself.
            ILocaleString messageData = this.replaceMessageData(paramsKeyList,parentParamsValue,LocaleString.fromMap(messageRemind));
            // Stored as a Base64 string; initControl, updateControl and messageCenter deserialize
            // it back to an ILocaleString.
            parentParamsValue.put("messagedata",SerializationUtils.serializeToBase64(messageData));
        }
        return parentParamsValues;
    }

    /**
     * Example: rows (A, receiver 1), (A, 2), (B, 3) give two entries, A with receivers [1, 2] and
     * B with [3]. Only the first row of an id supplies messagedata and sendid; later rows add just
     * their receiver. Long.valueOf throws on a non-numeric receiver.
     */
    private void initShowParamsValues(List<ParamObject> parentParamsValues){
        for (ParamObject parentParamsValue : parentParamsValues) {
            if (!showParamsValues.containsKey(parentParamsValue.getString("id"))){
                ParamObject showParamsValue=new ParamObject();
                showParamsValue.putAll(parentParamsValue);
                ArrayList<Long> receivers = new ArrayList<>();
                receivers.add(Long.valueOf(parentParamsValue.getString("receiver")));
                showParamsValue.put("receivers",receivers);
                showParamsValues.put(parentParamsValue.getString("id"), showParamsValue);
            }else {
                ParamObject showParamsValue = showParamsValues.get(parentParamsValue.getString("id"));
                ((ArrayList)showParamsValue.get("receivers")).add(Long.valueOf(parentParamsValue.getString("receiver")));
                showParamsValues.put(parentParamsValue.getString("id"),showParamsValue);
            }
        }
        // Cached so beforeF7Select, which runs in a later request, can look up each row's
        // receivers.
        this.getPageCache().put("showParamsValues", SerializationUtils.serializeToBase64(showParamsValues));
    }

    /**
     * Fills the entry grid from the grouped parameters.
     */
    private void initControl() {
        IDataModel model = this.getModel();
        // All rows are filled between beginInit and endInit, then the grid and time field are
        // refreshed with updateView.
        model.beginInit();
        int i = 0;
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow(ENTRYENTITY, showParamsValues.size());
        //Default the schedule time to the next full hour
        LocalDateTime localDateTime = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0);
        model.setValue("datetimefield", Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
        // The index i follows the map's insertion order, so grid row i matches the i-th grouped
        // id.
        for (Map<String, Object> showParamsValue : showParamsValues.values()) {
            List receivers = (ArrayList) showParamsValue.get("receivers") ;
            model.setValue("id", showParamsValue.get("id"), i);
            model.setValue("executors", receivers.toArray(), i);
            ILocaleString localeString = (ILocaleString)SerializationUtils.deSerializeFromBase64((String) showParamsValue.get("messagedata"));
            model.setValue("message", localeString, i);
            model.setValue("sendid", showParamsValue.get("sendid"), i);
            i ++;
        }
        model.endInit();
        getView().updateView(ENTRYENTITY);
        getView().updateView(DATETIMEFIELD);
    }

    /**
     * Same rebuild as initControl, but executors come from the "executors" page cache written by
     * putExecutorsCache, so the user's executor edits survive a template edit while the message
     * text is refilled. Every grouped id needs an entry in that cache, or get returns null and
     * toArray throws. The schedule time is reset to the next full hour.
     */
    private void updateControl() {
        IDataModel model = this.getModel();
        model.beginInit();
        int i = 0;
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow(ENTRYENTITY, showParamsValues.size());
        //Default the schedule time to the next full hour
        LocalDateTime localDateTime = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0);
        model.setValue(DATETIMEFIELD, Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
        Map<String, List<Long>> executorMap = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("executors"));
        for (Map<String, Object> showParamsValue : showParamsValues.values()) {
            model.setValue("id", showParamsValue.get("id"), i);
            model.setValue("executors", executorMap.get(showParamsValue.get("id")).toArray(), i);
            ILocaleString localeString = (ILocaleString)SerializationUtils.deSerializeFromBase64((String) showParamsValue.get("messagedata"));
            model.setValue("message", localeString, i);
            model.setValue("sendid", showParamsValue.get("sendid"), i);
            i ++;
        }
        model.endInit();
        getView().updateView(ENTRYENTITY);
        getView().updateView(DATETIMEFIELD);
    }


    /**
     * Loads the model's message template, or the default one.
     */
    private ILocaleString getMessageRemind() {
        ILocaleString messageRemind = null;
        Long modelid = this.getModelId();
        QFilter qFilters = new QFilter("model", QCP.equals, modelid);
        DynamicObject d = BusinessDataServiceHelper.loadSingle("eb_task_msg_reminder", "id,model,messagecontent", qFilters.toArray());
        // Falls back to the default when the model has no reminder record or its content is null.
        if (d == null || d.getString(MESSAGE_CONTENT) == null) {
            messageRemind = getDefaultMessage();
        } else {
            messageRemind = d.getLocaleString(MESSAGE_CONTENT);
            // When a "GLang" value exists but the current language has none, the current language
            // is filled from toString() so the template has text in it.
            if (messageRemind.get("GLang")!=null&&messageRemind.getLocaleValue() == null) {
                messageRemind.setLocaleValue(messageRemind.toString());
            }
        }
        return messageRemind;
    }

    /**
     * Default message template.
     */
    public static LocaleString getDefaultMessage() {
        // Only the {…} keys returned by getControlMessageList that a row supplies are replaced;
        // any other placeholder stays as literal text.
        return ResManager.getLocaleString("{model.name}\uff08{model.number}\uff09\u4e0b\u7684{org.name}\uff08{org.number}\uff09\u5b58\u5728{datatype.name}-{catalog}-{version.name}\u7684{taskname}\u4efb\u52a1\u9700\u8981\u60a8\u5c3d\u5feb\u5904\u7406\u3002",
                "BgTaskPersonRemindNewPlugin_1", "epm-eb-formplugin");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control picks the action.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                this.sendMessage();
                break;
            case SETTING:
                //Keep the selected executors so they survive the template edit
                this.putExecutorsCache();
                this.openMessageRemindEdit();
                break;
            // Cancel returns an empty result to the parent and closes the view.
            case "btncancel":
                this.setParentMessage();
                break;
            case REMIND_RECORD:
                this.remindRecord();
            default:
                break;
        }
    }

    /**
     * Opens the eb_taskmessage_record list in a new main tab, passing a Base64-serialized QFilter
     * that keeps only records whose sender is the current user.
     */
    private void remindRecord(){
        ListShowParameter param = new ListShowParameter();
        XKMerge.setMainNewTabPage(getView(),param,getBizAppId());
        param.setBillFormId("eb_taskmessage_record");
        param.setCustomParam("QFilter",SerializationUtils.serializeToBase64(new QFilter("sender", QCP.equals, UserUtils.getUserId())));
        getView().showForm(param);
    }

    /**
     * Maps each grid row id to the ids of its selected executors, read from "fbasedataid_id"; a
     * row with no executors maps to an empty list.
     */
    private void putExecutorsCache(){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        Map<String, List<Long>> executorMap = new HashMap<>();
        for (DynamicObject row : entryEntity) {
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            List<Long> executorList = new ArrayList<>();
            for (DynamicObject executor : executors) {
                executorList.add(executor.getLong("fbasedataid_id"));
            }
            executorMap.put(row.getString("id"),executorList);
        }
        this.getPageCache().put("executors", SerializationUtils.serializeToBase64(executorMap));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("taskmessageremin".equals(actionId)){
            List<ParamObject> paramObjects = this.replaceAllMessageData();
            this.initShowParamsValues(paramObjects);
            this.updateControl();
            // The success notice appears only when the editor returned "success".
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "BgTaskPersonRemindNewPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Opens the template editor as a modal for this model; on close, closedCallBack rebuilds the
     * grid.
     */
    private void openMessageRemindEdit() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_task_msg_reminder_edit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
    }

    public void setParentMessage() {
        // The parent gets an empty string as the result before the view closes.
        this.getView().returnDataToParent("");
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Reloaded from the page cache because this event may run in a request after the one that
        // filled the field.
        showParamsValues = (Map<String, ParamObject>) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("showParamsValues"));
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        // Uses the first selected row; at least one row must be selected, or rows[0] throws.
        int[] rows = eg.getSelectRows();
        DynamicObject d = this.getModel().getEntryRowEntity("entryentity", rows[0]);
        String id = d.getString("id");
        ArrayList<Long> receivers = (ArrayList<Long>) showParamsValues.get(id).get("receivers");
        // Restricts the choice to the row's original receivers, so the user can drop executors but
        // cannot add new people.
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", QCP.in, new HashSet<>(receivers)));
    }


    public void sendMessage() {
        // Rows are expanded per executor, merged per receiver, then turned into message objects,
        // all on this thread before anything is sent.
        List<ParamObject> newParamsValues = this.getNewParamsValues();
        Map<String, ParamObject> finalParamsValues = getFinalParamsValues(newParamsValues);
        List<TaskMessageInfo> messageInfoList = buildMessageInfoList(finalParamsValues);
        if (isDatetiming()) {
            // judgeTim throws a KDBizException before anything is stored if the time is missing or
            // in the past.
            Date judgeTim = this.judgeTim();
            // The scheduled reminder is stored on the calling thread, before the result is
            // returned to the parent and the view is closed.
            this.createSchedule(judgeTim,messageInfoList);
        } else {
            // The list is built before the hand-off; the lambda calls the private
            // sendMessage(List) overload, not this method.
            EpmThreadPools.CommPools.execute( () -> this.sendMessage(messageInfoList) );
        }
        // The parent always receives "taskmessageremin" here, whatever the asynchronous send
        // later does.
        getView().returnDataToParent("taskmessageremin");
        this.getView().close();
    }

    /**
     * One TaskMessageInfo per map entry, so one per receiver. Here messagedata is the
     * ILocaleString put by getNewParamsValues, not a Base64 string, so getLocaleValue's cast
     * holds. The sendid is taken from the first row for that receiver.
     */
    public List<TaskMessageInfo> buildMessageInfoList(Map<String, ParamObject> finalParamsValues){
        List<TaskMessageInfo> messageInfoList = new ArrayList<>(finalParamsValues.size());
        for (Map.Entry<String, ParamObject> mapEntry : finalParamsValues.entrySet()){
            ParamObject entryValue = mapEntry.getValue();
            messageInfoList.add(new TaskMessageInfo(IDUtils.toLong(entryValue.getString("sendid")),IDUtils.toLong(entryValue.getString("receiver")),entryValue.getLocaleValue("messagedata")));
        }
        return messageInfoList;
    }

    private Map<String, ParamObject> getFinalParamsValues(List<ParamObject> newParamsValues) {
        //One entry per receiver; messages of the same receiver are merged
        Map<String,ParamObject> finalParamsValues = new LinkedHashMap();
        for (ParamObject parentParamsValue : newParamsValues) {
            ParamObject paramObject = finalParamsValues.get(parentParamsValue.getString("receiver"));
            if (paramObject == null) {
                // The first row for a receiver is copied (its message text stays shared; merges
                // make a new text), so later merges leave the row list built from the grid alone.
                finalParamsValues.put(parentParamsValue.getString("receiver"),new ParamObject(parentParamsValue));
            } else {
                // Example: receiver 7 appears in rows A then B. A copy of row A is stored first;
                // at row B its text becomes A's text, a newline, then B's text, per language.
                ParamObject finalParamsValue = finalParamsValues.computeIfAbsent(parentParamsValue.getString("receiver"), e -> new ParamObject(parentParamsValue));
                ILocaleString mergeILocaleString = this.mergeILocaleString(finalParamsValue.getLocaleValue("messagedata"),parentParamsValue.getLocaleValue("messagedata"));
                finalParamsValue.put("messagedata", mergeILocaleString);
                for (Map.Entry<String, String> entry : mergeILocaleString.entrySet()) {
                    String value = entry.getValue();
                    // Any language value above 100000 characters throws, which aborts the whole
                    // send before anything is sent or stored. A receiver with a single row is not
                    // checked.
                    if (value != null && value.length() > 100000){
                        throw new KDBizException(ResManager.loadKDString("\u6536\u4ef6\u4eba\u5b57\u6570\u4e0d\u80fd\u8d85\u8fc7100000\u3002", "BgTaskPersonRemindNewPlugin_12", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }
        return finalParamsValues;
    }

    /**
     * Example: s1 {zh: "a"} and s2 {zh: "b", en: "c"} give {zh: "a\nb", en: "\nc"}. A language
     * found only in s2 starts with a newline because the s1 value defaults to "". Languages found
     * only in s1 are kept as they are.
     */
    private ILocaleString mergeILocaleString(ILocaleString s1,ILocaleString s2){
        if (s1 == null){
            return s2;
        }
        // The merge goes into a copy of s1, which the grid's row and other receivers may share. Null
        // values in s2 are skipped, so they never add "null" text.
        ILocaleString merged = LocaleString.fromMap(s1);
        for (Map.Entry<String, String> entry : s2.entrySet()) {
            String langKey = entry.getKey();
            String s2Value = entry.getValue();
            if (s2Value != null) {
                String s1Value = merged.getOrDefault(langKey,"");
                merged.put(langKey,s1Value+"\n"+s2Value);
            }
        }
        return merged;
    }

    /**
     * One ParamObject per (grid row, executor) pair, in grid order and then executor order. That
     * order decides which text comes first in a merged message. Rows without executors add
     * nothing, so an empty selection yields an empty message list.
     */
    private List<ParamObject> getNewParamsValues() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        List<ParamObject> newParamsValues = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            for (DynamicObject executor : executors) {
                ParamObject parentParamsValue = new ParamObject();
                parentParamsValue.put("id", row.getString("id"));
                parentParamsValue.put("receiver", executor.getString("fbasedataid_id"));
                parentParamsValue.put("messagedata", row.getLocaleString("message"));
                parentParamsValue.put("sendid", row.getString("sendid"));
                newParamsValues.add(parentParamsValue);
            }
        }
        return newParamsValues;
    }


    /**
     * Replaces the {key} placeholders of the template with the row's values.
     */
    private ILocaleString replaceMessageData(List<String> paramsKeyList, ParamObject parentParamsValue, ILocaleString messageData) {
        for (String s : paramsKeyList) {
            String t = "\\{" + s + "\\}";
            if (parentParamsValue.getString(s) != null) {
                for (Map.Entry<String, String> entry : messageData.entrySet()) {
                    String replace = entry.getValue();
                    replace = replace.replaceAll(t, Matcher.quoteReplacement(parentParamsValue.getString(s)));
                    messageData.put(entry.getKey(), replace);
                }
            }
        }
        return messageData;
    }


    /**
     * Builds a message-center entry for one receiver from a row whose messagedata is still a
     * Base64 string; the sender falls back to the current user when sendid is empty.
     */
    private MessageInfo messageCenter(ParamObject parentParamsValue) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setUserIds(Collections.singletonList(Long.valueOf(parentParamsValue.getString("receiver"))));
        messageInfo.setTitle(ResManager.loadKDString("\u6d88\u606f\u63d0\u9192", "BgTaskPersonRemindNewPlugin_4",
                "epm-eb-formplugin", new Object[0]));
        ILocaleString localeString = (ILocaleString) SerializationUtils.deSerializeFromBase64(parentParamsValue.getString("messagedata"));
        messageInfo.setMessageContent(localeString);
        if (StringUtils.isNotEmpty(parentParamsValue.getString("sendid"))){
            messageInfo.setSenderId(Long.valueOf(parentParamsValue.getString("sendid")));
        }else {
            messageInfo.setSenderId(UserUtils.getUserId());
        }
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_task_msg_reminder");
        messageInfo.setPubaccNumber("systempubacc");
        return messageInfo;
    }


    /**
     * Validates the scheduled time; it must be set and not in the past.
     */
    private Date judgeTim() {
        Date date = (Date) this.getModel().getValue(DATETIMEFIELD);
        if (date == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c\u5b9a\u65f6\u65f6\u95f4\u201d\u3002", "BgTaskPersonRemindNewPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        // Compared with TimeServiceHelper.now(), so a time equal to now passes and one a second
        // earlier fails.
        if (date.before(TimeServiceHelper.now())) {
            throw new KDBizException(ResManager.loadKDString("\u5f00\u59cb\u65f6\u95f4\u65e9\u4e8e\u5f53\u524d\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "BgTaskPersonRemindNewPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
        }
        return date;
    }


    /**
     * Sends the messages immediately and writes the operation log.
     */
    private void sendMessage(List<TaskMessageInfo> messageInfoList) {
        // Runs on the pool thread; the operation log is written only after the helper returns
        // without throwing.
        TaskMessageRemindHelper.sendMessage(messageInfoList);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5411\u4efb\u52a1\u6267\u884c\u4eba\u53d1\u9001\u6d88\u606f\u63d0\u9192\u3002", "BgTaskPersonRemindNewPlugin_7", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("\u76f4\u63a5\u53d1\u9001\u3002", "BgTaskPersonRemindNewPlugin_8", "epm-eb-formplugin");
        OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_task_msg_reminder", null, "notify", opName, opDescription);
    }


    private boolean isDatetiming() {
        // Unboxing cast: the "datetiming" value must not be null.
        return (boolean) this.getModel().getValue("datetiming");
    }

    /**
     * Stores the scheduled reminder, then closes the view.
     */
    private void currentWordTime(Date judgeTim,List<TaskMessageInfo> messageInfoList) {
        this.createSchedule(judgeTim,messageInfoList);
        this.getView().close();
    }

    /**
     * Stores the messages as a scheduled reminder record.
     */
    public void createSchedule(Date dateTime,List<TaskMessageInfo> messageInfoList){
        try {
            TaskMessageRemindHelper.storeMessageRemindRecord(this.getModelId(),dateTime,messageInfoList);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5411\u4efb\u52a1\u6267\u884c\u4eba\u53d1\u9001\u6d88\u606f\u63d0\u9192\u3002", "BgTaskPersonRemindNewPlugin_7", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("\u5b9a\u65f6\u63d0\u9192\u3002", "BgTaskPersonRemindNewPlugin_13", "epm-eb-formplugin");
            OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_task_msg_reminder", null, "notify", opName, opDescription);
            getView().returnDataToParent("success");
        } catch (Exception e) {
            logger.error(e);
            getView().returnDataToParent("fail");
        }
    }
    /**
     * Creates a schedule job that sends the reminder.
     */
    private String createJob(ParamObject parentParamsValue) {
        Map<String,Object> params =new HashMap<>(16);
        params.put("executorid", SerializationUtils.serializeToBase64(new HashSet<>(Collections.singleton(parentParamsValue.getString("receiver")))));
        params.put("message", parentParamsValue.getString("messagedata"));
        params.put("sendid", parentParamsValue.getString("sendid"));
        params.put("title", ResManager.loadKDString("\u6d88\u606f\u63d0\u9192", "BgTaskPersonRemindNewPlugin_4",
                "epm-eb-formplugin", new Object[0]));
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadResFormat("\u4efb\u52a1\u63d0\u9192_%1", "BgTaskPersonRemindNewPlugin_9", "epm-eb-formplugin",RequestContext.get().getUserName()));
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.task.MessageCalTaskNew";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);
        jobInfo.setRunByOrgId(0);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("bgmd");

        DispatchService service = ServiceLookup.lookup(DispatchService.class,"bgmd");
        Object obj = service.invoke("kd.bos.service.ServiceFactory","JobDispatcher", "createJob", new Object[] { jobInfo });
        return String.valueOf(obj);
    }

    /**
     * Creates a schedule plan for the given job id.
     */
    private void createPlan(String jobId, Date dateTime) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager.loadKDString("\u4efb\u52a1\u63d0\u9192", "BgTaskPersonRemindNewPlugin_10", "epm-eb-formplugin", new Object[0]));
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(dateTime);
        Calendar endTime = Calendar.getInstance();
        //The plan ends one day from now
        endTime.add(Calendar.DATE,1);
        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        DispatchService service = ServiceLookup.lookup(DispatchService.class,"bgmd");
        service.invoke("kd.bos.service.ServiceFactory","JobDispatcher", "createPlan", new Object[] { planInfo });

    }

    /**
     * Placeholder keys that may appear in the message template.
     */
    private List<String> getControlMessageList() {
        // The number of every BgTaskMessageEnum constant, in declaration order, which is the order
        // replaceMessageData applies them in.
        List<String> controlMessages = new ArrayList<>(16);
        for (BgTaskMessageEnum controlMessageEnum: BgTaskMessageEnum.values()){
            controlMessages.add(controlMessageEnum.getNumber());
        }
        return controlMessages;
    }

    @Override
    public Long getModelId() {
        // Read from the "modelId" custom form param; it drives the template lookup, the editor and
        // the scheduled record.
        return IDUtils.toLong(getCustomFormParam("modelId"));
    }

    /**
     * Serializable so grouped rows can be Base64-cached in the page cache. getString and
     * getLocaleValue are plain casts and throw ClassCastException if the stored type differs. The
     * copy constructor copies only top-level entries, so nested lists and locale strings stay
     * shared.
     */
    static class ParamObject extends HashMap<String, Object> implements Serializable {

        public ParamObject() {
        }

        public ParamObject(Map<String, Object> map) {
            putAll(map);
        }

        public ILocaleString getLocaleValue(String key) {
            return (ILocaleString)this.get(key);
        }

        public String getString(String key) {
            return (String)this.get(key);
        }
    }

}
