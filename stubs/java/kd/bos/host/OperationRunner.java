// Stand-in for the host platform: runs one operation on bills as the host does: plug-in events, validators,
// the operation's own effect, and undoing the store when the transaction fails.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationRunner {

    /** The outcome: every message as {level, bill number, text}; ok is false when an error stopped it. */
    public static class Result {
        public final List<String[]> messages = new ArrayList<>();
        public boolean ok = true;

        public boolean has(String level, String text) {
            return messages.stream().anyMatch(m -> m[0].equals(level) && m[2].contains(text));
        }
    }

    public static Result run(String entity, String operation, DynamicObject[] bills) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<List<String>> meta = type.getOperation(operation);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : meta.get(0)) {
            plugins.add((AbstractOperationServicePlugIn) create(name));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(addValidators);
        }
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        for (String name : meta.get(1)) {
            validators.add((AbstractValidator) create(name));
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        Result result = new Result();
        for (AbstractValidator validator : validators) {
            validator.preparePropertys();
            validator.setDataEntities(dataEntities);
            validator.validate();
            result.messages.addAll(validator.getMessages());
        }
        if (result.messages.stream().anyMatch(m -> !"warning".equals(m[0]))) {
            result.ok = false;
            return result;
        }
        Object snapshot = DataStore.snapshot();
        try {
            // Only the begin, end and after events fire here. The platform's operation service
            // also raises beforeExecuteOperationTransaction ahead of the transaction and
            // rollbackOperation when the transaction fails. It also runs
            // afterExecuteOperationTransaction after the commit, whereas in this stub an exception
            // from that last event still restores the store and stops the result.
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
            }
            applyEffect(type, operation, bills);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(bills));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
            }
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            result.ok = false;
            result.messages.add(new String[] {"error", "", String.valueOf(e.getMessage())});
        }
        return result;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static void applyEffect(MainEntityType type, String operation, DynamicObject[] bills) {
        String statusField = type.getProperty("billstatus") != null ? "billstatus" : "status";
        String status = switch (operation) {
            case "submit" -> "B";
            case "audit" -> "C";
            case "unaudit" -> "A";
            default -> null;
        };
        for (DynamicObject bill : bills) {
            if ("delete".equals(operation)) {
                DataStore.delete(type.getName(), bill.getPkValue());
                continue;
            }
            if ("disable".equals(operation)) {
                bill.set("enable", "0");
            }
            if (status != null) {
                bill.set(statusField, status);
            }
            DataStore.save(bill);
        }
    }
}
