/*
 * Rejects a save when another stored record has the same tax organization, name, ID number and
 * update date. Validation runs only for the "save" operation. For each entity it builds a filter
 * on those four values and an error message that shows the update date as year-month. An entity
 * whose primary key already exists in storage is an update: it fails only if the match found is a
 * different record, so saving a record again unchanged is accepted. A new entity fails on any
 * match.
 */
package kd.taxc.tdm.formplugin.userbaseinfo.Operation.Validator;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 自然人用户信息校验器
 */
public class UserValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = getDataEntities();
		String operateKey = getOperateKey();
		if ("save".equals(operateKey)) {
			for(ExtendedDataEntity dataEntity : extendedDataEntities){
				DynamicObject dynamicObject = dataEntity.getDataEntity();
				DynamicObject taxOrg = dynamicObject.getDynamicObject("org");
				String name = dynamicObject.getString("name");
				String cardnumber = dynamicObject.getString("cardno");
				Date updatedate = dynamicObject.getDate("updatedate");
				QFilter qFilter = new QFilter("org", "=",taxOrg.getLong("id"));
				qFilter.and("name", "=",name);
				qFilter.and("cardno", "=",cardnumber);
				// The filter compares the full updatedate value, while the message below shows
				// only its year and month.
				qFilter.and("updatedate","=",updatedate);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
				String formattedDate = sdf.format(updatedate);
				String message = ResManager.loadKDString("“税务组织:%1$s”在“更新时间:%2$s”已对“姓名:%3$s”“证件号码:%4$s”的人员信息进行维护，请检查。","UserValidator_1","taxc-tdm-formplugin",new Object[]{taxOrg.getString("name"),formattedDate,name,cardnumber});
				// Checking whether the primary key is already stored tells an update apart from a
				// new insert.
				Boolean isexit = QueryServiceHelper.exists(dynamicObject.getDataEntityType().getName(), dynamicObject.getPkValue());
				if(isexit){
					DynamicObject existing = BusinessDataServiceHelper.loadSingle(dynamicObject.getDataEntityType().getName(),"id",qFilter.toArray());
					// The record only matching itself is not an error; a different primary key
					// means another record holds the same four values.
					if(ObjectUtils.isNotEmpty(existing) && ObjectUtils.notEqual(dynamicObject.getPkValue(), existing.getPkValue())){
						this.addFatalErrorMessage(dataEntity, message);
					}
				}else {
					// A new record has nothing to compare against itself, so any stored row
					// matching the four fields is treated as a duplicate.
					DynamicObject[] exists = BusinessDataServiceHelper.load(dynamicObject.getDataEntityType().getName(),"id",new QFilter[]{qFilter});
					if(exists.length>0){
						this.addFatalErrorMessage(dataEntity, message);
					}
				}
			}
		}
	}
}
