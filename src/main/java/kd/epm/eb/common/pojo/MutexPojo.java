package kd.epm.eb.common.pojo;

public class MutexPojo {
    private String paramString;
    private String userNameString;
    private Long userIdLong;
    private String keyString;
    private String originKeyString;

    public void setOriginKeyString(String originKeyString) {
        this.originKeyString = originKeyString;
    }

    public String getOriginKeyString() {
        return originKeyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public void setUserIdLong(Long userIdLong) {
        this.userIdLong = userIdLong;
    }

    public void setUserNameString(String userNameString) {
        this.userNameString = userNameString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }
}
