/*
 * Holds one client per basecode in a process-wide static map shared by all bridge instances.
 */
package com.quarania.store;

import com.ralvazo.GlacierClient;

import java.util.concurrent.ConcurrentHashMap;

public class GlacierClientStore {

    private  static ConcurrentHashMap<String, GlacierClient> stringGlacierClientHashMap=new ConcurrentHashMap<String, GlacierClient>();

    /**
     * Overwrites any existing entry; callers pairing containsKey and put need their own lock.
     */
    public static void put(String basecode,GlacierClient gc) {
        stringGlacierClientHashMap.put(basecode,gc);
    }

    public static GlacierClient get(String basecode) {
        return stringGlacierClientHashMap.get(basecode);
    }

    public static boolean containsKey(String basecode) {
        return stringGlacierClientHashMap.containsKey(basecode);
    }

}
