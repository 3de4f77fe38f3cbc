package me.quameren.shotiq.hub;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f050311;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_action_button = 0x7f07007a;
        public static int bg_audio_comment_idle = 0x7f07007b;
        public static int bg_audio_comment_recording = 0x7f07007c;
        public static int bg_camera_action_pill = 0x7f07007d;
        public static int bg_camera_capture_button = 0x7f07007e;
        public static int bg_camera_capture_thumb = 0x7f07007f;
        public static int bg_camera_preview_panel = 0x7f070080;
        public static int bg_circle_ring = 0x7f070081;
        public static int bg_circle_solid = 0x7f070082;
        public static int bg_dashboard_panel = 0x7f070083;
        public static int bg_dock_area = 0x7f070084;
        public static int bg_edittext_dark = 0x7f070085;
        public static int bg_recorder_control_dark = 0x7f070086;
        public static int bg_recorder_control_recording = 0x7f070087;
        public static int bg_recorder_control_upload = 0x7f070088;
        public static int bg_recorder_control_upload_busy = 0x7f070089;
        public static int bg_recorder_control_upload_error = 0x7f07008a;
        public static int bg_recorder_mic_button = 0x7f07008b;
        public static int bg_recorder_panel = 0x7f07008c;
        public static int bg_recorder_root = 0x7f07008d;
        public static int bg_recorder_status_pill = 0x7f07008e;
        public static int bg_recorder_stt_box = 0x7f07008f;
        public static int bg_recorder_waveform = 0x7f070090;
        public static int bg_rectangle_solid = 0x7f070091;
        public static int bg_root_gradient = 0x7f070092;
        public static int bg_round_solid = 0x7f070093;
        public static int ic_audio_comment_mic = 0x7f0700b7;
        public static int ic_audio_record_play = 0x7f0700b8;
        public static int ic_baseline_change_face_24 = 0x7f0700b9;
        public static int ic_baseline_switch_camera_24 = 0x7f0700ba;
        public static int ic_hub_cam = 0x7f0700c3;
        public static int ic_hub_rec = 0x7f0700c4;
        public static int ic_launcher_background = 0x7f0700c6;
        public static int ic_launcher_foreground = 0x7f0700c7;
        public static int ic_shotiq_audio_mic = 0x7f0700d0;
        public static int mpw_bell_order_r093 = 0x7f0700e7;
        public static int mpw_bell_trustee_r093 = 0x7f0700e8;
        public static int mpw_bg_weather_card = 0x7f0700e9;
        public static int mpw_bg_widget_calendar_day_normal = 0x7f0700ea;
        public static int mpw_bg_widget_calendar_day_today = 0x7f0700eb;
        public static int mpw_bg_widget_card = 0x7f0700ec;
        public static int mpw_bg_widget_hub_panel = 0x7f0700ed;
        public static int mpw_bg_widget_icon_button = 0x7f0700ee;
        public static int mpw_ic_hub_cam = 0x7f0700ef;
        public static int mpw_ic_hub_gallery = 0x7f0700f0;
        public static int mpw_ic_hub_map = 0x7f0700f1;
        public static int mpw_ic_hub_market = 0x7f0700f2;
        public static int mpw_ic_hub_notice = 0x7f0700f3;
        public static int mpw_ic_hub_order = 0x7f0700f4;
        public static int mpw_ic_hub_qr = 0x7f0700f5;
        public static int mpw_ic_hub_rec = 0x7f0700f6;
        public static int mpw_ic_hub_scanner = 0x7f0700f7;
        public static int mpw_notice_order_r097 = 0x7f0700f8;
        public static int mpw_notice_trustee_r097 = 0x7f0700f9;
        public static int mpw_schedule_both = 0x7f0700fa;
        public static int mpw_schedule_green = 0x7f0700fb;
        public static int mpw_schedule_red = 0x7f0700fc;
        public static int mpw_schedule_today_both = 0x7f0700fd;
        public static int mpw_schedule_today_green = 0x7f0700fe;
        public static int mpw_schedule_today_red = 0x7f0700ff;
        public static int mpw_shotiq_logo_header = 0x7f070100;
        public static int shotiq_logo_header = 0x7f070134;
        public static int thumb_placeholder = 0x7f070136;

        private drawable() {
        }
    }

    public static final class id {
        public static int audioIcon = 0x7f080056;
        public static int audioWaveCanvas = 0x7f080057;
        public static int audioWaveOverlay = 0x7f080058;
        public static int audioWaveStatus = 0x7f080059;
        public static int bottomBar = 0x7f080067;
        public static int btnAeAfLock = 0x7f08006c;
        public static int btnAudioComment = 0x7f08006d;
        public static int btnCaptureScale = 0x7f08006e;
        public static int btnCenterRequest = 0x7f08006f;
        public static int btnClose = 0x7f080070;
        public static int btnCreateTargetReality = 0x7f080071;
        public static int btnExternalCameraClose = 0x7f080072;
        public static int btnExternalCameraConnect = 0x7f080073;
        public static int btnExternalCameraRecord = 0x7f080074;
        public static int btnExternalWifiCamera = 0x7f080075;
        public static int btnFacing = 0x7f080076;
        public static int btnFillLatestWindow = 0x7f080077;
        public static int btnFlash = 0x7f080078;
        public static int btnLensStandard = 0x7f080079;
        public static int btnLensWide = 0x7f08007a;
        public static int btnPhotoCapture = 0x7f08007b;
        public static int btnRegisterDevice = 0x7f08007c;
        public static int btnRequestMatchBack = 0x7f08007d;
        public static int btnRunLocalMatch = 0x7f08007e;
        public static int btnSelect = 0x7f08007f;
        public static int btnShutter = 0x7f080080;
        public static int btnUseLatestLocation = 0x7f080081;
        public static int btnVault = 0x7f080082;
        public static int btnVaultAccessLedger = 0x7f080083;
        public static int btnVaultBack = 0x7f080084;
        public static int btnVaultDeleteSelected = 0x7f080085;
        public static int btnVaultDetailBack = 0x7f080086;
        public static int btnVaultSelfRequest = 0x7f080087;
        public static int btnVideoClose = 0x7f080088;
        public static int btnVideoRecord = 0x7f080089;
        public static int btnVideoRecordToggle = 0x7f08008a;
        public static int checkTargetRealitySegment = 0x7f080098;
        public static int checkVaultDeleteEvidence = 0x7f080099;
        public static int counterText = 0x7f0800af;
        public static int debugView = 0x7f0800b8;
        public static int editAssetType = 0x7f0800da;
        public static int editCenterLat = 0x7f0800db;
        public static int editCenterLng = 0x7f0800dc;
        public static int editRadiusM = 0x7f0800dd;
        public static int editTimeFrom = 0x7f0800de;
        public static int editTimeTo = 0x7f0800df;
        public static int editVehicleId = 0x7f0800e0;
        public static int exposureSeek = 0x7f0800ed;
        public static int externalCameraConnectionText = 0x7f0800ee;
        public static int externalCameraPassword = 0x7f0800ef;
        public static int externalCameraStatusText = 0x7f0800f0;
        public static int externalCameraUid = 0x7f0800f1;
        public static int externalCameraUser = 0x7f0800f2;
        public static int img = 0x7f08011f;
        public static int locationStatusText = 0x7f080136;
        public static int mobilcamCenterStatusText = 0x7f080154;
        public static int mobilcamPushStatusText = 0x7f080155;
        public static int mobilcamStatusText = 0x7f080156;
        public static int mobilcamVaultText = 0x7f080157;
        public static int mpw_atidBottomPanel = 0x7f08015f;
        public static int mpw_atidFocusFrameView = 0x7f080160;
        public static int mpw_atidFrostBottom = 0x7f080161;
        public static int mpw_atidFrostLeft = 0x7f080162;
        public static int mpw_atidFrostRight = 0x7f080163;
        public static int mpw_atidFrostTop = 0x7f080164;
        public static int mpw_atidPreviewView = 0x7f080165;
        public static int mpw_atidResultTextView = 0x7f080166;
        public static int mpw_atidScanRoot = 0x7f080167;
        public static int mpw_atidStatusTextView = 0x7f080168;
        public static int mpw_btnAtidClose = 0x7f080169;
        public static int mpw_btnAtidScan = 0x7f08016a;
        public static int mpw_btnAtidVerify = 0x7f08016b;
        public static int mpw_calDay00 = 0x7f08016c;
        public static int mpw_calDay01 = 0x7f08016d;
        public static int mpw_calDay02 = 0x7f08016e;
        public static int mpw_calDay03 = 0x7f08016f;
        public static int mpw_calDay04 = 0x7f080170;
        public static int mpw_calDay05 = 0x7f080171;
        public static int mpw_calDay06 = 0x7f080172;
        public static int mpw_calDay07 = 0x7f080173;
        public static int mpw_calDay08 = 0x7f080174;
        public static int mpw_calDay09 = 0x7f080175;
        public static int mpw_calDay10 = 0x7f080176;
        public static int mpw_calDay11 = 0x7f080177;
        public static int mpw_calDay12 = 0x7f080178;
        public static int mpw_calDay13 = 0x7f080179;
        public static int mpw_calDay14 = 0x7f08017a;
        public static int mpw_calDay15 = 0x7f08017b;
        public static int mpw_calDay16 = 0x7f08017c;
        public static int mpw_calDay17 = 0x7f08017d;
        public static int mpw_calDay18 = 0x7f08017e;
        public static int mpw_calDay19 = 0x7f08017f;
        public static int mpw_calDay20 = 0x7f080180;
        public static int mpw_calDay21 = 0x7f080181;
        public static int mpw_calDay22 = 0x7f080182;
        public static int mpw_calDay23 = 0x7f080183;
        public static int mpw_calDay24 = 0x7f080184;
        public static int mpw_calDay25 = 0x7f080185;
        public static int mpw_calDay26 = 0x7f080186;
        public static int mpw_calDay27 = 0x7f080187;
        public static int mpw_calDay28 = 0x7f080188;
        public static int mpw_calDay29 = 0x7f080189;
        public static int mpw_calDay30 = 0x7f08018a;
        public static int mpw_calDay31 = 0x7f08018b;
        public static int mpw_calDay32 = 0x7f08018c;
        public static int mpw_calDay33 = 0x7f08018d;
        public static int mpw_calDay34 = 0x7f08018e;
        public static int mpw_calDay35 = 0x7f08018f;
        public static int mpw_calDay36 = 0x7f080190;
        public static int mpw_calDay37 = 0x7f080191;
        public static int mpw_calDay38 = 0x7f080192;
        public static int mpw_calDay39 = 0x7f080193;
        public static int mpw_calDay40 = 0x7f080194;
        public static int mpw_calDay41 = 0x7f080195;
        public static int mpw_notice_badge = 0x7f080196;
        public static int mpw_order_bell = 0x7f080197;
        public static int mpw_order_bell_count = 0x7f080198;
        public static int mpw_trustee_bell = 0x7f080199;
        public static int mpw_trustee_bell_count = 0x7f08019a;
        public static int mpw_widgetActionArea = 0x7f08019b;
        public static int mpw_widgetCalendarArea = 0x7f08019c;
        public static int mpw_widgetCalendarGrid = 0x7f08019d;
        public static int mpw_widgetCalendarLifeHistoryText = 0x7f08019e;
        public static int mpw_widgetCalendarMonthText = 0x7f08019f;
        public static int mpw_widgetCalendarWeekHeader = 0x7f0801a0;
        public static int mpw_widgetCameraButton = 0x7f0801a1;
        public static int mpw_widgetClockArea = 0x7f0801a2;
        public static int mpw_widgetClockFaceImage = 0x7f0801a3;
        public static int mpw_widgetClockTrustText = 0x7f0801a4;
        public static int mpw_widgetGalleryButton = 0x7f0801a5;
        public static int mpw_widgetLiveTimeText = 0x7f0801a6;
        public static int mpw_widgetLogoImage = 0x7f0801a7;
        public static int mpw_widgetMapButton = 0x7f0801a8;
        public static int mpw_widgetMarketButton = 0x7f0801a9;
        public static int mpw_widgetNoticeButton = 0x7f0801aa;
        public static int mpw_widgetOrderButton = 0x7f0801ab;
        public static int mpw_widgetRecorderButton = 0x7f0801ac;
        public static int mpw_widgetRoot = 0x7f0801ad;
        public static int mpw_widgetScannerButton = 0x7f0801ae;
        public static int mpw_widgetTimeText = 0x7f0801af;
        public static int mpw_widgetTrustedArea = 0x7f0801b0;
        public static int mpw_widgetWeatherArea = 0x7f0801b1;
        public static int mpw_widgetWeatherCurrentColumn = 0x7f0801b2;
        public static int mpw_widgetWeatherDescText = 0x7f0801b3;
        public static int mpw_widgetWeatherForecastColumn = 0x7f0801b4;
        public static int mpw_widgetWeatherForecastDay0Text = 0x7f0801b5;
        public static int mpw_widgetWeatherForecastDay1Text = 0x7f0801b6;
        public static int mpw_widgetWeatherForecastDay2Text = 0x7f0801b7;
        public static int mpw_widgetWeatherForecastHigh0Text = 0x7f0801b8;
        public static int mpw_widgetWeatherForecastHigh1Text = 0x7f0801b9;
        public static int mpw_widgetWeatherForecastHigh2Text = 0x7f0801ba;
        public static int mpw_widgetWeatherForecastIcon0Text = 0x7f0801bb;
        public static int mpw_widgetWeatherForecastIcon1Text = 0x7f0801bc;
        public static int mpw_widgetWeatherForecastIcon2Text = 0x7f0801bd;
        public static int mpw_widgetWeatherForecastLow0Text = 0x7f0801be;
        public static int mpw_widgetWeatherForecastLow1Text = 0x7f0801bf;
        public static int mpw_widgetWeatherForecastLow2Text = 0x7f0801c0;
        public static int mpw_widgetWeatherIconText = 0x7f0801c1;
        public static int mpw_widgetWeatherLocationText = 0x7f0801c2;
        public static int mpw_widgetWeatherMetaText = 0x7f0801c3;
        public static int mpw_widgetWeatherRainText = 0x7f0801c4;
        public static int mpw_widgetWeatherTempText = 0x7f0801c5;
        public static int mpw_widgetWeatherUpdatedText = 0x7f0801c6;
        public static int operatorStatusText = 0x7f080202;
        public static int pager = 0x7f080207;
        public static int previewView = 0x7f080218;
        public static int requestMatchEmptyText = 0x7f08021f;
        public static int requestMatchItemBody = 0x7f080220;
        public static int requestMatchItemTitle = 0x7f080221;
        public static int requestMatchListContainer = 0x7f080222;
        public static int requestMatchSummaryText = 0x7f080223;
        public static int root = 0x7f080229;
        public static int rowExposure = 0x7f08022b;
        public static int rowLensLock = 0x7f08022c;
        public static int shotiqHeaderLogo = 0x7f080248;
        public static int shutterFlash = 0x7f08024c;
        public static int tabMore = 0x7f08026e;
        public static int tabPhoto = 0x7f08026f;
        public static int tabVideo = 0x7f080270;
        public static int targetRealityPanel = 0x7f080280;
        public static int targetRealitySelectionText = 0x7f080281;
        public static int thumbRecycler = 0x7f080292;
        public static int thumbStrip = 0x7f080293;
        public static int title = 0x7f080295;
        public static int topBar = 0x7f08029a;
        public static int tvEvLabel = 0x7f0802a8;
        public static int tvEvValue = 0x7f0802a9;
        public static int vaultContentScroll = 0x7f0802af;
        public static int vaultDeletePanel = 0x7f0802b0;
        public static int vaultDeleteSelectionText = 0x7f0802b1;
        public static int vaultDetailMeta = 0x7f0802b2;
        public static int vaultDetailSeal = 0x7f0802b3;
        public static int vaultDetailSummary = 0x7f0802b4;
        public static int vaultDetailTitle = 0x7f0802b5;
        public static int vaultDetailVerify = 0x7f0802b6;
        public static int vaultEmptyText = 0x7f0802b7;
        public static int vaultItemBody = 0x7f0802b8;
        public static int vaultItemThumbnail = 0x7f0802b9;
        public static int vaultItemTitle = 0x7f0802ba;
        public static int vaultListContainer = 0x7f0802bb;
        public static int vaultLoadingIndexText = 0x7f0802bc;
        public static int vaultLoadingIntegrityText = 0x7f0802bd;
        public static int vaultLoadingOverlay = 0x7f0802be;
        public static int vaultLoadingProgress = 0x7f0802bf;
        public static int vaultLoadingReadyText = 0x7f0802c0;
        public static int vaultLoadingThumbnailsText = 0x7f0802c1;
        public static int vaultSummaryText = 0x7f0802c2;
        public static int videoLocationText = 0x7f0802c5;
        public static int videoPreviewView = 0x7f0802c6;
        public static int videoStatusText = 0x7f0802c7;
        public static int zoomSeek = 0x7f0802db;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_camera = 0x7f0b001c;
        public static int activity_external_wifi_camera = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_mobilcam_request_match = 0x7f0b001f;
        public static int activity_mobilcam_vault = 0x7f0b0020;
        public static int activity_mobilcam_vault_detail = 0x7f0b0021;
        public static int activity_mobilcam_video = 0x7f0b0022;
        public static int dialog_gallery = 0x7f0b0033;
        public static int item_mobilcam_request_match = 0x7f0b0036;
        public static int item_mobilcam_vault_evidence = 0x7f0b0037;
        public static int item_thumb = 0x7f0b0038;
        public static int mpw_activity_atid_scan = 0x7f0b004c;
        public static int mpw_widget_shotiq_hub = 0x7f0b004d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int shutter_click = 0x7f0f0001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int kma_api_hub_auth_key = 0x7f10004f;
        public static int kma_service_key = 0x7f100050;
        public static int mpw_widget_description = 0x7f100077;
        public static int project_id = 0x7f1000bb;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_SHOTIQHub = 0x7f110078;
        public static int HubActionButton = 0x7f110123;
        public static int HubActionButtonContainer = 0x7f110124;
        public static int HubActionIcon = 0x7f110125;
        public static int HubActionIconButton = 0x7f110126;
        public static int HubActionLabel = 0x7f110127;
        public static int MpwWidgetCalendarDay = 0x7f11013c;
        public static int MpwWidgetCalendarWeekday = 0x7f11013d;
        public static int MpwWidgetHubIconButton = 0x7f11013e;
        public static int Theme_SHOTIQHub = 0x7f11027d;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int fileprovider_paths = 0x7f130002;
        public static int mpw_widget_info = 0x7f130003;

        private xml() {
        }
    }
}
