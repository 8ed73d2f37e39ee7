package com.quarator.emr.android.common;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int default_img = 2130837835;
        public static final int empty_image_big = 2130837899;
        public static final int empty_image_small = 2130837900;
        public static final int ee_1 = 2130837862;
        public static final int ee_2 = 2130837873;
        public static final int ee_3 = 2130837884;
        public static final int ee_4 = 2130837891;
        public static final int ee_5 = 2130837892;
        public static final int ee_6 = 2130837893;
        public static final int ee_7 = 2130837894;
        public static final int ee_8 = 2130837895;
        public static final int ee_9 = 2130837896;
        public static final int ee_10 = 2130837863;
        public static final int ee_11 = 2130837864;
        public static final int ee_12 = 2130837865;
        public static final int ee_13 = 2130837866;
        public static final int ee_14 = 2130837867;
        public static final int ee_15 = 2130837868;
        public static final int ee_16 = 2130837869;
        public static final int ee_17 = 2130837870;
        public static final int ee_18 = 2130837871;
        public static final int ee_19 = 2130837872;
        public static final int ee_20 = 2130837874;
        public static final int ee_21 = 2130837875;
        public static final int ee_22 = 2130837876;
        public static final int ee_23 = 2130837877;
        public static final int ee_24 = 2130837878;
        public static final int ee_25 = 2130837879;
        public static final int ee_26 = 2130837880;
        public static final int ee_27 = 2130837881;
        public static final int ee_28 = 2130837882;
        public static final int ee_29 = 2130837883;
        public static final int ee_30 = 2130837885;
        public static final int ee_31 = 2130837886;
        public static final int ee_32 = 2130837887;
        public static final int ee_33 = 2130837888;
        public static final int ee_34 = 2130837889;
        public static final int ee_35 = 2130837890;
    }

    public static final class id {
        public static final int startDatePicker = 2131362381;
        public static final int TimePicker = 2131362383;
        public static final int apply = 2131362382;
        public static final int head_contentLayout = 2131362560;
        public static final int head_progressBar = 2131362561;
        public static final int head_tipsTextView = 2131362562;
    }

    public static final class layout {
        public static final int custom_date_dialog = 2130903136;
        public static final int custom_time_dialog = 2130903137;
        public static final int pull_chat_list_head = 2130903203;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int register_sucess = 2131165186;
        public static final int register_fail = 2131165185;
        public static final int changepwd_sucess = 2131165188;
        public static final int changepwd_fail = 2131165187;
        public static final int login_fail = 2131165189;
        public static final int get_pin_success = 2131165191;
        public static final int get_pin_fail = 2131165190;
        public static final int get_user_profile_success = 2131165193;
        public static final int get_user_profile_fail = 2131165192;
        public static final int update_user_profile_success = 2131165195;
        public static final int update_user_profile_fail = 2131165194;
        public static final int network_fail = 2131165196;
        public static final int get_patient_success = 2131165198;
        public static final int get_patient_fail = 2131165197;
        public static final int update_patient_success = 2131165200;
        public static final int update_patient_fail = 2131165199;
        public static final int create_patient_success = 2131165202;
        public static final int create_patient_fail = 2131165201;
        public static final int delete_patient_success = 2131165204;
        public static final int delete_patient_fail = 2131165203;
        public static final int save_success = 2131165208;
        public static final int save_fail = 2131165207;
        public static final int delete_success = 2131165205;
        public static final int delete_fail = 2131165206;
        public static final int get_success = 2131165210;
        public static final int get_fail = 2131165209;
        public static final int create_document_fail = 2131165211;
        public static final int update_document_fail = 2131165212;
        public static final int operate_success = 2131165213;
        public static final int operate_fail = 2131165214;
        public static final int rest_error_code_401 = 2131165215;
        public static final int rest_error_code_1001 = 2131165216;
        public static final int rest_error_code_1002 = 2131165217;
        public static final int rest_error_code_1003 = 2131165218;
        public static final int rest_error_code_1004 = 2131165219;
        public static final int rest_error_code_1005 = 2131165220;
        public static final int rest_error_code_1006 = 2131165221;
        public static final int rest_error_code_1007 = 2131165222;
        public static final int rest_error_code_1008 = 2131165223;
        public static final int rest_error_code_1009 = 2131165224;
        public static final int rest_error_code_2001 = 2131165225;
        public static final int rest_error_code_2002 = 2131165226;
        public static final int rest_error_code_2003 = 2131165227;
        public static final int rest_error_code_2004 = 2131165228;
        public static final int rest_error_code_2005 = 2131165229;
        public static final int rest_error_code_2006 = 2131165230;
        public static final int rest_error_code_2007 = 2131165231;
        public static final int rest_error_code_2101 = 2131165232;
        public static final int rest_error_code_2102 = 2131165233;
        public static final int rest_error_code_2103 = 2131165234;
        public static final int rest_error_code_2105 = 2131165235;
        public static final int rest_error_code_2106 = 2131165236;
        public static final int rest_error_code_2107 = 2131165237;
        public static final int rest_error_code_2109 = 2131165238;
        public static final int rest_error_code_2110 = 2131165239;
        public static final int rest_error_code_2111 = 2131165240;
        public static final int rest_error_code_2112 = 2131165241;
        public static final int rest_error_code_2202 = 2131165242;
        public static final int rest_error_code_2203 = 2131165243;
        public static final int rest_error_code_2205 = 2131165244;
        public static final int rest_error_code_2206 = 2131165245;
        public static final int rest_error_code_2207 = 2131165246;
        public static final int rest_error_code_2208 = 2131165247;
        public static final int rest_error_code_6010 = 2131165248;
        public static final int rest_error_code_6011 = 2131165249;
        public static final int rest_error_code_6012 = 2131165250;
        public static final int rest_error_code_6013 = 2131165251;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
    }
}
