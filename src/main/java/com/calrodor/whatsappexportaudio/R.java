package com.calrodor.whatsappexportaudio;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int colorPrimary=0x7f060035;
    public static int colorPrimaryDark=0x7f060036;
    public static int iconBackground=0x7f060082;
    public static int splashscreen_background=0x7f060323;
  }
  public static final class drawable {
    private drawable() {}
    public static int assets_images_reactlogo=0x7f0800b0;
    public static int easypaisalogo=0x7f0800d8;
    public static int ic_launcher_background=0x7f080136;
    public static int jazzcashlogo=0x7f080142;
    public static int node_modules_exporouter_assets_arrow_down=0x7f08017e;
    public static int node_modules_exporouter_assets_error=0x7f08017f;
    public static int node_modules_exporouter_assets_file=0x7f080180;
    public static int node_modules_exporouter_assets_forward=0x7f080181;
    public static int node_modules_exporouter_assets_pkg=0x7f080182;
    public static int node_modules_exporouter_assets_sitemap=0x7f080183;
    public static int node_modules_exporouter_assets_unmatched=0x7f080184;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f080185;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f080186;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f080187;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f080188;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f080189;
    public static int rn_edit_text_material=0x7f08019b;
    public static int splashscreen_logo=0x7f08019d;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port=0x7f0b0046;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=0x7f0f0000;
    public static int ic_launcher_foreground=0x7f0f0001;
    public static int ic_launcher_round=0x7f0f0002;
  }
  public static final class raw {
    private raw() {}
    public static int assets_fonts_spacemonoregular=0x7f110000;
    public static int keep=0x7f110001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f110002;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f110003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f110004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f110005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f110006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f110007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f110008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f110009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f11000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f11000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f11000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f11000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f11000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f11000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f110010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f110011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f110012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f110013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f110014;
  }
  public static final class string {
    private string() {}
    public static int app_name=0x7f12001f;
    public static int expo_splash_screen_resize_mode=0x7f12009e;
    public static int expo_splash_screen_status_bar_translucent=0x7f12009f;
    public static int expo_system_ui_user_interface_style=0x7f1200a0;
  }
  public static final class style {
    private style() {}
    public static int AppTheme=0x7f13000d;
    public static int Theme_App_SplashScreen=0x7f130242;
  }
}
