package com.example.WeatherRadar;

public final class R {
    private R() {}

    public static final class anim {
        public static int rotate_refresh;

        static {
            rotate_refresh = 0x7f01002c;
        }

        private anim() {}
    }

    public static final class array {
        public static int basemap_options;

        static {
            basemap_options = 0x7f030000;
        }

        private array() {}
    }

    public static final class color {
        public static int black;
        public static int colorAccent;
        public static int colorPrimary;
        public static int colorPrimaryDark;
        public static int nav_bar_color;
        public static int purple_200;
        public static int purple_500;
        public static int purple_700;
        public static int status_bar_color;
        public static int teal_200;
        public static int teal_700;
        public static int white;

        static {
            black = 0x7f060021;
            colorAccent = 0x7f060030;
            colorPrimary = 0x7f060031;
            colorPrimaryDark = 0x7f060032;
            nav_bar_color = 0x7f060301;
            purple_200 = 0x7f06030c;
            purple_500 = 0x7f06030d;
            purple_700 = 0x7f06030e;
            status_bar_color = 0x7f060315;
            teal_200 = 0x7f06031c;
            teal_700 = 0x7f06031d;
            white = 0x7f060322;
        }

        private color() {}
    }

    public static final class drawable {
        public static int custom_thumb;
        public static int custom_thumb_slider;
        public static int dbzlegend;
        public static int etoplegend;
        public static int hclasslegend;
        public static int ic_check;
        public static int ic_copyright;
        public static int ic_customloc;
        public static int ic_dot;
        public static int ic_featureinfo;
        public static int ic_info;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_lightning_cc_dot;
        public static int ic_lightning_cg_dot;
        public static int ic_lightning_cloud;
        public static int ic_lightning_ground;
        public static int ic_lightning_ground_notification;
        public static int ic_lightning_icon_fill;
        public static int ic_lightning_icon_historical;
        public static int ic_map;
        public static int ic_menu;
        public static int ic_myposition;
        public static int ic_observations;
        public static int ic_popup_arrow;
        public static int ic_radar;
        public static int ic_radar_selected;
        public static int ic_refresh;
        public static int ic_satellite;
        public static int popup_background;
        public static int popup_item_background;
        public static int seekbar_progress;
        public static int vradlegend;

        static {
            custom_thumb = 0x7f080095;
            custom_thumb_slider = 0x7f080096;
            dbzlegend = 0x7f080097;
            etoplegend = 0x7f08009d;
            hclasslegend = 0x7f0800a0;
            ic_check = 0x7f0800a8;
            ic_copyright = 0x7f0800ab;
            ic_customloc = 0x7f0800ac;
            ic_dot = 0x7f0800ad;
            ic_featureinfo = 0x7f0800ae;
            ic_info = 0x7f0800af;
            ic_launcher_background = 0x7f0800b1;
            ic_launcher_foreground = 0x7f0800b2;
            ic_lightning_cc_dot = 0x7f0800b3;
            ic_lightning_cg_dot = 0x7f0800b4;
            ic_lightning_cloud = 0x7f0800b5;
            ic_lightning_ground = 0x7f0800b6;
            ic_lightning_ground_notification = 0x7f0800b7;
            ic_lightning_icon_fill = 0x7f0800b8;
            ic_lightning_icon_historical = 0x7f0800b9;
            ic_map = 0x7f0800bd;
            ic_menu = 0x7f0800be;
            ic_myposition = 0x7f0800c3;
            ic_observations = 0x7f0800c4;
            ic_popup_arrow = 0x7f0800c5;
            ic_radar = 0x7f0800c6;
            ic_radar_selected = 0x7f0800c7;
            ic_refresh = 0x7f0800c8;
            ic_satellite = 0x7f0800c9;
            popup_background = 0x7f080127;
            popup_item_background = 0x7f080128;
            seekbar_progress = 0x7f080129;
            vradlegend = 0x7f08012d;
        }

        private drawable() {}
    }

    public static final class id {
        public static int LocateToPositionButton;
        public static int VersionText;
        public static int attributionText;
        public static int attributionsButton;
        public static int attributionsButtonContainer;
        public static int attributionsButtonText;
        public static int basemap_satellite;
        public static int basemap_selector_button;
        public static int basemap_standard;
        public static int basemap_terrain;
        public static int buttonContainer;
        public static int buttonLayout;
        public static int button_delete;
        public static int button_move;
        public static int controlsLayout;
        public static int customLocationToggle;
        public static int custom_attribution;
        public static int distanceLabel;
        public static int distanceSlider;
        public static int gpsToggle;
        public static int gps_zoom_label;
        public static int gps_zoom_slider;
        public static int helpButton;
        public static int helpButtonContainer;
        public static int helpButtonText;
        public static int kiinteistojaotus_checkbox;
        public static int legendImageView;
        public static int lightningDisplay;
        public static int lightningIconToggle;
        public static int lightningToggle;
        public static int lightning_1h_button;
        public static int lightning_2h_button;
        public static int lightning_4h_button;
        public static int lightning_8h_button;
        public static int loadingProgress;
        public static int local_timestamp;
        public static int mapView;
        public static int menuButton;
        public static int menuContainer;
        public static int menuLayout;
        public static int menu_item_etop;
        public static int menu_item_eureffin;
        public static int menu_item_hclass;
        public static int menu_item_vrad;
        public static int notificationToggle;
        public static int observationsSelectorButton;
        public static int opacityLabel;
        public static int opacitySlider;
        public static int performancecheckbox;
        public static int popup_arrow;
        public static int popup_text;
        public static int progress_bar;
        public static int progress_text;
        public static int progress_title;
        public static int radarToggle;
        public static int radar_name;
        public static int refreshButton;
        public static int satelliteSelectorButton;
        public static int setCustomLocationButton;
        public static int show_all_lightning_label;
        public static int smaller_font_checkbox;
        public static int supportButton;
        public static int timeLabel;
        public static int timeSlider;
        public static int time_range_label;
        public static int time_range_slider;
        public static int updateIntervalLabel;
        public static int updateIntervalSlider;

