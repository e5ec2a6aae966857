/*
 * Mutable bean for one node of the element reference view tree. A node is linked both by the
 * parentId it stores and by its parent's children list, and no code here keeps those two links
 * consistent, so whoever builds the tree must set both.
 */
package kd.taxc.tdm.formplugin.element;

import java.util.List;

/**
 * 元素引用视图的树节点：元素或引用它的风险定义
 */
public class EleIndexViewTreeNode {
    /**
     * Identifier that other nodes' parentId values refer to.
     */
    private String id;
    private String parentId;
    private String pkid;
    private String name;
    private String eleName;
    private String eleNumber;
    private String riskName;
    private String riskNumber;
    private String riskType;
    /**
     * Free string with no check against the codes of EleIndexDataTypeEnum; any value is stored as
     * given.
     */
    private String dataType;
    /**
     * False unless set, as for any boolean field.
     */
    private boolean expand;
    /**
     * Null until setChildren is called, so readers must check for null before iterating.
     */
    private List<EleIndexViewTreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEleName() {
        return eleName;
    }

    public void setEleName(String eleName) {
        this.eleName = eleName;
    }

    public String getEleNumber() {
        return eleNumber;
    }

    public void setEleNumber(String eleNumber) {
        this.eleNumber = eleNumber;
    }

    public String getRiskName() {
        return riskName;
    }

    public void setRiskName(String riskName) {
        this.riskName = riskName;
    }

    public String getRiskNumber() {
        return riskNumber;
    }

    public void setRiskNumber(String riskNumber) {
        this.riskNumber = riskNumber;
    }

    public String getRiskType() {
        return riskType;
    }

    public void setRiskType(String riskType) {
        this.riskType = riskType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    /**
     * Returns the stored list itself, so changes made through it change this node's children.
     */
    public List<EleIndexViewTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<EleIndexViewTreeNode> children) {
        this.children = children;
    }
}
