/*
 * Form plugin that tests whether form ids can be opened, either one at a time from the formid
 * field or in bulk from lists supplied by TestFormIdUtils. Each button maps to a pair of flags:
 * normal versus hyperlink opening, and bill form versus list. The batch test drives this same form
 * by sending JSON front-end action batches to the eb FormService batchInvokeAction service. It
 * sets formid, clicks the matching button, finds the page that opened and closes it. Failing ids
 * are collected per mode and reported in one message.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 打开表单方式说明: normal 正常方式打开 url 超链接打开; form 单据类型打开 list 列表打开
 */
public class TestFormIdPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(TestFormIdPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners("btnnormalform", "btnnormallist", "btnurlform", "btnurllist", "btnbatchtest");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String key = ((Control) evt.getSource()).getKey();

		// The batch test runs all four flag combinations and shows one line for each combination
		// that had failures, or success when none did. It returns early so that showForm is not
		// reached.
		if ("btnbatchtest".equals(key)) {
			List<String> messages = new ArrayList<>(16);

			// 测试正常单据打开
			List<String> failList = testOpenForm(true, false);
			if (!failList.isEmpty()) {
				messages.add("fail list(normal = true list = false):"+JSONUtils.toString(failList));
			}
			// 测试正常列表打开
			failList = testOpenForm(true, true);
			if (!failList.isEmpty()) {
				messages.add("fail list(normal = true list = true):"+JSONUtils.toString(failList));
			}
			// 测试url单据打开
			failList = testOpenForm(false, false);
			if (!failList.isEmpty()) {
				messages.add("fail list(normal = false list = false):"+JSONUtils.toString(failList));
			}
			// 测试url列表打开
			failList = testOpenForm(false, true);
			if (!failList.isEmpty()) {
				messages.add("fail list(normal = false list = true):"+JSONUtils.toString(failList));
			}

			if(!messages.isEmpty()){
				getView().showMessage(StringUtils.join(messages,"\r\n"));
			}else{
				getView().showMessage("success");
			}
			return;
		}

		// These defaults apply to any unmatched key, which therefore opens the form normally.
		boolean isnormal = true;
		boolean islist = false;

		switch (key) {
		case "btnnormalform":
			isnormal = true;
			islist = false;
			break;
		case "btnnormallist":
			isnormal = true;
			islist = true;
			break;
		case "btnurlform":
			isnormal = false;
			islist = false;
			break;
		case "btnurllist":
			isnormal = false;
			islist = true;
			break;
		default:
			break;
		}

		showForm(isnormal, islist);
	}

	/**
	 * Opens formid as a modal page. For a list it shows the bos_list form with formid as the bill
	 * form. Normal mode also sets eb_model as the parent form id, while hyperlink mode leaves it
	 * unset. An empty formid does nothing.
	 */
	private void showForm(boolean isnormal, boolean islist) {
		String formId = (String) getModel().getValue("formid");
		if (StringUtils.isEmpty(formId)) {
			return;
		}

		FormShowParameter parameter = null;
		if (islist) {
			parameter = new ListShowParameter();
			parameter.setFormId("bos_list");
			((ListShowParameter) parameter).setBillFormId(formId);
		} else {
			parameter = new FormShowParameter();
			parameter.setFormId(formId);
		}

		// 以模态对话框形式打开页面
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		if (!isnormal) {
			getView().showForm(parameter);
		} else {
			parameter.setParentFormId("eb_model");
			getView().showForm(parameter);
		}
	}

	/**
	 * 批量测试是否可以打开表单
	 * 
	 * @return 返回打不开的表单
	 */
	private List<String> testOpenForm(boolean isNormal, boolean isList) {

		// List mode uses the list id set instead of the form id set.
		List<String> formIds = TestFormIdUtils.getFormIds();
		if (isList) {
			formIds = TestFormIdUtils.getFormListIds();
		}

		List<String> failList = new ArrayList<>();

		for (String formId : formIds) {
			if (!openForm(formId, isNormal, isList)) {
				failList.add(formId);
			}
		}

		return failList;
	}

	/**
	 * 测试打开表单
	 * 
	 * @param formId
	 * @param isNormal
	 *            true 表单方式打开 false url方式打开
	 * @param isList
	 *            是否是列表
	 */
	private boolean openForm(String formId, boolean isNormal, boolean isList) {

		// In normal mode, ids on the ignore list pass without being opened.
		if (isNormal && TestFormIdUtils.getIgnoreNormalFormIds().contains(formId)) {
			return true;
		}

		try {
			// Builds the button key from the flags; for example, isNormal false and isList true
			// gives btnurllist. The simulated click therefore takes the same branch in click that
			// a user's click would.
			String btn = "btn" + (isNormal ? "normal" : "url") + (isList ? "list" : "form");
			// The first batch updates the formid field with the id under test. The second batch
			// clicks the button, and the page id in its reply identifies the opened view.
			String setValue = "[{\"key\":\"\",\"methodName\":\"updateValue\",\"args\":[],\"postData\":[{},[{\"k\":\"formid\",\"v\":\""
					+ formId + "\",\"r\":-1}]]}]";
			myInvokeAction(setValue, getView());
			String invokeAction = "[{\"key\":\"" + btn + "\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
			IFormView view = myGetView(invokeAction, getView());
			// Any opened view is closed first. In normal mode an opened view is a pass. In
			// hyperlink mode it counts as a failure, because the catch block treats the refusal of
			// hyperlink opening as the expected outcome.
			if (view != null) {
				String close = "[{\"key\":\"\",\"methodName\":\"close\",\"args\":[],\"postData\":[{},[]]}]";
				myInvokeAction(close, view);
				if(isNormal) {
					return true;
				}else {
					log.info("openForm error: formId = " + formId + " isNormal = " + isNormal + " isList = " + isList);
					return false;
				}
			} else {
				log.info("openForm empty: formId = " + formId + " isNormal = " + isNormal + " isList = " + isList);
				return false;
			}
		} catch (Throwable e) {
			// In hyperlink mode, an exception whose message contains the localized text refusing
			// direct hyperlink opening counts as a pass; any other throwable is a failure.
			if (!isNormal && e.getMessage() != null && e.getMessage().indexOf(
					ResManager.loadKDString("不允许通过超链接直接打开页面。", "ICheckAccessFunction_1", "epm-eb-formplugin"))>=0) {
				return true;
			}
			log.info("openForm exception: formId = " + formId + " isNormal = " + isNormal + " isList = " + isList);
			return false;
		}

	}

	/**
	 * Runs the action batch and throws the reply as a RuntimeException when it matches .*error.*.
	 * It then scans each result's p list for maps holding pageId and keeps the last one found. If
	 * none is found, a regex for ,"pageId":"..." is tried, and an empty string is returned when
	 * that also fails.
	 */
	public static String myGetPageId(String params, IFormView view) {
		String pageId = "";

		String callBackArg = myInvokeAction(params, view);

		if (Pattern.matches(".*error.*", callBackArg)) {
			throw new RuntimeException(callBackArg);
		}

		List<Map<Object, ArrayList<Object>>> results = (List<Map<Object, ArrayList<Object>>>) SerializationUtils
				.fromJsonString(callBackArg, List.class);

		for (int i = 0; i < results.size(); i++) {
			ArrayList<Object> result = results.get(i).get("p");
			for (int j = 0; j < result.size(); j++) {
				if (result.get(j) instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) result.get(j);

					if (map.containsKey("pageId")) {
						pageId = map.get("pageId");
					}
				}
			}
		}

		if (StringUtils.isEmpty(pageId)) {
			Pattern p = Pattern.compile(",\"pageId\":\"(.+?)\"");
			Matcher m = p.matcher(callBackArg);
			if (m.find()) {
				pageId = m.group(1);
			}
		}

		return pageId;
	}

	/**
	 * When no page id comes back, the first page id registered under this view's root page cache
	 * is used instead.
	 */
	public static IFormView myGetView(String params, IFormView view) {
		String pageId = myGetPageId(params, view);
		if (StringUtils.isEmpty(pageId)) {
			pageId = RootPageCache.getPageIds(view.getPageId()).get(0);
		}

		if (StringUtils.isNotEmpty(pageId)) {
			return view.getView(pageId);
		}

		return null;
	}

	/**
	 * 在当前页面上批量执行前端动作。
	 * 
	 * params 格式: [{"key":"cell_button1", "methodName":"click", "args":[]}]
	 * "key": 操作控件的key
	 */
	public static String myInvokeAction(String params, IFormView view) {
		// Actions run against the given view's page id; the app id is only logged by innerBatInvk.
		String currentPageId = view.getPageId();
		String result = innerBatInvk(view.getFormShowParameter().getAppId(), currentPageId, params);
		return result;
	}

	public static String invokeAction(String appId, IFormView view, String params) {
		String pageId = view.getPageId();
		return innerBatInvk(appId, pageId, params);
	}

	/**
	 * Calls the eb FormService batchInvokeAction with the page id and JSON batch and returns its
	 * string reply. A failed batch that starts with a timerElapsed action returns [] instead, and
	 * exceptions from any other batch are rethrown.
	 */
	private static String innerBatInvk(String appId, String pageId, String params) {
		String result = "[]";
		log.info("appid = " + appId);
		try {
			result = (String) DispatchServiceHelper.invokeBOSService("eb",
					"FormService", "batchInvokeAction", new Object[] { pageId, params });
		} catch (Exception ex) {
			// timerElapsed 动作的异常忽略
			if (!(params != null && params.startsWith("[{\"key\":\"\",\"methodName\":\"timerElapsed\""))) {
				throw ex;
			}
		}
		return result;
	}
}
