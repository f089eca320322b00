package kd.epm.eb.business.userremember.service;

public class UserRememberService {

    private static final UserRememberService INSTANCE = new UserRememberService();

    public static UserRememberService getInstance() {
        return INSTANCE;
    }
}
