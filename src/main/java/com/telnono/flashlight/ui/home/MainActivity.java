/*
 * Main flashlight screen: it switches the torch and screen-light modes, shows themed images, two
 * shortcut links and an update badge, and keeps the screen awake while the light is in use.
 * Lifecycle calls open and close the light through the static Light helper. A seek bar, a timer
 * view and several broadcast receivers all route mode changes through the shared changeLightType
 * callback. Network results come back on the main-thread handler. Banner data is then split off
 * the main thread by dataTask, which posts back to refresh the shortcuts. Theme changes clear the
 * bitmap cache, and views are redrawn only once isChangeTheme has been set and onResume or
 * themeChangeHandler sees it.
 */
package com.telnono.flashlight.ui.home;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.MessageType;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.model.Type;
import com.telnono.flashlight.model.Update;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.find.DownloadDialog;
import com.telnono.flashlight.ui.find.FindV28Activity;
import com.telnono.flashlight.ui.share.Share;
import com.telnono.flashlight.ui.theme.ChangeThemeObservable;
import com.telnono.flashlight.ui.theme.ChangeThemeObsever;
import com.telnono.flashlight.ui.theme.ThemeChangeUtil;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.UpdateManager;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the fragment callback so that when a brightness fragment's view is destroyed,
 * fragmentDestoryView can put the timer view back into its closed state.
 */
public class MainActivity extends BaseActivity implements BaseBrightnessFragment.OnFragmentDestoryView {
    private TimeCloseView timeCloseView;
    private ButtonView btnFind;
    private GestureDetector mGestureDetector;
    private long startTime;
    private ImageView ivAlarm;
    private ImageView mIvShare;
    private PowerManager pm;

    /**
     * Screen-bright lock held only while the activity is resumed and the screen-light setting is
     * on; it is created lazily and set back to null on release, so its null state tells whether a
     * lock is held.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Partial lock taken in onCreate and kept until clearMemory releases it, so the CPU stays
     * awake for the whole life of the screen.
     */
    private PowerManager.WakeLock mWakeLock;
    private ImageView imBackground;
    private ChangeFlashTypeSeekBar changeSeekbar;
    private TextView textone;
    private TextView texttwo;
    private View mIvGuide;
    private List<Recommend> recommends;
    List<Recommend> listshortcut = null;
    List<Recommend> marketShortcut = null;
    List<Recommend> commonShortcut = null;

    /**
     * One worker thread, so banner-processing tasks submitted from the handler run one after
     * another and never overlap on the DAO.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private RadioGroup rgLightType;

    private Share mShare;
    private TorchConstant torchConstant;
    private long mExitTime;
    public static boolean isLockerMainLaunch = false;
    public static String FLASHLIGHT_OPEN_BROADCAST = "com.telnono.FLASHLIGHT_OPEN";
    private LinearLayout liner_find_bg;
    private int m_nid = -1;
    /**
     * Remembers whether the shortcut strip currently has its background, so showAllImage can
     * restore the same state after a theme change.
     */
    private boolean isFindLinerBgShow = false;
    /**
     * Set by the theme observer and cleared once the views have been redrawn, so a theme change is
     * applied at most once, either on the next onResume or on message 1.
     */
    private boolean isChangeTheme = false;
    private SharedPreferences shared_mian_first = null ;
    private DisplayImageOptions options;

    /**
     * Paired by index with appclassnames: cids[i] is the category id saved with the name at
     * appclassnames[i] when the type table is seeded.
     */
    Integer[] cids={35,36,37,38,40};
    String[] appclassnames={"精品","市场导航","游戏金榜","专题","神器"};
    private SharedPreferences spTheme;
    private ImageView imgUpdate;
    private TorchDAO torchDAO;
    private ArrayList<Type> mTypeList;
    private com.telnono.flashlight.util.ObjectFactory objectFactory;

