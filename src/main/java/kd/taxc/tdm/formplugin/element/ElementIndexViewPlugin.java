/*
 * Shows a card list of elements, passed in as a JSON custom parameter. Clicking a card builds a
 * tree of everything that refers to that element and sends it to the custom control
 * "elementindex". The tree covers non-bottom elements whose json_tag holds its number, searched
 * recursively, and risk definitions linked to it by several filters. A custom event from the
 * control opens the chosen element or risk definition in view mode. The page cache key
 * "lastSelectCard" holds the last card that produced a tree, so a click on a card with no
 * references can move the selection back.
 */
package kd.taxc.tdm.formplugin.element;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.formplugin.element.enums.EleIndexDataTypeEnum;
import kd.taxc.tdm.formplugin.element.enums.RiskTypeEnum;

public class ElementIndexViewPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RowClickEventListener{

    /**
     * This key names both the card control and its entry entity.
     */
    private static final String CARD_ENTITY = "t_tdm_element_info";
    /**
     * Joins ancestor ids into a node's path id, e.g. "100-200-300".
     */
    private static final String LINE = "-";
    private static final String RISK_DEFINITION = "tctrc_risk_definition";
    private static final String ELEMENT_INDEX = "elementindex";

    @Override
    public void registerListener(EventObject e) {
        CardEntry elementCard = this.getView().getControl(CARD_ENTITY);
        elementCard.addSelectRowsListener(this);
        elementCard.addRowClickListener(this);
        this.addClickListeners(new String[]{"elementindex"});
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The event arguments are expected to be JSON with "id" and "dataType". Empty arguments or
        // an empty map are ignored.
        String args = e.getEventArgs();
        if (EmptyCheckUtils.isEmpty(args)) {
            return;
        }
        Map<String,String> datamap= SerializationUtils.fromJsonString(args, Map.class);
        if (EmptyCheckUtils.isEmpty(datamap)) {
            return;
        }

        String id = datamap.get("id");
        String dataType = datamap.get("dataType");
        // An ELEMENT data type opens the element form directly. Any other type treats the id as a
        // risk definition id, looks up its "risktype" and lets RiskTypeEnum pick the form.
        // Long.parseLong throws on a non-numeric id, and a missing definition makes the handler
        // return without opening anything.
        if (EleIndexDataTypeEnum.ELEMENT.getCode().equalsIgnoreCase(dataType)) {
            String formid = "tdm_element_group";
            showBill(id,formid);
        } else {
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(id));
            DynamicObject result = QueryServiceHelper.queryOne(RISK_DEFINITION, "id,risktype", new QFilter[]{qFilter});
            if (EmptyCheckUtils.isEmpty(result)) {
                return;
            }
            String risktype = result.getString("risktype");
            String formid = RiskTypeEnum.getEnumByKey(risktype).getFormid();
            showBill(id,formid);
        }

    }

    /**
     * Opens the record in view status in a new main tab. The page id is set to the record id.
     */
    private void showBill(String id, String formid){
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formid);
        parameter.setPkId(id);
        parameter.setPageId(id);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // "idcard" holds the element id string written by initLeftCard.
        String elementid = this.getModel().getEntryEntity(CARD_ENTITY).get(row).getString("idcard");
        CustomControl indexControl = this.getControl("elementindex");
        EleIndexViewTreeNode tree = createTree(elementid);
        // An empty node, from a missing element, or a tree with no children counts as "not
        // referenced". A tip is shown, and if an earlier card produced a tree and is not the
        // clicked row, the selection returns to it. For example, if card 0 had a tree and card 2
        // has none, clicking card 2 reselects card 0. The control's data is not changed, so it
        // keeps showing card 0's tree.
        if(EmptyCheckUtils.isEmpty(tree) || EmptyCheckUtils.isEmpty(tree.getChildren())){
            this.getView().showTipNotification(ResManager.loadKDString("元素未被引用", "ElementIndexViewPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get("lastSelectCard")) && !String.valueOf(row).equalsIgnoreCase(this.getPageCache().get("lastSelectCard")) ) {
                CardEntry elementCard = this.getControl(CARD_ENTITY);
                elementCard.selectCard(Integer.parseInt(this.getPageCache().get("lastSelectCard")));
            }
            return;
        }
        // The row is cached only after a tree with children has been built.
        this.getPageCache().put("lastSelectCard",String.valueOf(evt.getRow()));

        // The control receives {"downward": {...}}, where the inner map carries the direction, the
        // root's name, number and id, and the child nodes.
        Map<String,Object> downward = new HashMap<>();
        downward.put("direction","downward");
        downward.put("name","origin");
        downward.put("rootname",tree.getEleName());
        downward.put("rootnumber",tree.getEleNumber());
        downward.put("rootid",tree.getPkid());
        downward.put("children",tree.getChildren());

        Map<String,Object> data = new HashMap<>();
        data.put("downward",downward);


        indexControl.setData(data);
    }

    /**
     * The rows are rebuilt between beginInit and endInit, with the old rows deleted first, and
     * updateView then refreshes the card. "indexcard" is 1-based, so row 0 shows 1.
     */
    private void initLeftCard(List<Map<String, String>> eleList) {
        this.getModel().beginInit();
        this.getModel().deleteEntryData(CARD_ENTITY);

        for(Map<String, String> eleMap:eleList){
            int row = this.getModel().createNewEntryRow(CARD_ENTITY);
            this.getModel().setValue("indexcard", (row + 1), row);
            this.getModel().setValue("namecard", eleMap.get("name"),row);
            this.getModel().setValue("idcard", eleMap.get("id"),row);
            this.getModel().setValue("numbercard", eleMap.get("number"),row);
        }

        this.getModel().endInit();

        this.getView().updateView(CARD_ENTITY);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String elementindex = this.getView().getFormShowParameter().getCustomParam(ELEMENT_INDEX);
        if(EmptyCheckUtils.isNotEmpty(elementindex)){
            // Each map supplies the "name", "id" and "number" of one card.
            List<Map<String, String>> list = (List) SerializationUtils.fromJsonStringToList(elementindex, Map.class);
            initLeftCard(list);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the first card is selected and "0" is cached as the last selected card.
        String elementindex = this.getView().getFormShowParameter().getCustomParam(ELEMENT_INDEX);
        if(EmptyCheckUtils.isNotEmpty(elementindex)){
            CardEntry elementCard = this.getControl(CARD_ENTITY);
            elementCard.selectCard(0);
            this.getPageCache().put("lastSelectCard","0");


        }
    }

    /**
     * 查询元素
     * @param elementid
     * @return
     */
    public DynamicObject queryEleById(String elementid){
        QFilter codeFilter = new QFilter("id", "=",Long.parseLong(elementid) );
        return QueryServiceHelper.queryOne("tdm_element_group", "id,name,number,json_tag,bottom,timedeviationcount,timedeviationtype,timedeviationdirection,autorefresh,isvariable,describe,datatype", new QFilter[]{codeFilter});
    }

    /**
     * 查询元素
     * @param number
     * @return
     */
    public DynamicObject queryEleByNO(String number){
        QFilter codeFilter = new QFilter("number", "=",number );
        return QueryServiceHelper.queryOne("tdm_element_group", "id,name,number,json_tag,bottom,timedeviationcount,timedeviationtype,timedeviationdirection,autorefresh,isvariable,describe,datatype", new QFilter[]{codeFilter});
    }

    private EleIndexViewTreeNode createTree(String elementid) {
        return doCreateTree(elementid, null);
    }

    /**
     * A null id or an element that cannot be found yields an empty node with no children.
     * Otherwise the node's path id is set first, then children are built (recursing through
     * prepareEleChildrenData), and the element's name, number and id are filled last.
     */
    private EleIndexViewTreeNode doCreateTree(String elementid, EleIndexViewTreeNode parentNode) {
        if (elementid == null) {
            return new EleIndexViewTreeNode();
        }
        DynamicObject element = queryEleById(elementid);
        if(EmptyCheckUtils.isEmpty(element)){
            return new EleIndexViewTreeNode();
        }
        EleIndexViewTreeNode curNode = new EleIndexViewTreeNode();
        // The id must be set before prepareChildrenData, because each child's id is built from it.
        // The root uses the bare element id. A child uses the parent path plus "-" plus its own
        // id, so element 200 under root 100 becomes "100-200".
        curNode.setId(EmptyCheckUtils.isEmpty(parentNode)?elementid:parentNode.getId() + LINE + element.getString("id"));
        List<EleIndexViewTreeNode> children = prepareChildrenData(element, curNode);
        curNode.setChildren(children);
        fillBaseInfoByEle(element, curNode);
        return curNode;
    }

    private void fillBaseInfoByEle(DynamicObject element, EleIndexViewTreeNode curNode) {
        curNode.setEleName(element.getString("name"));
        curNode.setEleNumber(element.getString("number"));
        curNode.setPkid(element.getString("id"));
        curNode.setDataType(EleIndexDataTypeEnum.ELEMENT.getCode());
        curNode.setName(curNode.getEleName());
        curNode.setExpand(true);
    }

    private List<EleIndexViewTreeNode> prepareChildrenData(DynamicObject element, EleIndexViewTreeNode parentNode) {
        // Finds elements with "bottom" equal to "0" whose json_tag contains this element's number
        // anywhere in the text.
        QFilter filter = new QFilter("json_tag", "like", "%" + element.get("number") + '%');
        QFilter filter2 = new QFilter("bottom", "=", "0");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_element_group", "id,number,name,bottom", new QFilter[]{filter, filter2});
        // With no referencing elements, the children are only the risk definitions.
        if(EmptyCheckUtils.isEmpty(dynamicObjects)){
            return prepareRiskChildrenData(element, parentNode);
        }
        String parentid = element.getString("id");
        // Each referencing element is looked up by number and expanded recursively. Numbers that
        // no longer resolve give null and are dropped. The survivors get this element as their
        // parent id, their path id under parentNode, and the ELEMENT data type.
        List<EleIndexViewTreeNode> children = dynamicObjects.stream().map(ele -> prepareEleChildrenData(ele.getString("number"), parentNode)).filter(v -> EmptyCheckUtils.isNotEmpty(v))
                .peek(v -> {
                    v.setParentId(parentid);
                    v.setId(parentNode.getId() + LINE + v.getPkid());
                    v.setDataType(EleIndexDataTypeEnum.ELEMENT.getCode());
                })
                .collect(Collectors.toList());
        // Risk definition leaves are placed after the element children.
        children.addAll(prepareRiskChildrenData(element,parentNode));
        return children;
    }

    private List<EleIndexViewTreeNode> prepareRiskChildrenData(DynamicObject element, EleIndexViewTreeNode parentNode) {
        // A risk definition matches if its "element" field equals this element's id or its
        // "entryentity.explain" contains "${" followed by the element name. Further OR conditions
        // are added below.
        QFilter qFilter = new QFilter("element", "=", element.getLong("id"));
        QFilter qFilter2 = new QFilter("entryentity.explain", "like", "%${" + element.getString("name") + '%');
        qFilter.or(qFilter2);
        QFilter qFilter3 = new QFilter("entryentity.text","like",'%' + element.getString("number") + '%');
        QFilter qFilter4 = new QFilter("risklevelentryentity.explain", "like", "%${" + element.getString("name") + '%');
        qFilter3.or(qFilter4);

        // Finds element-verify records whose text contains the element number, or whose risk-level
        // explain contains "${" plus the name. If any are found, their ids are added as an "id in"
        // alternative on the risk definition query.
        DynamicObjectCollection bds = QueryServiceHelper.query("tctrc_element_verify", "id", new QFilter[]{qFilter3});
        if (EmptyCheckUtils.isNotEmpty(bds)) {
            List<Long> bdids = bds.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
            QFilter qFilter5 = new QFilter("id", "in", bdids );
            qFilter.or(qFilter5);
        }

        // Risk-sampling records whose risk-level explain contains "${" plus the element name add
        // their ids as another "id in" alternative.
        QFilter qFilter5 = new QFilter("risklevelentryentity.explain", "like", "%${" + element.getString("name") + '%');
        DynamicObjectCollection samplingObjects = QueryServiceHelper.query("tctrc_risk_sampling", "id", new QFilter[]{qFilter5});
        if (EmptyCheckUtils.isNotEmpty(samplingObjects)) {
            List<Long> samplingIds = samplingObjects.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
            QFilter qFilter6 = new QFilter("id", "in", samplingIds );
            qFilter.or(qFilter6);
        }

        // One query over all the OR'd conditions. No match gives an empty list, not null, so
        // addAll in prepareChildrenData stays valid.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(RISK_DEFINITION, "id,name,number,risktype", new QFilter[]{qFilter});
        if(EmptyCheckUtils.isEmpty(dynamicObjects)){
            return new ArrayList<>();
        }

        return dynamicObjects.stream().map(v -> createRiskNode(v, element, parentNode)).collect(Collectors.toList());
    }

    /**
     * Builds a leaf node: its children list is empty, its display name is the risk name, and its
     * risk type is the enum title. Its parent id is the element's id, and its path id is the
     * parent path plus the risk id.
     */
    private EleIndexViewTreeNode createRiskNode(DynamicObject risk, DynamicObject element, EleIndexViewTreeNode parentNode) {
        EleIndexViewTreeNode riskNode = new EleIndexViewTreeNode();
        riskNode.setRiskName(risk.getString("name"));
        riskNode.setRiskNumber(risk.getString("number"));
        riskNode.setRiskType(RiskTypeEnum.getEnumByKey(risk.getString("risktype")).getTitle());
        riskNode.setName(riskNode.getRiskName());
        riskNode.setPkid(risk.getString("id"));
        riskNode.setParentId(element.getString("id"));
        riskNode.setId(parentNode.getId() + LINE + riskNode.getPkid());
        riskNode.setDataType(EleIndexDataTypeEnum.RISK.getCode());
        riskNode.setChildren(new ArrayList<>());

        return riskNode;
    }

    /**
     * Returns null when the number matches no element, and prepareChildrenData filters those out.
     * Otherwise it recurses with the current node as parent.
     */
    private EleIndexViewTreeNode prepareEleChildrenData(String eleNumber, EleIndexViewTreeNode curNode) {
        DynamicObject element = queryEleByNO(eleNumber);
        if(EmptyCheckUtils.isEmpty(element)){
            return null;
        }
        return doCreateTree(element.getString("id"), curNode);
    }
}
