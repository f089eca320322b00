/*
 * Mobile form that lists the available budget balances of one bill. When new data is created,
 * loadData queries balances in one of two ways. It uses the entity number and id when a numeric
 * bizId is passed, and otherwise the parent page's current bill data. It then drops duplicates and
 * rebuilds the entry rows with formatted amounts, a used-percentage label and a colour tag. If the
 * query fails or returns nothing, loadNoExchangeFp swaps the list panel for a default panel with a
 * message. Clicking a row flips its data tag, and clicking the tips control pops up the balance
 * formula.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.IBgControlCaller;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.utils.BgControlUtils;

public class BgAvailBalanceMobileListPlugin extends AbstractMobFormPlugin implements RowClickEventListener{

    private static final Log log = LogFactory.getLog(BgAvailBalanceMobileListPlugin.class);

    /**
     * One caller instance serves both balance-query paths in loadData.
     */
    private IBgControlCaller iBgControlCaller=new BgControlCallerImpl();

    private static final String KEY_ENTRY_ENTITY = "entryentity";

    /**
     * Key of the clickable control whose click shows the balance formula.
     */
    private static final String TIPS = "vectorap";

    /**
     * Per-row field that entryRowClick flips between "1" and "0".
     */
    private static final String DATA_TAG = "datatag";



    /**
     * 当新数据录入后
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entry rows are rebuilt here, after the new data exists, so each page open starts
        // from a fresh query.
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TIPS);
        AbstractGrid entryentity = (AbstractGrid) this.getView().getControl(KEY_ENTRY_ENTITY);
        // The row listener is attached only when the entry control is present on the view.
        if(entryentity!=null) {
            entryentity.addRowClickListener(this);
        }
    }

    /**
     * 点击分录行时切换该行的数据标记
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The cast throws ClassCastException if the row event comes from a control that is not a
        // CardEntry.
        CardEntry source = (CardEntry) evt.getSource();
        IDataModel model = this.getModel();
        if (KEY_ENTRY_ENTITY.equals(source.getEntryKey())) {
            // The toggled row is the model's current entry row, not an index carried by the event.
            int rowIndex = model.getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);

            Object data_vale =  model.getValue(DATA_TAG,rowIndex);
            // Any value other than "1" (ignoring case) becomes "1", so repeated clicks alternate
            // between "1" and "0".
            if ( "1".equalsIgnoreCase(data_vale.toString() )){
                model.setValue(DATA_TAG,"0", rowIndex);
            }else {
                model.setValue(DATA_TAG,"1", rowIndex);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // StringUtils.equals tolerates a null key, so clicks on controls without a key fall
        // through silently.
        if(StringUtils.equals(TIPS,key)){
            String title=ResManager.loadKDString("可用预算余额","BgAvailBalanceMobileListPlugin_0",
                    "epm-eb-formplugin",new Object[0]);
            String msg=ResManager.loadKDString("可用预算余额=预算数-执行数-剩余占用数-在途调减数-实际数初始化",
                    "BgAvailBalanceMobileListPlugin_1","epm-eb-formplugin",new Object[0]);
            showMessage(title,msg,this.getView());

        }
    }


    /**
     * Pops up a plain message by sending a showConfirm client action with the default confirm type
     * and no buttons; the view must be an AbstractFormView or the cast fails.
     */
    protected static void showMessage(String title, String msg, IFormView view) {
        AbstractFormView abstractFormView=(AbstractFormView)view;
        Map<String, Object> map = new HashMap<>(5);
        map.put("confirmType", ConfirmTypes.Default.getValue());
        map.put("button_type", MessageBoxOptions.None.getValue());
        map.put("msg", msg);
        map.put("title", title);
        abstractFormView.getClientProxy().addAction("showConfirm", map);
    }

    private void loadData() {
        // The list panel is shown first; every failure path below calls loadNoExchangeFp, which
        // hides it again.
        loadDataFp();
        String entityNumber = this.getView().getFormShowParameter().getParentFormId();
        Object bizId =   this.getView().getFormShowParameter().getCustomParam( "bizId"  );
        // The actual-changes column stays hidden on this form even though each row still fills it.
        this.getView().setVisible( false,  "acturechanges" );
        Long _id = null;
        // Only Integer and Long bizId values yield an id, e.g. Integer 42 becomes 42L; a null, a
        // String or any other type leaves _id null and takes the parent-view path.
        if ( bizId instanceof Integer){
            _id = Long.valueOf(( (Integer) bizId ).toString() );
        }else if (bizId instanceof Long){
            _id =  IDUtils.toLong(bizId);
        }
        // 查询余额
        Collection<IBudgetBalance> bgBalances = null;
        try{
            // With no usable id, balances are queried from the parent page's current bill data,
            // passed through OrmUtils.clone rather than as the parent's own entity.
            if (_id==null || _id==0){
                IFormView parentView =  this.getView().getViewNoPlugin( this.getView().getFormShowParameter().getParentPageId() );
                DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
                DynamicObject clone = (DynamicObject) OrmUtils.clone(dataEntity, true, false);

                bgBalances =iBgControlCaller.queryBalance(clone);
            } else{
                // On the id path, the entity number comes from the custom parameter and replaces
                // the parent form id.
                entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
                bgBalances = iBgControlCaller.queryBalance(entityNumber,String.valueOf(_id));
            }
        }catch (KDBizException e){
            log.error(e);
            loadNoExchangeFp(e.getMessage());
            return;
        }
        if (bgBalances==null || bgBalances.size()<1){
            loadNoExchangeFp(ResManager.loadKDString("本单据无可用预算余额或者科目在白名单内，请检查。", "BgAvailBalanceListPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Every queried balance is logged as JSON, one per line, under the bizId, before
        // duplicates are removed.
        StringBuilder balLog = new StringBuilder();
        balLog.append("budget-control-log : ").append(bizId).append("\r\n");
        for (IBudgetBalance bal : bgBalances) {
            balLog.append(JSONUtils.toString(bal.toMap())).append("\r\n");
        }
        log.info(balLog.toString());
        // 去重
        Set<String> keys = Sets.newHashSetWithExpectedSize(bgBalances.size());
        List<IBudgetBalance> removes = Lists.newArrayListWithCapacity(bgBalances.size());
        for (IBudgetBalance bgBalance : bgBalances) {
            String key = bgBalance.getMemberKey(true, bgBalance.getBizModel().getDimensions());
            key += "_" + bgBalance.getSetting().getId();
            if (!keys.add(key)) {
                removes.add(bgBalance);
            }
        }
        if (!removes.isEmpty()) {
            bgBalances.removeAll(removes);
        }
        // 填充到单据界面
        Map<String, String> currencySigns = Maps.newLinkedHashMap();
        IDataModel model = this.getModel();
        // The entry is cleared and exactly one row is created per remaining balance; i walks those
        // rows in the collection's iteration order.
        model.deleteEntryData(KEY_ENTRY_ENTITY);
        model.batchCreateNewEntryRow(KEY_ENTRY_ENTITY, bgBalances.size());
        int i = 0;
        Collection<Dimension> userDefineDims = null;
        for (IBudgetBalance bgBalance : bgBalances) {
            // 币种信息
            String currencySign = currencySigns.computeIfAbsent(
                    bgBalance.getCurrency(true).getNumber(),
                    f -> {
                        DynamicObject _currency = BusinessDataServiceHelper.loadSingleFromCache(
                                "bd_currency", "id, sign", new QFilter("number", "=", bgBalance.getCurrency(true).getNumber()).toArray());
                        return _currency.getString("sign");
                    });
            DynamicObject entity = model.getEntryRowEntity(KEY_ENTRY_ENTITY, i); // 单据行
            entity.set("rorgunit", showMember(bgBalance.getOrgUnit(true)));
            entity.set("account", showMember(bgBalance.getAccount(true)));
            BigDecimal budget = bgBalance.getBudget(); //预算数
            BigDecimal balance = bgBalance.getBalance();//可用预算余额
            BigDecimal execute = bgBalance.getExecute();//执行数
            BigDecimal occupation = bgBalance.getOccupation();//预算占用数
            BigDecimal budgetOccupation =bgBalance.getBudgetOccupation(); //在途占用数
            BigDecimal actualChanges = bgBalance.getActualChanges();//预算实际数
            // Colour tag: "0" is normal, "1" means at least 80% used, and "2" means over budget or
            // a missing or negative balance.
            String colordatatag="0";
            BigDecimal usedRatio = getUsedRatio(balance,budget);// 可用预算余额占预算数的百分比
            if(Objects.isNull(usedRatio)){
                // A null ratio means the budget is null or zero, or the balance is null, so no
                // percentage is shown.
                entity.set("usedratio", "-");
            }else if(usedRatio.compareTo(BigDecimal.ZERO)<0){
                entity.set("usedratio",ResManager.loadKDString("已超预算","BgAvailBalanceMobileListPlugin_2",
                        "epm-eb-formplugin",new Object[0]));
                // A negative ratio happens when balance and budget have opposite signs, e.g.
                // balance -50 and budget 1000 give -5.00.
                colordatatag="2";
            }else {
                // The used share is 100 minus the remaining ratio. With balance 150 and budget
                // 1000, the ratio is 15.00 and the used value is 85.00; that is at least 80, so
                // the tag becomes "1".
                BigDecimal usedValue = (new BigDecimal(100)).subtract(usedRatio);
                if(usedValue.compareTo(new BigDecimal(80)) >=0){
                    colordatatag="1";
                }
                entity.set("usedratio", StrUtils.append(ResManager.loadKDString("已使用","BgAvailBalanceMobileListPlugin_3",
                        "epm-eb-formplugin",new Object[0]), usedValue.doubleValue(), "%"));
            }

            // This check runs after the ratio branch, so a null or negative balance forces "2"
            // whatever the ratio gave.
            if(Objects.isNull(balance)|| balance.compareTo(BigDecimal.ZERO)<0){
                colordatatag="2";
            }
            entity.set("colordatatag", colordatatag);
            entity.set("balance", changeStr(balance,currencySign) );
            entity.set("budget", changeStr(budget,currencySign));
            entity.set("execute", changeStr(execute,currencySign));
            entity.set("occupation", changeStr(occupation,currencySign));
            // In-transit occupation is shown as an absolute value; a null stays null and renders
            // as "-".
            entity.set("budgetoccupation", changeStr(budgetOccupation==null?budgetOccupation:budgetOccupation.abs(),currencySign));
            entity.set("acturechanges", changeStr(actualChanges,currencySign));

            entity.set("modelname", bgBalance.getBizModel().getName());
            entity.set("controltype", showCtrlSet(bgBalance.getSetting()));
            String yesSupport = ResManager.loadKDString("是", "BgAvailBalanceMobileListPlugin_4",
                    "epm-eb-formplugin", new Object[0]);
            String noSupport = ResManager.loadKDString("否", "BgAvailBalanceMobileListPlugin_5",
                    "epm-eb-formplugin", new Object[0]);
            entity.set( "isbeyond",  bgBalance.getSetting().isBeyond() ?yesSupport:noSupport);
            // The user-defined dimensions come from the first balance's business model and are
            // reused for every later row.
            if (userDefineDims == null) {
                userDefineDims = bgBalance.getBizModel().getUserDefinedDimensions();
            }
            String memberString = BgControlUtils.getMemberString(bgBalance,true, userDefineDims);
            entity.set("allmember", memberString);
            entity.set("period", bgBalance.getPeriod(true).getName());
            //加入变动类型
            entity.set("changetype", bgBalance.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getName());
            entity.set("version", bgBalance.getVersion(true).getName());
            entity.set("currency", bgBalance.getCurrency(true).getName());
            i++;
        }
        // Ends model initialization and then pushes the rebuilt entry to the client.
        model.endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }
    /**
     * Formats an amount with the current user's format settings, replacing the currency symbol
     * with sign and the minimum fraction digits with amtPrecision; Long.parseLong throws if the
     * user id is not numeric.
     */
    private String getCurrencyFormatStr(String sign,int amtPrecision,Object amount){
        long userId = Long.parseLong(RequestContext.get().getUserId());
        FormatObject fobj =  InteServiceHelper.getUserFormat(userId);
        fobj.getCurrencyFormat().setCurrencySymbols(sign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(amtPrecision);
        Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        return format.format(amount) ;
    }
    /**
     * Returns the balance as a percentage of the budget, rounded half-up to 2 decimals; e.g.
     * balance 1 and budget 3 give 100/3 = 33.33. It returns null when the budget is null or zero
     * or the balance is null.
     */
    private BigDecimal getUsedRatio(BigDecimal balance,BigDecimal budget){
        // 可用预算余额/预算数*100
        BigDecimal usedRatio =null;
        if(!Objects.isNull(budget) && budget.compareTo(BigDecimal.ZERO)!=0
                && !Objects.isNull(balance)  ){
            usedRatio = (balance.multiply(new BigDecimal(100))).divide(budget,
                    2, BigDecimal.ROUND_HALF_UP);
        }
        return usedRatio;
    }
    /**
     * Renders a non-null amount with at least 2 decimals and the given currency sign, and a null
     * amount as "-".
     */
    private String changeStr(BigDecimal value,String currencySign){
        if(! Objects.isNull(value)  ){
            return getCurrencyFormatStr(currencySign,2,value);		}
        return  "-";
    }

    /**
     * 展示管控类型信息
     *
     * @param setting
     * @return
     */
    private String showCtrlSet(BgControlSetting setting) {
        if (setting == null) {
            return "";
        }
        // 若属于控制规则, 显示规则组+规则编号
        if (setting.getGroupNo() > 0) {
            return setting.getSettingType().getName() + "(" + setting.getRuleNumber() + ")";
        }
        return setting.getSettingType().getName();
    }

    /**
     * 展示维度信息
     *
     * @param member
     * @return
     */
    private String showMember(Member member) {
        // Renders a member as "name(number)", or as an empty string when it is null.
        if (member == null) {
            return "";
        }
        return member.getName() + "(" + member.getNumber() + ")";
    }
    /**
     * 预算余额显示使用
     */
    private void loadDataFp() {
        this.getView().setVisible(Boolean.TRUE, "listfp");
        this.getView().setVisible(Boolean.FALSE, "defaultpicfp");
    }
    /**
     * 无数据默认显示
     *
     * @param message
     */
    private void loadNoExchangeFp(String message) {
        // Shows the default panel instead of the list, sets data_status to "0" and puts the
        // message on the default label.
        this.getView().setVisible(Boolean.TRUE, "defaultpicfp");
        this.getView().setVisible(Boolean.FALSE, "listfp");
        this.getModel().setValue("data_status", "0");
        ((Label) this.getControl("defaultlabel")).setText(message);
    }
}
