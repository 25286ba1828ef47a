/*
 * Holds the flashlight's user settings as public mutable fields with starting defaults and no
 * behaviour; only isRunApp is static, so its value is shared by every instance while the others
 * belong to each object.
 */
package com.telnono.flashlight.util;

public class TorchConstant {

    public int flashlightType;// 灯的样式
    public int textLight;// 灯的颜色
    public int textNormal;// 正常界面字体的颜色
    public boolean systemvoice = true;// 开关机声音
    public boolean autoopen = true;// 开机自动打开
    public int shakesensitivity = 0; // 摇晃灵敏度
    public boolean screen_ligth = false;// 屏幕微光
    public int shortcut;// 桌面快捷键
    public boolean alarmdog = false;// 闪警犬

    public boolean earthquake = false;// 地震预警
    public boolean shake = true;// 手机震动
    public boolean isSPPlayedSound = false;
    public String lastFetchTime = "0";
    public static boolean isRunApp;
    public boolean infor_push = true;

    public int themeCode;// 主题
    public int currentTheme;// 主显示
    public int distinguishability;
}
