/*
 * Runs web API calls off the main thread and reports to a WebAPICallListener in a fixed order.
 * onBeforeWebAPICall runs on the caller's thread, then the proxy call and onResult run on a
 * background executor, and onAfterWebAPICall receives onResult's converted value on the main
 * looper. Any exception becomes onError with the exception message, delivered on the main thread.
 * Both methods share this flow and differ only in the proxy method they call.
 */
package com.weltetia.ysandroid.application.layers;

import android.os.Handler;
import android.os.Looper;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.thread_pool.DefaultExecutorSupplier;
import com.weltetia.ysandroid.interfaces.WebAPICallListener;

public class WebAPIAsyncLayer {

    public static void getClients(String filter, WebAPICallListener webApiCallListener){
        try{

            // Runs before the task is submitted; if it throws, no background work starts and the
            // outer catch reports the error.
            if (webApiCallListener!=null) webApiCallListener.onBeforeWebAPICall();

            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
                // With a null listener the task does nothing, so the proxy is never called.
                if (webApiCallListener!=null) {
                    try{

                        // The listener converts the raw proxy response here, still on the
                        // background thread, before anything reaches the main thread.
                        Object result = webApiCallListener.onResult(MethodProxy.GetProxy().getClients(filter));

                        // A Handler bound to the main looper moves delivery onto the UI thread,
                        // whichever pool thread ran the call.
                        new Handler(Looper.getMainLooper()).post(()->{
                            try{
                                webApiCallListener.onAfterWebAPICall(result);
                            }catch (Exception e){
                                e.printStackTrace();
                                // Already on the main thread here, so onError is called directly
                                // rather than posted.
                                webApiCallListener.onError(e.getMessage());
                            }
                        });

                    }catch (Exception e){
                        e.printStackTrace();
                        if (webApiCallListener!=null) new Handler(Looper.getMainLooper()).post(()->{
                            webApiCallListener.onError(e.getMessage());
                        });
                    }
                }
            });

        } catch (Exception e) {
            // Reached only if onBeforeWebAPICall, getting the executor or submitting the task
            // throws.
            e.printStackTrace();
            if (webApiCallListener!=null) new Handler(Looper.getMainLooper()).post(()->{
                webApiCallListener.onError(e.getMessage());
            });
        }
    }

    public static void getGroups(WebAPICallListener webApiCallListener){
        try{

            if (webApiCallListener!=null) webApiCallListener.onBeforeWebAPICall();

            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
                if (webApiCallListener!=null) {
                    try{

                        Object result = webApiCallListener.onResult(MethodProxy.GetProxy().getStocksAndGroups());

                        new Handler(Looper.getMainLooper()).post(()->{
                            try{
                                webApiCallListener.onAfterWebAPICall(result);
                            }catch (Exception e){
                                e.printStackTrace();
                                webApiCallListener.onError(e.getMessage());
                            }
                        });

                    }catch (Exception e){
                        e.printStackTrace();
                        if (webApiCallListener!=null) new Handler(Looper.getMainLooper()).post(()->{
                            webApiCallListener.onError(e.getMessage());
                        });
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (webApiCallListener!=null) new Handler(Looper.getMainLooper()).post(()->{
                webApiCallListener.onError(e.getMessage());
            });
        }
    }
}
