package com.solrovia.garrabex;

/**
 * Holds 559 public static int fields whose names repeat their starting values. The class is
 * abstract and declares no members besides these fields, so it is only read for its fields and
 * never instantiated. A subclass would inherit them, though.
 */
public abstract class ResourceIds {
  /**
   * None of these fields is final, so none is a compile-time constant. Callers read the current
   * value at run time instead of having a copy inlined into their class files. A changed
   * initializer here therefore takes effect without recompiling callers. The same rule means these
   * fields cannot be used as switch case labels or in other constant expressions.
   */
  public static int resourceId2131230904 = 2131230904;
  public static int resourceId2131231139 = 2131231139;
  public static int resourceId2131231240 = 2131231240;
  public static int resourceId2131231294 = 2131231294;
  public static int resourceId2131231398 = 2131231398;
  public static int resourceId2131231542 = 2131231542;
  public static int resourceId2131231651 = 2131231651;
  public static int resourceId2131231896 = 2131231896;
  public static int resourceId2131232030 = 2131232030;
  public static int resourceId2131232220 = 2131232220;
  public static int resourceId2131232302 = 2131232302;

  /**
   * The set has gaps, so one value cannot be derived from another by arithmetic. For example,
   * 2131230904 + 1 = 2131230905, but no field holds 2131230905, and the next value in this column
   * is 2131230907.
   */
  public static int resourceId2131230907 = 2131230907;
  public static int resourceId2131231140 = 2131231140;
  public static int resourceId2131231241 = 2131231241;
  public static int resourceId2131231295 = 2131231295;
  public static int resourceId2131231410 = 2131231410;
  public static int resourceId2131231543 = 2131231543;
  public static int resourceId2131231654 = 2131231654;
  public static int resourceId2131231897 = 2131231897;
  public static int resourceId2131232031 = 2131232031;
  public static int resourceId2131232221 = 2131232221;
  public static int resourceId2131232304 = 2131232304;

  public static int resourceId2131230908 = 2131230908;
  public static int resourceId2131231141 = 2131231141;
  public static int resourceId2131231242 = 2131231242;
  public static int resourceId2131231296 = 2131231296;
  public static int resourceId2131231420 = 2131231420;
  public static int resourceId2131231544 = 2131231544;
  public static int resourceId2131231655 = 2131231655;
  public static int resourceId2131231898 = 2131231898;
  public static int resourceId2131232043 = 2131232043;
  public static int resourceId2131232222 = 2131232222;
  public static int resourceId2131232314 = 2131232314;

  public static int resourceId2131230909 = 2131230909;
  public static int resourceId2131231142 = 2131231142;
  public static int resourceId2131231243 = 2131231243;
  public static int resourceId2131231297 = 2131231297;
  public static int resourceId2131231421 = 2131231421;
  public static int resourceId2131231550 = 2131231550;
  public static int resourceId2131231667 = 2131231667;
  public static int resourceId2131231901 = 2131231901;
  public static int resourceId2131232044 = 2131232044;
  public static int resourceId2131232223 = 2131232223;
  public static int resourceId2131232320 = 2131232320;

  public static int resourceId2131230913 = 2131230913;
  public static int resourceId2131231143 = 2131231143;
  public static int resourceId2131231244 = 2131231244;
  public static int resourceId2131231298 = 2131231298;
  public static int resourceId2131231422 = 2131231422;
  public static int resourceId2131231551 = 2131231551;
  public static int resourceId2131231668 = 2131231668;
  public static int resourceId2131231903 = 2131231903;
  public static int resourceId2131232050 = 2131232050;
  public static int resourceId2131232224 = 2131232224;
  public static int resourceId2131232321 = 2131232321;

  public static int resourceId2131230914 = 2131230914;
  public static int resourceId2131231144 = 2131231144;
  public static int resourceId2131231245 = 2131231245;
  public static int resourceId2131231299 = 2131231299;
  public static int resourceId2131231424 = 2131231424;
  public static int resourceId2131231563 = 2131231563;
  public static int resourceId2131231670 = 2131231670;
  public static int resourceId2131231904 = 2131231904;
  public static int resourceId2131232052 = 2131232052;
  public static int resourceId2131232225 = 2131232225;
  public static int resourceId2131232322 = 2131232322;