    /**
     * Redraws all themed views when theme fetch or change code sends message 1. The isChangeTheme
     * check stops a redraw when no theme change was recorded, and clearing the flag stops a second
     * redraw in onResume.
     */
    Handler themeChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isChangeTheme) {
                showAllImage();
                isChangeTheme = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start time is taken before any setup so initData can log how long startup took.
        SoundControl.initInstance(this);
        startTime = System.currentTimeMillis();
        torchDAO = new TorchDAO(getApplicationContext());
        pm = (PowerManager) MainActivity.this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SleepLED");
        // The partial lock is acquired here and released in clearMemory.
        mWakeLock.acquire();

        shared_mian_first = getSharedPreferences("kuaijie", Context.MODE_PRIVATE);
        // Theme id and code are loaded into the shared constants before the content view is
        // inflated.
        initImportantThemeData();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Clears this app's notification icons as soon as the screen opens.
        removeNotificationIcon();

        // The receiver registered here is removed in onDestroy.
        registerBoradcastReceiver();

        // Days since the last online update check; a missing timestamp defaults to 0, so the first
        // launch always counts as at least one day and triggers an online check.
        int days = Utils.getDateDays(System.currentTimeMillis(), shared_mian_first.getLong("last_version_update_time", 0));
        if (days >= 1) {
            customUpdate();
        } else {
            // Within a day of the last online check, the locally stored update record is compared
            // with the installed version name instead, and the dialog is shown only when the
            // record is newer.
            com.telnono.flashlight.model.Update update = torchDAO.queryVersionUpdate();
            String curVersionName;
            PackageInfo info;
            try {
                info = this.getPackageManager().getPackageInfo(
                        this.getPackageName(),
                        0);
                curVersionName = info.versionName;
                if (update != null && Utils.isUpdate(curVersionName, update.version)) {
                    UpdateManager.getUpdateManager().showUpdateDialog(update,this);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Images are cached in memory and on disc and decoded as RGB_565, which uses two bytes per
        // pixel instead of four; the same options are used for preloading flash screens and for
        // the download dialog.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen-bright lock is taken only when the screen-light setting is on; onPause
        // releases it.
        if (ObjectFactory.getInstance().getConstantUtil().screen_ligth) {
            acquireWakeLock();
        }

        // Applies a theme change that arrived while the activity was in the background.
        if (isChangeTheme) {
            showAllImage();
            isChangeTheme = false;
        }
        // Shortcuts are re-read on every resume so links saved by dataTask while away are shown.
        queryshortcut();
        TorchConstant.isRunApp = true;
        // A fresh phone-state receiver is made on each resume and dropped in onPause, so
        // phone-state events are handled only while the screen is in front.
        phoneReceiver=new PhoneReceiver() ;
        registerReceiver(phoneReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        registerReceiver(closeReceiver, new IntentFilter("com.telnono.flashlight.close"));
    }

    /**
     * Listens for unlock and screen-off, so the light can be restarted or stopped when the screen
     * state changes.
     */
    public void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        myIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        //注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver created in onResume; onPause always follows an onResume, so it
        // is registered here.
        unregisterReceiver(phoneReceiver);
        phoneReceiver = null;
        releaseWakeLock();
        // Leaving the screen stops the light service unless the timer view shows the light as on
        // or the alarm fragment was opened by a double tap.
        if (!timeCloseView.isOpenFlashlightState() && !isAlarm) {
            Light.stopForServiceLight(getApplicationContext());
        }
    }

    /**
     * Handles the close broadcast: if the light is shown as on, the view is switched to closed and
     * the current mode is applied again, which turns the LED off because the view is now closed;
     * then the service light is stopped.
     */
    private BroadcastReceiver closeReceiver=new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.telnono.flashlight.close")){
                if (timeCloseView.isOpenFlashlightState()){
                    timeCloseView.viewCloseState(false);
                    changeLightType.ligthTypeChange(torchConstant.flashlightType);
                }
                Light.stopForServiceLight(getApplicationContext());
            }
        }
    };

    /**
     * Set to true when the double-tap alarm fragment is opened; onPause reads it to keep the light
     * running during the alarm.
     */
    public static boolean isAlarm = false;
    @Override
    protected void initView() {
        mIvGuide = findViewById(R.id.iv_guide);
        mIvShare = (ImageView) findViewById(R.id.iv_share);
        liner_find_bg = (LinearLayout) findViewById(R.id.liner_find_bg);
        textone = (TextView) findViewById(R.id.find_text_one);
        texttwo = (TextView) findViewById(R.id.find_text_second);

        timeCloseView = (TimeCloseView) findViewById(R.id.time_close_view);
        ivAlarm = (ImageView) findViewById(R.id.btn_alarm);
        changeSeekbar = (ChangeFlashTypeSeekBar) findViewById(R.id.lightSwitchSeekBar);
        rgLightType = (RadioGroup) findViewById(R.id.rg_ligthtype);
        btnFind = (ButtonView) findViewById(R.id.iv_find);
        imBackground = (ImageView) findViewById(R.id.background);
        imgUpdate = (ImageView) findViewById(R.id.iv_update_point);

        // The seek bar gets the mode callback and the radio group so dragging it changes the light
        // mode and the checked button.
        changeSeekbar.setParam(changeLightType, rgLightType);
        changeSeekbar.setMax(100);
        mGestureDetector = new GestureDetector(this, new AlarmGestureListener());
        timeCloseView.setChangeFlashlightType(changeLightType);
        // Decodes themed images on a worker thread and may auto-open the light when done; it uses
        // torchConstant, which initData sets.
        threaLoader();
        // The update badge stays hidden only if the user has opened the find screen, the
        // main-screen update flag is set, and less than one day has passed since the badge was
        // last shown. For example, with the stored time "0" the day count is large, so the badge
        // is shown and the current time is saved.
        if(shared_mian_first.getBoolean("find", false)
                && shared_mian_first.getBoolean("update_locker_main", false)
                && Utils.getDateDays(System.currentTimeMillis(), Long.parseLong(shared_mian_first.getString("last_show_update_time", "0"))) < 1) {
            imgUpdate.setVisibility(View.INVISIBLE);
        } else {
            imgUpdate.setVisibility(View.VISIBLE);
            imgUpdate.setBackgroundResource(R.drawable.ic_home_new_update);
            shared_mian_first.edit().putString("last_show_update_time", String.valueOf(System.currentTimeMillis())).commit();
        }
    }

    /**
     * Gestures on the alarm icon: a double tap opens the screen-alarm fragment, and a single tap
     * shows a hint toast.
     */
    private class AlarmGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // On this one device model, a toast says flashing is not supported, but the alarm
            // fragment is still opened below.
            if("GT-S5830".equalsIgnoreCase(Build.MODEL)){
                Toast.makeText(getApplicationContext(),"暂不支持此手机闪光灯闪烁",Toast.LENGTH_SHORT).show();
            }
            BaseBrightnessFragment fragmentE = new ScreenAlarmBrightnessFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.brightness, fragmentE);
            // Added to the back stack so the back button and the next mode change can pop the
            // alarm fragment.
            fragmentTransaction.addToBackStack(null);
            // Allows the commit even after the activity state has been saved, at the cost of
            // losing the transaction if the activity is recreated.
            fragmentTransaction.commitAllowingStateLoss();
            // Tells onPause to keep the light service running while the alarm fragment is up.
            isAlarm = true;
            return false;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Toast.makeText(getApplicationContext(),
                    R.string.alarm_toast, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    protected void initListener() {
        mIvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShare.showDialog() ;
            }
        });
        mIvGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_guide).setVisibility(View.GONE);
                shared_mian_first.edit().putBoolean("guide_enter_sm_has_show", true).commit();
            }
        });

        // Each shortcut text carries its Recommend in the view tag, set by queryshortcut; an
        // untagged view does nothing when clicked.
        textone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recommend model = (Recommend)textone.getTag();
                if(model != null){
                    onclickkuaijie(model);
                    MobclickAgent.onEvent(MainActivity.this, "AdArea-click", model.appname);
                }
            }
        });

        texttwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recommend model = (Recommend)texttwo.getTag();
                if(model != null){
                    onclickkuaijie(model);
                    MobclickAgent.onEvent(MainActivity.this, "AdArea-click", model.appname);
                }
            }
        });

        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap that follows too soon, so the find screen is not started
                // twice.
                if(Utils.isFastDoubleClick()){
                    return;
                }
                MobclickAgent.onEvent(MainActivity.this, "AdArea-click", "发现");
                // Both flags are saved so the update badge stays hidden on later starts, as the
                // check in initView requires.
                shared_mian_first.edit().putBoolean("find", true).commit();
                //主界面图标体验之后不再显示更新了
                shared_mian_first.edit().putBoolean("update_locker_main", true).commit();
                imgUpdate.setVisibility(View.INVISIBLE);
                // The light is switched off before leaving for the find screen, in the same way as
                // the close broadcast.
                if (timeCloseView.isOpenFlashlightState()) {
                    timeCloseView.viewCloseState(false);
                    changeLightType.ligthTypeChange(torchConstant.flashlightType);
                }
                Light.stopForServiceLight(getApplicationContext());
                Intent intent = new Intent(MainActivity.this,FindV28Activity.class);
                startActivity(intent);
            }
        });

        // A long press on the find button changes the theme at random. If no skins are stored, one
        // is fetched online; otherwise a random pick is applied, and more are fetched when fewer
        // than four are stored.
        btnFind.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ThemeChangeUtil util = new ThemeChangeUtil(MainActivity.this);
                int curThemeId = spTheme.getInt("skins_theme", 0);
                List<Skin> list = torchDAO.querySKin();
                if (list.size() == 0) {
                    util.fetchOnlineTheme(false, themeChangeHandler);
                } else {
                    boolean isChangeDefault;
                    Skin preChangeSkin;
                    Random r = new Random();
                    do {
                        isChangeDefault = false;
                        try {
                            // nextInt(size + 1) can return size, which is one past the last index,
                            // so list.get throws and the catch picks the default theme with id 0.
                            // For example, with 3 skins, index 3 gives the default, so each of the
                            // 4 choices is equally likely.
                            preChangeSkin = list.get(r.nextInt(list.size() + 1));
                        } catch (Exception e) {
                            isChangeDefault = true;
                            preChangeSkin = new Skin();
                            preChangeSkin.id = 0;
                        }
                    } while (preChangeSkin.id == curThemeId);

                    if (isChangeDefault) {
                        util.changeDefault(themeChangeHandler);
                    } else {
                        util.changeDownloaded(preChangeSkin, themeChangeHandler);
                    }
                    if (list.size() < 4) {
                        util.fetchOnlineTheme(true, themeChangeHandler);
                    }
                }
                return true;
            }
        });

        // Passes every touch to the gesture detector and returns true so this view receives the
        // whole event sequence that double-tap detection needs.
        ivAlarm.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share component's SSO handler when a login is in progress.
        if (mShare.getSsoHandler() != null) {
            mShare.getSsoHandler().authorizeCallBack(requestCode,resultCode,data);
        }
    }

    @Override
    protected void initData() {
        // The type table is re-seeded whenever it is missing, empty, or does not hold exactly as
        // many rows as cids; for example, 3 stored rows cause all 5 default pairs to be saved.
        if(torchDAO.queryAllType()==null||torchDAO.queryAllType().isEmpty()||torchDAO.queryAllType().size()!=cids.length){
            mTypeList=new ArrayList<>();
            for(int i=0;i<cids.length;i++){
                Type t=new Type();
                t.cid=cids[i];
                t.appclassname=appclassnames[i];
                mTypeList.add(t);
            }
            ObjectFactory.getInstance().getTorchDAO(getApplicationContext())
                    .saveType(mTypeList);
        }

        ChangeThemeObservable changeThemeObservable=objectFactory.getChangeThemeObservable();
        // Registers for theme changes; the observer only prepares data and sets a flag, and the
        // redraw comes later.
        changeThemeObservable.attach(changeThemeObsever);
        // torchConstant is first set here, and radioButtonColor and the posted part of threaLoader
        // read it.
        torchConstant = objectFactory.getConstantUtil();

        loadFlashScreen();
        firstShowImage();

        long endTime = System.currentTimeMillis();
        // Starts the banner request; its result comes back to handler as a message.
        showButtomFlag();
        queryshortcut();
        mShare = new Share(this, getResources().getString(R.string.share_main_content),getResources().getString(R.string.share_main_target));
        L.e("lishm", "time = " + (endTime - startTime));

        // On this one device model, a hint to tap the switch again is shown 2.5 seconds after
        // start, delivered through handler as message 1000.
        if("GT-S5830".equalsIgnoreCase(Build.MODEL)){
            Thread mThread = new Thread(){
                public void run() {
                    try {
                        sleep(2500);
                        handler.sendEmptyMessage(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            };
            mThread.start();
        }
        try {
            // A launch with no extras throws inside this try and is ignored, so only an explicit
            // GuideDownload flag starts the download.
            if (getIntent().getExtras().getBoolean("GuideDownload", false)) {
                if (Utils.isInstall(this,"com.telnono.applocker")) {
                    Toast.makeText(this, "您已安装神指应用锁", Toast.LENGTH_SHORT).show();
                } else {
                    Recommend szLocker = new Recommend();
                    szLocker.appname = "神指应用锁";
                    szLocker.applink = "com.telnono.applocker";
                    szLocker.icon = "http://www.apps.example:807/app/pic/1415598819icon.png";
                    szLocker.appdown = "http://openbox.mobilem.360.cn/index/d/sid/2300778";
                    TorchApplication.startDownload(szLocker);
                    // The download is queued first; a network type of 0 only adds a toast saying
                    // there is no network.
                    if (Utils.getNetWorkType(this) == 0) {
                        Toast.makeText(this, "没有网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception ignored) {}


    }

    /**
     * Asks the shared task for banner data; the answer arrives as MESSAGE_TYPE_FETCH_BARNNER.
     */
    private void showButtomFlag(){
        ObjectFactory.getInstance().getTorchTask(this).getBranner(handler);
    }

    /**
     * Fetches new flash-screen data only when none is stored or the first stored entry is at least
     * 5 days old. For example, an entry 3 days old returns early, and one 6 days old triggers a
     * fetch.
     */
    private void loadFlashScreen() {
        List<FlashScreenModel> flashScreens = torchDAO.queryAllFlashScreen();
        if (!flashScreens.isEmpty()) {
            int delta = Utils.getDateDays(System.currentTimeMillis(), Long.parseLong(flashScreens.get(0).insertTime));
            if (delta < 5) {
                return;
            }
        }
        ObjectFactory.getInstance().getTorchTask(getApplicationContext()).fetchFlashScreen(handler, Utils.getVersion(this),
                Utils.getAndroidVersion(this), Utils.getModel(this), Utils.getDeviceId(this),
                Utils.getImsi(this), Utils.getWifiOrMobile(this));
    }

    /**
     * Shows the two shortcut links only when at least two main-screen shortcuts are stored;
     * otherwise the strip loses its background and both links are hidden. The text and tags come
     * from the shortcuts queried with "0", and the first two entries are used.
     */
    public void queryshortcut(){
        listshortcut=torchDAO.queryAllshortcut();
        if(listshortcut!=null&&listshortcut.size()>=2){
            liner_find_bg.setBackgroundDrawable(BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(),R.drawable.main_find_bg));
            isFindLinerBgShow = true;
            textone.setVisibility(View.VISIBLE);
            texttwo.setVisibility(View.VISIBLE);
            commonShortcut=torchDAO.queryShortcutByOther("0");
            textone.setText(commonShortcut.get(0).appname);
            texttwo.setText(commonShortcut.get(1).appname);
            textone.setTag(commonShortcut.get(0));
            texttwo.setTag(commonShortcut.get(1));
        }else {
            liner_find_bg.setBackgroundDrawable(null);
            isFindLinerBgShow = false;
            textone.setVisibility(View.GONE);
            texttwo.setVisibility(View.GONE);
        }
    }

    /**
     * Created when the activity is constructed, so it runs on the main thread; worker threads and
     * network tasks use it to touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    Toast.makeText(getApplicationContext(), "请再次点击开关", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    // Sent by dataTask after saving, so the new shortcuts are shown on the main
                    // thread.
                    queryshortcut();
                    break;
                case MessageType.MESSAGE_TYPE_FETCH_BARNNER:
                    recommends= (List<Recommend>) msg.obj;
                    if(!recommends.isEmpty()){
                        // Saving and splitting the banner list is sent to the worker thread, and
                        // an empty list is ignored.
                        executorService.submit(dataTask);
                    }
                    break;
                case MessageType.MESSAGE_TYPE_FETCH_FLASH_SCREEN:
                    // The insert time is refreshed even for an empty result, so loadFlashScreen
                    // waits another 5 days before asking again.
                    torchDAO.updateFlashScreenInsertTime(String.valueOf(System.currentTimeMillis()));
                    List<FlashScreenModel> flashScreens = (List<FlashScreenModel>) msg.obj;
                    if (!flashScreens.isEmpty()) {
                        torchDAO.saveFlashScreen(flashScreens);
                        for (FlashScreenModel flashScreen : flashScreens) {
                            // Each flash-screen picture is preloaded into the image cache with no
                            // listener.
                            ImageLoader.getInstance().loadImage(flashScreen.pic, options, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the executor thread. Recommendations are split by class name: the main-screen
     * shortcut class goes to the shortcut table, the find-page banner class is dropped, and all
     * others are saved as typed apps. Category names are then updated from them, and message 0
     * refreshes the display.
     */
    private Runnable dataTask = new Runnable() {
        @SuppressLint("UseSparseArrays")
        @Override
        public void run() {
            List<Recommend> recList=new ArrayList<>();
            List<Recommend> lockerList=new ArrayList<>();
            for(int i=0;i<recommends.size();i++){
                if(!recommends.get(i).appclassname.equals("发现页banner")
                        &&!recommends.get(i).appclassname.equals("主界面快捷键")){
                    recList.add(recommends.get(i));
                }else if(recommends.get(i).appclassname.equals("主界面快捷键")){
                    lockerList.add(recommends.get(i));
                }
            }
            // Saved even when empty.
            torchDAO.saveMainshortcut(lockerList);
            if(!recList.isEmpty()) {
                torchDAO.saveTypeApp(recList);
                // Maps each cid, parsed as a decimal integer, to its class name; a later entry
                // with the same cid replaces an earlier one. A cid with no entry gives null to
                // updateType.
                HashMap<Integer,String> m=new HashMap<Integer,String>();
                List<String> appclasses=new ArrayList<String>();
                for(int i=0;i<recList.size();i++){
                    if(!appclasses.contains(recList.get(i).appclassname))
                        m.put(Integer.parseInt(recList.get(i).cid), recList.get(i).appclassname);
                }
                //精品
                torchDAO.updateType(35, m.get(35));
                //市场导航
                torchDAO.updateType(40, m.get(40));
                //游戏金榜
                torchDAO.updateType(38, m.get(38));
                //专题
                torchDAO.updateType(37, m.get(37));
                //神器
                torchDAO.updateType(36, m.get(36));

            }
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Shared mode switch used by the seek bar, timer view, receivers and find button. It first
     * pops any brightness fragment, then sets the LED and picks a new fragment from the mode and
     * the open state of the timer view. It does nothing once the activity is finishing.
     */
    private ChangeFlashTypeSeekBar.IChangeLightType changeLightType = new ChangeFlashTypeSeekBar.IChangeLightType() {

        @Override
        public void ligthTypeChange(int lightType) {
            if (isFinishing()) {
                return;
            }
            BaseBrightnessFragment fragment = null;
            // Popping first keeps at most one brightness fragment on the back stack.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStack();
            }
            switch (lightType) {
                // Screen mode: when the light is on, the screen fragment is shown and the LED is
                // turned off; when it is off, nothing is shown.
                case ChangeFlashTypeSeekBar.SCREEN:
                    if (timeCloseView.isOpenFlashlightState()) {
                        fragment = new ScreenBrightnessFragment();
                        Light.turnOffForServiceLight(getApplicationContext());
                        break;
                    }
                    break;
                // Torch mode: the LED follows the open state, and no fragment is shown.
                case ChangeFlashTypeSeekBar.FLASHLIGHT:
                    if (timeCloseView.isOpenFlashlightState()) {
                        Light.turnOnForServiceLight(getApplicationContext());
                    }else{
                        Light.turnOffForServiceLight(getApplicationContext());
                    }
                    break;
                // Combined mode: when the light is on, the LED is turned on and the combined
                // fragment is shown; otherwise the LED is turned off.
                case ChangeFlashTypeSeekBar.SCREEN_FLASHLIGHT:
                    if (timeCloseView.isOpenFlashlightState()) {
                        Light.turnOnForServiceLight(getApplicationContext());
                        fragment = new ScreenBrightnessFlashlightFragment();
                    }else{
                        Light.turnOffForServiceLight(getApplicationContext());
                    }
                    break;
            }

            // Any other mode value leaves both the fragment and the LED untouched.
            if (fragment != null) {
                try {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.brightness, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }catch (Exception e) {
                }
            }
        }
    };

    /**
     * Decodes the themed alarm icon and background on a new thread, then posts to the main handler
     * to set them. The posted part also opens the light automatically when auto-open is set or the
     * light is already on.
     */
    private void threaLoader() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmapAlarm = BitmapUtil.parsingThemeBitmap(getApplicationContext(), R.drawable.alarm);
                final Drawable drawablebg = BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(), R.drawable.background);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long time1 = System.currentTimeMillis();
                        if (torchConstant.autoopen || Light.isOpenFlashlight) {
                            // When the sound flag is set, systemvoice is turned off while the view
                            // opens, and it is reloaded from settings a few lines below.
                            if (torchConstant.isSPPlayedSound) {
                                torchConstant.systemvoice = false;
                            }
                            timeCloseView.viewCloseState(true);
                            changeLightType.ligthTypeChange(ObjectFactory.getInstance().getConstantUtil().flashlightType);
                        }
                        ivAlarm.setImageBitmap(bitmapAlarm);
                        // Falls back to the built-in background when no themed drawable could be
                        // made.
                        if (drawablebg == null) {
                            imBackground.setBackgroundResource(R.drawable.background);
                        } else {
                            imBackground.setBackgroundDrawable(drawablebg);
                        }
                        long time2 = System.currentTimeMillis();
                        // Clears the one-shot flag and restores the voice setting, which defaults
                        // to true when it was never saved.
                        torchConstant.isSPPlayedSound = false;
                        SharedPreferences spSetting = getSharedPreferences("setting", Context.MODE_PRIVATE);
                        torchConstant.systemvoice = spSetting.getBoolean("is_voice", true);
                        L.e("lishm", "闪光灯 = " + (time2 - time1));
                    }
                });
            }
        }).start();
    }

    /**
     * 初始化和主题变化时需要加载的重要数据
     */
    private void initImportantThemeData() {
        // Loads the stored theme id and code into the shared constants; it is called both before
        // the first layout and again from the theme observer.
        spTheme = getSharedPreferences("themes", Context.MODE_PRIVATE);
        objectFactory = com.telnono.flashlight.util.ObjectFactory.getInstance();
        int theme = spTheme.getInt("skins_theme", 0);
        int themeCode = spTheme.getInt("code", 0);
        objectFactory.getConstantUtil().currentTheme = theme;
        objectFactory.getConstantUtil().themeCode = themeCode;
        BitmapUtil.initBitmapScaleSize(getResources());
    }

    private void firstShowImage() {
        ivAlarm.setImageBitmap(BitmapUtil.parsingThemeBitmap(getApplicationContext(),R.drawable.alarm));
        imBackground.setBackgroundDrawable(BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(),R.drawable.background));
        textone.setTextColor(objectFactory.getConstantUtil().shortcut);
        texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);

        // Press feedback for the shortcut text: while pressed it shows the highlight colour, or
        // the normal colour when the shortcut colour already equals the highlight, and restores
        // the shortcut colour on release or cancel. It returns false so the click listener still
        // fires.
        textone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (objectFactory.getConstantUtil().shortcut == objectFactory.getConstantUtil().textLight) {//如果快捷键字体颜色和选中颜色一样，显示字体默认颜色
                            textone.setTextColor(objectFactory.getConstantUtil().textNormal);
                        } else {//改变按钮字体颜色
                            textone.setTextColor(objectFactory.getConstantUtil().textLight);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        textone.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        textone.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                }
                return false;
            }
        });

        // Same press feedback as the first shortcut.
        texttwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (objectFactory.getConstantUtil().shortcut == objectFactory.getConstantUtil().textLight) {//如果快捷键字体颜色和选中颜色一样，显示字体默认颜色
                            texttwo.setTextColor(objectFactory.getConstantUtil().textNormal);
                        } else {//改变按钮字体颜色
                            texttwo.setTextColor(objectFactory.getConstantUtil().textLight);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                }
                return false;
            }
        });

        btnFind.setTextColor(objectFactory.getConstantUtil().textNormal);
        radioButtonColor();
    }

    /**
     * The two theme images are requested and the returned values are not used here; showAllImage
     * asks for the same resources when it redraws.
     */
    private void loadThemeImage() {
        BitmapUtil.getThemeBitmap(getApplicationContext(),R.drawable.alarm);
        BitmapUtil.getThemeBitmapDrawable(getApplicationContext(),R.drawable.background);
    }

    /**
     * Redraws every themed view after a theme change. The touch listeners are set again so they
     * use the current colours, and the shortcut background is shown again only if queryshortcut
     * last showed it.
     */
    private void showAllImage() {
        ivAlarm.setImageBitmap(BitmapUtil.getThemeBitmap(getApplicationContext(), R.drawable.alarm));
        imBackground.setBackgroundDrawable(BitmapUtil.getThemeBitmapDrawable(getApplicationContext(),R.drawable.background));
        changeSeekbar.showImage();
        timeCloseView.showImage();
        btnFind.showImage();
        btnFind.setTextColor(objectFactory.getConstantUtil().textNormal);
        textone.setTextColor(objectFactory.getConstantUtil().shortcut);
        texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);

        textone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (objectFactory.getConstantUtil().shortcut == objectFactory.getConstantUtil().textLight) {//如果快捷键字体颜色和选中颜色一样，显示字体默认颜色
                            textone.setTextColor(objectFactory.getConstantUtil().textNormal);
                        } else {//改变按钮字体颜色
                            textone.setTextColor(objectFactory.getConstantUtil().textLight);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        textone.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        textone.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                }
                return false;
            }
        });

        texttwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (objectFactory.getConstantUtil().shortcut == objectFactory.getConstantUtil().textLight) {//如果快捷键字体颜色和选中颜色一样，显示字体默认颜色
                            texttwo.setTextColor(objectFactory.getConstantUtil().textNormal);
                        } else {//改变按钮字体颜色
                            texttwo.setTextColor(objectFactory.getConstantUtil().textLight);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
                        break;
                }
                return false;
            }
        });
        if (isFindLinerBgShow) {
            liner_find_bg.setBackgroundDrawable(BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(),R.drawable.main_find_bg));
        } else {
            liner_find_bg.setBackgroundDrawable(null);
        }
        radioButtonColor();
    }

    /**
     * Runs when the theme changes. It sets the redraw flag, logs the total size of cached bitmaps,
     * clears the cache, reloads theme data and asks the custom views to load their images. Views
     * are redrawn later by onResume or themeChangeHandler.
     */
    private ChangeThemeObsever changeThemeObsever = new ChangeThemeObsever() {
        @Override
        public void changeTheme() {
            isChangeTheme = true;
            long time1 = System.currentTimeMillis();
            Collection<String> keys = com.telnono.flashlight.util.ObjectFactory.getInstance().getMemoryCache().keys();
            int size = 0;
            for (String string : keys) {
                Bitmap d = com.telnono.flashlight.util.ObjectFactory.getInstance().getMemoryCache().get(string);
                size += com.telnono.flashlight.util.ObjectFactory.getInstance().getMemoryCache().sizeOf(string, d);
            }
            L.e("lishm", "bitmaps size = " + size);
            com.telnono.flashlight.util.ObjectFactory.getInstance().getMemoryCache().clear();
            //当主题改变时，加载主题所需数据
            initImportantThemeData();
            loadThemeImage();
            timeCloseView.loadThemeImage();
            btnFind.loadThemeImage();
            long time2 = System.currentTimeMillis();
            L.e("lishm", "换肤加载时间 = " + (time2 - time1));
        }
    };

    /**
     * Colours each radio button by its checked state; every child of the group is cast to
     * RadioButton.
     */
    private void radioButtonColor() {
        int size = rgLightType.getChildCount();
        for (int i = 0; i < size; i++) {
            RadioButton radioButton = (RadioButton) rgLightType.getChildAt(i);
            if (radioButton.isChecked()) {
                radioButton.setTextColor(torchConstant.textLight);
            }else{
                radioButton.setTextColor(torchConstant.textNormal);
            }
        }
    }

    /**
     * 返回按钮提示用户是否退出程序
     */
    @Override
    public void onBackPressed() {
        // The back button first pops a brightness fragment. Otherwise two presses within 2000 ms
        // close the app. For example, a first press at time t shows a toast and saves t; a second
        // press at t+1500 stops the light and finishes, while one at t+2500 only shows the toast
        // again.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        }else if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, R.string.exit_app_toast, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            Light.stopForServiceLight(getApplicationContext());
            TorchApplication.isFindLoaded = false;
            finish();
        }
    }

    @Override
    public void fragmentDestoryView() {
        // A brightness fragment going away means the light UI is closed.
        timeCloseView.viewCloseState(false);
    }

    private PhoneReceiver phoneReceiver;

    /**
     * Reacts to phone-state broadcasts by popping the brightness fragment, closing the timer view
     * and applying the mode again, which turns the LED off now that the view is closed.
     */
    public class PhoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                getSupportFragmentManager().popBackStack();
            }
            timeCloseView.viewCloseState(false);
            changeLightType.ligthTypeChange(torchConstant.flashlightType);
        }
    }

    /**
     * Releases the partial lock taken in onCreate, marks the app as not running and removes the
     * close receiver that onResume registered.
     */
    @Override
    protected void clearMemory() {
        mWakeLock.release();
        TorchConstant.isRunApp = false;
        ObjectFactory.clearMemory();
        unregisterReceiver(closeReceiver);
    }

    /**
     * Cancels notification 1 every time, and also the id passed as the "nid" extra when one is
     * given (-1 means none).
     */
    private void removeNotificationIcon(){
        m_nid = this.getIntent().getIntExtra("nid", -1);
        NotificationManager nm = (NotificationManager) getApplicationContext()
        .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
        if(m_nid!=-1)
            nm.cancel(m_nid);
    }

    private void customUpdate() {
        int netType =  com.telnono.flashlight.util.Utils.getAPNType(this);
        // -1 means no network, so the check is skipped, and runs at the next start.
        if (netType != -1) {
            UpdateManager.getUpdateManager().checkAppUpdate(this, false);
            // The time is saved only when a check was started, so an offline start leaves the day
            // count at one or more and retries next time.
            shared_mian_first.edit().putLong("last_version_update_time", System.currentTimeMillis()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        torchDAO.close();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //在屏幕点亮或熄灭时重新设置闪光灯状态，重开服务
            if (Light.isOpenFlashlight) {
                Light.switchForServiceLight(context, true);
            }
            // On screen off, the service light stops unless the timer view shows it as on.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if(!timeCloseView.isOpenFlashlightState()) {
                    Light.stopForServiceLight(getApplicationContext());
                }
            }
        }
    };

    /**
     * 释放屏幕唤醒
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 保持屏幕唤醒
     */
    private void acquireWakeLock() {
        // The null check keeps a single lock, so repeated onResume calls do not acquire it twice;
        // releaseWakeLock is the matching release.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }
    
    /**
     * Opens a shortcut in one of three ways: it launches the app when installed, otherwise starts
     * the activity class named in intentUrl, otherwise shows a download dialog. If the named class
     * cannot be loaded, nothing happens.
     */
    public void onclickkuaijie(Recommend m) {
        boolean isHas = runApp(m.applink);
        if (!isHas) {
            if(!TextUtils.isEmpty(m.intentUrl)){
                Class<?> clazz = null;
                try {
                    clazz = Class.forName( m.intentUrl );
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if(clazz != null){
                    Intent intent = new Intent(this,clazz);
                    startActivity(intent);
                }
            }else{
                DownloadDialog dialog = new DownloadDialog(
                        MainActivity.this, m,options);
                dialog.show();
            }
        }
    }

    // 已安装时启动该应用，成功返回 true
    private boolean runApp(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName,
                    0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Not installed gives false; an installed package whose launch throws also gives false, so
        // the caller falls back to the class link or the download dialog.
        if (packageInfo == null) {
            return false;
        } else {
            try {
                    PackageManager packageManager = getPackageManager();
                    Intent intent = new Intent();
                    intent = packageManager
                            .getLaunchIntentForPackage(packageName);
                    startActivity(intent);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

}
