/*
 * Imports a packaged data model into a target model and then runs the follow-up work that makes
 * the imported model usable. Both entry points validate the parameters, run the detailed import
 * through DataModelImportDetail, and return early when DataModelCommon reports that the import
 * should break. Otherwise they save the collected tip messages as error-log rows, rebuild the
 * model caches and resync the epbs copy of the model. Except for MAINSUB imports, they then run
 * the post-processing in SyncProcess and SyncProcessOther. The second entry point first reads a
 * zipped package with an index file and falls back to the single-JSON path when that fails, and
 * every save attempt clears the thread-local cache helper in DataModelImportGetNewValue.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.compress.ZipFileUtil;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildQuote;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelIsLeafUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;

import org.apache.commons.io.FileUtils;

public class DataModelImportMain {

    private static Log log= LogFactory.getLog(DataModelImportMain.class);
    public DataModelImportMain(){

    }
    /**
     * Returns null without touching any data when the parameter is null or fails
     * checkImportParams.
     */
    public DataModelImportResult doSave(DataModelImportParam importParam){
        if (importParam==null) {
            return null;
        }
        DataModelUtil.doLog("import_From_before_checkImportParams",log);
        if (!DataModelImportCheck.getInstance().checkImportParams(importParam)) {
            return null;
        }
        DataModelUtil.doLog("import_From_before_saveJson",log);
        DataModelImportResult result=saveJson(importParam);

        // When isBreakImport stops the run, the result goes back before tip messages are logged,
        // caches are rebuilt, the epbs model is synced or any post-processing runs.
        if (DataModelCommon.getInstance().isBreakImport(result, importParam)) {
            return result;
        }
        logErrInfo(result,importParam);
        DataModelUtil.doLog("import_From_before_save_updateModelCache",log);
        // Caches are rebuilt before the epbs sync and post-processing, because syncOlapData later
        // takes its cache helper from ModelCacheContext for the same model.
        updateModelCache(importParam.getToModelID());
        // The target row must exist in epm_model by now, since getString is called on the loaded
        // object without a null check; its reporttype is passed to the epbs sync.
        ModelSyncHelper.saveEpbsModel(importParam.getToModelID(),
                BusinessDataServiceHelper.loadSingle(importParam.getToModelID(), "epm_model").getString("reporttype"));

        DataModelUtil.doLog("import_From_before_save_SyncProcess",log);
        // MAINSUB imports skip the range upgrade, leaf repair, cube sync and permission steps, but
        // still get the cache rebuild and epbs sync above.
        if (!(importParam.getImportModelTypeEnum()==ImportModelTypeEnum.MAINSUB)) {
            SyncProcess(result,importParam);
            SyncProcessOther(result,importParam);
        }
        DataModelUtil.doLog("import_From_after_save_OlapCheckService",log);
        return result;
    }
    public DataModelImportResult doSaveV2(DataModelImportParam importParam){
        DataModelUtil.doLog("import_From_before_checkImportParams",log);
        if (!DataModelImportCheck.getInstance().checkImportParams(importParam)) {
            return null;
        }
        DataModelUtil.doLog("import_From_before_saveJson",log);
        DataModelImportResult result=null;
        // The package is downloaded to a local temp file and unpacked into the temp directory
        // named by the parameter; index.dat is read as UTF-8 and passed through getEncryptJson
        // before parsing.
        File zipFile= DataModelReadJsonFile.getInstance().downToTempFile(importParam.getFileUrl());
        try {
            ZipFileUtil.unZipToDir(zipFile, new File(importParam.getTmpDir()));
            File indexFile = new File(importParam.getTmpDir(), "index.dat");
            String indexJsonStr = (String) DataModelReadJsonFile.getInstance().getEncryptJson(FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8));
            // Feature.OrderedField keeps the index keys in the order they appear in the file; the
            // parsed object is stored on the parameter for the V2 import loop.
            JSONObject indexObject =JSONObject.parseObject(indexJsonStr, Feature.OrderedField);
            importParam.setIndexObject(indexObject);
            result =saveJsonV2(importParam);
        }catch (Exception e){
            log.info("解压文件异常,使用旧的JSON文件传输");
            log.warn(e);
            result =saveJson(importParam);
        }finally {
            // The temp zip and the unpacked directory are removed in every case, whether the V2
            // path, the fallback or an uncaught error ended the try.
            FileUtils.deleteQuietly(zipFile);
            FileUtils.deleteQuietly(new File(importParam.getTmpDir()));
        }

        if (DataModelCommon.getInstance().isBreakImport(result, importParam)) {
            return result;
        }
        logErrInfo(result,importParam);
        DataModelUtil.doLog("import_From_before_save_updateModelCache",log);
        updateModelCache(importParam.getToModelID());
        ModelSyncHelper.saveEpbsModel(importParam.getToModelID(),
                BusinessDataServiceHelper.loadSingle(importParam.getToModelID(), "epm_model").getString("reporttype"));

        DataModelUtil.doLog("import_From_before_save_SyncProcess",log);
        if (!(importParam.getImportModelTypeEnum()==ImportModelTypeEnum.MAINSUB)) {
            SyncProcess(result,importParam);
            SyncProcessOther(result,importParam);
        }
        DataModelUtil.doLog("import_From_after_save_OlapCheckService",log);
        return result;
    }
    /**
     * requiresNew opens a transaction apart from any caller's, so a rollback here only affects
     * this work. For a model that did not exist before the import, the importing user's function
     * permissions on it are deleted and then re-added through the addEPMPermByUsers business
     * service. Any Throwable marks the transaction for rollback and is only logged, so callers
     * never see a failure from this method.
     */
    private void modifyPerm(DataModelImportParam importParam){
        try( TXHandle tx = TX.requiresNew("modifyPerm")) {
            try {
                DataModelUtil.doLog("import_From_prepare_changeModelPerm", log);
                if (!importParam.isExist()){
                    List<Long> longs =Collections.singletonList(getUserId(importParam));
                    DataModelUtil.doLog("import_From_begin_delPermByUser",log);
                    FunPermissionHelper.delPermByUser(importParam.getToModelID(), longs);
                    DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "addEPMPermByUsers", new Object[]{importParam.getToModelID(), longs});
                    DataModelUtil.doLog("import_From_after_delPermByUser",log);
                }
            } catch (Throwable e1) {
                tx.markRollback();
                DataModelUtil.doLog(e1.getMessage(),log);
            }
        }

    }
    /**
     * Builds a fresh DataModelImportDetail on every call, so no import state is shared between
     * runs; a null parameter gives a null result. It is protected, so a subclass may override the
     * import loop.
     */
    protected DataModelImportResult save(DataModelImportParam importParam){
        if (importParam==null) {
            return null;
        }
        DataModelImportDetail DMImport= new  DataModelImportDetail();
        DataModelImportResult result=DMImport.importDataLoop(importParam);
        return result;
    }
    /**
     * Every Throwable is logged and rethrown unchanged. The finally block removes the thread-local
     * cache helper so a pooled thread does not carry it into its next task. Model permission is
     * rebuilt only when the target model did not exist before the import.
     */
    private DataModelImportResult saveJson(DataModelImportParam importParam){
        if (importParam==null) {
            return null;
        }
        DataModelImportResult result=null;
        try {
            DataModelUtil.doLog("import_From_begin_DataModelImportParam", log);
            result = save(importParam);
            DataModelUtil.doLog("import_From_after_DataModelImportParam", log);


            if (!importParam.isExist()){
                DataModelUtil.doLog("import_From_begin_changeModelPerm", log);
                changeModelPerm(importParam);
                DataModelUtil.doLog("import_From_after_changeModelPerm", log);
            }

        } catch (Throwable e1) {

            log.error("模型传输错误:",e1);
            DataModelUtil.doLog(e1.getMessage(),log);
            throw e1;
        }finally {
            DataModelImportGetNewValue.modelCacheHelperThreadLocal.remove();
        }
        return result;

    }
    /**
     * Follows the same flow as saveJson but calls importDataLoopV2, and it is called only from
     * doSaveV2 after the index object has been set; unlike saveJson it has no null check on the
     * parameter.
     */
    private DataModelImportResult saveJsonV2(DataModelImportParam importParam){
        DataModelImportResult result=null;
        try {
            DataModelUtil.doLog("import_From_begin_DataModelImportParam", log);
            DataModelImportDetail DMImport= new  DataModelImportDetail();
            result=DMImport.importDataLoopV2(importParam);
            DataModelUtil.doLog("import_From_after_DataModelImportParam", log);


            if (!importParam.isExist()){
                DataModelUtil.doLog("import_From_begin_changeModelPerm", log);
                changeModelPerm(importParam);
                DataModelUtil.doLog("import_From_after_changeModelPerm", log);
            }

        } catch (Throwable e1) {

            log.error("模型传输错误:",e1);
            DataModelUtil.doLog(e1.getMessage(),log);
            throw e1;
        }finally {
            DataModelImportGetNewValue.modelCacheHelperThreadLocal.remove();
        }
        return result;

    }


    /**
     * 为当前用户重建目标模型的模型权限
     * @param importParam
     */
    protected void changeModelPerm(DataModelImportParam importParam){
        // Loads the model's epm_modelperm row, or creates one with a new global id, and stamps it
        // with the current user and time. It then empties the entry collection and adds one entry:
        // seq 1, type bos_user, user set to the current user id. An existing row with three user
        // entries therefore ends with only the importing user.
        Long modelid  = importParam.getToModelID();
        DynamicObject modelPerm;
        QFilter filter=new QFilter("model","=",modelid);
        modelPerm = BusinessDataServiceHelper.loadSingle("epm_modelperm",
                "id,model,username,createtime,modifytime,creator,modifier,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers",new QFilter[]{filter} );
        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
            modelPerm.set("id", DBServiceHelper.genGlobalLongId());
            modelPerm.set("model", modelid);
        }
        Date time = TimeServiceHelper.now();
        modelPerm.set("username",getUserName(importParam));
        modelPerm.set("createtime", time);
        modelPerm.set("modifytime", time);
        modelPerm.set("creator", getUserId(importParam));
        modelPerm.set("modifier", getUserId(importParam));

        // clear permentry tab

        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        permEntrys.clear();
        // The entry is built from the collection's own type so it matches the modelpermentry
        // schema that BusinessDataWriter saves.
        DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());

        permEntry.set("id", DBServiceHelper.genGlobalLongId());
        permEntry.set("seq", 1);
        permEntry.set("etype", "bos_user");
        permEntry.set("eusers", getUserId(importParam));
        permEntrys.add(permEntry);
        BusinessDataWriter.save(modelPerm.getDataEntityType(), new Object[]{modelPerm});
    }


    private void updateModelCache(Long modelId){

        ModelCacheContext.getOrCreate(modelId, true);
        MemberPropCacheService.rebulid(modelId);
    }
    /**
     * Datasets are chosen by model kind. An EB model gets one Dataset built from the model id and
     * its shownumber, a model that needs DML OLAP gets all its datasets, and any other model gets
     * an empty list, so no cube is touched. Each dataset's cube is created if it is missing and
     * updated otherwise, using the model's default Shrek config.
     */
    private void syncOlapData(DataModelImportParam importParam) {

        Long modelId  = importParam.getToModelID();
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        List<Dataset> datasets	=	new ArrayList<>(10);
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        if(ModelServiceHelper.isEBModel(modelObj)){
            datasets.add(new Dataset(modelId,modelObj.getString("shownumber")));
        }else if(ShrekOlapServiceHelper.needDMLOlap(modelObj)){
            datasets	=	DatasetServiceHelper.getAllDatasets(modelId);
        }
        olapLog(importParam, datasets, modelObj);
        Model model	= Model.of(modelObj);
        IModelCacheHelper modelCacheHelper	= ModelCacheContext.getOrCreate(modelId);

        try {
            for (Dataset dataset : datasets) {
                if(!ShrekOlapServiceHelper.existCube(model,dataset)){
                    ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
                }
                else {
                    ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
                }
            }
        }catch (Exception e){
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("更新或新建cube不成功，请检查视图、数据集下是否有明细成员。","DataModelImportMain_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void olapLog(DataModelImportParam importParam, List<Dataset> datasets, DynamicObject modelObj) {
        DataModelUtil.doLog("import_From_begin_olapLog.",log);
        // A placeholder text is logged when the model or its datasource reference is null, so
        // datasource.id is read only when the reference is present.
        String dataSource	=	modelObj==null?" modelObj is null ":(modelObj.get("datasource")==null?" modelObj.get(datasource) is null ":modelObj.get("datasource.id").toString());
        // The header carries the file name, target model id, "has" or "new", the datasource id and
        // the dataset count, followed by one id and number pair per dataset.
        String logInfoHead	=	StringUtils.join("olapLog:",importParam.getFileName(),"_",importParam.getToModelID(),"_",
                (importParam.isExist()?"has":"new"),"_", dataSource,
                " _ dataset.size :",datasets.size()," || ");
        StringBuilder str	=	new StringBuilder();
        str.append(logInfoHead);

        for (Dataset ds : datasets) {
            str.append(StringUtils.join(ds.getId()," || ",ds.getNumber(),"\n"));
        }
        DataModelUtil.doLog(str.toString(),log);
    }


    /**
     * Both user hooks ignore the parameter and return the current session user. changeModelPerm
     * and modifyPerm read the user only through them, so a subclass can grant permissions to
     * another user by overriding them.
     */
    protected Long getUserId(DataModelImportParam importParam) {
        return UserUtils.getUserId();
    }
    protected String getUserName(DataModelImportParam importParam) {
        return UserUtils.getUserName();
    }
    /**
     *  数据传输成功后执行的后续处理
     * @param result 传输返回的对象
     * @param importParam 传输对象
     */
    public void SyncProcess(DataModelImportResult result, DataModelImportParam importParam) {


        // Each synchronous step has its own try, so a failure is logged and the next step still
        // runs. The order is examine-range upgrade, leaf-status repair, cube create or update,
        // then cube version bump.
        try {
            //升级范围数据
            try {
                DataModelUtil.doLog("import_From_before_save_upgradeExamineRangeData",log);
                ExamineServiceHelper.getInstance().upgradeExamineRangeData(importParam.getToModelID());
            } catch (Exception e) {
                log.error(e);
            }

            try{
                DataModelUtil.doLog("import_From_before_save_repairDimMemberLeafStatus",log);
                DataModelIsLeafUtil.repairDimMemberLeafStatus(importParam.getToModelID(),true);
            }
            catch (Exception e)
            {
                log.error(e);
            }
            try {
                DataModelUtil.doLog("import_From_before_save_syncOlapData",log);
                syncOlapData(importParam);
            } catch (Exception e) {
                log.error(e);
            }
            try {
                DataModelUtil.doLog("import_From_before_save_OlapCheckService",log);
                CubeUtils.updateCubeVersion(importParam.getToModelID());
            } catch (Exception e) {
                log.error(e);
            }
            // The remaining work goes to the shared pool and is not awaited. The returned future
            // is dropped, so failures inside the task never reach the outer catch, which only sees
            // errors raised by submit itself. Returning a value makes the lambda a Callable.
            EpmThreadPools.CommPools.submit(() -> {
                // 传输后处理特殊字段引用
                DMSpecialFeildQuote.getInstance().doQuoteAfterModelImport(result, importParam);
                String _modelId = IDUtils.toString(importParam.getToModelID());
                // 获取模型的默认审批类型
                ApproveTypeUtils.getInstance().getDefaultApproveType(IDUtils.toLong(_modelId));
                // 语言升级
                DispatchServiceHelper.invokeBizService("epm", "eb","LanguageUpgradeService","beforeExecuteSqlWithResult",new Object[]{_modelId,null,null,null});
                DispatchServiceHelper.invokeBizService("epm", "eb","LanguageDimUpgradeService","beforeExecuteSqlWithResult",new Object[]{_modelId,null,null,null});
                DataModelUtil.doLog("LanguageUpgradeService executed",log);

                return "";
            });



        } catch (Exception e) {
            doErrLog(importParam, e.getMessage());
        }

    }

    public void SyncProcessOther(DataModelImportResult result, DataModelImportParam importParam) {

        try {
            // Only import type "3" presets the permission-control dimensions. modifyPerm runs for
            // every type but acts only on new models and swallows its own errors, so this catch
            // mainly covers prePermControlDim.
            if ("3".equals(importParam.getImportType())) {
                //导入类型为3时预置权限控制维度
                DataModelUtil.doLog("import_From_before_prePermControlDim",log);
                PermControlDimUtil.prePermControlDim(importParam.getToModelID());
            }

            DataModelUtil.doLog("import_From_before_modifyPerm",log);
            this.modifyPerm(importParam);

        } catch (Exception e) {
            doErrLog(importParam, e.getMessage());
        }
    }
    /**
     * Saves one error-log row holding the exception text. If that save fails, the failure is only
     * logged, so it never replaces the error being recorded.
     */
    private void doErrLog(DataModelImportParam importParam, String  ExceptionString){
        try{
            DynamicObject object= DataModelUtil.createErrLog(importParam,"Exception","Exception",ExceptionString);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }catch (Exception e1){
            DataModelUtil.doLog("import_From_SyncProcessOther"+e1.getMessage(),log);
        }
    }
    private void logErrInfo( DataModelImportResult result,DataModelImportParam importParam) {

        // result must not be null here, since getTipInfos is read without a check.
        Set<Object> tipInfos = result.getTipInfos();
        if (tipInfos != null && tipInfos.size() > 0) {
            DynamicObject object;

            int i=0;
            // All tip messages are saved in one call as basedata error-log rows, one per entry;
            // for example, three tips fill a three-element array.
            DynamicObject[] needSaves = new DynamicObject[tipInfos.size()];
            for (Object tipInfo: tipInfos) {
               object= DataModelUtil.createErrLog(importParam,"metename","basedata",tipInfo.toString());
               needSaves[i] = object;
               i++;
            }
            SaveServiceHelper.save(needSaves);
            // The set is emptied and then replaced by getTipInfosMust, so only those messages stay
            // on the result returned to the caller.
            result.getTipInfos().clear();
            result.setTipInfos(result.getTipInfosMust());
        }
    }
}