  public static int resourceId2131230919 = 2131230919;
  public static int resourceId2131231145 = 2131231145;
  public static int resourceId2131231246 = 2131231246;
  public static int resourceId2131231300 = 2131231300;
  public static int resourceId2131231425 = 2131231425;
  public static int resourceId2131231564 = 2131231564;
  public static int resourceId2131231671 = 2131231671;
  public static int resourceId2131231906 = 2131231906;
  public static int resourceId2131232053 = 2131232053;
  public static int resourceId2131232226 = 2131232226;
  public static int resourceId2131232324 = 2131232324;

  public static int resourceId2131230920 = 2131230920;
  public static int resourceId2131231146 = 2131231146;
  public static int resourceId2131231248 = 2131231248;
  public static int resourceId2131231301 = 2131231301;
  public static int resourceId2131231441 = 2131231441;
  public static int resourceId2131231573 = 2131231573;
  public static int resourceId2131231672 = 2131231672;
  public static int resourceId2131231907 = 2131231907;
  public static int resourceId2131232054 = 2131232054;
  public static int resourceId2131232227 = 2131232227;
  public static int resourceId2131232325 = 2131232325;

  public static int resourceId2131230921 = 2131230921;
  public static int resourceId2131231147 = 2131231147;
  public static int resourceId2131231249 = 2131231249;
  public static int resourceId2131231302 = 2131231302;
  public static int resourceId2131231442 = 2131231442;
  public static int resourceId2131231576 = 2131231576;
  public static int resourceId2131231673 = 2131231673;
  public static int resourceId2131231909 = 2131231909;
  public static int resourceId2131232056 = 2131232056;
  public static int resourceId2131232228 = 2131232228;
  public static int resourceId2131232326 = 2131232326;

  public static int resourceId2131230922 = 2131230922;
  public static int resourceId2131231148 = 2131231148;
  public static int resourceId2131231251 = 2131231251;
  public static int resourceId2131231304 = 2131231304;
  public static int resourceId2131231443 = 2131231443;
  public static int resourceId2131231587 = 2131231587;
  public static int resourceId2131231674 = 2131231674;
  public static int resourceId2131231910 = 2131231910;
  public static int resourceId2131232057 = 2131232057;
  public static int resourceId2131232229 = 2131232229;
  public static int resourceId2131232328 = 2131232328;

  public static int resourceId2131230923 = 2131230923;
  public static int resourceId2131231149 = 2131231149;
  public static int resourceId2131231252 = 2131231252;
  public static int resourceId2131231305 = 2131231305;
  public static int resourceId2131231445 = 2131231445;
  public static int resourceId2131231588 = 2131231588;
  public static int resourceId2131231675 = 2131231675;
  public static int resourceId2131231916 = 2131231916;
  public static int resourceId2131232058 = 2131232058;
  public static int resourceId2131232230 = 2131232230;
  public static int resourceId2131232329 = 2131232329;

  public static int resourceId2131230924 = 2131230924;
  public static int resourceId2131231150 = 2131231150;
  public static int resourceId2131231253 = 2131231253;
  public static int resourceId2131231306 = 2131231306;
  public static int resourceId2131231447 = 2131231447;
  public static int resourceId2131231595 = 2131231595;
  public static int resourceId2131231677 = 2131231677;
  public static int resourceId2131231917 = 2131231917;
  public static int resourceId2131232059 = 2131232059;
  public static int resourceId2131232231 = 2131232231;
  public static int resourceId2131232330 = 2131232330;

  public static int resourceId2131230925 = 2131230925;
  public static int resourceId2131231151 = 2131231151;
  public static int resourceId2131231254 = 2131231254;
  public static int resourceId2131231307 = 2131231307;
  public static int resourceId2131231450 = 2131231450;
  public static int resourceId2131231596 = 2131231596;
  public static int resourceId2131231678 = 2131231678;
  public static int resourceId2131231918 = 2131231918;
  public static int resourceId2131232060 = 2131232060;
  public static int resourceId2131232232 = 2131232232;
  /**
   * This line holds the highest value in the class, 2131232331. The difference from the lowest
   * value, 2131230805, is 1526.
   */
  public static int resourceId2131232331 = 2131232331;

