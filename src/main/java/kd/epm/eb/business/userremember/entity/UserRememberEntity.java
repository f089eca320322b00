package kd.epm.eb.business.userremember.entity;

public class UserRememberEntity {
}
