// The app's own Application class, missing from the first commit: it initialises the IM kit,
// registers the app's message types, providers and extension module, and the speech engine.
package com.telsarel.shiyu;

import android.app.Application;

import com.iflytek.cloud.SpeechUtility;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

public class ShiYuApplication extends Application {

    //讯飞语音appid
    public static String IFLYTEK_APP_ID = "YOUR_IFLYTEK_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        //初始化融云
        RongIM.init(this, AppConstantContract.RONG_KEY);

        //注册自定义消息类型及其展示模板
        RongIM.registerMessageType(UrlCustomMessage.class);
        RongIM.registerMessageType(AutoReplyMessage.class);
        RongIM.registerMessageTemplate(new UrlCustomMessageProvider());
        RongIM.registerMessageTemplate(new AutoReplyMessageProvider());

        //用自定义的扩展模块替换默认扩展模块
        List<IExtensionModule> moduleList = new ArrayList<>(RongExtensionManager.getInstance().getExtensionModules());
        for (IExtensionModule module : moduleList) {
            if (module instanceof DefaultExtensionModule) {
                RongExtensionManager.getInstance().unregisterExtensionModule(module);
            }
        }
        RongExtensionManager.getInstance().registerExtensionModule(new MyExtensionModule(this));

        //初始化讯飞语音
        SpeechUtility.createUtility(this, "appid=" + IFLYTEK_APP_ID);
    }
}