  /**
   * From here through the group ending at resourceId2131232255, each group has 10 fields instead
   * of 11. Group size is not used anywhere in this class.
   */
  public static int resourceId2131230926 = 2131230926;
  public static int resourceId2131231153 = 2131231153;
  public static int resourceId2131231255 = 2131231255;
  public static int resourceId2131231308 = 2131231308;
  public static int resourceId2131231453 = 2131231453;
  public static int resourceId2131231597 = 2131231597;
  public static int resourceId2131231681 = 2131231681;
  public static int resourceId2131231919 = 2131231919;
  public static int resourceId2131232061 = 2131232061;
  public static int resourceId2131232233 = 2131232233;

  public static int resourceId2131230927 = 2131230927;
  public static int resourceId2131231161 = 2131231161;
  public static int resourceId2131231256 = 2131231256;
  public static int resourceId2131231309 = 2131231309;
  public static int resourceId2131231456 = 2131231456;
  public static int resourceId2131231598 = 2131231598;
  public static int resourceId2131231682 = 2131231682;
  public static int resourceId2131231920 = 2131231920;
  public static int resourceId2131232062 = 2131232062;
  public static int resourceId2131232234 = 2131232234;

  public static int resourceId2131230928 = 2131230928;
  public static int resourceId2131231163 = 2131231163;
  public static int resourceId2131231257 = 2131231257;
  public static int resourceId2131231310 = 2131231310;
  public static int resourceId2131231458 = 2131231458;
  public static int resourceId2131231599 = 2131231599;
  public static int resourceId2131231683 = 2131231683;
  public static int resourceId2131231921 = 2131231921;
  public static int resourceId2131232093 = 2131232093;
  public static int resourceId2131232240 = 2131232240;

  public static int resourceId2131230930 = 2131230930;
  public static int resourceId2131231186 = 2131231186;
  public static int resourceId2131231258 = 2131231258;
  public static int resourceId2131231311 = 2131231311;
  public static int resourceId2131231459 = 2131231459;
  public static int resourceId2131231600 = 2131231600;
  public static int resourceId2131231684 = 2131231684;
  public static int resourceId2131231922 = 2131231922;
  public static int resourceId2131232094 = 2131232094;
  public static int resourceId2131232241 = 2131232241;

  public static int resourceId2131230938 = 2131230938;
  public static int resourceId2131231192 = 2131231192;
  public static int resourceId2131231259 = 2131231259;
  public static int resourceId2131231313 = 2131231313;
  public static int resourceId2131231460 = 2131231460;
  public static int resourceId2131231601 = 2131231601;
  public static int resourceId2131231685 = 2131231685;
  public static int resourceId2131231923 = 2131231923;
  public static int resourceId2131232095 = 2131232095;
  public static int resourceId2131232242 = 2131232242;

  public static int resourceId2131230940 = 2131230940;
  public static int resourceId2131231195 = 2131231195;
  public static int resourceId2131231260 = 2131231260;
  public static int resourceId2131231314 = 2131231314;
  public static int resourceId2131231461 = 2131231461;
  public static int resourceId2131231602 = 2131231602;
  public static int resourceId2131231686 = 2131231686;
  public static int resourceId2131231945 = 2131231945;
  public static int resourceId2131232096 = 2131232096;
  public static int resourceId2131232243 = 2131232243;

  public static int resourceId2131230944 = 2131230944;
  public static int resourceId2131231197 = 2131231197;
  public static int resourceId2131231261 = 2131231261;
  public static int resourceId2131231316 = 2131231316;
  public static int resourceId2131231462 = 2131231462;
  public static int resourceId2131231603 = 2131231603;
  public static int resourceId2131231687 = 2131231687;
  public static int resourceId2131231946 = 2131231946;
  public static int resourceId2131232097 = 2131232097;
  public static int resourceId2131232244 = 2131232244;

  public static int resourceId2131230946 = 2131230946;
  public static int resourceId2131231207 = 2131231207;
  public static int resourceId2131231262 = 2131231262;
  public static int resourceId2131231318 = 2131231318;
  public static int resourceId2131231463 = 2131231463;
  public static int resourceId2131231604 = 2131231604;
  public static int resourceId2131231688 = 2131231688;
  public static int resourceId2131231957 = 2131231957;
  public static int resourceId2131232098 = 2131232098;
  public static int resourceId2131232247 = 2131232247;

  public static int resourceId2131230947 = 2131230947;
  public static int resourceId2131231208 = 2131231208;
  public static int resourceId2131231263 = 2131231263;
  public static int resourceId2131231321 = 2131231321;
  public static int resourceId2131231464 = 2131231464;
  public static int resourceId2131231605 = 2131231605;
  public static int resourceId2131231691 = 2131231691;
  public static int resourceId2131231958 = 2131231958;
  public static int resourceId2131232099 = 2131232099;
  public static int resourceId2131232248 = 2131232248;

