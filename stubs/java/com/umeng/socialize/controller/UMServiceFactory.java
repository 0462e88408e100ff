// Stand-in for the Umeng social SDK (com.umeng.socialize), which is not rebuilt here.
package com.umeng.socialize.controller;

import java.util.HashMap;

public class UMServiceFactory {
    private static final HashMap<String, UMSocialService> sServices = new HashMap<>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService s = sServices.get(descriptor);
        if (s == null) {
            s = new UMSocialService(descriptor);
            sServices.put(descriptor, s);
        }
        return s;
    }
}
