/*
 * Finds the configured write-back service for a task's source and target entity pair and calls it,
 * either directly through the dispatch service or by registering it in an eventual-consistency
 * (EC) session. Config rows live in a process-wide Guava loading cache keyed "source;target". Each
 * cached entry carries a version: its rows' latest modifytime and their count. The loader also
 * writes that version to a shared distributed cache, so every node can compare its local copy and
 * reload when it is stale. The chosen row is also memoised per instance, and consumeTask or
 * consumeTaskList resolves it, gathers bill ids for EC, builds parameters through overridable
 * hooks and calls invoke.
 */
package kd.fi.cas.business.writeback;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.monitor.CasMetricsHelper;
import kd.fi.cas.helper.monitor.CasMonitorMetrics;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Subclasses supply the service arguments by overriding getInvokeParams and getInvokeParamsList,
 * since both return null here.
 */
public class WriteBackConfigInvoker implements WriteBackTaskConsumer {

    private static final Log logger = LogFactory.getLog(WriteBackConfigInvoker.class);

    /**
     * 最终一致性反写
     */
    private static final String FINAL_ONE = "EC";

    /**
     * Per-instance memo from "source;target" to the chosen config row. When an entry is found here
     * it is returned without checking the distributed version.
     */
    private Map<String, DynamicObject> writeBackConfigMap = new HashMap<>(16);

    /**
     * Fields read from cas_writebackconfig: modifytime feeds the version, and the entry.* values
     * are read row by row when choosing a config.
     */
    private static final String WRITE_BACK_CONFIG_PROS = "id,matchoperation,entry.invoketype,entry.operation,entry.default,entry.service,entry.isnew,entry.isbatch,entry.newtx,modifytime";

    /**
     * The full distributed key is this prefix plus source + ":" + target, while the local cache
     * key joins them with ";".
     */
    public static final String WRITE_BACK_CACHE_KEY = "write_back_cache:";

    /**
     * Holds up to 150 (version, rows) pairs, which expire and refresh three hours after being
     * written.
     */
    private static final LoadingCache<String, Pair<String, DynamicObjectCollection>> writeBackCache = CacheBuilder.newBuilder()
            .initialCapacity(100)
            .maximumSize(150)
            .expireAfterWrite(3, TimeUnit.HOURS)
            .refreshAfterWrite(3, TimeUnit.HOURS) // Loading的缓存多久之后重新拿一次
            .build(new CacheLoader<String, Pair<String, DynamicObjectCollection>>() {
                @Override
                public Pair<String, DynamicObjectCollection> load(String key) throws Exception {
                    if (EmptyUtil.isEmpty(key)) {
                        // A blank key gives version "0" and no rows, so the caller finds no
                        // config.
                        return new Pair<>("0", null);
                    }
                    // Expects the "source;target" form built by getAndInitWriteBackInfo; a key
                    // without ";" loads nothing.
                    String[] sourceTargetArr = key.split(";");
                    if (sourceTargetArr.length < 2) {
                        return new Pair<>("0", null);
                    }
                    String sourceEntityKey = sourceTargetArr[0];
                    String targetEntityKey = sourceTargetArr[1];
                    QFilter[] filters = new QFilter("sourceentity", "=", sourceEntityKey)
                            .and("targetentity", "=", targetEntityKey)
                            .and("enable", "=", "1").toArray();
                    DynamicObjectCollection writeConfigEntrys = QueryServiceHelper.query("cas_writebackconfig", WRITE_BACK_CONFIG_PROS, filters);
                    // 存入redis的配置版本号，主要用来保证集群下的本地缓存一致性
                    DistributeSessionlessCache redisCache = FiCacheHelper.getSessionlessCacheInstance("writeBackCache");
                    // Publishing the version with the same three-hour lifetime as the local entry
                    // lets other nodes see that their copy differs.
                    String version = calcConfigVersion(writeConfigEntrys);
                    // 更新失效时间
                    redisCache.put(WRITE_BACK_CACHE_KEY + sourceEntityKey + ":" + targetEntityKey, version, 3, TimeUnit.HOURS);
                    return new Pair<>(version, writeConfigEntrys);
                }
            });


    /**
     * Each key must use the "source;target" form. Reloading goes through the loader, so the
     * distributed version is rewritten as well.
     */
    public static void refreshCache(Set<String> localCacheKeys) {
        for (String cacheKey : localCacheKeys) {
            writeBackCache.refresh(cacheKey);
        }
    }