  public static int resourceId2131230949 = 2131230949;
  public static int resourceId2131231209 = 2131231209;
  public static int resourceId2131231264 = 2131231264;
  public static int resourceId2131231324 = 2131231324;
  public static int resourceId2131231471 = 2131231471;
  public static int resourceId2131231606 = 2131231606;
  public static int resourceId2131231692 = 2131231692;
  public static int resourceId2131231959 = 2131231959;
  public static int resourceId2131232100 = 2131232100;
  public static int resourceId2131232252 = 2131232252;

  public static int resourceId2131230950 = 2131230950;
  public static int resourceId2131231210 = 2131231210;
  public static int resourceId2131231265 = 2131231265;
  public static int resourceId2131231327 = 2131231327;
  public static int resourceId2131231488 = 2131231488;
  public static int resourceId2131231607 = 2131231607;
  public static int resourceId2131231695 = 2131231695;
  public static int resourceId2131231960 = 2131231960;
  public static int resourceId2131232101 = 2131232101;
  public static int resourceId2131232253 = 2131232253;

  public static int resourceId2131230951 = 2131230951;
  public static int resourceId2131231211 = 2131231211;
  public static int resourceId2131231266 = 2131231266;
  public static int resourceId2131231341 = 2131231341;
  public static int resourceId2131231491 = 2131231491;
  public static int resourceId2131231608 = 2131231608;
  public static int resourceId2131231698 = 2131231698;
  public static int resourceId2131231961 = 2131231961;
  public static int resourceId2131232102 = 2131232102;
  public static int resourceId2131232254 = 2131232254;

  public static int resourceId2131230952 = 2131230952;
  public static int resourceId2131231212 = 2131231212;
  public static int resourceId2131231267 = 2131231267;
  public static int resourceId2131231342 = 2131231342;
  public static int resourceId2131231514 = 2131231514;
  public static int resourceId2131231609 = 2131231609;
  public static int resourceId2131231702 = 2131231702;
  public static int resourceId2131231964 = 2131231964;
  public static int resourceId2131232103 = 2131232103;
  public static int resourceId2131232255 = 2131232255;

  /**
   * This group starts with the lowest value in the class, 2131230805. That value is below the
   * first field of the class, resourceId2131230904, so the first declared field is not the
   * smallest.
   */
  public static int resourceId2131230805 = 2131230805;
  public static int resourceId2131230956 = 2131230956;
  public static int resourceId2131231213 = 2131231213;
  public static int resourceId2131231268 = 2131231268;
  public static int resourceId2131231343 = 2131231343;
  public static int resourceId2131231515 = 2131231515;
  public static int resourceId2131231610 = 2131231610;
  public static int resourceId2131231705 = 2131231705;
  public static int resourceId2131231965 = 2131231965;
  public static int resourceId2131232104 = 2131232104;
  public static int resourceId2131232257 = 2131232257;

  public static int resourceId2131230807 = 2131230807;
  public static int resourceId2131230959 = 2131230959;
  public static int resourceId2131231214 = 2131231214;
  public static int resourceId2131231269 = 2131231269;
  public static int resourceId2131231352 = 2131231352;
  public static int resourceId2131231516 = 2131231516;
  public static int resourceId2131231611 = 2131231611;
  public static int resourceId2131231713 = 2131231713;
  public static int resourceId2131231966 = 2131231966;
  public static int resourceId2131232135 = 2131232135;
  public static int resourceId2131232258 = 2131232258;

  public static int resourceId2131230808 = 2131230808;
  public static int resourceId2131230960 = 2131230960;
  public static int resourceId2131231215 = 2131231215;
  public static int resourceId2131231270 = 2131231270;
  public static int resourceId2131231354 = 2131231354;
  public static int resourceId2131231517 = 2131231517;
  public static int resourceId2131231615 = 2131231615;
  public static int resourceId2131231726 = 2131231726;
  public static int resourceId2131231967 = 2131231967;
  public static int resourceId2131232136 = 2131232136;
  public static int resourceId2131232260 = 2131232260;

