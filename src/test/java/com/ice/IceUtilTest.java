/*
 * Checks that IceUtil.getIceProxy names its proxy's identity after the requested interface,
 * without the Prx ending and with the service.version system property appended. It also checks
 * that a class that is not a proxy type and a null communicator each fail with their ErrorMessage
 * text.
 */
package com.ice;

import static org.junit.Assert.assertEquals;

import Ice.Communicator;
import Ice.Util;

import com.config.ErrorMessage;

import org.junit.Test;

import segi.common.mq.push.client.Client.MqPushServerPrx;

public class IceUtilTest {

    @Test
    public void proxyIsTheWellKnownObjectOfItsVersion() {
        System.setProperty("service.version", "1.0");
        Communicator communicator = Util.initialize();
        try {
            MqPushServerPrx prx = IceUtil.getIceProxy(communicator, MqPushServerPrx.class);
            // With the property set to 1.0, MqPushServerPrx gives the identity name ending in
            // MqPushServer1.0.
            assertEquals("segi.common.mq.push.client.Client.MqPushServer1.0", prx.ice_getIdentity().name);
            assertEquals(ErrorMessage.INVALID_ObjectPrx, errorOf(communicator, String.class));
            assertEquals(ErrorMessage.ICE_COMMUNICATOR_SHUTDOWN, errorOf(null, MqPushServerPrx.class));
        } finally {
            communicator.destroy();
        }
    }

    /**
     * Returns the RuntimeException's message, or null when the call succeeds, so an unexpected
     * success fails the comparison.
     */
    private static String errorOf(Communicator communicator, Class<?> clazz) {
        try {
            IceUtil.getIceProxy(communicator, clazz);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
