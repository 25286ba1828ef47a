/*
 * Base grid cell for a skin: once inflated, it sizes its name and image areas from the screen
 * width, shows the skin's thumbnail and a status badge, and switches the app's active skin. A
 * switch runs on a worker thread behind a non-cancelable progress dialog. It writes colours and
 * the theme code into the shared ConstantUtil object and the "themes" preferences, then notifies
 * the shared observable. Finally it posts back to the calling thread to call
 * changeThemeListener.changeTheme and dismiss the dialog. Subclasses set changeThemeListener in
 * bind before any switch and implement updateBind and changeThemeView.
 */
package com.telnono.flashlight.ui.theme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.FileUtil;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.StorageUtils;
import com.telnono.flashlight.util.TorchTask;
import com.telnono.flashlight.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public abstract class BaseItemThemeView extends LinearLayout {

    /**
     * 没有下载
     */
    public static final int THEME_DOWNLOD = 0;

    /**
     * 在使用中不能删除的皮肤
     */
    public static final int THEME_USED = 1;

    /**
     * 可以删除的皮肤
     */
    public static final int THEME_NOUSED = 2;

    /**
     * 在下载过程中
     */
    public static final int THEME_DOWNLODING = 3;


    /**
     * 待删除皮肤
     */
    public static final int THEME_PREPARE_DEL = 4;

    /**
     * 待删除der状态下当前正在使用的皮肤
     */
    public static final int THEME_PREPARE_DEL_USED = 5;

    /**
     * 观察者对象
     */
    protected ConcreteChangeThemeObservable concreteChangeThemeObservable;

    /**
     * 皮肤资源名称区域
     */
    protected FrameLayout viewNameArea;

    /**
     * 皮肤图片区域
     */
    protected FrameLayout viewImgArea;

    /**
     * UL对象
     */
    protected ImageLoader imageLoader;

    /**
     * 皮肤资源图片区域图标
     */
    protected ImageView ivThemeImg;


    /**
     * 皮肤资源名称区域文本
     */
    protected TextView tvThemeName;

    /**
     * 皮肤是否下载的图标
     */
    protected ImageView ivThemeDownloaded;

    /**
     * Set only by a subclass's bind; both switch methods dereference it in their posted callback,
     * so bind must run before a switch starts.
     */
    protected IChangeThemeListener changeThemeListener;

    protected float density;
    /**
     * Screen width in pixels, filled in onFinishInflate and used for all the size calculations
     * there.
     */
    protected int width;

    /**
     * The "themes" preferences file; the switch methods open the same file again as skinSP, so
     * writes through either object land in one store.
     */
    protected SharedPreferences spTheme;

    protected TorchTask torchTask;

    public BaseItemThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The observable and TorchTask come from the ObjectFactory singleton, so every item view
        // shares the same instances.
        concreteChangeThemeObservable = ObjectFactory.getInstance().getChangeThemeObservable();
        imageLoader = ImageLoader.getInstance();
        density = getResources().getDisplayMetrics().density;
        spTheme = getContext().getSharedPreferences("themes", Context.MODE_PRIVATE);
        torchTask = ObjectFactory.getInstance().getTorchTask(getContext());
    }

    @Override
    protected void onFinishInflate() {
        viewNameArea = (FrameLayout) findViewById(R.id.view_name_area);
        viewImgArea = (FrameLayout) findViewById(R.id.view_img_area);
        tvThemeName = (TextView) findViewById(R.id.theme_name);
        ivThemeImg = (ImageView) findViewById(R.id.iv_theme_img);
        ivThemeDownloaded = (ImageView) findViewById(R.id.theme_img_downloaded);

        // Keeps the name text from taking focus away from the enclosing grid item.
        tvThemeName.setFocusable(false);
        tvThemeName.setFocusableInTouchMode(false);

        //获取设备宽，并且计算item的高
        width = getResources().getDisplayMetrics().widthPixels;
        // The item height is 80% of half the screen width; for a width of 1080 this gives heigh
        // 432, so the name area gets 86 px (20%) and the image area 345 px (80%).
        int heigh = (int) ((width / 2.0) * 0.8);

        ViewGroup.LayoutParams lp1 = viewNameArea.getLayoutParams();
        lp1.height = (int) (heigh * 0.2);
        viewNameArea.setLayoutParams(lp1);

        lp1 = viewImgArea.getLayoutParams();
        lp1.height = (int) (heigh * 0.8);
        viewImgArea.setLayoutParams(lp1);


        // 按照比例计算
        int imageWidth = width / 2;
        L.e("lishm", "imageWidth = " + imageWidth + " imageHeight = " + (int) (imageWidth * 0.584));
        lp1 = ivThemeImg.getLayoutParams();
        lp1.width = imageWidth;
        // The thumbnail is half the screen width wide and 0.584 of that high; for a width of 1080
        // it is 540 by 315 px.
        lp1.height = (int) (imageWidth * 0.584);
        ivThemeImg.setLayoutParams(lp1);
    }

    protected void loaderImage(DisplayImageOptions options, Skin skin) {
        // The default skin has no downloaded icon, so its thumbnail is decoded from a bundled
        // drawable; any other skin loads skin.icon through Universal Image Loader with the
        // adapter's options.
        if (skin.isDefauleTheme) { // 无皮肤
            Bitmap board = BitmapUtil.readBitMap(getContext().getResources(), R.drawable.ic_theme_yinse);
            ivThemeImg.setImageBitmap(board);
        } else {
            imageLoader.displayImage(skin.icon, ivThemeImg, options);
        }
    }

    /**
     * 皮肤切换回默认
     *
     * @param skin
     */
    protected void changeDefault(final Skin skin) {
        // The Handler binds to the looper of the calling thread, so this method must be called on
        // the UI thread for the posted callback to touch the dialog and views.
        final Handler handler = new Handler();
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle(null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage("皮肤切换中...");
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(getContext(), "skin", skin.name);
                // The default skin is recorded as id 0 and code 0, both in the preferences and in
                // the in-memory ConstantUtil fields, so the running app and a later start agree.
                spTheme.edit().putInt("skins_theme", 0).commit();
                ObjectFactory.getInstance().getConstantUtil().currentTheme = 0;
                ObjectFactory.getInstance().getConstantUtil().themeCode = 0;
                // Deletes the unpacked theme directory, so no downloaded skin's files stay
                // installed.
                FileUtil.deleteFile(StorageUtils.getIndividualThemeDirectory(getContext()));
                SharedPreferences skinSP = getContext().getSharedPreferences("themes", Context.MODE_PRIVATE);
                ObjectFactory.getInstance().getConstantUtil().textNormal = getResources().getColor(R.color.tran_black);
                ObjectFactory.getInstance().getConstantUtil().textLight = getResources().getColor(R.color.orange);
                ObjectFactory.getInstance().getConstantUtil().shortcut = getResources().getColor(R.color.kuaijie);
                // Default colours come from app resources and are committed one by one; the
                // synchronous commits happen on this worker thread, not on the UI thread.
                skinSP.edit().putInt("shortcut", ObjectFactory.getInstance().getConstantUtil().shortcut).commit();
                skinSP.edit().putInt("normal", ObjectFactory.getInstance().getConstantUtil().textNormal).commit();
                skinSP.edit().putInt("light", ObjectFactory.getInstance().getConstantUtil().textLight).commit();
                skinSP.edit().putInt("code", 0).commit();
                // Observers are called on this worker thread, not on the UI thread, after "code" 0 is
                // saved: the home screen's observer reads it back from the preferences.
                concreteChangeThemeObservable.notifyTheme();

                // The adapter's status update and the dialog dismissal have to run on the UI
                // thread, so they are posted back through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeThemeListener.changeTheme(skin);
                        dialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * 皮肤切换下载皮肤
     *
     * @param skin
     */
    protected void changeDownloaded(final Skin skin) {
        // skin.url is treated as the local path of the downloaded package; if that file is gone,
        // the user is asked to download it again and no setting changes.
        File skinFile = new File(skin.url);
        if (!skinFile.exists()) {
            Toast.makeText(getContext(), "皮肤包已删除，请重新下载", Toast.LENGTH_LONG).show();
        } else {
            final Handler handler = new Handler();
            final ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setTitle(null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setMessage("皮肤切换中...");
            dialog.show();
            final SharedPreferences skinSP = getContext().getSharedPreferences("themes", Context.MODE_PRIVATE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MobclickAgent.onEvent(getContext(), "skin", skin.name);
                    //卸载皮肤
                    FileUtil.deleteFile(StorageUtils.getIndividualThemeDirectory(getContext()));
                    L.e("lishm", new File(StorageUtils.getThemeDownloadDirectory(getContext()), skin.id + "").toString()
                            + "" + "     " + StorageUtils.getIndividualThemeDirectory(getContext()).toString());
                    // Installs from the download directory entry named by skin.id, not from
                    // skin.url, into the individual theme directory.
                    torchTask.installSkin(new File(StorageUtils.getThemeDownloadDirectory(getContext()), skin.id + "").toString(),
                            StorageUtils.getIndividualThemeDirectory(getContext()).toString());

                    // The properties are read back only after installation; a null result is
                    // treated as a failed install, so no setting changes and only a failure toast
                    // is shown.
                    final String[] pro = Utils.getSkinProperties(getContext());
                    if (null != pro) {
                        spTheme.edit().putInt("skins_theme", skin.id).commit();
                        ObjectFactory.getInstance().getConstantUtil().currentTheme = skin.id;
                        // The code reads pro as [0] normal text colour, [1] highlight colour, [2]
                        // distinguishability, [3] shortcut colour and [4] theme code. Colours are
                        // hex strings without '#'; for example, "ff8800" is parsed as "#ff8800".
                        ObjectFactory.getInstance().getConstantUtil().textNormal = Color.parseColor("#" + pro[0]);
                        ObjectFactory.getInstance().getConstantUtil().textLight = Color.parseColor("#" + pro[1]);
                        ObjectFactory.getInstance().getConstantUtil().distinguishability = Integer.parseInt(pro[2]);
                        ObjectFactory.getInstance().getConstantUtil().themeCode = Integer.parseInt(pro[4]);
                        // A missing shortcut colour falls back to white.
                        if (pro[3] == null) {
                            pro[3] = "ffffff";
                        }
                        ObjectFactory.getInstance().getConstantUtil().shortcut = Color.parseColor("#" + pro[3]);
                        L.e("lishm", "distinguishability 222 = " + pro[2]);


                        // All values, including "code", are committed before notifyTheme so that
                        // observers reading the preferences see the new skin.
                        skinSP.edit().putInt("normal", ObjectFactory.getInstance().getConstantUtil().textNormal).commit();
                        skinSP.edit().putInt("light", ObjectFactory.getInstance().getConstantUtil().textLight).commit();
                        skinSP.edit().putInt("distinguishability", ObjectFactory.getInstance().getConstantUtil().distinguishability).commit();
                        skinSP.edit().putInt("shortcut", ObjectFactory.getInstance().getConstantUtil().shortcut).commit();
                        skinSP.edit().putInt("code", ObjectFactory.getInstance().getConstantUtil().themeCode).commit();

                        concreteChangeThemeObservable.notifyTheme();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                changeThemeListener.changeTheme(skin);
                                dialog.dismiss();
                            }
                        });

                    } else {
                        // On failure, the dialog and toast are touched from the UI thread via the
                        // handler, and the listener is not called.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(getContext(), R.string.theme_install_failure,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * THEME_USED gets the selected background and the "used" badge, and THEME_DOWNLOD shows the
     * downloaded badge; any other status hides the badge and uses the plain background. Subclasses
     * call this first and then override the background for their extra statuses.
     */
    protected void setSelectThemeItem(int status) {
        if (status == THEME_USED) {
            this.setBackgroundResource(R.drawable.ic_theme_item_selected_bg);
            ivThemeDownloaded.setBackgroundResource(R.drawable.ic_theme_used);
            ivThemeDownloaded.setVisibility(View.VISIBLE);

        } else {
            if (status == THEME_DOWNLOD) {
                ivThemeDownloaded.setBackgroundResource(R.drawable.ic_theme_downloaded);
                ivThemeDownloaded.setVisibility(View.VISIBLE);
            } else {
                ivThemeDownloaded.setVisibility(View.INVISIBLE);
            }
            this.setBackgroundResource(R.drawable.ic_theme_item_bg);
        }
    }

    /**
     * Empty by default; each subclass overrides the bind overload that matches its adapter.
     */
    public void bind(DisplayImageOptions options, IChangeThemeListener changeThemeListener, Skin mSkin) {
    }

    public abstract void changeThemeView(Skin skin);

    public abstract void updateBind(Skin skin);

    /**
     * Empty hook for views that show download progress.
     */
    public void updateItemDownload(Skin skin) {
    }

    public void bind(DisplayImageOptions options, OnlineThemeGridAdapter onlineThemeGridAdapter, Skin skin) {
    }
}
