package com.solrovia.garrabex;

/**
 * Holds int resource ids, one per public static field, all built on the base 0x7f0d0000, which is
 * 2131558400 in decimal. Each field name is res_ followed by the eight hexadecimal digits of its
 * own value, so a value is the base plus the last four hex digits of the name. Java forbids two
 * fields with one name, so this rule also keeps every value in the class distinct. The fields are
 * not final, so they are not compile-time constants. javac does not inline them into callers, and
 * they cannot serve as switch case labels or annotation arguments. Any code can assign a new value
 * at run time, and every later reader then sees it. The class is abstract and has only static
 * members, so it is used through its fields and never instantiated.
 */
public abstract class ResourceIdsSetOne {
    /**
     * Worked check of the naming rule: 0x4f is 79, and 2131558400 plus 79 gives 2131558479, the
     * value assigned here. When adding or editing a field, keep name and value in step this way,
     * because the compiler does not catch a mismatch.
     */
    public static int res_7f0d004f = 2131558479;
    /**
     * 0x0091 is 145, so 2131558400 plus 145 gives 2131558545. The top byte is 0x7f, so every value
     * stays below 2147483648 and is positive as a Java int. A top byte of 0x80 or above would make
     * the value negative.
     */
    public static int res_7f0d0091 = 2131558545;
    public static int res_7f0d00df = 2131558623;
    public static int res_7f0d0114 = 2131558676;
    public static int res_7f0d019c = 2131558812;
    public static int res_7f0d01d8 = 2131558872;
    public static int res_7f0d0222 = 2131558946;
    /**
     * Declaration order follows neither name nor value; here 0x0050 comes after 0x0222. No
     * initializer reads another field, so reordering lines changes no value.
     */
    public static int res_7f0d0050 = 2131558480;
    public static int res_7f0d0092 = 2131558546;
    public static int res_7f0d00e0 = 2131558624;
    public static int res_7f0d0115 = 2131558677;
    public static int res_7f0d019d = 2131558813;
    public static int res_7f0d01d9 = 2131558873;
    public static int res_7f0d0223 = 2131558947;
    public static int res_7f0d0051 = 2131558481;
    public static int res_7f0d00a1 = 2131558561;
    public static int res_7f0d00e1 = 2131558625;
    public static int res_7f0d011a = 2131558682;
    public static int res_7f0d019f = 2131558815;
    public static int res_7f0d01da = 2131558874;
    public static int res_7f0d0224 = 2131558948;
    public static int res_7f0d0052 = 2131558482;
    public static int res_7f0d00a2 = 2131558562;
    public static int res_7f0d00e2 = 2131558626;
    public static int res_7f0d011c = 2131558684;
    public static int res_7f0d01a0 = 2131558816;
    public static int res_7f0d01db = 2131558875;
    public static int res_7f0d0225 = 2131558949;
    public static int res_7f0d0053 = 2131558483;
    public static int res_7f0d00a7 = 2131558567;
    public static int res_7f0d00e3 = 2131558627;
    public static int res_7f0d011d = 2131558685;
    public static int res_7f0d01a1 = 2131558817;
    public static int res_7f0d01dc = 2131558876;
    public static int res_7f0d0226 = 2131558950;
    public static int res_7f0d0054 = 2131558484;
    public static int res_7f0d00a8 = 2131558568;
    public static int res_7f0d00e4 = 2131558628;
    public static int res_7f0d011e = 2131558686;
    public static int res_7f0d01a2 = 2131558818;
    public static int res_7f0d01dd = 2131558877;
    /**
     * Entry numbers have gaps: 0x0227 has no field. Code must not reach a neighbouring resource by
     * adding or subtracting one from an id here.
     */
    public static int res_7f0d0228 = 2131558952;
    public static int res_7f0d0055 = 2131558485;
    public static int res_7f0d00a9 = 2131558569;
    public static int res_7f0d00e5 = 2131558629;
    public static int res_7f0d0120 = 2131558688;
    public static int res_7f0d01a3 = 2131558819;
    public static int res_7f0d01de = 2131558878;
    /**
     * 0x0229 is 553, giving 2131558953, the largest value in the class. Every value lies between
     * 2131558428 and this one.
     */
    public static int res_7f0d0229 = 2131558953;
    public static int res_7f0d0056 = 2131558486;
    public static int res_7f0d00aa = 2131558570;
    public static int res_7f0d00e6 = 2131558630;
    public static int res_7f0d0121 = 2131558689;
    public static int res_7f0d01a4 = 2131558820;
    public static int res_7f0d01df = 2131558879;
    public static int res_7f0d022a = 2131558954;
    public static int res_7f0d0057 = 2131558487;
    public static int res_7f0d00ab = 2131558571;
    public static int res_7f0d00e7 = 2131558631;
    public static int res_7f0d0124 = 2131558692;
    public static int res_7f0d01a5 = 2131558821;
    public static int res_7f0d01e0 = 2131558880;
    public static int res_7f0d022b = 2131558955;
    public static int res_7f0d0058 = 2131558488;
    public static int res_7f0d00ac = 2131558572;
    public static int res_7f0d00e8 = 2131558632;
    public static int res_7f0d0126 = 2131558694;
    public static int res_7f0d01a7 = 2131558823;
    public static int res_7f0d01e1 = 2131558881;
    public static int res_7f0d022c = 2131558956;
    public static int res_7f0d0059 = 2131558489;
    public static int res_7f0d00ad = 2131558573;
    public static int res_7f0d00e9 = 2131558633;
    public static int res_7f0d0129 = 2131558697;
    public static int res_7f0d01a8 = 2131558824;
    public static int res_7f0d01e2 = 2131558882;
    /**
     * Fields are grouped into runs only for layout; nothing in the class depends on the grouping
     * or on run length.
     */
    public static int res_7f0d005a = 2131558490;
    public static int res_7f0d00ae = 2131558574;
    public static int res_7f0d00ea = 2131558634;
    public static int res_7f0d0134 = 2131558708;
    public static int res_7f0d01a9 = 2131558825;
    public static int res_7f0d01e3 = 2131558883;
    public static int res_7f0d005b = 2131558491;
    public static int res_7f0d00af = 2131558575;
    public static int res_7f0d00eb = 2131558635;
    public static int res_7f0d0135 = 2131558709;
    public static int res_7f0d01aa = 2131558826;
    public static int res_7f0d01e4 = 2131558884;
    public static int res_7f0d005c = 2131558492;
    public static int res_7f0d00b1 = 2131558577;
    public static int res_7f0d00ec = 2131558636;
    public static int res_7f0d0136 = 2131558710;
    public static int res_7f0d01ab = 2131558827;
    public static int res_7f0d01e5 = 2131558885;
    public static int res_7f0d005d = 2131558493;
    public static int res_7f0d00b2 = 2131558578;
    public static int res_7f0d00ed = 2131558637;
    public static int res_7f0d0138 = 2131558712;
    public static int res_7f0d01ac = 2131558828;
    public static int res_7f0d01e6 = 2131558886;
    public static int res_7f0d005e = 2131558494;
    public static int res_7f0d00b4 = 2131558580;
    public static int res_7f0d00ee = 2131558638;
    public static int res_7f0d0139 = 2131558713;
    public static int res_7f0d01ad = 2131558829;
    public static int res_7f0d01e7 = 2131558887;
    public static int res_7f0d005f = 2131558495;
    public static int res_7f0d00b5 = 2131558581;
    public static int res_7f0d00ef = 2131558639;
    public static int res_7f0d013a = 2131558714;
    public static int res_7f0d01ae = 2131558830;
    public static int res_7f0d01e8 = 2131558888;
    public static int res_7f0d0060 = 2131558496;
    public static int res_7f0d00b6 = 2131558582;
    public static int res_7f0d00f0 = 2131558640;
    public static int res_7f0d013d = 2131558717;
    public static int res_7f0d01af = 2131558831;
    public static int res_7f0d01ea = 2131558890;
    public static int res_7f0d0061 = 2131558497;
    public static int res_7f0d00b7 = 2131558583;
    public static int res_7f0d00f1 = 2131558641;
    public static int res_7f0d0142 = 2131558722;
    public static int res_7f0d01b0 = 2131558832;
    public static int res_7f0d01ec = 2131558892;
    public static int res_7f0d0062 = 2131558498;
    public static int res_7f0d00b8 = 2131558584;
    public static int res_7f0d00f2 = 2131558642;
    public static int res_7f0d0144 = 2131558724;
    public static int res_7f0d01b1 = 2131558833;
    public static int res_7f0d01ed = 2131558893;
    public static int res_7f0d0063 = 2131558499;
    public static int res_7f0d00b9 = 2131558585;
    public static int res_7f0d00f3 = 2131558643;
    public static int res_7f0d0145 = 2131558725;
    public static int res_7f0d01b2 = 2131558834;
    public static int res_7f0d01ef = 2131558895;
    public static int res_7f0d0064 = 2131558500;
    public static int res_7f0d00ba = 2131558586;
    public static int res_7f0d00f4 = 2131558644;
    public static int res_7f0d0146 = 2131558726;
    public static int res_7f0d01b3 = 2131558835;
    public static int res_7f0d01f0 = 2131558896;
    public static int res_7f0d0065 = 2131558501;
    public static int res_7f0d00bb = 2131558587;
    public static int res_7f0d00f5 = 2131558645;
    public static int res_7f0d0147 = 2131558727;
    public static int res_7f0d01b4 = 2131558836;
    public static int res_7f0d01f2 = 2131558898;
    public static int res_7f0d0066 = 2131558502;
    public static int res_7f0d00bc = 2131558588;
    public static int res_7f0d00f6 = 2131558646;
    public static int res_7f0d0148 = 2131558728;
    public static int res_7f0d01b5 = 2131558837;
    public static int res_7f0d01f3 = 2131558899;
    public static int res_7f0d0067 = 2131558503;
    public static int res_7f0d00be = 2131558590;
    public static int res_7f0d00f7 = 2131558647;
    public static int res_7f0d0149 = 2131558729;
    public static int res_7f0d01b6 = 2131558838;
    public static int res_7f0d01f4 = 2131558900;
    public static int res_7f0d0068 = 2131558504;
    public static int res_7f0d00bf = 2131558591;
    public static int res_7f0d00f8 = 2131558648;
    public static int res_7f0d0150 = 2131558736;
    public static int res_7f0d01b8 = 2131558840;
    public static int res_7f0d01f5 = 2131558901;
    /**
     * Smallest value in the class: 0x001c is 28, so 2131558400 plus 28 gives 2131558428. Entries
     * below 0x001c have no field here.
     */
    public static int res_7f0d001c = 2131558428;
    public static int res_7f0d006b = 2131558507;
    public static int res_7f0d00c0 = 2131558592;
    public static int res_7f0d00f9 = 2131558649;
    public static int res_7f0d0151 = 2131558737;
    public static int res_7f0d01b9 = 2131558841;
    public static int res_7f0d01f6 = 2131558902;
    public static int res_7f0d001d = 2131558429;
    public static int res_7f0d006c = 2131558508;
    public static int res_7f0d00c1 = 2131558593;
    public static int res_7f0d00fa = 2131558650;
    public static int res_7f0d0152 = 2131558738;
    public static int res_7f0d01ba = 2131558842;
    public static int res_7f0d01f8 = 2131558904;
    public static int res_7f0d001e = 2131558430;
    public static int res_7f0d006d = 2131558509;
    public static int res_7f0d00c2 = 2131558594;
    public static int res_7f0d00fb = 2131558651;
    public static int res_7f0d0153 = 2131558739;
    public static int res_7f0d01bb = 2131558843;
    public static int res_7f0d01f9 = 2131558905;
    public static int res_7f0d0023 = 2131558435;
    public static int res_7f0d006e = 2131558510;
    public static int res_7f0d00c4 = 2131558596;
    public static int res_7f0d00fc = 2131558652;
    public static int res_7f0d0154 = 2131558740;
    public static int res_7f0d01be = 2131558846;
    public static int res_7f0d01fa = 2131558906;
    public static int res_7f0d0024 = 2131558436;
    public static int res_7f0d0070 = 2131558512;
    public static int res_7f0d00c6 = 2131558598;
    public static int res_7f0d00fd = 2131558653;
    public static int res_7f0d0155 = 2131558741;
    public static int res_7f0d01bf = 2131558847;
    public static int res_7f0d01fb = 2131558907;
    public static int res_7f0d0025 = 2131558437;
    public static int res_7f0d0071 = 2131558513;
    public static int res_7f0d00c7 = 2131558599;
    public static int res_7f0d00fe = 2131558654;
    public static int res_7f0d0156 = 2131558742;
    public static int res_7f0d01c3 = 2131558851;
    public static int res_7f0d01fc = 2131558908;
    public static int res_7f0d0026 = 2131558438;
    public static int res_7f0d0073 = 2131558515;
    public static int res_7f0d00c8 = 2131558600;
    public static int res_7f0d00ff = 2131558655;
    public static int res_7f0d0157 = 2131558743;
    public static int res_7f0d01c4 = 2131558852;
    public static int res_7f0d01fd = 2131558909;
    public static int res_7f0d0027 = 2131558439;
    public static int res_7f0d0074 = 2131558516;
    public static int res_7f0d00c9 = 2131558601;
    public static int res_7f0d0100 = 2131558656;
    public static int res_7f0d0158 = 2131558744;
    public static int res_7f0d01c5 = 2131558853;
    public static int res_7f0d01fe = 2131558910;
    public static int res_7f0d0028 = 2131558440;
    public static int res_7f0d0076 = 2131558518;
    public static int res_7f0d00cc = 2131558604;
    public static int res_7f0d0101 = 2131558657;
    public static int res_7f0d0159 = 2131558745;
    public static int res_7f0d01c6 = 2131558854;
    public static int res_7f0d01ff = 2131558911;
    public static int res_7f0d0029 = 2131558441;
    public static int res_7f0d0079 = 2131558521;
    public static int res_7f0d00cd = 2131558605;
    public static int res_7f0d0102 = 2131558658;
    public static int res_7f0d015a = 2131558746;
    public static int res_7f0d01c7 = 2131558855;
    public static int res_7f0d0200 = 2131558912;
    public static int res_7f0d002a = 2131558442;
    public static int res_7f0d007c = 2131558524;
    public static int res_7f0d00ce = 2131558606;
    public static int res_7f0d0103 = 2131558659;
    public static int res_7f0d015b = 2131558747;
    public static int res_7f0d01c8 = 2131558856;
    public static int res_7f0d0201 = 2131558913;
    public static int res_7f0d002b = 2131558443;
    public static int res_7f0d007d = 2131558525;
    public static int res_7f0d00cf = 2131558607;
    public static int res_7f0d0104 = 2131558660;
    public static int res_7f0d015c = 2131558748;
    public static int res_7f0d01c9 = 2131558857;
    public static int res_7f0d0202 = 2131558914;
    public static int res_7f0d002c = 2131558444;
    public static int res_7f0d007e = 2131558526;
    public static int res_7f0d00d0 = 2131558608;
    public static int res_7f0d0105 = 2131558661;
    public static int res_7f0d015d = 2131558749;
    public static int res_7f0d01ca = 2131558858;
    public static int res_7f0d0203 = 2131558915;
    public static int res_7f0d0032 = 2131558450;
    public static int res_7f0d007f = 2131558527;
    public static int res_7f0d00d1 = 2131558609;
    public static int res_7f0d0106 = 2131558662;
    public static int res_7f0d015e = 2131558750;
    public static int res_7f0d01cb = 2131558859;
    public static int res_7f0d0204 = 2131558916;
    public static int res_7f0d0033 = 2131558451;
    public static int res_7f0d0080 = 2131558528;
    public static int res_7f0d00d2 = 2131558610;
    public static int res_7f0d0107 = 2131558663;
    public static int res_7f0d015f = 2131558751;
    public static int res_7f0d01cc = 2131558860;
    public static int res_7f0d0205 = 2131558917;
    public static int res_7f0d0034 = 2131558452;
    public static int res_7f0d0084 = 2131558532;
    public static int res_7f0d00d3 = 2131558611;
    public static int res_7f0d0108 = 2131558664;
    public static int res_7f0d0160 = 2131558752;
    public static int res_7f0d01cd = 2131558861;
    public static int res_7f0d0206 = 2131558918;
    public static int res_7f0d0035 = 2131558453;
    public static int res_7f0d0085 = 2131558533;
    public static int res_7f0d00d4 = 2131558612;
    public static int res_7f0d0109 = 2131558665;
    public static int res_7f0d0161 = 2131558753;
    public static int res_7f0d01ce = 2131558862;
    public static int res_7f0d0207 = 2131558919;
    public static int res_7f0d0046 = 2131558470;
    public static int res_7f0d0086 = 2131558534;
    public static int res_7f0d00d5 = 2131558613;
    public static int res_7f0d010a = 2131558666;
    public static int res_7f0d0163 = 2131558755;
    public static int res_7f0d01cf = 2131558863;
    public static int res_7f0d0208 = 2131558920;
    public static int res_7f0d0047 = 2131558471;
    public static int res_7f0d0088 = 2131558536;
    public static int res_7f0d00d6 = 2131558614;
    public static int res_7f0d010b = 2131558667;
    public static int res_7f0d0164 = 2131558756;
    public static int res_7f0d01d0 = 2131558864;
    public static int res_7f0d0209 = 2131558921;
    public static int res_7f0d0048 = 2131558472;
    public static int res_7f0d0089 = 2131558537;
    public static int res_7f0d00d7 = 2131558615;
    public static int res_7f0d010d = 2131558669;
    public static int res_7f0d0165 = 2131558757;
    public static int res_7f0d01d1 = 2131558865;
    public static int res_7f0d020a = 2131558922;
    public static int res_7f0d0049 = 2131558473;
    public static int res_7f0d008a = 2131558538;
    public static int res_7f0d00d8 = 2131558616;
    public static int res_7f0d010e = 2131558670;
    public static int res_7f0d0167 = 2131558759;
    public static int res_7f0d01d2 = 2131558866;
    public static int res_7f0d020c = 2131558924;
    public static int res_7f0d004a = 2131558474;
    public static int res_7f0d008b = 2131558539;
    public static int res_7f0d00da = 2131558618;
    public static int res_7f0d010f = 2131558671;
    public static int res_7f0d0169 = 2131558761;
    public static int res_7f0d01d3 = 2131558867;
    public static int res_7f0d020d = 2131558925;
    public static int res_7f0d004b = 2131558475;
    public static int res_7f0d008c = 2131558540;
    public static int res_7f0d00db = 2131558619;
    public static int res_7f0d0110 = 2131558672;
    /**
     * 0x0187 is 391, so the value is 2131558791. No field in the class covers the entries from
     * 0x016a to 0x0186.
     */
    public static int res_7f0d0187 = 2131558791;
    public static int res_7f0d01d4 = 2131558868;
    public static int res_7f0d020e = 2131558926;
    public static int res_7f0d004c = 2131558476;
    public static int res_7f0d008d = 2131558541;
    public static int res_7f0d00dc = 2131558620;
    public static int res_7f0d0111 = 2131558673;
    public static int res_7f0d0199 = 2131558809;
    public static int res_7f0d01d5 = 2131558869;
    public static int res_7f0d0210 = 2131558928;
    public static int res_7f0d004d = 2131558477;
    public static int res_7f0d008e = 2131558542;
    public static int res_7f0d00dd = 2131558621;
    public static int res_7f0d0112 = 2131558674;
    public static int res_7f0d019a = 2131558810;
    public static int res_7f0d01d6 = 2131558870;
    public static int res_7f0d0211 = 2131558929;
    public static int res_7f0d004e = 2131558478;
    public static int res_7f0d0090 = 2131558544;
    public static int res_7f0d00de = 2131558622;
    public static int res_7f0d0113 = 2131558675;
    public static int res_7f0d019b = 2131558811;
    public static int res_7f0d01d7 = 2131558871;
    /**
     * 0x0213 is 531, giving 2131558931. Being last in the source has no effect on this value or on
     * when it is set. All fields are assigned together when the class is first initialized.
     */
    public static int res_7f0d0213 = 2131558931;
}
