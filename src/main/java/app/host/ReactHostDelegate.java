package app.host;

import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.runtime.BindingsInstaller;
import com.facebook.react.runtime.JSRuntimeFactory;

import java.util.List;

/**
 * Supplies the bundle loader, packages and runtime pieces used to start a React instance.
 */
public interface ReactHostDelegate {

    String getJsMainModulePath();

    JSBundleLoader getJsBundleLoader();

    /**
     * Raw List, so element types are not checked at compile time and each element must be cast by
     * the caller.
     */
    List getReactPackages();

    ReactPackageTurboModuleManagerDelegate.Builder getTurboModuleManagerDelegateBuilder();

    JSRuntimeFactory getJsRuntimeFactory();

    BindingsInstaller getBindingsInstaller();

    /**
     * Receives an exception raised while setting up the instance.
     *
     * @param exception the exception that was raised
     */
    void handleInstanceException(Exception exception);
}
