/*
 * Runs the theme manager screen: a two-page ViewPager for local and online skins, a tab strip
 * whose cursor slides under the chosen tab, and a title bar that swaps between a plain title and a
 * delete toolbar. The static handler drives that bar: 2 enters delete mode, 3 leaves it, 4 updates
 * the selected count, and 1 closes the delete dialog and refreshes the pages. Deletion works on
 * the static selection in ThemeLocalFragment and switches to the default skin if a used skin is
 * selected. It then passes the list and this handler to the torch task. isDeleteShow mirrors which
 * bar is visible.
 */
package com.telnono.flashlight.ui.theme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchDAO;

public class ThemeActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    private ThemePagerAdapter adapter;

    private ImageView imageView;// 动画图片

    private int currIndex;// 当前页卡编号

    private ProgressDialog mDelDialog;
    private SharedPreferences mSharedPreferences;

    /**
     * Half the tab strip width, set on layout. It stays 0 until the first layout pass, so an
     * earlier page change animates from 0 to 0.
     */
    private int cursorWidth;

    private TorchDAO torchDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
    }

    /**
     * Runs once setContentView has installed the layout, so the views exist. initView must come
     * before initData because it creates the pager adapter.
     */
    public void onContentChanged() {
        initView();
        initListener();
        initData();
    }

    private ImageView imageView_back;
    private TextView title_name;
    public static boolean isDeleteShow = false;
    /**
     * Reassigned each time initView runs, so it targets the latest activity instance that ran it.
     */
    public static Handler handler;

    private ImageView clearXuanze;
    private ImageView imageView_line;
    private TextView text_xuanzhong;
    private ImageView imageView_quanxuan;
    private ImageView imageView_shanchu;

    protected void initView() {
        imageView_back = (ImageView) findViewById(R.id.back);
        title_name = (TextView) findViewById(R.id.title_name);

        clearXuanze = (ImageView) findViewById(R.id.clearxuanz);
        imageView_line = (ImageView) findViewById(R.id.imageView_line);
        text_xuanzhong = (TextView) findViewById(R.id.textxuanzhong);
        imageView_quanxuan = (ImageView) findViewById(R.id.imageView_quanxuan);
        imageView_shanchu = (ImageView) findViewById(R.id.imageView_shanchu);

        mViewPager = (ViewPager) findViewById(R.id.vPager);
        adapter = new ThemePagerAdapter(getSupportFragmentManager());

        imageView = (ImageView) findViewById(R.id.cursor);
        TextView themeLocal = (TextView) findViewById(R.id.theme_local);
        TextView themeOnline = (TextView) findViewById(R.id.theme_online);


        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // mDelDialog is created when deletion starts, so message 1 expects a
                        // deletion to be under way.
                        mDelDialog.dismiss();
                        adapter.refreshData();
                        showTitle();
                        Toast.makeText(ThemeActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        showDelete();

                        break;

                    case 3:
                        showTitle();

                        break;

                    case 4:
                        // The count is read from ThemeLocalFragment.mDelSkins when message 4
                        // arrives; the message does not carry it.
                        text_xuanzhong.setText("已选中" + ThemeLocalFragment.mDelSkins.size() + "套皮肤");
                        break;
                    default:
                        break;
                }
            }
        };


        torchDAO = new TorchDAO(this);
        themeLocal.setOnClickListener(this);
        themeOnline.setOnClickListener(this);
        final LinearLayout tabTtile = (LinearLayout) findViewById(R.id.tab_title);
        // 游标宽度取标签栏宽度的一半
        ViewTreeObserver vto = tabTtile.getViewTreeObserver();
        // The listener stays registered, so the width is recomputed on every layout; a 720 px tab
        // strip gives a 360 px cursor.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cursorWidth = tabTtile.getWidth() / 2;
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = cursorWidth;
                imageView.setLayoutParams(params);
            }
        });

        imageView_back.setImageResource(R.drawable.button_back_bg);
        title_name.setText(R.string.theme_title);
        title_name.setTextColor(getResources().getColor(R.color.find_title));
        showTitle();
    }

    protected void initListener() {
        imageView_back.setOnClickListener(this);
        clearXuanze.setOnClickListener(this);
        imageView_quanxuan.setOnClickListener(this);
        imageView_shanchu.setOnClickListener(this);
    }

    protected void initData() {
        mSharedPreferences = getSharedPreferences("themes", MODE_PRIVATE);
        // ViewPager raises limits below 1 to 1, so the neighbouring page is still kept alive.
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // The tip shows until the user presses the positive button. Closing it any other way
        // writes nothing, so it appears again on the next visit.
        if (mSharedPreferences.getBoolean("first_enter_theme_manager", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage("长按“发现”按钮，可自动更换皮肤！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mSharedPreferences.edit().putBoolean("first_enter_theme_manager", false)
                            .commit();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void clearMemory() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.theme_local:
                mViewPager.setCurrentItem(0);// 即点即滑

                break;
            case R.id.theme_online:
                mViewPager.setCurrentItem(1);// 即点即滑


                break;
            case R.id.clearxuanz:
                showTitle();
                ThemeLocalFragment.changeStateBg();

                break;
            case R.id.imageView_quanxuan:
                ThemeLocalFragment.changeStateAllSelectBg();

                break;
            case R.id.imageView_shanchu:
                // An empty selection does nothing. The dialog is shown before deletion begins so
                // that handler case 1 has one to dismiss.
                if (!ThemeLocalFragment.mDelSkins.isEmpty()) {
                    mDelDialog = ProgressDialog.show(ThemeActivity.this, null, "正在删除皮肤...");
                    for (Skin skin : ThemeLocalFragment.mDelSkins) {
                        ThemeLocalFragment.mStatus.remove(skin);
                        // Deleting a skin that is in use, or in use and marked for deletion, first
                        // asks for the default skin; this runs once per such skin.
                        if (skin.status == BaseItemThemeView.THEME_USED || skin.status == BaseItemThemeView.THEME_PREPARE_DEL_USED) {
                            L.e("Del Skin", "切换到默认皮肤");
                            ThemeLocalFragment.changeDefaultSkin();
                        }
                    }

                    // Deletion itself is handed to the torch task with this activity's handler and
                    // the DAO. Handler case 1 is the branch that closes the dialog and refreshes
                    // the pages.
                    ObjectFactory.getInstance().getTorchTask(ThemeActivity.this)
                            .deleteSkin(ThemeActivity.this, handler, ThemeLocalFragment.mDelSkins, torchDAO);
                }
                break;

            default:
                break;
        }
    }


    /**
     * Restores the normal title bar and hides the delete toolbar; showDelete does the reverse.
     */
    private void showTitle() {
        imageView_back.setVisibility(View.VISIBLE);
        title_name.setVisibility(View.VISIBLE);

        clearXuanze.setVisibility(View.GONE);
        imageView_line.setVisibility(View.GONE);
        text_xuanzhong.setVisibility(View.GONE);
        imageView_quanxuan.setVisibility(View.GONE);
        imageView_shanchu.setVisibility(View.GONE);
        isDeleteShow = false;
    }

    public void showDelete() {
        imageView_back.setVisibility(View.GONE);
        title_name.setVisibility(View.GONE);

        clearXuanze.setVisibility(View.VISIBLE);
        imageView_line.setVisibility(View.VISIBLE);
        text_xuanzhong.setVisibility(View.VISIBLE);
        imageView_quanxuan.setVisibility(View.VISIBLE);
        imageView_shanchu.setVisibility(View.VISIBLE);
        isDeleteShow = true;
    }

    /**
     * 定义一个ViewPager页面切换监听器
     */
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Changing pages always drops delete mode.
            showTitle();

            // The cursor moves from the old page's offset to the new one: with a 360 px cursor,
            // going from page 0 to page 1 slides from 0 to 360 px. currIndex is updated only after
            // the animation is built, so the start uses the previous page.
            Animation animation = new TranslateAnimation(
                    cursorWidth * currIndex, cursorWidth * position, 0, 0);
            currIndex = position;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            imageView.startAnimation(animation);

        }
    }
}
