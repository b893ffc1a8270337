package com.solrovia.garrabex;

/**
 * Same scheme as ResourceIdsSetOne, with the base 0x7f0e0000, 2131623936 in decimal. Each name is
 * res_ plus the hexadecimal form of its value, which keeps the values distinct. The fields are
 * mutable and not compile-time constants, so callers read them at run time.
 */
public abstract class ResourceIdsSetTwo {
    /**
     * 0x23 is 35, so 2131623936 plus 35 gives 2131623971.
     */
    public static int res_7f0e0023 = 2131623971;
    public static int res_7f0e0065 = 2131624037;
    public static int res_7f0e0024 = 2131623972;
    public static int res_7f0e0066 = 2131624038;
    public static int res_7f0e0025 = 2131623973;
    public static int res_7f0e0067 = 2131624039;
    public static int res_7f0e0026 = 2131623974;
    public static int res_7f0e0068 = 2131624040;
    public static int res_7f0e0029 = 2131623977;
    public static int res_7f0e0069 = 2131624041;
    public static int res_7f0e002b = 2131623979;
    public static int res_7f0e006b = 2131624043;
    public static int res_7f0e002d = 2131623981;
    public static int res_7f0e006c = 2131624044;
    public static int res_7f0e002e = 2131623982;
    public static int res_7f0e006e = 2131624046;
    public static int res_7f0e0031 = 2131623985;
    public static int res_7f0e006f = 2131624047;
    public static int res_7f0e0032 = 2131623986;
    public static int res_7f0e0070 = 2131624048;
    public static int res_7f0e0033 = 2131623987;
    public static int res_7f0e0071 = 2131624049;
    public static int res_7f0e0037 = 2131623991;
    public static int res_7f0e0072 = 2131624050;
    public static int res_7f0e0038 = 2131623992;
    public static int res_7f0e0075 = 2131624053;
    public static int res_7f0e0039 = 2131623993;
    public static int res_7f0e0076 = 2131624054;
    public static int res_7f0e003b = 2131623995;
    public static int res_7f0e0077 = 2131624055;
    public static int res_7f0e003c = 2131623996;
    public static int res_7f0e0078 = 2131624056;
    public static int res_7f0e003d = 2131623997;
    public static int res_7f0e0079 = 2131624057;
    public static int res_7f0e003e = 2131623998;
    /**
     * 0x007c is 124, giving 2131624060, the largest value here. Values run from 2131623936 up to
     * this one.
     */
    public static int res_7f0e007c = 2131624060;
    public static int res_7f0e003f = 2131623999;
    public static int res_7f0e0040 = 2131624000;
    public static int res_7f0e0042 = 2131624002;
    public static int res_7f0e0043 = 2131624003;
    public static int res_7f0e0044 = 2131624004;
    public static int res_7f0e0046 = 2131624006;
    public static int res_7f0e0047 = 2131624007;
    public static int res_7f0e0048 = 2131624008;
    /**
     * Entry 0x0000 maps to exactly the base, 2131623936. Entries such as 0x0004 and 0x0007 have no
     * field, so ids here are not contiguous.
     */
    public static int res_7f0e0000 = 2131623936;
    public static int res_7f0e0049 = 2131624009;
    public static int res_7f0e0001 = 2131623937;
    public static int res_7f0e004a = 2131624010;
    public static int res_7f0e0002 = 2131623938;
    public static int res_7f0e004b = 2131624011;
    public static int res_7f0e0003 = 2131623939;
    public static int res_7f0e004c = 2131624012;
    public static int res_7f0e0005 = 2131623941;
    public static int res_7f0e004d = 2131624013;
    public static int res_7f0e0006 = 2131623942;
    public static int res_7f0e004e = 2131624014;
    public static int res_7f0e0008 = 2131623944;
    public static int res_7f0e004f = 2131624015;
    public static int res_7f0e0009 = 2131623945;
    public static int res_7f0e0051 = 2131624017;
    public static int res_7f0e000a = 2131623946;
    public static int res_7f0e0052 = 2131624018;
    public static int res_7f0e000c = 2131623948;
    public static int res_7f0e0053 = 2131624019;
    public static int res_7f0e000d = 2131623949;
    public static int res_7f0e0054 = 2131624020;
    public static int res_7f0e000e = 2131623950;
    public static int res_7f0e0055 = 2131624021;
    public static int res_7f0e000f = 2131623951;
    public static int res_7f0e0056 = 2131624022;
    public static int res_7f0e0012 = 2131623954;
    public static int res_7f0e0057 = 2131624023;
    public static int res_7f0e0016 = 2131623958;
    public static int res_7f0e0058 = 2131624024;
    public static int res_7f0e0017 = 2131623959;
    public static int res_7f0e0059 = 2131624025;
    public static int res_7f0e0019 = 2131623961;
    public static int res_7f0e005a = 2131624026;
    public static int res_7f0e001a = 2131623962;
    public static int res_7f0e005b = 2131624027;
    public static int res_7f0e001b = 2131623963;
    public static int res_7f0e005c = 2131624028;
    public static int res_7f0e001c = 2131623964;
    public static int res_7f0e005d = 2131624029;
    public static int res_7f0e001d = 2131623965;
    public static int res_7f0e005e = 2131624030;
    public static int res_7f0e001e = 2131623966;
    public static int res_7f0e0060 = 2131624032;
    public static int res_7f0e001f = 2131623967;
    public static int res_7f0e0061 = 2131624033;
    public static int res_7f0e0020 = 2131623968;
    public static int res_7f0e0062 = 2131624034;
    public static int res_7f0e0021 = 2131623969;
    public static int res_7f0e0063 = 2131624035;
    public static int res_7f0e0022 = 2131623970;
    public static int res_7f0e0064 = 2131624036;
}
