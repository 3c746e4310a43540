package com.valnonix.manager;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099682;
        public static int white = 2131100609;

        private color() {}
    }

    public static final class drawable {
        public static int baseline_fingerprint_24 = 2131230842;
        public static int fusion_bg = 2131230858;
        public static int fusion_dashboard_card = 2131230859;
        public static int fusion_dashboard_card_blue = 2131230860;
        public static int fusion_dashboard_card_purple = 2131230861;
        public static int fusion_dashboard_nav = 2131230862;
        public static int fusion_ic_bell = 2131230863;
        public static int fusion_ic_calendar = 2131230864;
        public static int fusion_ic_chevron = 2131230865;
        public static int fusion_ic_copy = 2131230866;
        public static int fusion_ic_home = 2131230867;
        public static int fusion_ic_lock = 2131230868;
        public static int fusion_ic_menu = 2131230869;
        public static int fusion_ic_more = 2131230870;
        public static int fusion_ic_note = 2131230871;
        public static int fusion_ic_offline = 2131230872;
        public static int fusion_ic_plus = 2131230873;
        public static int fusion_ic_search = 2131230874;
        public static int fusion_ic_star = 2131230875;
        public static int fusion_ic_user = 2131230876;
        public static int fusion_outline_button = 2131230877;
        public static int fusion_pin_action = 2131230878;
        public static int fusion_pin_cancel = 2131230879;
        public static int fusion_pin_digit = 2131230880;
        public static int fusion_pin_panel = 2131230881;
        public static int fusion_primary_button = 2131230882;
        public static int fusion_round_logo = 2131230883;
        public static int fusion_secondary_button = 2131230884;
        public static int fusion_welcome_background = 2131230885;
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground = 2131230899;
        public static int neon_fusion_logo = 2131231028;

        private drawable() {}
    }

    public static final class id {
        public static int btnAddAppointment = 2131296361;
        public static int btnAddOffline = 2131296362;
        public static int btnAddPassword = 2131296363;
        public static int btnAppointmentManager = 2131296364;
        public static int btnEnterPin = 2131296365;
        public static int btnFingerprint = 2131296366;
        public static int btnMenu = 2131296367;
        public static int btnNavAppointments = 2131296368;
        public static int btnNavHome = 2131296369;
        public static int btnNavMore = 2131296370;
        public static int btnNavPasswords = 2131296371;
        public static int btnPasswordManager = 2131296372;
        public static int btnSearch = 2131296373;
        public static int btnViewAllTab = 2131296374;
        public static int btnWelcomeSettings = 2131296375;
        public static int btnWelcomeTheme = 2131296376;
        public static int dashboardListScroll = 2131296416;
        public static int dashboardTabItems = 2131296417;
        public static int fusionAnimatedBackground = 2131296487;
        public static int imgFusionLogo = 2131296512;
        public static int login = 2131296534;
        public static int main = 2131296536;
        public static int mainSearchInput = 2131296537;
        public static int pin0 = 2131296659;
        public static int pin1 = 2131296660;
        public static int pin2 = 2131296661;
        public static int pin3 = 2131296662;
        public static int pin4 = 2131296663;
        public static int pin5 = 2131296664;
        public static int pin6 = 2131296665;
        public static int pin7 = 2131296666;
        public static int pin8 = 2131296667;
        public static int pin9 = 2131296668;
        public static int pinBackspace = 2131296669;
        public static int pinCancel = 2131296670;
        public static int pinClear = 2131296671;
        public static int pinDots = 2131296672;
        public static int pinMessage = 2131296673;
        public static int pinTitle = 2131296674;
        public static int tabAccounts = 2131296755;
        public static int tabAppointments = 2131296756;
        public static int tabIndicator = 2131296757;
        public static int tabOfflineVault = 2131296759;
        public static int tabSummary = 2131296760;
        public static int txtFusionTitle = 2131296812;
        public static int txtFusionVersion = 2131296813;
        public static int txtSecurityStatus = 2131296814;
        public static int txtWelcome = 2131296815;

        private id() {}
    }

    public static final class layout {
        public static int activity_alarm_screen = 2131492892;
        public static int activity_login = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_settings = 2131492895;
        public static int dialog_fusion_pin = 2131492912;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    public static final class raw {
        public static int alarm = 2131755008;
        public static int alarmclockbeep = 2131755009;
        public static int alarmdigitalclockbeep = 2131755010;
        public static int alarmtone = 2131755011;
        public static int battleshipalarm = 2131755012;
        public static int bell = 2131755013;
        public static int chime = 2131755014;
        public static int cityalertsirenloop = 2131755015;
        public static int classicalarm = 2131755016;
        public static int classicshortalarm = 2131755017;
        public static int classicwinneralarm = 2131755018;
        public static int criticalalarm = 2131755019;
        public static int datascaner = 2131755020;
        public static int digital = 2131755021;
        public static int digitalalarmbuzzer = 2131755022;
        public static int emergencyalertalarm = 2131755023;
        public static int facilityalarm = 2131755024;
        public static int facilityalarmsound = 2131755025;
        public static int gamenotificationwavealarm = 2131755026;
        public static int gentle = 2131755027;
        public static int morningclockalarm = 2131755028;
        public static int retrogameemergencyalarm = 2131755029;
        public static int roostercrowinginthemorning = 2131755030;
        public static int securityfacilitybreachalarm = 2131755031;
        public static int shortroostercrowing = 2131755032;
        public static int slotmachinepayoutalarm = 2131755033;
        public static int slotmachinewinalarm = 2131755034;
        public static int soundalertinhall = 2131755035;
        public static int streetpublicalarm = 2131755036;
        public static int vintagewarningalarm = 2131755037;
        public static int warningalarmbuzzer = 2131755038;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Fusion = 2131886168;
        public static int Theme_Fusion = 2131886766;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {}
    }
}
