package kd.fi.cas.business.writeback.task;

/**
 * 反写操作: the value is the operation key stored in a config row's entry.operation.
 */
public enum WriteBackOperateEnum {

    PAY("pay"),

    CANCEL_PAY("cancelpay");

    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
