/*
 * Keeps the bounded queue for each basecode in a process-wide static map, so the dispatcher
 * filling a queue and the readers draining it share the same instance.
 */
package com.quarania.store;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import segi.common.mq.push.client.Client.MqPushResponse;

public class MqPushResponseQueueStore {

    private  static ConcurrentHashMap<String, ArrayBlockingQueue<MqPushResponse>> stringArrayBlockingQueueHashMap=new ConcurrentHashMap<String, ArrayBlockingQueue<MqPushResponse>>();

    /**
     * Replaces any queue already under the key; ConcurrentHashMap throws on a null key or queue.
     */
    public static void put(String basecode,ArrayBlockingQueue<MqPushResponse> queue) {
        stringArrayBlockingQueueHashMap.put(basecode,queue);
    }

    public static ArrayBlockingQueue<MqPushResponse> get(String basecode) {
        return stringArrayBlockingQueueHashMap.get(basecode);
    }

    public static boolean containsKey(String basecode) {
        return stringArrayBlockingQueueHashMap.containsKey(basecode);
    }

}
