package kd.fi.cas.business.writeback;

import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * Carries out write-back tasks, one at a time or as a list.
 */
public interface WriteBackTaskConsumer {

    <T> T consumeTask(WriteBackTask task);

    <T> T consumeTaskList(List<WriteBackTask> tasks);
}
