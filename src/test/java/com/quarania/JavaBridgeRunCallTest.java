/*
 * Tests PhpMQAcceptClientDisp.accept against a bounded queue, and a JavaBridgeRunCall whose
 * getMessage is called before any init. accept answers code "0" while the queue has room and keeps
 * messages in arrival order.
 */
package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quarania.impl.PhpMQAcceptClientDisp;

import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Test;

import segi.common.mq.push.client.Client.MqPushResponse;

public class JavaBridgeRunCallTest {

    @Test
    public void acceptQueuesInOrderUntilTenWait() {
        ArrayBlockingQueue<MqPushResponse> queue = new ArrayBlockingQueue<>(10);
        PhpMQAcceptClientDisp receiver = new PhpMQAcceptClientDisp(queue);
        for (int i = 0; i < 10; i++) {
            assertEquals("0", receiver.accept(new MqPushResponse("0", "", "m" + i, "id" + i), null).getCode());
        }
        // Capacity 10 is already used, so the eleventh message is refused with "1" and not queued;
        // polling m0 then leaves 9.
        assertEquals("1", receiver.accept(new MqPushResponse("0", "", "m10", "id10"), null).getCode());
        assertEquals("m0", queue.poll().getData());
        assertEquals(9, queue.size());
    }

    @Test
    public void getMessageBeforeInitIsNull() {
        assertNull(new JavaBridgeRunCall().getMessage());
    }
}