  public static int resourceId2131230810 = 2131230810;
  public static int resourceId2131230971 = 2131230971;
  public static int resourceId2131231216 = 2131231216;
  public static int resourceId2131231271 = 2131231271;
  public static int resourceId2131231355 = 2131231355;
  public static int resourceId2131231518 = 2131231518;
  public static int resourceId2131231616 = 2131231616;
  public static int resourceId2131231727 = 2131231727;
  public static int resourceId2131231968 = 2131231968;
  public static int resourceId2131232137 = 2131232137;
  public static int resourceId2131232262 = 2131232262;

  public static int resourceId2131230812 = 2131230812;
  public static int resourceId2131230972 = 2131230972;
  public static int resourceId2131231217 = 2131231217;
  public static int resourceId2131231272 = 2131231272;
  public static int resourceId2131231356 = 2131231356;
  public static int resourceId2131231519 = 2131231519;
  public static int resourceId2131231617 = 2131231617;
  public static int resourceId2131231730 = 2131231730;
  public static int resourceId2131231973 = 2131231973;
  public static int resourceId2131232138 = 2131232138;
  public static int resourceId2131232265 = 2131232265;

  public static int resourceId2131230813 = 2131230813;
  public static int resourceId2131230973 = 2131230973;
  public static int resourceId2131231218 = 2131231218;
  public static int resourceId2131231273 = 2131231273;
  public static int resourceId2131231357 = 2131231357;
  public static int resourceId2131231520 = 2131231520;
  public static int resourceId2131231618 = 2131231618;
  public static int resourceId2131231731 = 2131231731;
  public static int resourceId2131231974 = 2131231974;
  public static int resourceId2131232139 = 2131232139;
  public static int resourceId2131232269 = 2131232269;

  public static int resourceId2131230817 = 2131230817;
  public static int resourceId2131230974 = 2131230974;
  public static int resourceId2131231219 = 2131231219;
  public static int resourceId2131231274 = 2131231274;
  public static int resourceId2131231358 = 2131231358;
  public static int resourceId2131231521 = 2131231521;
  public static int resourceId2131231619 = 2131231619;
  public static int resourceId2131231732 = 2131231732;
  public static int resourceId2131231993 = 2131231993;
  public static int resourceId2131232140 = 2131232140;
  public static int resourceId2131232272 = 2131232272;

  public static int resourceId2131230825 = 2131230825;
  public static int resourceId2131231004 = 2131231004;
  public static int resourceId2131231220 = 2131231220;
  public static int resourceId2131231275 = 2131231275;
  public static int resourceId2131231359 = 2131231359;
  public static int resourceId2131231522 = 2131231522;
  public static int resourceId2131231620 = 2131231620;
  public static int resourceId2131231733 = 2131231733;
  public static int resourceId2131231995 = 2131231995;
  public static int resourceId2131232141 = 2131232141;
  public static int resourceId2131232273 = 2131232273;

  public static int resourceId2131230827 = 2131230827;
  public static int resourceId2131231068 = 2131231068;
  public static int resourceId2131231221 = 2131231221;
  public static int resourceId2131231276 = 2131231276;
  public static int resourceId2131231370 = 2131231370;
  public static int resourceId2131231523 = 2131231523;
  public static int resourceId2131231621 = 2131231621;
  public static int resourceId2131231734 = 2131231734;
  public static int resourceId2131231996 = 2131231996;
  public static int resourceId2131232142 = 2131232142;
  public static int resourceId2131232281 = 2131232281;

  public static int resourceId2131230829 = 2131230829;
  public static int resourceId2131231072 = 2131231072;
  public static int resourceId2131231222 = 2131231222;
  public static int resourceId2131231277 = 2131231277;
  public static int resourceId2131231374 = 2131231374;
  public static int resourceId2131231524 = 2131231524;
  public static int resourceId2131231623 = 2131231623;
  public static int resourceId2131231735 = 2131231735;
  public static int resourceId2131231997 = 2131231997;
  public static int resourceId2131232173 = 2131232173;
  public static int resourceId2131232285 = 2131232285;

  public static int resourceId2131230835 = 2131230835;
  public static int resourceId2131231091 = 2131231091;
  public static int resourceId2131231223 = 2131231223;
  public static int resourceId2131231278 = 2131231278;
  public static int resourceId2131231375 = 2131231375;
  public static int resourceId2131231525 = 2131231525;
  public static int resourceId2131231624 = 2131231624;
  public static int resourceId2131231736 = 2131231736;
  public static int resourceId2131231998 = 2131231998;
  public static int resourceId2131232174 = 2131232174;
  public static int resourceId2131232286 = 2131232286;

