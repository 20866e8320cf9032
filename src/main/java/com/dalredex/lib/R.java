package com.dalredex.lib;

public final class R
{
    public static final class array
    {

        public static final int rateTagDescriptions = 0x7f070002;
        public static final int rateTagIds = 0x7f070003;
        public static final int rateTagImageResIds = 0x7f070004;


        public array()
        {
        }
    }

    public static final class drawable
    {

        public static final int i_unknown = 0x7f020032;
        public static final int icon_12 = 0x7f020038;
        public static final int icon_18 = 0x7f020039;
        public static final int icon_1dh = 0x7f02003a;
        public static final int icon_1st = 0x7f02003b;
        public static final int icon_1tt = 0x7f02003c;
        public static final int icon_27 = 0x7f02003d;
        public static final int icon_36 = 0x7f02003e;
        public static final int icon_5 = 0x7f02003f;
        public static final int icon_5gs = 0x7f020040;
        public static final int icon_5pm = 0x7f020041;
        public static final int icon_9 = 0x7f020042;
        public static final int icon_aa = 0x7f020043;
        public static final int icon_all = 0x7f020044;
        public static final int icon_bb = 0x7f020045;
        public static final int icon_bi = 0x7f020046;
        public static final int icon_brg = 0x7f020047;
        public static final int icon_ca = 0x7f020048;
        public static final int icon_cad = 0x7f020049;
        public static final int icon_cc = 0x7f02004a;
        public static final int icon_cd = 0x7f02004b;
        public static final int icon_cdg = 0x7f02004c;
        public static final int icon_cgc = 0x7f02004d;
        public static final int icon_ci = 0x7f02004e;
        public static final int icon_cp = 0x7f02004f;
        public static final int icon_cr = 0x7f020050;
        public static final int icon_crd = 0x7f020051;
        public static final int icon_dc = 0x7f020052;
        public static final int icon_dlc = 0x7f020053;
        public static final int icon_do = 0x7f020054;
        public static final int icon_eb = 0x7f020055;
        public static final int icon_fb = 0x7f020056;
        public static final int icon_fc = 0x7f020057;
        public static final int icon_fd = 0x7f020058;
        public static final int icon_fg = 0x7f020059;
        public static final int icon_fgb = 0x7f02005a;
        public static final int icon_fmr = 0x7f02005b;
        public static final int icon_fp = 0x7f02005c;
        public static final int icon_fr = 0x7f02005d;
        public static final int icon_frd = 0x7f02005e;
        public static final int icon_ft = 0x7f02005f;
        public static final int icon_fw = 0x7f020060;
        public static final int icon_gc = 0x7f020061;
        public static final int icon_gi = 0x7f020062;
        public static final int icon_gps = 0x7f020063;
        public static final int icon_hg = 0x7f020064;
        public static final int icon_hwr = 0x7f020065;
        public static final int icon_jr = 0x7f020066;
        public static final int icon_ls = 0x7f020067;
        public static final int icon_md = 0x7f020068;
        public static final int icon_mer = 0x7f020069;
        public static final int icon_mi = 0x7f02006a;
        public static final int icon_mlt = 0x7f02006b;
        public static final int icon_mo = 0x7f02006c;
        public static final int icon_ms = 0x7f02006d;
        public static final int icon_mt = 0x7f02006e;
        public static final int icon_ng = 0x7f02006f;
        public static final int icon_os = 0x7f020070;
        public static final int icon_pb = 0x7f020071;
        public static final int icon_pc = 0x7f020072;
        public static final int icon_pcd = 0x7f020073;
        public static final int icon_pco = 0x7f020074;
        public static final int icon_pf = 0x7f020075;
        public static final int icon_pfd = 0x7f020076;
        public static final int icon_pl = 0x7f020077;
        public static final int icon_ppo = 0x7f020078;
        public static final int icon_ps = 0x7f020079;
        public static final int icon_rc = 0x7f02007a;
        public static final int icon_re = 0x7f02007b;
        public static final int icon_ri = 0x7f02007c;
        public static final int icon_ro = 0x7f02007d;
        public static final int icon_rpl = 0x7f02007e;
        public static final int icon_rr = 0x7f02007f;
        public static final int icon_sm = 0x7f020080;
        public static final int icon_srd = 0x7f020081;
        public static final int icon_sro = 0x7f020082;
        public static final int icon_srt = 0x7f020083;
        public static final int icon_ss = 0x7f020084;
        public static final int icon_str = 0x7f020085;
        public static final int icon_sts = 0x7f020086;
        public static final int icon_ti = 0x7f020087;
        public static final int icon_tsp = 0x7f020088;
        public static final int icon_tt = 0x7f020089;
        public static final int icon_tti = 0x7f02008a;
        public static final int icon_tw = 0x7f02008b;
        public static final int icon_usr = 0x7f02008c;
        public static final int icon_vat = 0x7f02008d;
        public static final int icon_vi = 0x7f02008e;
        public static final int icon_wl = 0x7f02008f;
        public static final int icon_wr = 0x7f020090;


        public drawable()
        {
        }
    }

    public static final class layout
    {

        public static final int main = 0x7f030011;


        public layout()
        {
        }
    }

    public static final class string
    {

        public static final int app_name = 0x7f06000b;
        public static final int defaultErrorMessage;
        public static final int defaultErrorTitle;

        static 
        {
            defaultErrorMessage = 0x7f06006d;
            defaultErrorTitle = 0x7f06006e;
        }

        public string()
        {
        }
    }


    public R()
    {
    }
}
