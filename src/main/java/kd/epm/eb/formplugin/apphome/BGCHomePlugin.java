/*
 * Rebuilds this app's navigation menu, for users lacking org permission, without one fixed child
 * menu. afterCreateNewData checks the user's permitted orgs for the fixed permission item on
 * eb_dimmaterulelist in the bgc app. Only when the user has neither all-org permission nor any
 * permitted org does the rest run. getMenuArray resolves the app through getAppNumber, and
 * getAppItems turns the user's permitted menus into flat JSON records. createTreeMenu takes out
 * the first-level records and getMenuTreeNode attaches the rest level by level. First-level nodes
 * holding child "05VPCQQR9VFY" lose it, and the rebuilt nodes are added to the navigation bar.
 */
package kd.epm.eb.formplugin.apphome;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class BGCHomePlugin extends AbstractFormPlugin {

    protected static Log logger = LogFactory.getLog(BGCHomePlugin.class);

    /**
     * Built from the page cache on first use and reused for every later menu query on this page.
     */
    private PortalMenuService menuService;

    @Override
    public void initialize() {
        menuService = getMenuService();
    }

    /**
     * Also creates the service if something calls it before initialize has run.
     */
    public PortalMenuService getMenuService() {
        if (menuService == null) {
            menuService = new PortalMenuService(getPageCache());
        }
        return menuService;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(UserUtils.getUserId(), "bgc", "eb_dimmaterulelist", "47150e89000000ac");
        // Both conditions must hold: any permitted org, or all-org permission, leaves the default
        // menu untouched.
        if (!permOrgResult.hasAllOrgPerm() && permOrgResult.getHasPermOrgs().isEmpty()) {
            JSONArray menus = getMenuArray();
            String appNumber = getAppNumber();
            List<TreeMenuNode> nodeList = createTreeMenu(menus, appNumber);
            boolean isDelDimmaterule = false;
            if (nodeList != null) {
                // Only the direct children of first-level nodes are checked, so the menu id is not
                // removed from deeper levels.
                for (TreeMenuNode node : nodeList) {
                    if (node.getChildren() != null
                            && node.getChildren().stream().anyMatch(childNode -> childNode.getId().equals("05VPCQQR9VFY"))) {
                        node.deleteChildNode("05VPCQQR9VFY");
                        isDelDimmaterule = true;
                    }
                }
            }
            // 删除了无权限的菜单后，重新设置导航栏节点
            if (isDelDimmaterule) {
                TreeMenu navigationBar = getView().getControl("navigationbar");
                // The navigation bar gets nodes only when something was deleted; otherwise it is
                // left as it was.
                if (navigationBar != null) {
                    navigationBar.addNodes(nodeList);
                }
            }
        }
    }

    public JSONArray getMenuArray() {
        String appNumber = getAppNumber();
        // A null or blank app returns an empty array, so createTreeMenu then builds no nodes.
        if (appNumber == null || ("".equals(appNumber.trim()))) {
            return new JSONArray();
        }
        JSONArray menus = getAppItems(appNumber);
        return menus;
    }

    private JSONArray getAppItems(String appNumber) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        // The service returns only the menus the current user may see, which is why this method
        // does no permission check of its own.
        List<AppMenuInfo> menus = this.getMenuService().getHasPermMenuByAppId(UserUtils.getUserId(), appId, true);
        JSONArray appMenu = new JSONArray();
        if (menus == null) {
            return appMenu;
        }
        Map<String, Map<String, String>> bizObjMap = null;
        // The gray-release lookup is optional: if it fails, the error is logged at info level and
        // menus are built without a grayValid flag.
        try {
            List<String> appNumbers = new ArrayList<>();
            appNumbers.add(appNumber);
            Map<String, Map<String, Map<String, String>>> grayObjectInfoByAppNumbers = LicenseGrayServiceHelper.getGrayMenuIdByPublishAppNumbers(appNumbers);
            bizObjMap = grayObjectInfoByAppNumbers.get(appNumber);
        } catch (Exception ex) {
            logger.info("getGrayObjectInfoByAppNumbers error", ex);
        }
        Iterator menuInfoIterator = menus.iterator();
        while (menuInfoIterator.hasNext()) {
            AppMenuInfo menu = (AppMenuInfo) menuInfoIterator.next();
            String formId = menu.getFormId();
            String menuId = menu.getId();
            JSONObject obj = new JSONObject();
            obj.put("id", menuId);
            LocaleString localeName = menu.getName();
            // Menus without any name are dropped entirely and never reach the tree.
            if (localeName == null) {
                continue;
            }
            // Name falls back in order: current-locale value, then the system default language,
            // then Simplified Chinese.
            String menuName = localeName.getLocaleValue();
            if (StringUtils.isBlank(menuName)) {
                menuName = localeName.get(getDefaultLang());
                if (StringUtils.isBlank(menuName)) {
                    menuName = localeName.getLocaleValue_zh_CN();
                }
            }
            obj.put("name", menuName);
            obj.put("formid", formId);
            obj.put("imageUrl", menu.getNaviVector());
            obj.put("parentId", menu.getParentId());
            if (bizObjMap != null) {
                // grayValid is copied only when the gray map holds this menu id and its "valid"
                // entry is present.
                Map<String, String> validMap = bizObjMap.get(menuId);
                if (validMap != null) {
                    String valid = validMap.get("valid");
                    if (valid != null) {
                        obj.put("grayValid", valid);
                    }
                }
            }
            appMenu.add(obj);
        }
        return appMenu;
    }

    private List<TreeMenuNode> createTreeMenu(JSONArray menus,
                                              String appNumber) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        List<TreeMenuNode> firMenuNodes = new ArrayList<>();
        List<String> menuList = new ArrayList<>(10);
        Set<String> firMenuList = new HashSet<>();
        ListIterator<Object> menuListIterator = menus.listIterator();
        while (menuListIterator.hasNext()) {
            JSONObject menu = (JSONObject) menuListIterator.next();
            String parentMenuId = menu.getString("parentId");
            String menuId = menu.getString("id");
            String menuName = menu.getString("name");
            String imageUrl = menu.getString("imageUrl");
            // A blank parent, or a parent equal to the app id itself, marks a first-level menu;
            // these attach under the fixed "root" parent id.
            if (StringUtils.isBlank(parentMenuId) || parentMenuId.equals(appId)) {
                String grayValid = menu.getString("grayValid");
                TreeMenuNode firstMenuNode = new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl);
                firstMenuNode.setGrayValid(grayValid);
                firMenuNodes.add(firstMenuNode);
                firMenuList.add(menuId);
                // Removing first-level records from the shared array means getMenuTreeNode only
                // scans the deeper records.
                menuListIterator.remove();
            }
            // Every menu id, first-level or not, is recorded as showable in the page cache.
            menuList.add(menuId);
        }
        getMenuTreeNode(menus, firMenuList, firMenuNodes, null, true);
        CardUtils.setCurShowableMenuList(getPageCache(), menuList);
        return firMenuNodes;
    }


    //获取多级菜单树
    private void getMenuTreeNode(JSONArray menus,
                                 Set<String> parentMenuIds,
                                 List<TreeMenuNode> parentMenuList,
                                 List<String> noPermMenuIds,
                                 boolean qingMenuExist) {
        Set<String> menuIdsList = new HashSet<>();
        List<TreeMenuNode> menuNodesList = new ArrayList<>();
        ListIterator<Object> childrenMenu = menus.listIterator();
        while (childrenMenu.hasNext()) {
            JSONObject childMenu = (JSONObject) childrenMenu.next();
            String parentMenuId = childMenu.getString("parentId");
            String menuId = childMenu.getString("id");
            String menuName = childMenu.getString("name");
            String imageUrl = childMenu.getString("imageUrl");
            if (parentMenuIds.contains(parentMenuId)) {
                String grayValid = childMenu.getString("grayValid");
                TreeMenuNode menuNode = new TreeMenuNode(parentMenuId, menuId, menuName, imageUrl, imageUrl);
                menuNode.setGrayValid(grayValid);
                menuNodesList.add(menuNode);
                menuIdsList.add(menuId);
            }
        }
        if (!menuIdsList.isEmpty()) {
            for (int i = 0; i < parentMenuList.size(); i++) {
                TreeMenuNode pNode = parentMenuList.get(i);
                DevportalUtil.buildNode(pNode, menuNodesList);
            }
            getMenuTreeNode(menus, menuIdsList, menuNodesList, noPermMenuIds, true);
        }
    }

    private String getAppNumber() {
        String appNumber = (String) getView().getFormShowParameter().getCustomParam("appid");
        // Falls back to the show parameter's own app id when no "appid" custom parameter is
        // passed.
        if (appNumber == null || ("".equals(appNumber.trim()))) {
            appNumber = getView().getFormShowParameter().getAppId();
        }
        if (appNumber == null) {
            return null;
        }
        try {
            // Returns the app id from the metadata cache; a lookup failure is logged and yields
            // null, which getMenuArray treats like a missing app.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            appNumber = appInfo.getAppId();
            return appNumber;
        } catch (Exception e) {
            logger.info("BizAppHomePlugin#getAppNumber, getAppInfo error", e);
            return null;
        }
    }

    /**
     * 获取默认语言
     */
    private String getDefaultLang() {
        // Returns the number of the first enabled language flagged as default, or zh_CN when none
        // is flagged.
        List<EnabledLang> langs = InteServiceHelper.getEnabledLang();
        for (EnabledLang el : langs) {
            if (el.getIsDefault()) {
                return el.getNumber();
            }
        }
        return Lang.zh_CN.toString();
    }

}
