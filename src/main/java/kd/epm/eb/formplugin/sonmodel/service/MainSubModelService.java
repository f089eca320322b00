package kd.epm.eb.formplugin.sonmodel.service;

public class MainSubModelService {
}
