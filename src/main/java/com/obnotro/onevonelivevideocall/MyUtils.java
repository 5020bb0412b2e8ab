/*
 * Lazily created singleton holding the Application; init must run before application is read, and
 * the holder class creates the instance on the first getInstance call.
 */
package com.obnotro.onevonelivevideocall;

import android.app.Application;

public class MyUtils {

    public Application application;

    public void init(App application){
        this.application = application;
    }

    private MyUtils(){

    }

    private static class INSTANCE_HOLDER{
        private static MyUtils myUtils = new MyUtils();
    }

    public static MyUtils getInstance(){
        return INSTANCE_HOLDER.myUtils;
    }
}
