package app.garritix.privateai;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_settings = 0x7f0b002d;
        private layout() {}
    }

    public static final class id {
        public static int chatScroll = 0x7f08007a;
        public static int chatContainer = 0x7f080079;
        public static int statusDot = 0x7f0801c5;
        public static int statusText = 0x7f0801c6;
        public static int modeBadge = 0x7f080122;
        public static int btnSettings = 0x7f080067;
        public static int btnVoiceOrb = 0x7f08006b;
        public static int orbHalo = 0x7f080165;
        public static int liveCaption = 0x7f080104;
        public static int editSecret = 0x7f0800ba;
        public static int editPrompt = 0x7f0800b9;
        public static int editModel = 0x7f0800b7;
        public static int editPersona = 0x7f0800b8;
        public static int radioModeGroup = 0x7f08017e;
        public static int radioClaude = 0x7f08017b;
        public static int radioGemini = 0x7f08017d;
        public static int radioOpenAi = 0x7f080180;
        public static int radioOpenRouter = 0x7f080181;
        public static int radioOllama = 0x7f08017f;
        public static int radioCustom = 0x7f08017c;
        public static int btnTestServer = 0x7f08006a;
        public static int textTestOutput = 0x7f0801e2;
        public static int btnSendText = 0x7f080066;
        public static int btnClearChat = 0x7f080065;
        public static int switchAutoLoop = 0x7f0801cc;
        public static int btnStopAudio = 0x7f080069;
        public static int switchSpeakOut = 0x7f0801cd;
        public static int btnSpeakerGuide = 0x7f080068;
        public static int seekVoiceRate = 0x7f0801a0;
        public static int labelRate = 0x7f0800f9;
        public static int editServerUrl = 0x7f0800bb;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050066;
        public static int bg_deep = 0x7f050023;
        public static int text_primary = 0x7f05030c;
        public static int text_secondary = 0x7f05030d;
        public static int bg_card = 0x7f050022;
        public static int white = 0x7f050311;
        public static int cyan_glow = 0x7f050034;
        public static int violet_glow = 0x7f050310;
        public static int emerald_ok = 0x7f05005f;
        public static int amber_warn = 0x7f05001b;
        public static int rose_err = 0x7f050301;
        public static int bg_surface = 0x7f050024;
        public static int border_subtle = 0x7f050025;
        private color() {}
    }

    public static final class drawable {
        public static int bg_pill = 0x7f07007c;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int bg_card = 0x7f070079;
        public static int bg_orb_halo = 0x7f07007b;
        public static int bg_orb = 0x7f07007a;
        public static int ic_mic = 0x7f070098;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_PrivateAI = 0x7f100274;
        private style() {}
    }
}