    /**
     * The version is the largest modifytime in milliseconds and the row count, so a disabled or
     * deleted older row changes it too. For example, rows modified at 1000 and 2500 give "2500_2".
     * An empty result gives "0".
     */
    private static String calcConfigVersion(DynamicObjectCollection writeConfigEntrys) {
        if (EmptyUtil.isEmpty(writeConfigEntrys)) {
            return "0";
        }
        long maxModifyTime = 0;
        for (DynamicObject entry : writeConfigEntrys) {
            Date modifyTime = entry.getDate("modifytime");
            if (modifyTime != null && modifyTime.getTime() > maxModifyTime) {
                maxModifyTime = modifyTime.getTime();
            }
        }
        return maxModifyTime + "_" + writeConfigEntrys.size();
    }

    @Override
    public <T> T consumeTask(WriteBackTask task) {
        logger.info(String.format("反写开始---源单标识：%s，目标单标识：%s，反写操作：%s",
                task.getSourceEntityKey(), task.getEntityKey(), task.getOperation()));
        // Returning null here means no write-back happens for this task.
        DynamicObject writeBackConfig = getAndInitWriteBackInfo(task);
        if (writeBackConfig == null) {
            return null;
        }
        Set<String> allBillIds = null;
        // Bill ids are only needed by the EC path, which records them in the consistency session.
        if (FINAL_ONE.equals(writeBackConfig.getString("entry.invoketype"))) {
            allBillIds = getAllBillIds(Stream.of(task).collect(Collectors.toList()));
        }
        Object[] invokeParams = getInvokeParams(task);
        // The built parameters are stored on the task before the service is called.
        task.setParams(invokeParams);
        return invoke(writeBackConfig, invokeParams,allBillIds);
    }

    @Override
    public <T> T consumeTaskList(List<WriteBackTask> tasks) {
        if (EmptyUtil.isEmpty(tasks)) {
            return null;
        }
        // The whole list is sent using the config resolved from the first task alone.
        DynamicObject writeBackConfig = getAndInitWriteBackInfo(tasks.get(0));
        if (writeBackConfig == null) {
            return null;
        }
        Set<String> allBillIds = null;
        if (FINAL_ONE.equals(writeBackConfig.getString("entry.invoketype"))) {
            allBillIds = getAllBillIds(tasks);
        }
        Object[] invokeParams = getInvokeParamsList(tasks);
        return invoke(writeBackConfig, invokeParams,allBillIds);
    }

    public <T> T invoke(DynamicObject config, Object[] params,Set<String> allBillIds) {
        // 调用服务
        String[] serviceInfos = config.getString("entry.service").split("[.]");
        String cloud = serviceInfos[0];
        String app = serviceInfos[1];
        String service = serviceInfos[2];
        String method = "execute";
        // 如果配置了反写方法，则使用配置的方法，没有配置则默认使用execute方法
        if (serviceInfos.length > 3 && StringUtils.isNotEmpty(serviceInfos[3])) {
            method = serviceInfos[3];
        }
        // 最终一致性反写
        if (FINAL_ONE.equals(config.getString("entry.invoketype"))) {
            // 已在事务中则直接注册，否则开启新事务
            if (TX.inTX()) {
                return invokeFinalOne(config, params, allBillIds);
            }
            // Outside a transaction, a new one is opened so the EC registration has a transaction
            // to join.
            try (TXHandle tx = TX.requiresNew()) {
                return invokeFinalOne(config, params,allBillIds);
            }
        }
        long startTime = System.currentTimeMillis();
        try {
            // A hyphenated cloud goes through invokeService instead of the overridable invoke, and
            // the newtx flag is not applied on this branch.
            if (cloud.contains("-")) {
                // 云名以-分隔时转换为.分隔，例如：BOS-CAS
                cloud = cloud.replaceAll("-", ".");
                return (T) DispatchServiceHelper.invokeService(cloud, app, service, method, params);
            }
            // With newtx set, the call runs in its own transaction, apart from the caller's.
            if (config.getBoolean("entry.newtx")) {
                // 新事务反写
                try (TXHandle tx = TX.requiresNew()) {
                    return invoke(cloud, app, service, method, params);
                }
            }
            return invoke(cloud, app, service, method, params);
        }finally {
            // Runs even when the call throws. Because allBillIds is null outside EC, dataCount
            // here is normally 0.
            CasMetricsHelper.collect(CasMonitorMetrics.builder().formId(service).operation("syncInvoke_"+method)
                    .number("syncInvoke_WriteBack").bizDate(new Date())
                    .costTime(System.currentTimeMillis()-startTime)
                    .dataCount(allBillIds!=null ? allBillIds.size():0L).dataIds(allBillIds!=null? new ArrayList<>(allBillIds):null).build());
        }

    }

