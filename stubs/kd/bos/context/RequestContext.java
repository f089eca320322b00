// Stand-in for the host platform: the context of the current request (user, tenant, language, trace),
// one per thread; a new thread starts with a copy of its parent's.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    private long userId = Long.getLong("kd.user", 1L);
    private String userName = "user" + userId;
    private String accountId = "1";
    private String tenantId = "tenant";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String loginIP = "127.0.0.1";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    /** The launcher's hook: the user of the run. */
    public void setUserId(long userId) {
        this.userId = userId;
        this.userName = "user" + userId;
    }

    private RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.userId = userId;
        copy.userName = userName;
        copy.accountId = accountId;
        copy.tenantId = tenantId;
        copy.traceId = traceId;
        copy.loginIP = loginIP;
        copy.lang = lang;
        return copy;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public Lang getLang() {
        return lang;
    }

    public String getGlobalSessionId() {
        return "session-" + userId;
    }

    /** The stand-in serves no web client. */
    public String getClientFullContextPath() {
        return "/";
    }

    public String getQueryString() {
        return "";
    }
}
