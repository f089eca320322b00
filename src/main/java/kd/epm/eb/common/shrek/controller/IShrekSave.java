package kd.epm.eb.common.shrek.controller;

public interface IShrekSave {
}
