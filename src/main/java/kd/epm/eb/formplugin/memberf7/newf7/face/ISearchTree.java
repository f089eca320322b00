package kd.epm.eb.formplugin.memberf7.newf7.face;

public interface ISearchTree {
}
