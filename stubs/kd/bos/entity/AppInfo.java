// Stand-in for the host platform: an application: its id, its number and its cloud.
package kd.bos.entity;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String appId;
    private final String cloudId;

    public AppInfo(String id, String appId, String cloudId) {
        this.id = id;
        this.appId = appId;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    /** The application's number. */
    public String getAppId() {
        return appId;
    }

    public String getCloudId() {
        return cloudId;
    }
}
