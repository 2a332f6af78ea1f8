/*
 * A monitoring record of one call, filled through Builder and rendered by toString, which
 * CasMetricsHelper writes as a single log line. The builder writes straight into one instance, and
 * build hands back that same instance.
 */
package kd.fi.cas.helper.monitor;

import java.util.Date;
import java.util.List;

/**
 * One monitoring record of a call: what was called, when, how long it took and for which ids.
 */
public class CasMonitorMetrics {

    private String formId;

    private String operation;

    private String number;

    private Date bizDate;

    private long costTime;

    private long dataCount;

    private List<String> dataIds;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Log readers match on these labels and their order; the invoker test looks for
        // "formId=target, operation=syncInvoke_fail" in this text.
        return "formId=" + formId + ", operation=" + operation + ", number=" + number + ", bizDate=" + bizDate
                + ", costTime=" + costTime + ", dataCount=" + dataCount + ", dataIds=" + dataIds;
    }

    public static class Builder {

        /**
         * This instance is not copied on build, so a setter called after build still changes the
         * returned record; one builder yields one record.
         */
        private final CasMonitorMetrics metrics = new CasMonitorMetrics();

        public Builder formId(String formId) {
            metrics.formId = formId;
            return this;
        }

        public Builder operation(String operation) {
            metrics.operation = operation;
            return this;
        }

        public Builder number(String number) {
            metrics.number = number;
            return this;
        }

        public Builder bizDate(Date bizDate) {
            metrics.bizDate = bizDate;
            return this;
        }

        public Builder costTime(long costTime) {
            metrics.costTime = costTime;
            return this;
        }

        public Builder dataCount(long dataCount) {
            metrics.dataCount = dataCount;
            return this;
        }

        public Builder dataIds(List<String> dataIds) {
            metrics.dataIds = dataIds;
            return this;
        }

        public CasMonitorMetrics build() {
            return metrics;
        }
    }
}
