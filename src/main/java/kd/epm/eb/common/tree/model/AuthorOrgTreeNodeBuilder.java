package kd.epm.eb.common.tree.model;

public class AuthorOrgTreeNodeBuilder {

}
