package com.solrovia.garrabex;

/**
 * Base 0x7f130000, 2131951616 in decimal. As in the other sets, each name is res_ followed by the
 * hexadecimal value, so names and values are unique together and each can be checked against the
 * other. The fields are public, static and not final. They are read at run time rather than
 * inlined, and any assignment elsewhere changes what later readers see.
 */
public abstract class ResourceIdsSetSeven {
    /**
     * 0x04c9 is 1225, so 2131951616 plus 1225 gives 2131952841. Fields are interleaved in runs of
     * three rather than sorted. No initializer depends on another, so order has no effect on
     * values.
     */
    public static int res_7f1304c9 = 2131952841;
    public static int res_7f130546 = 2131952966;
    public static int res_7f1305e5 = 2131953125;
    public static int res_7f1304ca = 2131952842;
    public static int res_7f13057e = 2131953022;
    public static int res_7f1305e6 = 2131953126;
    public static int res_7f1304cb = 2131952843;
    public static int res_7f13057f = 2131953023;
    public static int res_7f1305e7 = 2131953127;
    public static int res_7f1304cc = 2131952844;
    public static int res_7f130588 = 2131953032;
    public static int res_7f1305e8 = 2131953128;
    public static int res_7f1304cd = 2131952845;
    public static int res_7f13058a = 2131953034;
    public static int res_7f1305e9 = 2131953129;
    public static int res_7f1304f8 = 2131952888;
    public static int res_7f13058f = 2131953039;
    public static int res_7f1305ea = 2131953130;
    public static int res_7f1304fa = 2131952890;
    public static int res_7f130590 = 2131953040;
    public static int res_7f1305ed = 2131953133;
    public static int res_7f1304fc = 2131952892;
    public static int res_7f130592 = 2131953042;
    public static int res_7f1305ee = 2131953134;
    public static int res_7f1304ff = 2131952895;
    public static int res_7f130593 = 2131953043;
    public static int res_7f1305ef = 2131953135;
    public static int res_7f130501 = 2131952897;
    public static int res_7f130594 = 2131953044;
    public static int res_7f1305f0 = 2131953136;
    public static int res_7f130502 = 2131952898;
    public static int res_7f13059b = 2131953051;
    public static int res_7f1305f1 = 2131953137;
    public static int res_7f130503 = 2131952899;
    public static int res_7f13059c = 2131953052;
    public static int res_7f1305f3 = 2131953139;
    public static int res_7f130507 = 2131952903;
    public static int res_7f13059d = 2131953053;
    public static int res_7f1305f4 = 2131953140;
    public static int res_7f130508 = 2131952904;
    public static int res_7f13059e = 2131953054;
    public static int res_7f1305f5 = 2131953141;
    public static int res_7f13050a = 2131952906;
    public static int res_7f13059f = 2131953055;
    public static int res_7f1305f6 = 2131953142;
    public static int res_7f13050b = 2131952907;
    public static int res_7f1305a2 = 2131953058;
    public static int res_7f130629 = 2131953193;
    public static int res_7f13050d = 2131952909;
    public static int res_7f1305a3 = 2131953059;
    public static int res_7f13065a = 2131953242;
    public static int res_7f13050e = 2131952910;
    public static int res_7f1305a4 = 2131953060;
    public static int res_7f13065b = 2131953243;
    public static int res_7f13050f = 2131952911;
    public static int res_7f1305a5 = 2131953061;
    public static int res_7f13067c = 2131953276;
    public static int res_7f130510 = 2131952912;
    public static int res_7f1305a6 = 2131953062;
    /**
     * 0x067d is 1661, giving 2131953277, the largest value in the class. The runs that follow have
     * only two members.
     */
    public static int res_7f13067d = 2131953277;
    public static int res_7f130511 = 2131952913;
    public static int res_7f1305a7 = 2131953063;
    public static int res_7f130512 = 2131952914;
    public static int res_7f1305a8 = 2131953064;
    public static int res_7f130513 = 2131952915;
    public static int res_7f1305aa = 2131953066;
    public static int res_7f130514 = 2131952916;
    public static int res_7f1305ab = 2131953067;
    public static int res_7f130517 = 2131952919;
    public static int res_7f1305ac = 2131953068;
    public static int res_7f130518 = 2131952920;
    public static int res_7f1305ad = 2131953069;
    /**
     * Entry 0x0000 maps to exactly 2131951616, the smallest value here. From this run on, the
     * first member drops back to low entries such as 0x000c and 0x014c. Values are spread widely
     * and are not contiguous.
     */
    public static int res_7f130000 = 2131951616;
    public static int res_7f13051a = 2131952922;
    public static int res_7f1305ae = 2131953070;
    public static int res_7f13000c = 2131951628;
    public static int res_7f13051b = 2131952923;
    public static int res_7f1305b0 = 2131953072;
    public static int res_7f13014c = 2131951948;
    public static int res_7f13051d = 2131952925;
    public static int res_7f1305b2 = 2131953074;
    public static int res_7f13014d = 2131951949;
    public static int res_7f13051e = 2131952926;
    public static int res_7f1305b4 = 2131953076;
    /**
     * 0x01fd is 509, so 2131951616 plus 509 gives 2131952125.
     */
    public static int res_7f1301fd = 2131952125;
    public static int res_7f13051f = 2131952927;
    public static int res_7f1305b6 = 2131953078;
    public static int res_7f13021f = 2131952159;
    public static int res_7f130520 = 2131952928;
    public static int res_7f1305b7 = 2131953079;
    public static int res_7f130233 = 2131952179;
    public static int res_7f130527 = 2131952935;
    public static int res_7f1305b8 = 2131953080;
    public static int res_7f130289 = 2131952265;
    public static int res_7f130528 = 2131952936;
    public static int res_7f1305bb = 2131953083;
    public static int res_7f13028b = 2131952267;
    public static int res_7f130529 = 2131952937;
    public static int res_7f1305bd = 2131953085;
    public static int res_7f1302c1 = 2131952321;
    public static int res_7f130531 = 2131952945;
    public static int res_7f1305be = 2131953086;
    public static int res_7f1302d4 = 2131952340;
    public static int res_7f130532 = 2131952946;
    public static int res_7f1305bf = 2131953087;
    public static int res_7f13032e = 2131952430;
    public static int res_7f130533 = 2131952947;
    public static int res_7f1305c0 = 2131953088;
    public static int res_7f13032f = 2131952431;
    public static int res_7f130534 = 2131952948;
    public static int res_7f1305c1 = 2131953089;
    public static int res_7f13034d = 2131952461;
    public static int res_7f130535 = 2131952949;
    public static int res_7f1305c3 = 2131953091;
    public static int res_7f13034e = 2131952462;
    public static int res_7f130536 = 2131952950;
    public static int res_7f1305c4 = 2131953092;
    public static int res_7f130360 = 2131952480;
    public static int res_7f130537 = 2131952951;
    public static int res_7f1305c5 = 2131953093;
    public static int res_7f130366 = 2131952486;
    public static int res_7f130538 = 2131952952;
    public static int res_7f1305d3 = 2131953107;
    public static int res_7f1303b3 = 2131952563;
    public static int res_7f13053b = 2131952955;
    public static int res_7f1305d5 = 2131953109;
    public static int res_7f1303cb = 2131952587;
    public static int res_7f13053c = 2131952956;
    public static int res_7f1305d6 = 2131953110;
    public static int res_7f1303e6 = 2131952614;
    public static int res_7f13053e = 2131952958;
    public static int res_7f1305da = 2131953114;
    public static int res_7f13041e = 2131952670;
    public static int res_7f13053f = 2131952959;
    public static int res_7f1305de = 2131953118;
    public static int res_7f130422 = 2131952674;
    public static int res_7f130540 = 2131952960;
    public static int res_7f1305e0 = 2131953120;
    public static int res_7f13044d = 2131952717;
    public static int res_7f130541 = 2131952961;
    public static int res_7f1305e1 = 2131953121;
    public static int res_7f1304c4 = 2131952836;
    public static int res_7f130542 = 2131952962;
    public static int res_7f1305e2 = 2131953122;
    public static int res_7f1304c7 = 2131952839;
    public static int res_7f130544 = 2131952964;
    public static int res_7f1305e3 = 2131953123;
    public static int res_7f1304c8 = 2131952840;
    public static int res_7f130545 = 2131952965;
    public static int res_7f1305e4 = 2131953124;
}