        static {
            LocateToPositionButton = 0x7f090005;
            VersionText = 0x7f09000f;
            attributionText = 0x7f090052;
            attributionsButton = 0x7f090053;
            attributionsButtonContainer = 0x7f090054;
            attributionsButtonText = 0x7f090055;
            basemap_satellite = 0x7f09005c;
            basemap_selector_button = 0x7f09005d;
            basemap_standard = 0x7f09005e;
            basemap_terrain = 0x7f09005f;
            buttonContainer = 0x7f090065;
            buttonLayout = 0x7f090066;
            button_delete = 0x7f090068;
            button_move = 0x7f090069;
            controlsLayout = 0x7f090083;
            customLocationToggle = 0x7f090089;
            custom_attribution = 0x7f09008b;
            distanceLabel = 0x7f0900a0;
            distanceSlider = 0x7f0900a1;
            gpsToggle = 0x7f0900cc;
            gps_zoom_label = 0x7f0900cd;
            gps_zoom_slider = 0x7f0900ce;
            helpButton = 0x7f0900d4;
            helpButtonContainer = 0x7f0900d5;
            helpButtonText = 0x7f0900d6;
            kiinteistojaotus_checkbox = 0x7f0900f1;
            legendImageView = 0x7f0900f7;
            lightningDisplay = 0x7f0900f9;
            lightningIconToggle = 0x7f0900fa;
            lightningToggle = 0x7f0900fb;
            lightning_1h_button = 0x7f0900fc;
            lightning_2h_button = 0x7f0900fd;
            lightning_4h_button = 0x7f0900fe;
            lightning_8h_button = 0x7f0900ff;
            loadingProgress = 0x7f090105;
            local_timestamp = 0x7f090106;
            mapView = 0x7f090108;
            menuButton = 0x7f090121;
            menuContainer = 0x7f090122;
            menuLayout = 0x7f090123;
            menu_item_etop = 0x7f090124;
            menu_item_eureffin = 0x7f090125;
            menu_item_hclass = 0x7f090126;
            menu_item_vrad = 0x7f090127;
            notificationToggle = 0x7f090155;
            observationsSelectorButton = 0x7f090159;
            opacityLabel = 0x7f09015c;
            opacitySlider = 0x7f09015d;
            performancecheckbox = 0x7f090179;
            popup_arrow = 0x7f09017c;
            popup_text = 0x7f09017d;
            progress_bar = 0x7f090181;
            progress_text = 0x7f090184;
            progress_title = 0x7f090185;
            radarToggle = 0x7f090186;
            radar_name = 0x7f090187;
            refreshButton = 0x7f09018b;
            satelliteSelectorButton = 0x7f090194;
            setCustomLocationButton = 0x7f0901ac;
            show_all_lightning_label = 0x7f0901b1;
            smaller_font_checkbox = 0x7f0901b5;
            supportButton = 0x7f0901cf;
            timeLabel = 0x7f0901f1;
            timeSlider = 0x7f0901f2;
            time_range_label = 0x7f0901f3;
            time_range_slider = 0x7f0901f4;
            updateIntervalLabel = 0x7f09020b;
            updateIntervalSlider = 0x7f09020c;
        }

        private id() {}
    }

    public static final class layout {
        public static int activity_interactive_radar;
        public static int dialog_attributions;
        public static int popup_custom_location;
        public static int popup_info;
        public static int popup_menu_layout;
        public static int popup_radar_menu;
        public static int progress_dialog;

        static {
            activity_interactive_radar = 0x7f0c001c;
            dialog_attributions = 0x7f0c002d;
            popup_custom_location = 0x7f0c006c;
            popup_info = 0x7f0c006d;
            popup_menu_layout = 0x7f0c006e;
            popup_radar_menu = 0x7f0c006f;
            progress_dialog = 0x7f0c0070;
        }

        private layout() {}
    }

    public static final class menu {
        public static int basemap_menu;

        static {
            basemap_menu = 0x7f0e0000;
        }

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f0f0000;
            ic_launcher_round = 0x7f0f0001;
        }

        private mipmap() {}
    }

    public static final class string {
        public static int app_name;
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int kiinteistojaotus_layer;
        public static int project_id;

        static {
            app_name = 0x7f12001c;
            gcm_defaultSenderId = 0x7f12004b;
            google_api_key = 0x7f12004c;
            google_app_id = 0x7f12004d;
            google_crash_reporting_api_key = 0x7f12004e;
            google_storage_bucket = 0x7f12004f;
            kiinteistojaotus_layer = 0x7f120055;
            project_id = 0x7f120101;
        }

        private string() {}
    }

    public static final class style {
        public static int AppTheme;
        public static int CustomPopupMenu;
        public static int CustomPopupTheme;
        public static int Theme_WeatherinfoRadar;

        static {
            AppTheme = 0x7f13000b;
            CustomPopupMenu = 0x7f130123;
            CustomPopupTheme = 0x7f130124;
            Theme_WeatherinfoRadar = 0x7f13027c;
        }

        private style() {}
    }

    public static final class xml {
        public static int backup_rules;
        public static int data_extraction_rules;
        public static int file_paths;

        static {
            backup_rules = 0x7f150000;
            data_extraction_rules = 0x7f150001;
            file_paths = 0x7f150002;
        }

        private xml() {}
    }
}
