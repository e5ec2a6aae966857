// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/** The operation pipeline: operation plugins, validators, then the standard action on what passed. */
public class Operations {
    public static OperationResult execute(String entity, String key, DynamicObject[] objs) {
        Meta meta = Meta.get(entity);
        String type = meta.opType(key);
        OperationResult result = new OperationResult();
        if (type == null) {
            result.setSuccess(false);
            result.getMessages().add("no operation " + key + " on " + entity);
            return result;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : meta.opPlugins(key)) {
            plugins.add(Host.create(cls));
        }
        ExtendedDataEntity[] data = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            data[i] = new ExtendedDataEntity(objs[i]);
        }
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(validators);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.init(key, data);
            v.validate();
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity d : data) {
            if (d.getErrors().isEmpty()) {
                passed.add(d.getDataEntity());
            }
        }
        // Of the operation plugin events, this stub raises only onPreparePropertys,
        // onAddValidators and beginOperationTransaction. The platform goes on to raise
        // endOperationTransaction and afterExecuteOperationTransaction on the same plugins.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        for (ExtendedDataEntity d : data) {
            if (!d.getErrors().isEmpty()) {
                result.setSuccess(false);
                result.getMessages().addAll(d.getErrors());
                continue;
            }
            DynamicObject obj = d.getDataEntity();
            switch (type) {
                case "save": Store.save(obj); break;
                case "delete": Store.delete(entity, obj.getPkValue()); break;
                case "submit": obj.set("billstatus", "B"); Store.save(obj); break;
                case "audit": obj.set("billstatus", "C"); Store.save(obj); break;
                case "unaudit": obj.set("billstatus", "A"); Store.save(obj); break;
                case "enable": obj.set("enable", "1"); Store.save(obj); break;
                case "disable": obj.set("enable", "0"); Store.save(obj); break;
                default: break;
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
