/*
 * Runs WriteBackConfigInvoker against the in-memory stubs. row() stores cas_writebackconfig rows,
 * an Invoker subclass turns bill ids into "bill"+id params, and the assertions read
 * TargetService's result, the EC session stub's records or the shared version cache. The rows,
 * sessions and services in the stubs are static and outlive each test, so sessions are read from
 * the end of the list.
 */
package kd.fi.cas.business.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.task.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.monitor.CasMetricsHelper;
import kd.fi.cas.util.FiCacheHelper;

/**
 * The Guava cache is process-wide, so each case uses its own source/target pair.
 */
public class WriteBackConfigInvokerTest {

    private static final WriteBackOperateEnum PAY = WriteBackOperateEnum.PAY;

    private static final WriteBackOperateEnum CANCEL_PAY = WriteBackOperateEnum.CANCEL_PAY;

    /**
     * Each method echoes its argument, so a result shows which method and params the invoker
     * chose; execute also reports TX.inTX, which reveals whether the call ran in a new
     * transaction.
     */
    public static class TargetService {

        public String execute(String param) {
            return "execute " + param + " inTX=" + TX.inTX();
        }

        public String writeBack(String param) {
            return "writeBack " + param;
        }

        public String fail(String param) {
            throw new IllegalStateException(param);
        }
    }

    static class Invoker extends WriteBackConfigInvoker {

        @Override
        protected Object[] getInvokeParams(WriteBackTask task) {
            return new Object[]{"bill" + task.getBillPk()};
        }

        @Override
        protected Object[] getInvokeParamsList(List<WriteBackTask> tasks) {
            return new Object[]{tasks.stream().map(t -> "bill" + t.getBillPk()).collect(Collectors.joining(","))};
        }
    }

    /**
     * The second cloud is reached through the hyphenated service string "BOS-CAS.cas.target", so
     * it is registered under the dotted name.
     */
    @BeforeClass
    public static void registerService() {
        DispatchServiceHelper.register("fi", "cas", "target", new TargetService());
        DispatchServiceHelper.register("BOS.CAS", "cas", "target", new TargetService());
    }

    /**
     * By default a row is enabled, matched by operation, marked isnew and dated 1000 ms; a test
     * can change it later through the returned object, which the query stub keeps by reference.
     */
    private static DynamicObject row(String source, String target, String operation, String service) {
        DynamicObject row = new DynamicObject().set("sourceentity", source).set("targetentity", target)
                .set("enable", "1").set("matchoperation", true).set("entry.operation", operation)
                .set("entry.service", service).set("entry.isnew", true).set("modifytime", new Date(1000));
        QueryServiceHelper.addRow("cas_writebackconfig", row);
        return row;
    }

    private static WriteBackTask task(String source, String target, WriteBackOperateEnum operation, Long billPk) {
        WriteBackTask task = new WriteBackTask(source, target, operation);
        task.setBillPk(billPk);
        return task;
    }

    /**
     * Always bill 1, so synchronous results end in "bill1".
     */
    private static Object run(String source, String target, WriteBackOperateEnum operation) {
        return new Invoker().consumeTask(task(source, target, operation, 1L));
    }

    /**
     * Sessions pile up across tests, so only the last one belongs to the current case.
     */
    private static ECGlobalSession lastSession() {
        return ECGlobalSession.sessions.get(ECGlobalSession.sessions.size() - 1);
    }

    @Test
    public void syncTaskCallsExecuteWithTheBuiltParams() {
        row("s_sync", "t_sync", "pay", "fi.cas.target");
        WriteBackTask task = task("s_sync", "t_sync", PAY, 7L);
        assertEquals("execute bill7 inTX=false", new Invoker().consumeTask(task));
        assertEquals(Arrays.asList("bill7"), Arrays.asList(task.getParams()));
    }

    @Test
    public void syncCallRoutesByServiceMethodCloudAndNewTx() {
        // A fourth part in the service string names the method to call in place of execute.
        row("s_method", "t_method", "pay", "fi.cas.target.writeBack");
        assertEquals("writeBack bill1", run("s_method", "t_method", PAY));
        // A hyphen in the cloud part stands for a dot: this reaches the service registered under
        // BOS.CAS.
        row("s_hyphen", "t_hyphen", "pay", "BOS-CAS.cas.target");
        assertEquals("execute bill1 inTX=false", run("s_hyphen", "t_hyphen", PAY));
        // entry.newtx wraps the call in a new transaction, seen as inTX=true, and that transaction
        // is closed again once the call returns.
        row("s_newtx", "t_newtx", "pay", "fi.cas.target").set("entry.newtx", true);
        assertEquals("execute bill1 inTX=true", run("s_newtx", "t_newtx", PAY));
        assertFalse(TX.inTX());
    }

