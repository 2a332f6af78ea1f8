/*
 * The caller's part, runnable: config rows in the query store, a target service registered with the
 * dispatch service, an invoker subclass that builds the params, then one synchronous task, one
 * batch of two tasks and one EC task.
 */
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.WriteBackConfigInvoker;
import kd.fi.cas.business.writeback.task.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * Runs the write-back flow against the in-memory stubs: a synchronous PAY task, a batch of two
 * tasks in one call, and an EC task whose call is only recorded.
 */
public class WriteBackExample {

    /**
     * The target bill's write-back service.
     */
    public static class PayableWriteBack {

        /**
         * The dispatcher calls this by name with the one built param; a service string of three
         * parts, as the config rows use, reaches a method called execute, as the invoker tests
         * show.
         */
        public String execute(String bills) {
            System.out.println("  service received: " + bills);
            return "paid " + bills;
        }
    }

    static class PayInvoker extends WriteBackConfigInvoker {

        @Override
        protected Object[] getInvokeParams(WriteBackTask task) {
            // For bill 101 this gives {"bill 101"}, so the sync call prints "service received:
            // bill 101" and returns "paid bill 101".
            return new Object[]{"bill " + task.getBillPk()};
        }

        @Override
        protected Object[] getInvokeParamsList(List<WriteBackTask> tasks) {
            // A batch becomes one call with one joined param: bills 102 and 103 give "bill 102,
            // bill 103", and the service runs once for both.
            return new Object[]{tasks.stream().map(t -> "bill " + t.getBillPk()).collect(Collectors.joining(", "))};
        }
    }

    /**
     * Adds an enabled cas_paybill row for the pay operation, with matchoperation and isnew set, so
     * a PAY task to this target picks it; invokeType EC makes the invoker register the call in an
     * EC session instead of calling the service.
     */
    private static void config(String target, String invokeType) {
        QueryServiceHelper.addRow("cas_writebackconfig", new DynamicObject().set("sourceentity", "cas_paybill")
                .set("targetentity", target).set("enable", "1").set("matchoperation", true)
                .set("entry.operation", "pay").set("entry.isnew", true).set("entry.invoketype", invokeType)
                .set("entry.service", "fi.demo.payablewriteback").set("modifytime", new Date()));
    }

    private static WriteBackTask task(String target, long billPk) {
        WriteBackTask task = new WriteBackTask("cas_paybill", target, WriteBackOperateEnum.PAY);
        task.setBillPk(billPk);
        return task;
    }

    public static void main(String[] args) {
        Logger.getLogger("").setLevel(Level.WARNING);
        // Key fi/demo/payablewriteback matches the rows' service string; it has to be registered
        // before the first task, or the dispatch stub throws KDBizException.
        DispatchServiceHelper.register("fi", "demo", "payablewriteback", new PayableWriteBack());
        config("demo_payable", "SYNC");
        config("demo_receivable", "EC");
        PayInvoker invoker = new PayInvoker();
        System.out.println("sync task:");
        System.out.println("  returned: " + invoker.consumeTask(task("demo_payable", 101L)));
        System.out.println("batch of two tasks:");
        System.out.println("  returned: " + invoker.consumeTaskList(Arrays.asList(task("demo_payable", 102L), task("demo_payable", 103L))));
        System.out.println("EC task:");
        WriteBackTask ecTask = task("demo_receivable", 201L);
        // These ids become the EC session's business info, as the strings "201" and "202".
        ecTask.setBillPks(new Long[]{201L, 202L});
        System.out.println("  returned: " + invoker.consumeTask(ecTask));
        // The EC stub records the session and its registered call but runs nothing, so no "service
        // received" line appears for this task.
        ECGlobalSession session = ECGlobalSession.sessions.get(0);
        System.out.println("  EC session " + session.type + " on route " + session.route + " for bills " + session.businessInfo);
        for (Object[] call : session.calls) {
            System.out.println("  registered " + call[0] + "." + call[1] + "." + call[2] + " with " + call[3]);
        }
    }
}