  public static int resourceId2131230836 = 2131230836;
  public static int resourceId2131231094 = 2131231094;
  public static int resourceId2131231224 = 2131231224;
  public static int resourceId2131231279 = 2131231279;
  public static int resourceId2131231380 = 2131231380;
  public static int resourceId2131231526 = 2131231526;
  public static int resourceId2131231625 = 2131231625;
  public static int resourceId2131231746 = 2131231746;
  public static int resourceId2131231999 = 2131231999;
  public static int resourceId2131232175 = 2131232175;
  public static int resourceId2131232287 = 2131232287;

  public static int resourceId2131230839 = 2131230839;
  public static int resourceId2131231122 = 2131231122;
  public static int resourceId2131231225 = 2131231225;
  public static int resourceId2131231280 = 2131231280;
  public static int resourceId2131231381 = 2131231381;
  public static int resourceId2131231527 = 2131231527;
  public static int resourceId2131231626 = 2131231626;
  public static int resourceId2131231747 = 2131231747;
  public static int resourceId2131232004 = 2131232004;
  public static int resourceId2131232176 = 2131232176;
  public static int resourceId2131232288 = 2131232288;

  public static int resourceId2131230840 = 2131230840;
  public static int resourceId2131231124 = 2131231124;
  public static int resourceId2131231226 = 2131231226;
  public static int resourceId2131231281 = 2131231281;
  public static int resourceId2131231382 = 2131231382;
  public static int resourceId2131231528 = 2131231528;
  public static int resourceId2131231627 = 2131231627;
  public static int resourceId2131231769 = 2131231769;
  public static int resourceId2131232008 = 2131232008;
  public static int resourceId2131232177 = 2131232177;
  public static int resourceId2131232289 = 2131232289;

  public static int resourceId2131230842 = 2131230842;
  public static int resourceId2131231126 = 2131231126;
  public static int resourceId2131231227 = 2131231227;
  public static int resourceId2131231282 = 2131231282;
  public static int resourceId2131231383 = 2131231383;
  public static int resourceId2131231529 = 2131231529;
  public static int resourceId2131231628 = 2131231628;
  public static int resourceId2131231770 = 2131231770;
  public static int resourceId2131232009 = 2131232009;
  public static int resourceId2131232178 = 2131232178;
  public static int resourceId2131232290 = 2131232290;

  public static int resourceId2131230846 = 2131230846;
  public static int resourceId2131231127 = 2131231127;
  public static int resourceId2131231228 = 2131231228;
  public static int resourceId2131231283 = 2131231283;
  public static int resourceId2131231384 = 2131231384;
  public static int resourceId2131231530 = 2131231530;
  public static int resourceId2131231629 = 2131231629;
  public static int resourceId2131231797 = 2131231797;
  public static int resourceId2131232010 = 2131232010;
  public static int resourceId2131232179 = 2131232179;
  public static int resourceId2131232291 = 2131232291;

  public static int resourceId2131230847 = 2131230847;
  public static int resourceId2131231129 = 2131231129;
  public static int resourceId2131231229 = 2131231229;
  public static int resourceId2131231284 = 2131231284;
  public static int resourceId2131231385 = 2131231385;
  public static int resourceId2131231531 = 2131231531;
  public static int resourceId2131231630 = 2131231630;
  public static int resourceId2131231798 = 2131231798;
  public static int resourceId2131232011 = 2131232011;
  public static int resourceId2131232180 = 2131232180;
  public static int resourceId2131232292 = 2131232292;

  public static int resourceId2131230849 = 2131230849;
  public static int resourceId2131231130 = 2131231130;
  public static int resourceId2131231230 = 2131231230;
  public static int resourceId2131231285 = 2131231285;
  public static int resourceId2131231386 = 2131231386;
  public static int resourceId2131231532 = 2131231532;
  public static int resourceId2131231631 = 2131231631;
  public static int resourceId2131231813 = 2131231813;
  public static int resourceId2131232012 = 2131232012;
  public static int resourceId2131232181 = 2131232181;
  public static int resourceId2131232293 = 2131232293;