    @Test
    public void metricIsCollectedWhenTheServiceThrows() {
        row("s_fail", "t_fail", "pay", "fi.cas.target.fail");
        List<String> lines = new ArrayList<>();
        Logger metricsLog = Logger.getLogger(CasMetricsHelper.class.getName());
        // The filter records each message and returns true, so the records still reach the
        // handlers.
        metricsLog.setFilter(r -> lines.add(r.getMessage()));
        try {
            run("s_fail", "t_fail", PAY);
            fail("the service's exception is passed on");
        } catch (IllegalStateException e) {
            assertEquals("bill1", e.getMessage());
        } finally {
            metricsLog.setFilter(null);
        }
        // There is exactly one metric line even though the call threw; formId holds the service
        // name rather than the t_fail target, and operation is syncInvoke_ followed by the method
        // name.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("formId=target, operation=syncInvoke_fail"));
    }

    @Test
    public void ecTaskRegistersTheBillIdsInANewTransaction() {
        row("s_ec", "t_ec", "pay", "fi.cas.target").set("entry.invoketype", "EC");
        WriteBackTask task = task("s_ec", "t_ec", PAY, 5L);
        task.setBillPks(new Long[]{5L, 6L, 0L, null});
        // An EC task returns null, and the transaction that the invoker opened for the session is
        // closed afterwards; the stub refuses to begin a session outside a transaction.
        assertNull(new Invoker().consumeTask(task));
        assertFalse(TX.inTX());
        ECGlobalSession session = lastSession();
        assertEquals("CAS_WRITEBACK_SOURCE", session.type);
        assertEquals(DBRouteConst.cas, session.route);
        assertTrue(session.async);
        assertEquals(Arrays.asList("5", "6"), session.businessInfo.stream().sorted().collect(Collectors.toList()));
        Object[] call = session.calls.get(0);
        assertEquals(Arrays.asList("fi", "cas", "target"), Arrays.asList(call).subList(0, 3));
        // The registered call carries the first built param under the name "param".
        assertEquals("bill5", ((CommonParam) call[3]).get("param"));
    }

    @Test
    public void taskListGoesWithTheFirstTasksRow() {
        row("s_list", "t_list", "pay", "fi.cas.target");
        // A list uses the first task's row and invoke type: the second task's CANCEL_PAY has no
        // row of its own, yet both bills go into one call.
        assertEquals("execute bill1,bill2 inTX=false", new Invoker().consumeTaskList(
                Arrays.asList(task("s_list", "t_list", PAY, 1L), task("s_list", "t_list", CANCEL_PAY, 2L))));
        row("s_eclist", "t_eclist", "pay", "fi.cas.target").set("entry.invoketype", "EC");
        assertNull(new Invoker().consumeTaskList(
                Arrays.asList(task("s_eclist", "t_eclist", PAY, 1L), task("s_eclist", "t_eclist", PAY, 2L))));
        // Without billPks, each task's billPk becomes one business-info entry.
        assertEquals(Arrays.asList("1", "2"), lastSession().businessInfo.stream().sorted().collect(Collectors.toList()));
        assertEquals("bill1,bill2", ((CommonParam) lastSession().calls.get(0)[3]).get("param"));
        assertNull(new Invoker().consumeTaskList(Collections.emptyList()));
    }

    @Test
    public void batchWriteBackIsTheChosenRowsFlag() {
        row("s_batch", "t_batch", "pay", "fi.cas.target").set("entry.isbatch", true);
        // isBatchWriteBack reports the chosen row's isbatch flag; a null task, or a target with no
        // rows, gives false.
        assertTrue(new Invoker().isBatchWriteBack(task("s_batch", "t_batch", PAY, 1L)));
        assertFalse(new Invoker().isBatchWriteBack(null));
        assertFalse(new Invoker().isBatchWriteBack(task("s_batch", "t_none", PAY, 1L)));
    }

    @Test
    public void codeMatchSourcesAndIsNewTakeTheFirstRowOfTheOperation() {
        row("cas_payapplybill", "t_code", "pay", "fi.cas.target.writeBack").set("matchoperation", false);
        row("cas_payapplybill", "t_code", "cancelpay", "fi.cas.target").set("entry.isnew", false);
        // For the cas_payapplybill source, cancel-pay takes the cancelpay row although the first
        // row has matchoperation off and that row has isnew off.
        assertEquals("execute bill1 inTX=false", run("cas_payapplybill", "t_code", CANCEL_PAY));
        row("pm_purorderbill", "t_code", "pay", "fi.cas.target.writeBack");
        // The only row here is a pay row, so cancel-pay finds nothing and returns null.
        assertNull(run("pm_purorderbill", "t_code", CANCEL_PAY));
        row("s_isnew", "t_isnew", "pay", "fi.cas.target.writeBack").set("matchoperation", false);
        row("s_isnew", "t_isnew", "cancelpay", "fi.cas.target");
        WriteBackTask task = task("s_isnew", "t_isnew", CANCEL_PAY, 1L);
        // An isNew custom param gives an ordinary source the same match by operation, which the
        // first row's matchoperation off would otherwise skip.
        task.setCustomParams(Collections.singletonMap("isNew", true));
        assertEquals("execute bill1 inTX=false", new Invoker().consumeTask(task));
    }

    @Test
    public void matchOperationOffTakesTheFirstRow() {
        row("s_first", "t_first", "pay", "fi.cas.target.writeBack").set("matchoperation", false);
        row("s_first", "t_first", "cancelpay", "fi.cas.target");
        // With matchoperation off on the first row, that row serves every operation, so cancel-pay
        // calls writeBack.
        assertEquals("writeBack bill1", run("s_first", "t_first", CANCEL_PAY));
    }

