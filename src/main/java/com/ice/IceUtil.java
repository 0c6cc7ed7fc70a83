/*
 * Builds a typed Ice client proxy from a generated proxy class: the class name minus its Prx
 * suffix, plus a version string, becomes a base proxy, which the matching generated Helper's
 * uncheckedCast, found through reflection, then narrows.
 */
package com.ice;

import Ice.Communicator;
import Ice.EndpointSelectionType;
import Ice.ObjectPrx;

import com.config.ErrorMessage;
import com.config.Version;

import java.lang.reflect.Method;

public class IceUtil {

    private static ObjectPrx newIceProxy(Communicator communicator, Class clazzPrx) {
        ObjectPrx proxy = null;

        //eg:"com.config.PayServicePrx"
        String clsName = clazzPrx.getName(); //默认class包名
        // Rejects classes without the suffix before any parsing, so the substring below always has
        // a valid end index.
        if (!clsName.endsWith("Prx")) {
            throw new RuntimeException(ErrorMessage.INVALID_ObjectPrx);
        }
        int endIndex = clsName.lastIndexOf("Prx");
        String realSvName = clsName.substring(0, endIndex);

        try {
            ObjectPrx base = communicator.stringToProxy(realSvName + Version.getVersion());
            // With connection caching off and endpoints picked at random, calls on this proxy can
            // spread across endpoints instead of staying on one connection.
            base = base.ice_connectionCached(false);
            base = base.ice_endpointSelection(EndpointSelectionType.Random);

            //通过反射调用生成的Helper类的uncheckedCast
            proxy = (ObjectPrx) Class.forName(clsName + "Helper").newInstance();
            Method method = proxy.getClass().getDeclaredMethod("uncheckedCast", new Class[]{ObjectPrx.class});
            proxy = (ObjectPrx) method.invoke(proxy, new Object[]{base});

            return proxy;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static <T> T getIceProxy(Communicator communicator, Class<T> clazzPrx) {
        if (communicator == null) {
            throw new RuntimeException(ErrorMessage.ICE_COMMUNICATOR_SHUTDOWN);
        }
        return (T) newIceProxy(communicator, clazzPrx);
    }

}
