package kd.bos.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

/** The launcher's own rules that jobs rest on. */
public class LauncherTest {
    private static String run(String json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher.run(json.replace('\'', '"'), new PrintStream(out, true, "UTF-8"));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String form(Class<?> plugin, String actions) throws Exception {
        return run("{'kind':'form','plugin':'" + plugin.getName() + "','formId':'t_form','actions':" + actions + "}");
    }

    /** Tells what it hears. */
    public static class Listening extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addItemClickListeners("toolbar");
        }

        @Override
        public void createNewData(BizDataEventArgs e) {
            DynamicObject data = new DynamicObject(getModel().getDataEntityType());
            data.set("name", "given by " + getView().getFormShowParameter().getFormId());
            e.setDataEntity(data);
        }

        @Override
        public void afterCreateNewData(EventObject e) {
            getView().showTipNotification("created: " + getModel().getValue("name"));
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            Object value = e.getChangeSet()[0].getNewValue();
            getView().showTipNotification(e.getProperty().getName() + " changed to "
                    + (value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value));
        }

        @Override
        public void beforeItemClick(BeforeItemClickEvent e) {
            e.setCancel("locked".equals(getModel().getValue("name")));
        }

        @Override
        public void itemClick(ItemClickEvent e) {
            getView().showTipNotification("clicked " + e.getItemKey());
        }

    }

    /** Tells the files uploaded to its panel. */
    public static class Importing extends AbstractFormPlugin implements UploadListener {
        @Override
        public void registerListener(EventObject e) {
            this.<AttachmentPanel>getControl("files").addUploadListener(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void upload(UploadEvent e) {
            getView().showTipNotification("uploaded " + ((Map<String, Object>) e.getUrls()[0]).get("name"));
        }
    }

    /** Saves a record named by its params and reports its user. */
    public static class Saving extends AbstractTask {
        @Override
        public void execute(RequestContext context, Map<String, Object> params) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("t_record");
            record.set("name", params.get("name"));
            SaveServiceHelper.save(new DynamicObject[] {record});
            feedbackCustomdata(params);
            feedbackProgress(100, "user " + context.getCurrUserId(), null);
        }
    }

    @Test
    public void theModelsNewDataComesFromThePluginBeforeAfterCreateNewData() throws Exception {
        assertTrue(form(Listening.class, "[]").contains("tip: created: given by t_form"));
    }

    @Test
    public void setFiresPropertyChangedAndAnObjectBecomesADataEntity() throws Exception {
        String out = form(Listening.class, "[{'set':['model',{'id':7,'number':'M01'}]},{'set':['year','2024']}]");
        assertTrue(out.contains("tip: model changed to M01\ntip: year changed to 2024"));
    }

    @Test
    public void aCancelledBeforeItemClickKeepsItemClickFromRunning() throws Exception {
        assertTrue(form(Listening.class, "[{'itemClick':['toolbar','btn']}]").contains("tip: clicked btn"));
        assertFalse(form(Listening.class, "[{'set':['name','locked']},{'itemClick':['toolbar','btn']}]").contains("clicked"));
    }

    @Test
    public void anUploadHandsTheListenersTheFilesNamesAndUrls() throws Exception {
        String out = run("{'kind':'import','plugin':'" + Importing.class.getName() + "','formId':'t_import',"
                + "'controls':{'files':'kd.bos.form.control.AttachmentPanel'},"
                + "'actions':[{'upload':['files',[{'name':'a.xlsx','url':'files/a.xlsx'}]]}]}");
        assertTrue(out.contains("tip: uploaded a.xlsx"));
    }

    @Test
    public void aTaskRunsExecuteWithItsParamsAsTheRunsUser() throws Exception {
        String out = run("{'kind':'task','plugin':'" + Saving.class.getName() + "','user':42,'params':{'name':'n1'}}");
        assertTrue(out.contains("data: {name=n1}\nprogress: 100 user 42\n"));
        assertTrue(out.contains("saved: t_record {name=n1, id="));
    }
}
