package kd.epm.eb.formplugin.utils;

public interface ITreeSearchVirtual {
}