    /**
     * Overridable hook for the synchronous business-service call.
     */
    protected <T> T invoke(String cloud, String app, String service, String method, Object... params) {
        return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
    }


    /**
     * 获取调用需要的参数
     *
     * @param task 反写任务
     * @return 反写参数
     */
    protected Object[] getInvokeParams(WriteBackTask task) {
        return null;
    }

    protected Object[] getInvokeParamsList(List<WriteBackTask> tasks) {
        return null;
    }


    /**
     * Resolving the config here also fills writeBackConfigMap, so a later consume call reuses the
     * same row.
     */
    public boolean isBatchWriteBack(WriteBackTask task) {
        if (task == null) {
            return false;
        }
        DynamicObject writeBackInfo = getAndInitWriteBackInfo(task);
        if (writeBackInfo == null) {
            return false;
        }
        return writeBackInfo.getBoolean("entry.isbatch");
    }

    /**
     * 调用最终一致性方案（EC）
     * @param config 反写配置
     * @param params 参数
     * @param billIds 单据id
     */
    private <T> T invokeFinalOne(DynamicObject config, Object[] params,Set<String> billIds) {
        // 调用服务
        String[] serviceInfos = config.getString("entry.service").split("[.]");
        String cloud = serviceInfos[0];
        String app = serviceInfos[1];
        String service = serviceInfos[2];
        String serviceInfoStr = Arrays.toString(serviceInfos);
        String operateType = config.getString("entry.operation");
        // An empty id set is only logged, and registration still goes ahead.
        if (billIds.isEmpty()) {
            logger.error("WriteBackConfigInvoker consistency writeBack no ids, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
        }
        logger.info("WriteBackConfigInvoker consistency writeBack start, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
        CommonParam commonParam = new CommonParam();
        // Only the first parameter is passed on, under the name "param".
        commonParam.put("param", params[0]);
        // 启动最终一致性
        ECGlobalSession.begin("CAS_WRITEBACK_SOURCE", DBRouteConst.cas, true);
        ECGlobalSession.setBusinessType("CAS_WRITEBACK_SOURCE");
        ECGlobalSession.setBusinessInfo(new ArrayList<>(billIds));
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register(cloud, app, service, commonParam, null, "");
        logger.info("WriteBackConfigInvoker consistency writeBack end, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
        // EC write-back always returns null, because the service runs later under the session.
        return null;
    }


    /**
     * 获取反写信息，并初始化反写信息
     * 初始化信息：是否启用新事务
     * 是否异步调用
     * 反写的接口方法及云，应用，服务
     *
     * @param writeBackTask 反写任务
     * @return 反写信息
     */
    private DynamicObject getAndInitWriteBackInfo(WriteBackTask writeBackTask) {
        String sourceBillType = writeBackTask.getSourceEntityKey();
        if (EmptyUtil.isEmpty(sourceBillType)) {
            logger.info("sourcebilltype is empty, not write back");
            return null;
        }
        String targetBillType = writeBackTask.getEntityKey();
        if (EmptyUtil.isEmpty(targetBillType)) {
            logger.info("targetbilltype is empty, not write back");
            return null;
        }
        // The same key is used both for the per-instance memo and for the Guava cache.
        String localCacheKey = sourceBillType + ";" + targetBillType;
        DynamicObject writeBackInfo = writeBackConfigMap.get(localCacheKey);
        if (writeBackInfo != null) {
            return writeBackInfo;
        }
        DistributeSessionlessCache redisCache = FiCacheHelper.getSessionlessCacheInstance("writeBackCache");
        // 查询缓存版本号，判断本地缓存数据是否过期
        String version = (String) redisCache.get(WRITE_BACK_CACHE_KEY + sourceBillType + ":" + targetBillType);
        DynamicObjectCollection configEntryList;
        try {
            Pair<String, DynamicObjectCollection> configPair;
            // A missing version, for example because it expired or was never loaded, forces a
            // reload, and that reload republishes the version.
            if (EmptyUtil.isEmpty(version)) {
                writeBackCache.invalidate(localCacheKey);// 使缓存失效
                configPair = writeBackCache.get(localCacheKey);// 重新加载
            } else {
                configPair = writeBackCache.get(localCacheKey);
                // For example, distributed "2500_2" against a local "1000_2" means the rows changed
                // elsewhere, so the entry is dropped and reloaded.
                if (!version.equals(configPair.getKey())) {// 版本号与本地缓存版本号不一致时，使缓存失效
                    writeBackCache.invalidate(localCacheKey);// 使缓存失效
                    configPair = writeBackCache.get(localCacheKey);// 重新加载
                }
            }
            configEntryList = configPair.getValue();
        } catch (ExecutionException e) {
            logger.error("get write back config error", e);
            // Loader failures surface to the caller as a business exception.
            throw new KDBizException("get write back config error");
        }
        if (EmptyUtil.isEmpty(configEntryList)) {
            logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s",
                    sourceBillType, targetBillType, writeBackTask.getOperation()));
            return null;
        }
        Map<String, Object> map = writeBackTask.getCustomParams();
        // A true "isNew" custom parameter switches the lookup to operation matching, just as the
        // two listed source types do.
        boolean isNew = map != null && (boolean) map.getOrDefault("isNew", false);
        boolean codeMatchOperate = "cas_payapplybill".equals(sourceBillType) || "pm_purorderbill".equals(sourceBillType) || isNew;
        // The matchoperation flag is read from the first row only.
        if (codeMatchOperate || !configEntryList.get(0).getBoolean("matchoperation")) {
            if (codeMatchOperate) {
                // In code-match mode the first row whose operation equals the task's operation
                // wins, whatever its default or isnew flags say. If no row matches, null is stored
                // and returned.
                writeBackInfo = configEntryList.stream().filter(c -> writeBackTask.getOperation().getValue().equals(c.getString("entry.operation"))).findFirst().orElse(null);
                writeBackConfigMap.put(localCacheKey, writeBackInfo);
            } else {
                // Without operation matching, the first row is used whatever its operation is.
                writeBackInfo = configEntryList.stream().findFirst().orElse(null);
                writeBackConfigMap.put(localCacheKey, writeBackInfo);
            }
            return writeBackInfo;
        }
        List<DynamicObject> configList = configEntryList.stream().filter(c -> writeBackTask.getOperation().getValue().equals(c.getString("entry.operation"))).collect(Collectors.toList());
        if (configList.isEmpty()) {
            // When no operation matches, the fallback is a row flagged both as default and as
            // isnew.
            Optional<DynamicObject> defaultConfigOp = configEntryList.stream().filter(c -> c.getBoolean("entry.default") && c.getBoolean("entry.isnew")).findFirst();
            if (defaultConfigOp.isPresent()) {
                writeBackInfo = defaultConfigOp.get();
                writeBackConfigMap.put(localCacheKey, writeBackInfo);
                return writeBackInfo;
            }
            logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s",
                    writeBackTask.getSourceEntityKey(), writeBackTask.getEntityKey(), writeBackTask.getOperation()));
            return null;
        }
        // 取匹配操作中标记为新增的反写配置
        Optional<DynamicObject> configOp = configList.stream().filter(cf -> cf.getBoolean("entry.isnew")).findFirst();
        if (configOp.isPresent()) {
            writeBackInfo = configOp.get();
            writeBackConfigMap.put(localCacheKey, writeBackInfo);
            return writeBackInfo;
        }
        logger.info(String.format("反写服务配置已禁用，源单标识：%s，目标单标识：%s，反写操作：%s",
                writeBackTask.getSourceEntityKey(), writeBackTask.getEntityKey(), writeBackTask.getOperation()));
        return null;
    }

    /**
     * 获取所有单据id
     *
     * @param tasks 反写任务
     * @return 单据id
     */
    private Set<String> getAllBillIds(List<WriteBackTask> tasks) {
        // The result merges the single key and the key array of every task, turned into strings,
        // so a bill id that appears more than once is kept only once.
        Set<String> billIdSet = new HashSet<>(16);
        for (WriteBackTask task : tasks) {
            if (EmptyUtil.isNoEmpty(task.getBillPk())) {
                billIdSet.add(String.valueOf(task.getBillPk()));
            }
            Long[] billPks = task.getBillPks();
            if (ArrayUtils.isNotEmpty(billPks)) {
                // Entries that EmptyUtil treats as empty are dropped before conversion.
                Set<String> pks = Stream.of(billPks).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.toSet());
                billIdSet.addAll(pks);
            }
        }
        return billIdSet;
    }

}
