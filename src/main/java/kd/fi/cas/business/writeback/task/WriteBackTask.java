/*
 * Carries one write-back request. The source and target entity keys and the operation are fixed
 * when the task is built, and the caller sets the bill ids and custom params. The invoker reads
 * these to choose a config row, and it stores the service params it built back on the task through
 * setParams.
 */
package kd.fi.cas.business.writeback.task;

import java.util.Map;

/**
 * 反写任务: one write-back from a source bill to a target bill type, with the bill ids it concerns.
 */
public class WriteBackTask {

    private final String sourceEntityKey;

    private final String entityKey;

    private final WriteBackOperateEnum operation;

    private Long billPk;

    /**
     * For EC calls only non-zero, non-null ids reach the session's business info: {5, 6, 0, null}
     * gives "5" and "6".
     */
    private Long[] billPks;

    /**
     * An "isNew" entry of true makes row choice go by operation even where the first row has
     * matchoperation off.
     */
    private Map<String, Object> customParams;

    /**
     * The service parameters, stored once they are built.
     */
    private Object[] params;

    public WriteBackTask(String sourceEntityKey, String entityKey, WriteBackOperateEnum operation) {
        this.sourceEntityKey = sourceEntityKey;
        this.entityKey = entityKey;
        this.operation = operation;
    }

    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public WriteBackOperateEnum getOperation() {
        return operation;
    }

    public Long getBillPk() {
        return billPk;
    }

    public void setBillPk(Long billPk) {
        this.billPk = billPk;
    }

    public Long[] getBillPks() {
        return billPks;
    }

    public void setBillPks(Long[] billPks) {
        this.billPks = billPks;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
