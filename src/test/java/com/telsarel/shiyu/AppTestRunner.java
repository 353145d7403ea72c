package com.telsarel.shiyu;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.BackendServer;

/**
 * Robolectric's runner with the backend stand-in: it starts the server once, outside the sandbox,
 * and points the app's address settings at it before any app class loads. The server's classes and
 * this runner are shared with the sandbox, so tests read the same server. It also names the VM as
 * Android's, so that libraries pick their Android behaviour.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public static final BackendServer SERVER = BackendServer.start(0);

    static {
        System.setProperty("shiyu.base_url", SERVER.apiUrl());
        System.setProperty("shiyu.image_url", SERVER.imageUrl());
        System.setProperty("shiyu.web_base_url", "http://127.0.0.1:" + SERVER.getPort() + "/web/index.html#/");
        // As on a device: Retrofit then hands its answers to the main looper, not OkHttp's threads.
        System.setProperty("java.vm.name", "Dalvik");
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(AppTestRunner.class.getName())
                .doNotAcquirePackage("stubserver")
                .build();
    }
}
