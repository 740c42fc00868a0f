// Stand-in for the host platform: the base of operation validators; keeps the messages they add.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    /** each message as {level, bill number, text}; level is error, warning or fatal */
    private final List<String[]> messages = new ArrayList<>();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<String[]> getMessages() {
        return messages;
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) {
        messages.add(new String[] {"error", data.getBillNo(), message});
    }

    public void addWarningMessage(ExtendedDataEntity data, String message) {
        messages.add(new String[] {"warning", data.getBillNo(), message});
    }

    public void addFatalErrorMessage(ExtendedDataEntity data, String message) {
        messages.add(new String[] {"fatal", data.getBillNo(), message});
    }
}
