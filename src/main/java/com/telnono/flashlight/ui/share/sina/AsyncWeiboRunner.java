/*
 * Sends Weibo API requests either synchronously through HttpManager.openUrl or on an AsyncTask.
 * requestAsync builds a RequestRunner, and its doInBackground calls request and wraps either the
 * returned string or the caught WeiboException in an AsyncTaskResult. onPostExecute runs on the UI
 * thread, unpacks that wrapper and calls the listener's onWeiboException when an error is set,
 * otherwise onComplete with the string.
 */
package com.telnono.flashlight.ui.share.sina;

import android.os.AsyncTask;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class AsyncWeiboRunner {
    /**
     * 发送一条微博请求
     *
     * @param url    　微博API接口地址
     * @param params 　参数
     * @param httpMethod 请求方式
     * @return 微博请求后的返回字符串
     */
    public static String request(String url, WeiboParameters params, String httpMethod) throws WeiboException {
        // Blocks the calling thread for the whole HTTP exchange, so UI-thread callers go through
        // requestAsync, which runs this from a background thread.
        return HttpManager.openUrl(url, httpMethod, params);
    }

    /**
     * 异步发送微博请求
     *
     * @param listener 微博请求回调的实现类
     * @param url      微博API接口地址
     * @param params   参数
     * @param httpMethod    请求方式
     */
    public static void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
        RequestRunner requestRunner = new RequestRunner(url, params, httpMethod, listener);
        // The passed array is ignored by doInBackground; an AsyncTask can be executed only once,
        // which is why each request gets its own RequestRunner.
        requestRunner.execute(new Void[1]);
    }

    /**
     * 异步任务
     */
    private static class RequestRunner extends AsyncTask<Void, Void, AsyncTaskResult<String>> {

        private final String mUrl;
        private final WeiboParameters mParams;
        private final String mHttpMethod;
        private final RequestListener mListener;

        public RequestRunner(String url, WeiboParameters params,String httpMethod, RequestListener listener) {
            mUrl = url;
            mParams = params;
            mHttpMethod = httpMethod;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(Void... params) {
            // Both branches assign a wrapper, so a non-null object always reaches onPostExecute.
            AsyncTaskResult<String> taskResult = null;
            try {
                String result = request(mUrl, mParams, mHttpMethod);
                taskResult = new AsyncTaskResult<String>(result);
            } catch (WeiboException e) {
                taskResult = new AsyncTaskResult<String>(e);
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> taskResult) {
            WeiboException exception = taskResult.getError();
            // The error is checked first; a successful request leaves it null, so even a null
            // result string is passed to onComplete.
            if (exception != null) {
                mListener.onWeiboException(exception);
            } else {
                String result = taskResult.getResult();
                mListener.onComplete(result);
            }
        }
    }

    /**
     * 异步任务结果，包括错误信息或执行后的返回的结果
     *
     * @param <T> 返回的结果
     */
    private static class AsyncTaskResult<T> {

        /**
         * Exactly one of error and result is set, by whichever constructor was used; the other
         * stays null.
         */
        private WeiboException error;

        private T result;

        public AsyncTaskResult(WeiboException exception) {
            error = exception;
        }

        public AsyncTaskResult(T result) {
            this.result = result;
        }

        public WeiboException getError() {
            return error;
        }

        public T getResult() {
            return result;
        }
    }

}
