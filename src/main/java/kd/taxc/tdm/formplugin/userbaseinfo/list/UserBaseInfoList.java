/*
 * Sets the default of the list's organization filter while the filter panel is built. For the
 * common filter column on org.org.name it uses the current organization if its fistax flag is
 * true. Otherwise it walks the user's permitted organizations and takes the first one with fistax
 * set. The default is written before the base class handles the event.
 */
package kd.taxc.tdm.formplugin.userbaseinfo.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserBaseInfoList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> sColumns = args.getCommonFilterColumns();
        Long orgId = RequestContext.get().getOrgId(); // 获取当前组织id
        for (FilterColumn filterColumn : sColumns) {
            String filedName = filterColumn.getFieldName();
            if (filedName.equals("org.org.name")) { //组织
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                Boolean fistax = org.getBoolean("fistax"); // 当前组织是否是税务组织
                // Example: the current organization is not fistax and the permitted list is [A, B,
                // C], with only B and C fistax, so the default becomes B's id. With no fistax
                // organization, or an empty list, no default is set.
                if (fistax) {
                    filterColumn.setDefaultValue(org.getString("id"));
                } else {
                    // 查找有权限的税务组织
                    HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
                    List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
                    if(hasPermOrgs.size()>0){
                        for (Long hasPermOrgId : hasPermOrgs) {
                            DynamicObject hasPermOrg = BusinessDataServiceHelper.loadSingle(hasPermOrgId, "bos_org");
                            if(hasPermOrg.getBoolean("fistax")){
                                // 设置默认过滤组织
                                filterColumn.setDefaultValue(String.valueOf(hasPermOrg.getLong("id")));
                                break;
                            }
                        }
                    }
                }
            }
        }
        super.filterContainerInit(args);
    }
}
