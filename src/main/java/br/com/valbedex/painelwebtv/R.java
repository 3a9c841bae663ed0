package br.com.valbedex.painelwebtv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040000;

        public static int tv_banner = 0x7f04000d;

        private drawable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;

        public static int data_extraction_rules = 0x7f0c0001;

        public static int network_security_config = 0x7f0c0002;

        private xml() {
        }
    }

    public static final class raw {
        public static int zerossl_rsa_dv_ssl_ca_2 = 0x7f080000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int auto_start_label = 0x7f090001;
        public static int config_shortcut_name = 0x7f090002;
        public static int connect_same_network = 0x7f090003;
        public static int home_horizontal_name = 0x7f090004;
        public static int home_vertical_name = 0x7f090005;
        public static int local_configuration_unavailable = 0x7f090006;
        public static int save_and_open = 0x7f090007;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PainelWebTV = 0x7f0a0005;

        private style() {
        }
    }
}
