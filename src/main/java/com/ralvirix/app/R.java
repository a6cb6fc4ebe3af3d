package com.ralvirix.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btnOpenFolder=0x7f08006c;

        public static int btnCapture=0x7f080066;

        public static int btnTakePhoto=0x7f080075;
        public static int gvHistory=0x7f0800ec;
        public static int progressBar=0x7f080182;
        public static int textureView=0x7f0801ec;
        public static int tvDiskSpace=0x7f0801fd;



        public static int btnSync=0x7f080074;

        public static int btnOpenFile=0x7f08006b;

        public static int tvStatus=0x7f080202;

        public static int btnShare=0x7f080073;

        public static int tvInfo=0x7f0801fe;


        public static int tvSubtitle=0x7f080203;

        public static int ivPhoto=0x7f080103;

        public static int btnRegister=0x7f08006e;
        public static int btnHandshake=0x7f080068;
        public static int tvUuidLabel=0x7f080205;
        public static int tvUuidValue=0x7f080206;

        public static int evPath=0x7f0800ce;
        public static int evBody=0x7f0800cc;
        public static int evMeta=0x7f0800cd;

        public static int btnNewDialog=0x7f08006a;
        public static int btnDevDialog=0x7f080067;



        public static int chatTitle=0x7f080086;
        public static int btnBack=0x7f080064;

        public static int rvDialogs=0x7f080190;

        public static int chatRecycler=0x7f080085;
        public static int chatInput=0x7f080084;
        public static int btnSendText=0x7f080070;

        public static int tvLocation=0x7f080200;
        public static int tvMonthYear=0x7f080201;
        public static int tvLastPhoto=0x7f0801ff;

        public static int tvTitle=0x7f080204;

        public static int btnSetPeer=0x7f080071;

        public static int btnHistory=0x7f080069;
        public static int btnPickFile=0x7f08006d;
        public static int btnVerifyFile=0x7f080076;
        public static int btnSettings=0x7f080072;
        public static int btnSecureChat=0x7f08006f;
        public static int btnCancel=0x7f080065;



    }

    public static final class layout {
        private layout() {}

        public static int activity_device_registration=0x7f0b001d;

        public static int activity_history=0x7f0b001e;

        public static int grid_item_photo=0x7f0b0034;
        public static int activity_camera=0x7f0b001c;

        public static int activity_main=0x7f0b0020;


        public static int item_dialog=0x7f0b0038;

        public static int activity_secure_chat_hub=0x7f0b0022;
        public static int activity_photo_detail=0x7f0b0021;

        public static int activity_splash=0x7f0b0023;

        public static int item_chat_event=0x7f0b0037;

        public static int activity_internal_chat=0x7f0b001f;
    }

    public static final class string {
        private string() {}

        public static int app_name=0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Ccam_app=0x7f100221;
    }


    public static final class xml {
        private xml() {}

        public static int backuprules=0x7f120001;

        public static int file_paths=0x7f120003;
        public static int backup_rules=0x7f120000;

        public static int data_extraction_rules=0x7f120002;
    }

    public static final class color {
        private color() {}

        public static int purple_200=0x7f050300;
        public static int purple_500=0x7f050301;
        public static int purple_700=0x7f050302;
        public static int teal_200=0x7f05030f;
        public static int teal_700=0x7f050310;
        public static int black=0x7f050021;
        public static int white=0x7f050313;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background=0x7f0700a6;
        public static int ic_launcher_foreground=0x7f0700a7;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_round=0x7f0d0001;
    }
}
