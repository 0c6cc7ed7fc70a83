/*
 * Gives callers one message source per basecode: the first init for a basecode builds a client
 * whose dispatcher fills a bounded queue and stores both, later inits reuse them, and getMessage
 * reads that queue.
 */
package com.quarania;

import com.ralvazo.GlacierClient;
import com.quarania.impl.PhpMQAcceptClientDisp;
import com.quarania.store.GlacierClientStore;
import com.quarania.store.MqPushResponseQueueStore;

import java.util.concurrent.ArrayBlockingQueue;

import segi.common.mq.push.client.Client.MqPushResponse;

public class JavaBridgeRunCall {
    private GlacierClient gc;
    private ArrayBlockingQueue<MqPushResponse> queue;
    private String thisBasecode;

    public void init(String tags,String basecode) {
        String iceConfigPath = System.getProperty("iceConfigPath","iceglacier2.properties");

        // The class lock makes the check and both puts one step, so concurrent inits for a
        // basecode create only one client and queue; tags from later inits are ignored.
        synchronized (JavaBridgeRunCall.class) {
            if(!GlacierClientStore.containsKey(basecode)){
                ArrayBlockingQueue<MqPushResponse> storage = new ArrayBlockingQueue<>(10);

                GlacierClientStore.put(
                        basecode,
                        new GlacierClient(iceConfigPath, new PhpMQAcceptClientDisp(storage),tags,basecode)
                );

                MqPushResponseQueueStore.put(
                        basecode,
                        storage
                );
            }
        }

        gc = GlacierClientStore.get(basecode);
        queue = MqPushResponseQueueStore.get(basecode);
        thisBasecode = basecode;
    }

    public String getMessage() {
        try {
            // Non-blocking: an empty queue gives null, and so does a call before init, whose
            // exception on the null queue is caught.
            MqPushResponse mr=queue.poll();
            if(mr!=null){
                String msg=mr.getData();
                System.out.println("php调用读取一条数据,basecode="+thisBasecode+",message="+msg);
                return msg;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

}
