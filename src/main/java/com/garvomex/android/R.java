package com.garvomex.android;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int ic_launcher_background = 2131034280;
  }

  public static final class drawable {

    private drawable() {}

    public static int hive_logo = 2131165307;

    public static int ic_action_name = 2131165308;

    public static int ic_launcher_background = 2131165322;

    public static int ic_splash_screen = 2131165333;

    public static int ic_stat_name = 2131165334;

    public static int logo = 2131165335;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon =
        2131165346;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask =
        2131165347;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon =
        2131165348;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon =
        2131165349;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon =
        2131165350;

    public static int pocket_logo = 2131165366;

    public static int src_images_appupdate = 2131165369;

    public static int src_images_arrowright = 2131165370;

    public static int src_images_back = 2131165371;

    public static int src_images_color = 2131165372;

    public static int src_images_copies = 2131165373;

    public static int src_images_cross = 2131165374;

    public static int src_images_duplex = 2131165375;

    public static int src_images_extlink = 2131165376;

    public static int src_images_fold = 2131165377;

    public static int src_images_gs1 = 2131165378;

    public static int src_images_help = 2131165379;

    public static int src_images_hiveicon = 2131165380;

    public static int src_images_hivetext = 2131165381;

    public static int src_images_howtoprint_printer = 2131165382;

    public static int src_images_iconnotification = 2131165383;

    public static int src_images_iconprinted = 2131165384;

    public static int src_images_iconsuccess = 2131165385;

    public static int src_images_iphone = 2131165386;

    public static int src_images_job = 2131165387;

    public static int src_images_joblistview_printoffline = 2131165388;

    public static int src_images_joblistview_warning = 2131165389;

    public static int src_images_joblistview_warninggreen = 2131165390;

    public static int src_images_joblistview_warningred = 2131165391;

    public static int src_images_joblistview_warningyellow = 2131165392;

    public static int src_images_list = 2131165393;

    public static int src_images_listdisabled = 2131165394;

    public static int src_images_lock = 2131165395;

    public static int src_images_loginwithcode = 2131165396;

    public static int src_images_loginwithemail = 2131165397;

    public static int src_images_logo = 2131165398;

    public static int src_images_logohive = 2131165399;

    public static int src_images_nfc = 2131165400;

    public static int src_images_nfcdisabled = 2131165401;

    public static int src_images_nfcwrite = 2131165402;

    public static int src_images_nocameraaccess = 2131165403;

    public static int src_images_nothumbnail = 2131165404;

    public static int src_images_notifications = 2131165405;

    public static int src_images_numeric = 2131165406;

    public static int src_images_numericdisabled = 2131165407;

    public static int src_images_numericreleaseprinter = 2131165408;

    public static int src_images_offline_offline = 2131165409;

    public static int src_images_onboardingjoblist_br = 2131165410;

    public static int src_images_onboardingjoblist_tl = 2131165411;

    public static int src_images_orphanqrinviteemail = 2131165412;

    public static int src_images_pages = 2131165413;

    public static int src_images_papertray = 2131165414;

    public static int src_images_pocketicon = 2131165415;

    public static int src_images_pockettext = 2131165416;

    public static int src_images_printer = 2131165417;

    public static int src_images_printmethoddisabled = 2131165418;

    public static int src_images_printreleasestate = 2131165419;

    public static int src_images_qr = 2131165420;

    public static int src_images_qrdisabled = 2131165421;

    public static int src_images_releaseempty = 2131165422;

    public static int src_images_remove = 2131165423;

    public static int src_images_share = 2131165424;

    public static int src_images_size = 2131165425;

    public static int src_images_stapler = 2131165426;

    public static int src_images_statuserror = 2131165427;

    public static int src_images_statusinactive = 2131165428;

    public static int src_images_statusonline = 2131165429;

    public static int src_images_statuswarning = 2131165430;

    public static int src_images_successtick = 2131165431;

    public static int src_images_tapandpay = 2131165432;

    public static int src_images_thumbnailoverlay = 2131165433;

    public static int src_images_tick = 2131165434;

    public static int src_images_time = 2131165435;

    public static int src_images_usergrey = 2131165436;

    public static int src_images_userwhite = 2131165437;

    public static int src_images_welcome = 2131165438;
  }

  public static final class integer {

    private integer() {}

    public static int react_native_dev_server_port = 2131296276;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {

    private string() {}

    public static int app_name = 2131689503;

    public static int colorAccent = 2131689544;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 2131755017;

    public static int SplashTheme = 2131755299;
  }
}
