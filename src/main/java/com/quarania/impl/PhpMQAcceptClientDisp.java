/*
 * Receives pushed responses from Ice and hands them to the queue that a reader polls, replying
 * with code 0 when stored and 1 otherwise.
 */
package com.quarania.impl;

import Ice.Current;

import java.util.concurrent.ArrayBlockingQueue;

import segi.common.mq.push.client.Client.MqPushResponse;
import segi.common.mq.push.client.Client._MQAcceptClientDisp;

public class PhpMQAcceptClientDisp extends _MQAcceptClientDisp {
    private ArrayBlockingQueue<MqPushResponse> queue;

    public PhpMQAcceptClientDisp(ArrayBlockingQueue<MqPushResponse> queue) {
        this.queue = queue;
    }

    @Override
    public MqPushResponse accept(MqPushResponse response, Current __current) {
        try{
            // offer never blocks the Ice thread; at capacity it returns false and the sender gets
            // a code 1 rejection instead.
            if(queue.offer(response)){
                return new MqPushResponse(
                        "0",
                        "php调用java数据接收成功",
                        null,
                        null
                );
            }

            return  new MqPushResponse(
                    "1",
                    "php调用java数据接收时,缓存队列已满,拒绝接收",
                    null,
                    null
            );

        }catch (Throwable e){
            // Any error, such as a null response, falls through to the generic code 1 failure
            // reply.
            e.printStackTrace();
        }

        return  new MqPushResponse(
            "1",
            "php调用java数据接收失败",
            null,
            null
        );
    }

}
