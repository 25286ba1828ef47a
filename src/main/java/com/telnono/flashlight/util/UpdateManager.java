/*
 * Checks a server for a newer app version and walks the user through the update prompts.
 * checkAppUpdate reads the installed version name, optionally shows a progress dialog, and starts
 * a thread that asks the task object from ObjectFactory to check, passing a Handler that receives
 * the answer on the thread that created it. The Handler compares version names, stores the result
 * and shows the update dialog or a toast; the dialog's button leads to downloadApp, which hands
 * the Update to UpdateDownloadService.
 */
package com.telnono.flashlight.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.model.Update;
import com.telnono.flashlight.service.UpdateDownloadService;
import com.telnono.flashlight.ui.find.UpdateDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 更新管理者，负责检测服务器响应并展示更新对话框。
 */
public class UpdateManager {

    private static final int DIALOG_TYPE_LATEST = 0;
    private static final int DIALOG_TYPE_FAIL = 1;

    /* 下载中 */
    private static final int DOWN_UPDATE = 1;
    /* 下载完成 */
    private static final int DOWN_OVER = 2;
    /* 没有挂载SD卡 */
    private static final int DOWN_NOSDCARD = 0;

    private static UpdateManager updateManager;

    private Context mContext;

    /* 提示最新或更新失败的对话框 */
    private Dialog latestOrFailDialog;

    private Dialog noticeDialog;

    private Dialog downloadDialog;

    private ProgressDialog mProDialog;
    /* 下载信息 */
    private String apkUrl = "";
    private String savePath = "";
    private String apkFilePath = "";
    private String tmpFilePath = "";
    private String curVersionName = "";
    private int curVersionCode;
    private Update mUpdate;
    /* 返回的安装包文件大小 */
    private String apkFileSize;
    /* 已下载文件大小 */
    private String tmpFileSize;

    private ProgressBar mProgress;
    private TextView mProgressText;
    private boolean interceptFlag;
    private Thread downLoadThread;

    private int progress;
    private Thread t1, t2;


    private String updateMsg = "";

    /**
     * Returns one shared instance for the process and clears interceptFlag on every call, whether
     * the instance is new or reused.
     */
    public static UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        updateManager.interceptFlag = false;
        return updateManager;
    }

    /**
     * 检测软件更新
     */
    public void checkAppUpdate(final Context context, final boolean isShowMsg) {
        // Context and version are reset on every check, so the Handler and later dialogs use the
        // most recent caller's context.
        mContext = context;
        getCurrentVersion();
        if (isShowMsg) {
            if (mProDialog == null) {
                mProDialog = ProgressDialog.show(mContext, null, "检查更新中...", true,
                        false);
            } else if (mProDialog.isShowing()
                    || (latestOrFailDialog != null && latestOrFailDialog
                    .isShowing())) {
                // Only when isShowMsg is true: while an earlier check's progress dialog or a
                // result dialog is still showing, this call returns without starting a second
                // check.
                return;
            }
        }

        // Created without a Looper, so it binds to the calling thread's Looper; checkAppUpdate
        // must be called on a thread that has one, normally the main thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 进度条对话框不显示 - 检测结果也不显示
                if (mProDialog != null && !mProDialog.isShowing()) {
                    return;
                }
                if (isShowMsg && mProDialog != null) {
                    mProDialog.dismiss();
                    mProDialog = null;
                }

                // Code 0 carries an Update or null in obj and -1 means the check failed; any other
                // code is ignored, though the progress dialog was already dismissed above.
                switch (msg.what) {
                    // 获取到版本信息
                    case 0:
                        mUpdate = (Update) msg.obj;
                        if (mUpdate != null) {
                            System.out.println("curVersionName: " + curVersionName
                                    + ", newVersionName: " + mUpdate.version);
                            // When Utils.isUpdate returns true for the installed and received
                            // names, the Update is saved and the prompt shown; otherwise only a
                            // manual check (isShowMsg) gets the up-to-date toast.
                            if (Utils.isUpdate(curVersionName, mUpdate.version)) {
                                ObjectFactory.getInstance().getTorchDAO(mContext)
                                        .saveVersionUpdate(mUpdate);
                                showUpdateDialog(mUpdate, mContext);
                            } else {
                                if (isShowMsg) {
                                    showLatestOrFailToast(DIALOG_TYPE_LATEST);
                                }
                            }
                        } else {
                            // A null Update is still passed to saveVersionUpdate, and the user is
                            // told the app is current rather than that the check failed.
                            ObjectFactory.getInstance().getTorchDAO(mContext)
                                    .saveVersionUpdate(mUpdate);
                            if (isShowMsg) {
                                showLatestOrFailToast(DIALOG_TYPE_LATEST);
                            }
                        }
                        break;
                    case -1:
                        if (isShowMsg) {
                            showLatestOrFailToast(DIALOG_TYPE_FAIL);
                        }
                        break;
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                ObjectFactory.getInstance().getTorchTask(mContext).checkVersionUpdate(handler);
            }
        }.start();
    }

    private void showLatestOrFailToast(int dialogType) {
        if (dialogType == DIALOG_TYPE_LATEST) {
            Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        } else if (dialogType == DIALOG_TYPE_FAIL) {
            Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取当前客户端版本信息
     */
    private void getCurrentVersion() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            // If the package lookup fails these keep their earlier values, initially an empty name
            // and code 0.
            curVersionName = info.versionName;
            curVersionCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * 显示软件更新对话框
     */
    public void showUpdateDialog(final Update update, final Context context) {

        UpdateDialog.Builder builder = new UpdateDialog.Builder(context);
        builder.setTitle("随手电筒" + update.version);
        builder.setMessage(update.note);
        // 更新
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // getAPNType returning -1 is treated as no network; the dialog is already
                // dismissed, so the prompt must be shown again to retry.
                if (Utils.getAPNType(context) == -1) {
                    Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                downloadApp(update, context);
            }
        });
        noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * 下载文件
     */
    protected void downloadApp(Update update, Context context) {

        // 判断SD卡是否存在，并且是否具有读写权限
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Only with external storage mounted does the download go ahead: the event goes to the
            // console and to MobclickAgent, then the Update is put as the "update" extra for the
            // download service.
            System.err.println("Umeng Event: update, 随手电筒" + update.version);
            MobclickAgent.onEvent(context, "update", "随手电筒" + update.version);

            Intent downloadIntent = new Intent(context,
                    UpdateDownloadService.class);
            downloadIntent.putExtra("update", update);
            context.startService(downloadIntent);
        } else {
            Toast.makeText(context, "SD卡未挂载或空间不足，不能下载", Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
