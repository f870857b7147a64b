package com.zenvevel.viva;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int account_logo=0x7f020000;
        public static final int black_pic_frame_bkgd=0x7f020001;
        public static final int camera_bkgd=0x7f020002;
        public static final int camera_button=0x7f020003;
        public static final int camera_button_down=0x7f020004;
        public static final int camera_button_up=0x7f020005;
        public static final int gallery_button=0x7f020006;
        public static final int grey_background=0x7f020007;
        public static final int grey_footer=0x7f020008;
        public static final int home_button=0x7f020009;
        public static final int ic_menu_camera=0x7f02000a;
        public static final int ic_menu_camera_pressed=0x7f02000b;
        public static final int ic_menu_gallery=0x7f02000c;
        public static final int ic_menu_gallery_pressed=0x7f02000d;
        public static final int ic_menu_share=0x7f02000e;
        public static final int ic_menu_share_pressed=0x7f02000f;
        public static final int ic_menu_share_ready=0x7f020010;
        public static final int icon=0x7f020011;
        public static final int icon_bkgd=0x7f020012;
        public static final int phone=0x7f020013;
        public static final int picture_background=0x7f020014;
        public static final int share_button=0x7f020015;
        public static final int take_picture_button=0x7f020016;
    }
    public static final class layout {
        public static final int camera_layout=0x7f030000;
        public static final int external_web_layout=0x7f030001;
        public static final int main_layout=0x7f030002;
        public static final int phone_number_dialog=0x7f030003;
        public static final int video_player_layout=0x7f030004;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int slide_bottom_to_top=0x7f040002;
        public static final int slide_top_to_bottom=0x7f040003;
    }
    public static final class xml {
        public static final int offline_preference=0x7f050000;
    }
    public static final class raw {
        public static final int camera=0x7f060000;
    }
    public static final class id {
        public static final int AccountLogoImage=0x7f080015;
        public static final int CacheProgressBar=0x7f080019;
        public static final int CameraButton=0x7f080007;
        public static final int EditText01=0x7f08001e;
        public static final int Footer=0x7f080014;
        public static final int GalleryButton=0x7f080006;
        public static final int GalleryView=0x7f080002;
        public static final int Header=0x7f080017;
        public static final int Header2=0x7f080018;
        public static final int HomeButton=0x7f080004;
        public static final int HybridPage=0x7f080016;
        public static final int IconBkgdImage=0x7f080010;
        public static final int IconImage=0x7f080011;
        public static final int ImageGrid=0x7f080003;
        public static final int ImageView01=0x7f08001b;
        public static final int LinearLayout02=0x7f08001c;
        public static final int MainCameraView=0x7f080000;
        public static final int MainLayout=0x7f08000d;
        public static final int ProgressBar01=0x7f080013;
        public static final int QUIT=0x7f08001f;
        public static final int SUBMIT=0x7f080020;
        public static final int ShareButton=0x7f080008;
        public static final int ShutterButton=0x7f080009;
        public static final int SplashPage=0x7f08000f;
        public static final int SurfaceView01=0x7f080021;
        public static final int TextView01=0x7f08001d;
        public static final int TextView02=0x7f080012;
        public static final int ViewStack=0x7f08000e;
        public static final int button=0x7f08000b;
        public static final int external_webview=0x7f08000c;
        public static final int icon=0x7f08000a;
        public static final int phone_number_dialog=0x7f08001a;
        public static final int picture_preview=0x7f080005;
        public static final int surface_camera=0x7f080001;
    }
    public static final class string {
        public static final int AppVersionLabel=0x7f070023;
        public static final int AudioMsg=0x7f070012;
        public static final int CacheSizeLabel=0x7f070024;
        public static final int ClearCacheLabel=0x7f070027;
        public static final int ClearDialogMessage=0x7f070029;
        public static final int ClearDialogTitle=0x7f070028;
        public static final int CloseButtonLabel=0x7f070001;
        public static final int ExtBrowserLabel=0x7f070000;
        public static final int ExternalMemLabel=0x7f070026;
        public static final int Home=0x7f070002;
        public static final int Initializing=0x7f070005;
        public static final int InternalMemLabel=0x7f070025;
        public static final int InvalidTime=0x7f070015;
        public static final int LaunchCalendar=0x7f070014;
        public static final int Loading=0x7f070006;
        public static final int No=0x7f070019;
        public static final int NoOfflineContent=0x7f07000d;
        public static final int NotExactMatch=0x7f07000f;
        public static final int OfflineMode=0x7f07000c;
        public static final int OfflineModeStatus=0x7f07000b;
        public static final int OfflineNotice=0x7f07000e;
        public static final int PhoneHint=0x7f070008;
        public static final int PhonePrompt=0x7f070007;
        public static final int PhotoUpload=0x7f07001f;
        public static final int QUIT=0x7f07000a;
        public static final int Quit=0x7f070004;
        public static final int RetryUpload=0x7f070022;
        public static final int SUBMIT=0x7f070009;
        public static final int Settings=0x7f070003;
        public static final int TimeoutErrorMsg=0x7f070010;
        public static final int UnexpectedErrorMsg=0x7f070011;
        public static final int UpdateMessage=0x7f070017;
        public static final int UpdateTitle=0x7f070016;
        public static final int UploadSuccess=0x7f070021;
        public static final int Uploading=0x7f070020;
        public static final int VideoMsg=0x7f070013;
        public static final int Yes=0x7f070018;
        public static final int app_name=0x7f07001a;
        public static final int baseURL=0x7f07001d;
        public static final int isCustomSplashPage=0x7f07001e;
        public static final int isOfflineModeEnabled=0x7f07001c;
        public static final int keyword=0x7f07001b;
    }
}
