// Stand-in for the Umeng social SDK (com.umeng.socialize), which is not rebuilt here.
package com.umeng.socialize.bean;

public class SocializeEntity {
    public final String mDescriptor;

    public SocializeEntity(String descriptor) {
        mDescriptor = descriptor;
    }
}