    @Test
    public void matchOperationTakesTheIsNewRowElseTheDefaultIsNewRow() {
        row("s_match", "t_match", "pay", "fi.cas.target.writeBack").set("entry.isnew", false);
        row("s_match", "t_match", "cancelpay", "fi.cas.target.writeBack").set("entry.isnew", false);
        row("s_match", "t_match", "cancelpay", "fi.cas.target");
        // Of the two cancelpay rows the isnew one wins; the only pay row has isnew off, so PAY
        // gives null.
        assertEquals("execute bill1 inTX=false", run("s_match", "t_match", CANCEL_PAY));
        assertNull(run("s_match", "t_match", PAY));
        row("s_default", "t_default", "pay", "fi.cas.target").set("entry.default", true).set("entry.isnew", false);
        row("s_default", "t_default", "pay", "fi.cas.target.writeBack").set("entry.default", true);
        // With no cancelpay row, the invoker falls back to a row flagged default, and of the two
        // it takes the isnew one.
        assertEquals("writeBack bill1", run("s_default", "t_default", CANCEL_PAY));
        row("s_nomatch", "t_nomatch", "pay", "fi.cas.target");
        assertNull(run("s_nomatch", "t_nomatch", CANCEL_PAY));
    }

    @Test
    public void noWriteBackWithoutTypesOrEnabledRows() {
        row("s_off", "t_off", "pay", "fi.cas.target").set("enable", "0");
        assertNull(run("s_off", "t_off", PAY));
        // A blank source or a null target returns null without throwing.
        assertNull(run("", "t_off", PAY));
        assertNull(run("s_off", null, PAY));
    }

    @Test
    public void changedOrMissingSharedVersionReloadsAndAnEqualOneKeepsTheLocalCopy() {
        DynamicObject row = row("s_version", "t_version", "pay", "fi.cas.target");
        WriteBackTask task = task("s_version", "t_version", PAY, 1L);
        DistributeSessionlessCache shared = FiCacheHelper.getSessionlessCacheInstance("writeBackCache");
        String key = "write_back_cache:s_version:t_version";
        assertFalse(new Invoker().isBatchWriteBack(task));
        // The first load publishes "1000_1" for this single row; the leading part follows the
        // row's modify time in ms.
        assertEquals("1000_1", shared.get(key));
        row.set("entry.isbatch", true).set("modifytime", new Date(2000));
        // The row changed, but the shared version still equals the local one, so the process-wide
        // copy is kept and isbatch still reads false.
        assertFalse(new Invoker().isBatchWriteBack(task));
        shared.put(key, "2000_1", 1, TimeUnit.HOURS);
        // A differing shared version forces a reload from the store, which now sees isbatch true.
        assertTrue(new Invoker().isBatchWriteBack(task));
        row.set("entry.isbatch", false).set("modifytime", new Date(3000));
        shared.put(key, "2000_1", 0, TimeUnit.HOURS);
        // The zero timeout makes the stub entry expire at once; a missing shared version also
        // forces a reload, which republishes "3000_1".
        assertFalse(new Invoker().isBatchWriteBack(task));
        assertEquals("3000_1", shared.get(key));
    }

    @Test
    public void refreshCacheReloadsTheRowsAndRepublishesTheVersion() {
        DynamicObject row = row("s_refresh", "t_refresh", "pay", "fi.cas.target");
        WriteBackTask task = task("s_refresh", "t_refresh", PAY, 1L);
        assertFalse(new Invoker().isBatchWriteBack(task));
        row.set("entry.isbatch", true).set("modifytime", new Date(2000));
        // refreshCache takes "source;target" keys, reloads their rows at once and publishes the
        // new version without waiting for a mismatch.
        WriteBackConfigInvoker.refreshCache(Collections.singleton("s_refresh;t_refresh"));
        assertTrue(new Invoker().isBatchWriteBack(task));
        assertEquals("2000_1", FiCacheHelper.getSessionlessCacheInstance("writeBackCache").get("write_back_cache:s_refresh:t_refresh"));
        // Disabling a row older than the latest one must still change the published version.
        DynamicObject older = row("s_refresh", "t_refresh", "cancelpay", "fi.cas.target").set("modifytime", new Date(1500));
        // With both rows enabled the newest modify time is 2000 ms, and disabling the 1500 ms row
        // leaves that maximum as it is, so the assertion below needs a version that changes with
        // more than the newest time.
        WriteBackConfigInvoker.refreshCache(Collections.singleton("s_refresh;t_refresh"));
        String version = (String) FiCacheHelper.getSessionlessCacheInstance("writeBackCache").get("write_back_cache:s_refresh:t_refresh");
        older.set("enable", "0");
        WriteBackConfigInvoker.refreshCache(Collections.singleton("s_refresh;t_refresh"));
        assertNotEquals(version, FiCacheHelper.getSessionlessCacheInstance("writeBackCache").get("write_back_cache:s_refresh:t_refresh"));
    }
}
