package kd.fi.cas.helper.monitor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CasMetricsHelper {

    private static final Log logger = LogFactory.getLog(CasMetricsHelper.class);

    /**
     * Records the metrics as one log line.
     */
    public static void collect(CasMonitorMetrics metrics) {
        logger.info("cas metrics: " + metrics);
    }
}