  public static int resourceId2131230850 = 2131230850;
  public static int resourceId2131231131 = 2131231131;
  public static int resourceId2131231231 = 2131231231;
  public static int resourceId2131231286 = 2131231286;
  public static int resourceId2131231388 = 2131231388;
  public static int resourceId2131231533 = 2131231533;
  public static int resourceId2131231632 = 2131231632;
  public static int resourceId2131231830 = 2131231830;
  public static int resourceId2131232013 = 2131232013;
  public static int resourceId2131232182 = 2131232182;
  public static int resourceId2131232294 = 2131232294;

  public static int resourceId2131230857 = 2131230857;
  public static int resourceId2131231132 = 2131231132;
  public static int resourceId2131231232 = 2131231232;
  public static int resourceId2131231287 = 2131231287;
  public static int resourceId2131231389 = 2131231389;
  public static int resourceId2131231534 = 2131231534;
  public static int resourceId2131231634 = 2131231634;
  public static int resourceId2131231885 = 2131231885;
  public static int resourceId2131232019 = 2131232019;
  public static int resourceId2131232183 = 2131232183;
  public static int resourceId2131232295 = 2131232295;

  public static int resourceId2131230860 = 2131230860;
  public static int resourceId2131231133 = 2131231133;
  public static int resourceId2131231233 = 2131231233;
  public static int resourceId2131231288 = 2131231288;
  public static int resourceId2131231391 = 2131231391;
  public static int resourceId2131231535 = 2131231535;
  public static int resourceId2131231636 = 2131231636;
  public static int resourceId2131231888 = 2131231888;
  public static int resourceId2131232020 = 2131232020;
  public static int resourceId2131232184 = 2131232184;
  public static int resourceId2131232296 = 2131232296;

  public static int resourceId2131230861 = 2131230861;
  public static int resourceId2131231134 = 2131231134;
  public static int resourceId2131231234 = 2131231234;
  public static int resourceId2131231289 = 2131231289;
  public static int resourceId2131231392 = 2131231392;
  public static int resourceId2131231537 = 2131231537;
  public static int resourceId2131231638 = 2131231638;
  public static int resourceId2131231889 = 2131231889;
  public static int resourceId2131232025 = 2131232025;
  public static int resourceId2131232185 = 2131232185;
  public static int resourceId2131232297 = 2131232297;

  public static int resourceId2131230872 = 2131230872;
  public static int resourceId2131231135 = 2131231135;
  public static int resourceId2131231235 = 2131231235;
  public static int resourceId2131231290 = 2131231290;
  public static int resourceId2131231393 = 2131231393;
  public static int resourceId2131231538 = 2131231538;
  public static int resourceId2131231640 = 2131231640;
  public static int resourceId2131231890 = 2131231890;
  public static int resourceId2131232026 = 2131232026;
  public static int resourceId2131232186 = 2131232186;
  public static int resourceId2131232298 = 2131232298;

  public static int resourceId2131230876 = 2131230876;
  public static int resourceId2131231136 = 2131231136;
  public static int resourceId2131231237 = 2131231237;
  public static int resourceId2131231291 = 2131231291;
  public static int resourceId2131231395 = 2131231395;
  public static int resourceId2131231539 = 2131231539;
  public static int resourceId2131231642 = 2131231642;
  public static int resourceId2131231893 = 2131231893;
  public static int resourceId2131232027 = 2131232027;
  public static int resourceId2131232187 = 2131232187;
  public static int resourceId2131232299 = 2131232299;

  public static int resourceId2131230877 = 2131230877;
  public static int resourceId2131231137 = 2131231137;
  public static int resourceId2131231238 = 2131231238;
  public static int resourceId2131231292 = 2131231292;
  public static int resourceId2131231396 = 2131231396;
  public static int resourceId2131231540 = 2131231540;
  public static int resourceId2131231648 = 2131231648;
  public static int resourceId2131231894 = 2131231894;
  public static int resourceId2131232028 = 2131232028;
  public static int resourceId2131232188 = 2131232188;
  public static int resourceId2131232300 = 2131232300;

  public static int resourceId2131230880 = 2131230880;
  public static int resourceId2131231138 = 2131231138;
  public static int resourceId2131231239 = 2131231239;
  public static int resourceId2131231293 = 2131231293;
  public static int resourceId2131231397 = 2131231397;
  public static int resourceId2131231541 = 2131231541;
  public static int resourceId2131231649 = 2131231649;
  public static int resourceId2131231895 = 2131231895;
  public static int resourceId2131232029 = 2131232029;
  public static int resourceId2131232219 = 2131232219;
  public static int resourceId2131232301 = 2131232301;
}
