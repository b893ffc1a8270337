/*
 * Holds two kinds of public static data and no behavior: int fields whose small values are
 * zero-based positions, and int arrays of attribute ids. A position is meaningful only together
 * with the array it indexes, because the same id sits at different positions in different arrays
 * and many fields share one value. Every field gets its value once, during class initialization,
 * in declaration order. All initializers are literals except the last four, which take their
 * values from the material library's generated styleable members. The class is abstract, so it is
 * not instantiated directly, and its members are read statically.
 */
package app.resources;

// Styleable attribute indices and attribute id arrays.
public abstract class ResourceIds {
   /**
    * Each int field below is a zero-based position into one of the id arrays further down, so its
    * value must stay below that array's length. For example, styleableAttrsGroupe has six entries,
    * so only 0 through 5 are usable with it. The fields are static but not final, so they are not
    * compile-time constants. The compiler does not inline them, they cannot serve as switch case
    * labels, and an assignment at run time is seen by every later reader.
    */
   public static int indexA0 = 0;
   public static int indexA1 = 4;
   public static int indexA3 = 1;
   public static int indexA4 = 15;
   public static int indexA5 = 1;
   public static int indexA6 = 8;
   /**
    * The fields ending in 7 reach 61 at indexP7, the largest value in this file. A position of 61
    * needs an array of at least 62 entries, and among the literal arrays here only
    * styleableAttrsGroupB and styleableAttrsGroupH6 are that long.
    */
   public static int indexA7 = 44;
   public static int indexB0 = 2;
   public static int indexB1 = 5;
   /**
    * Many fields hold the same value; indexA0, indexB2, indexG6 and indexH2 are all 0, for
    * instance. A bare number seen in a debugger or a log therefore does not tell which field
    * produced it.
    */
   public static int indexB2 = 0;
   public static int indexB3 = 2;
   public static int indexB4 = 16;
   public static int indexB5 = 2;
   public static int indexB6 = 9;
   public static int indexB7 = 45;
   public static int indexC0 = 3;
   public static int indexC1 = 6;
   public static int indexC2 = 1;
   public static int indexC3 = 3;
   public static int indexC4 = 17;
   public static int indexC5 = 3;
   public static int indexC6 = 10;
   public static int indexC7 = 46;
   /**
    * The fields without a digit form runs that each restart at 0. indexD to indexJ hold 0 to 6,
    * and indexL to indexV hold 0 to 10. indexX to indexZ hold 0 to 2, indexl to indexs hold 0 to
    * 7, and indexv and indexw hold 0 and 1. There is no indexK, so the first run stops at indexJ.
    */
   public static int indexD = 0;
   public static int indexD0 = 4;
   public static int indexD1 = 7;
   public static int indexD2 = 2;
   public static int indexD3 = 4;
   public static int indexD4 = 18;
   public static int indexD5 = 4;
   public static int indexD6 = 12;
   public static int indexD7 = 47;
   public static int indexE = 1;
   public static int indexE0 = 5;
   public static int indexE1 = 8;
   public static int indexE3 = 5;
   public static int indexE4 = 19;
   public static int indexE5 = 5;
   public static int indexE6 = 14;
   public static int indexE7 = 48;
   public static int indexF = 2;
   public static int indexF0 = 6;
   public static int indexF1 = 9;
   public static int indexF3 = 6;
   public static int indexF4 = 20;
   public static int indexF5 = 6;
   public static int indexF7 = 49;
   public static int indexG = 3;
   public static int indexG0 = 7;
   public static int indexG1 = 10;
   public static int indexG3 = 7;
   public static int indexG5 = 7;
   public static int indexG6 = 0;
   public static int indexG7 = 50;
   public static int indexH = 4;
   public static int indexH0 = 8;
   public static int indexH1 = 11;
   public static int indexH2 = 0;
   public static int indexH3 = 8;
   public static int indexH7 = 51;
   public static int indexI = 5;
   public static int indexI0 = 9;
   public static int indexI1 = 12;
   public static int indexI2 = 1;
   public static int indexI3 = 9;
   public static int indexI6 = 0;
   /**
    * Every value is written out rather than counted, so the jump from indexH7 = 51 to 54 changes
    * nothing else. No field in the suffix-7 group holds 52 or 53. The flip side is that adding or
    * removing an id in an array means editing, by hand, each field that points at or after the
    * changed position.
    */
   public static int indexI7 = 54;
   public static int indexJ = 6;
   public static int indexJ0 = 10;
   public static int indexJ1 = 13;
   public static int indexJ2 = 2;
   public static int indexJ6 = 1;
   public static int indexJ7 = 55;
   public static int indexK0 = 11;
   public static int indexK1 = 14;
   public static int indexK3 = 0;
   public static int indexK6 = 2;
   public static int indexK7 = 56;
   public static int indexL = 0;
   public static int indexL0 = 12;
   public static int indexL1 = 15;
   public static int indexL3 = 1;
   public static int indexL6 = 3;
   public static int indexL7 = 57;
   public static int indexM = 1;
   public static int indexM0 = 13;
   public static int indexM1 = 16;
   public static int indexM3 = 2;
   /**
    * indexM4, indexO4 and indexR4 are all 0, and the suffix-4 values then count up again from
    * indexS4 = 1. Earlier, indexA4 to indexF4 held 15 to 20, so a shared suffix gives no unbroken
    * count to rely on.
    */
   public static int indexM4 = 0;
   public static int indexM5 = 0;
   public static int indexM6 = 4;
   public static int indexM7 = 58;
   public static int indexN = 2;
   public static int indexN0 = 14;
   public static int indexN3 = 3;
   public static int indexN6 = 5;
   public static int indexN7 = 59;
   public static int indexO = 3;
   public static int indexO0 = 15;
   public static int indexO1 = 0;
   public static int indexO3 = 4;
   public static int indexO4 = 0;
   public static int indexO5 = 0;
   public static int indexO6 = 6;
   public static int indexO7 = 60;
   public static int indexP = 4;
   public static int indexP0 = 16;
   public static int indexP1 = 1;
   public static int indexP3 = 8;
   public static int indexP5 = 1;
   public static int indexP6 = 7;
   public static int indexP7 = 61;
   public static int indexQ = 5;
   public static int indexQ0 = 17;
   public static int indexQ2 = 0;
   public static int indexQ3 = 9;
   public static int indexQ5 = 2;
   public static int indexQ6 = 8;
   public static int indexR = 6;
   public static int indexR0 = 18;
   public static int indexR4 = 0;
   public static int indexR6 = 9;
   /**
    * The suffix-7 values do not follow declaration order. indexa7 to indexz7 hold 18 to 43, and
    * indexA7 to indexP7 hold 44 to 61. indexR7 to indexT7 restart at 0, as do indexW7 to indexZ7.
    * A field's place in this list is therefore no guide to the position it names.
    */
   public static int indexR7 = 0;
   public static int indexS = 7;
   public static int indexS0 = 19;
   public static int indexS2 = 0;
   public static int indexS3 = 0;
   public static int indexS4 = 1;
   public static int indexS5 = 0;
   public static int indexS6 = 10;
   public static int indexS7 = 1;
   public static int indexT = 8;
   public static int indexT0 = 20;
   public static int indexT2 = 1;
   public static int indexT3 = 1;
   public static int indexT4 = 2;
   public static int indexT5 = 1;
   public static int indexT6 = 11;
   public static int indexT7 = 2;
   public static int indexU = 9;
   public static int indexU0 = 21;
   public static int indexU2 = 2;
   public static int indexU4 = 3;
   public static int indexU5 = 2;
   public static int indexU6 = 12;
   public static int indexV = 10;
   public static int indexV0 = 22;
   public static int indexV2 = 3;
   public static int indexV3 = 0;
   public static int indexV4 = 4;
   public static int indexV5 = 3;
   public static int indexV6 = 13;
   public static int indexW0 = 23;
   public static int indexW1 = 1;
   public static int indexW2 = 4;
   public static int indexW3 = 1;
   public static int indexW4 = 5;
   public static int indexW5 = 4;
   public static int indexW6 = 14;
   public static int indexW7 = 0;
   public static int indexX = 0;
   public static int indexX0 = 24;
   public static int indexX1 = 2;
   public static int indexX2 = 5;
   public static int indexX4 = 6;
   public static int indexX5 = 5;
   public static int indexX6 = 15;
   public static int indexX7 = 1;
   public static int indexY = 1;
   public static int indexY0 = 25;
   public static int indexY1 = 3;
   public static int indexY2 = 6;
   public static int indexY3 = 0;
   public static int indexY4 = 7;
   public static int indexY5 = 6;
   public static int indexY6 = 16;
   public static int indexY7 = 2;
   public static int indexZ = 2;
   public static int indexZ0 = 26;
   public static int indexZ1 = 4;
   public static int indexZ2 = 7;
   public static int indexZ3 = 1;
   public static int indexZ4 = 8;
   public static int indexZ5 = 7;
   public static int indexZ6 = 17;
   public static int indexZ7 = 3;
   public static int indexa0 = 3;
   public static int indexa1 = 27;
   public static int indexa3 = 8;
   public static int indexa5 = 9;
   public static int indexa6 = 8;
   public static int indexa7 = 18;
   public static int indexa8 = 4;
   public static int indexb0 = 4;
   public static int indexb1 = 28;
   public static int indexb2 = 0;
   public static int indexb3 = 9;
   public static int indexb4 = 0;
   public static int indexb6 = 9;
   public static int indexb7 = 19;
   public static int indexb8 = 5;
   public static int indexc0 = 5;
   public static int indexc1 = 29;
   public static int indexc2 = 1;
   public static int indexc3 = 10;
   public static int indexc4 = 1;
   public static int indexc5 = 2;
   public static int indexc6 = 10;
   public static int indexc7 = 20;
   public static int indexc8 = 6;
   public static int indexd0 = 6;
   public static int indexd1 = 30;
   public static int indexd3 = 11;
   public static int indexd5 = 3;
   public static int indexd6 = 11;
   public static int indexd7 = 21;
   public static int indexe0 = 7;
   public static int indexe1 = 31;
   public static int indexe2 = 0;
   public static int indexe3 = 12;
   public static int indexe4 = 0;
   public static int indexe6 = 12;
   public static int indexe7 = 22;
   public static int indexf0 = 8;
   public static int indexf1 = 32;
   public static int indexf2 = 1;
   public static int indexf3 = 13;
   public static int indexf4 = 1;
   public static int indexf5 = 0;
   public static int indexf6 = 13;
   public static int indexf7 = 23;
   public static int indexg0 = 9;
   public static int indexg1 = 33;
   public static int indexg2 = 2;
   public static int indexg3 = 14;
   public static int indexg4 = 2;
   public static int indexg5 = 2;
   public static int indexg6 = 14;
   public static int indexg7 = 24;
   public static int indexh0 = 10;
   public static int indexh1 = 34;
   public static int indexh2 = 3;
   public static int indexh3 = 15;
   public static int indexh5 = 3;
   public static int indexh6 = 15;
   public static int indexh7 = 25;
   public static int indexi0 = 11;
   public static int indexi1 = 35;
   public static int indexi2 = 4;
   public static int indexi3 = 16;
   public static int indexi5 = 4;
   public static int indexi6 = 16;
   public static int indexi7 = 26;
   public static int indexj1 = 36;
   public static int indexj2 = 5;
   public static int indexj3 = 19;
   public static int indexj5 = 5;
   public static int indexj6 = 17;
   public static int indexj7 = 27;
   /**
    * The suffix-0 values restart here: indexk0 to indexv0 hold 0 to 11, while indexA0 to indexj0
    * earlier ran into the twenties. indexy0 = 3 then repeats a value already used in this run.
    */
   public static int indexk0 = 0;
   public static int indexk1 = 38;
   public static int indexk2 = 6;
   public static int indexk3 = 20;
   public static int indexk5 = 6;
   public static int indexk6 = 18;
   public static int indexk7 = 28;
   public static int indexl = 0;
   public static int indexl0 = 1;
   public static int indexl1 = 39;
   public static int indexl2 = 7;
   public static int indexl4 = 0;
   public static int indexl5 = 7;
   public static int indexl6 = 19;
   public static int indexl7 = 29;
   public static int indexm = 1;
   public static int indexm0 = 2;
   public static int indexm1 = 40;
   public static int indexm2 = 8;
   public static int indexm3 = 0;
   public static int indexm4 = 1;
   public static int indexm5 = 8;
   public static int indexm6 = 20;
   public static int indexm7 = 30;
   public static int indexn = 2;
   public static int indexn0 = 3;
   public static int indexn2 = 9;
   public static int indexn3 = 1;
   public static int indexn4 = 2;
   public static int indexn5 = 9;
   public static int indexn6 = 21;
   public static int indexn7 = 31;
   public static int indexo = 3;
   public static int indexo0 = 4;
   public static int indexo1 = 0;
   public static int indexo2 = 10;
   public static int indexo3 = 2;
   public static int indexo4 = 3;
   public static int indexo5 = 10;
   public static int indexo6 = 22;
   public static int indexo7 = 32;
   public static int indexp = 4;
   public static int indexp0 = 5;
   public static int indexp1 = 1;
   public static int indexp2 = 11;
   public static int indexp4 = 4;
   public static int indexp5 = 11;
   public static int indexp6 = 23;
   public static int indexp7 = 33;
   public static int indexq = 5;
   public static int indexq0 = 6;
   public static int indexq1 = 2;
   public static int indexq2 = 12;
   public static int indexq3 = 1;
   public static int indexq4 = 5;
   public static int indexq5 = 12;
   public static int indexq6 = 24;
   public static int indexq7 = 34;
   public static int indexr = 6;
   public static int indexr0 = 7;
   public static int indexr1 = 3;
   public static int indexr2 = 15;
   public static int indexr3 = 2;
   public static int indexr4 = 6;
   public static int indexr5 = 13;
   public static int indexr7 = 35;
   public static int indexs = 7;
   public static int indexs0 = 8;
   public static int indexs1 = 4;
   public static int indexs2 = 16;
   public static int indexs3 = 3;
   public static int indexs4 = 7;
   public static int indexs5 = 14;
   public static int indexs6 = 0;
   public static int indexs7 = 36;
   public static int indext0 = 9;
   public static int indext1 = 5;
   public static int indext3 = 4;
   public static int indext4 = 8;
   public static int indext5 = 15;
   public static int indext6 = 1;
   public static int indext7 = 37;
   public static int indexu0 = 10;
   public static int indexu1 = 6;
   public static int indexu2 = 0;
   public static int indexu3 = 5;
   public static int indexu4 = 9;
   public static int indexu5 = 16;
   public static int indexu6 = 2;
   public static int indexu7 = 38;
   public static int indexv0 = 11;
   public static int indexv = 0;
   public static int indexv3 = 6;
   public static int indexv4 = 10;
   public static int indexv5 = 17;
   public static int indexv6 = 3;
   public static int indexv7 = 39;
   public static int indexw = 1;
   public static int indexw1 = 0;
   public static int indexw2 = 0;
   public static int indexw3 = 7;
   public static int indexw4 = 11;
   public static int indexw5 = 18;
   public static int indexw6 = 4;
   public static int indexw7 = 40;
   public static int indexx1 = 1;
   public static int indexx2 = 1;
   public static int indexx3 = 8;
   public static int indexx4 = 12;
   public static int indexx6 = 5;
   public static int indexx7 = 41;
   public static int indexy0 = 3;
   public static int indexy1 = 2;
   public static int indexy4 = 13;
   public static int indexy6 = 6;
   public static int indexy7 = 42;
   public static int indexz1 = 3;
   public static int indexz3 = 0;
   public static int indexz4 = 14;
   public static int indexz5 = 0;
   public static int indexz6 = 7;
   public static int indexz7 = 43;

   /**
    * Each literal array from here to styleableAttrsGroupg8 lists its ids in ascending order, and
    * edits should keep that order. Inserting an id at its sorted place moves every later entry up
    * by one, so each index field pointing past that place must grow by one. Each new int[] creates
    * its own array object when the class initializes.
    */
   public static int[] styleableAttrsGroupa = new int[]{2130968646,2130968653,2130968654,2130968820,2130968821,2130968822,2130968823,2130968824,2130968825,2130968852,2130968865,2130968866,2130968897,2130969000,2130969006,2130969014,2130969015,2130969030,2130969043,2130969057,2130969190,2130969293,2130969370,2130969380,2130969381,2130969534,2130969537,2130969680,2130969690};
   /**
    * The single id here also opens styleableAttrsGroupT1 and styleableAttrsGroupL2. With one
    * entry, the only usable position is 0.
    */
   public static int[] styleableAttrsGroupb = new int[]{16842931};
   public static int[] styleableAttrsGroupc = new int[]{16843071};
   /**
    * This array has length zero, so no position is in range for it. Reading any element, even at
    * 0, throws ArrayIndexOutOfBoundsException.
    */
   public static int[] styleableAttrsGroupd = new int[]{};
   /**
    * The first two ids match positions 0 and 1 of styleableAttrsGroupa, but after that the arrays
    * differ. 2130969000 sits at position 3 here and at position 13 there, so an index field valid
    * for one of the two cannot be reused for the other.
    */
   public static int[] styleableAttrsGroupe = new int[]{2130968646,2130968653,2130968784,2130969000,2130969537,2130969690};
   public static int[] styleableAttrsGroupf = new int[]{2130968921,2130969044};
   public static int[] styleableAttrsGroupg = new int[]{16842994,2130968700,2130968701,2130969159,2130969160,2130969290,2130969458,2130969483};
   /**
    * Same six ids, in the same order, as styleableAttrsGroupI5, but a separate array object, so
    * writing an element of one is not seen through the other.
    */
   public static int[] styleableAttrsGrouph = new int[]{16843036,16843156,16843157,16843158,16843532,16843533};
   public static int[] styleableAttrsGroupi = new int[]{16842960,16843161};
   public static int[] styleableAttrsGroupj = new int[]{16843161,16843849,16843850,16843851};
   public static int[] styleableAttrsGroupk = new int[]{16842964,16843919,16844096,2130968897,2130968922,2130969150,2130969151,2130969526};
   public static int[] styleableAttrsGroupt = new int[]{2130969518,2130969519,2130969521,2130969522};
   public static int[] styleableAttrsGroupu = new int[]{2130969146,2130969147};
   public static int[] styleableAttrsGroupx = new int[]{16843033,2130969509,2130969678,2130969679};
   public static int[] styleableAttrsGroupy = new int[]{16843074,2130969675,2130969676,2130969677};
   public static int[] styleableAttrsGroupz = new int[]{16842804,16843117,16843118,16843119,16843120,16843666,16843667};
   public static int[] styleableAttrsGroupA = new int[]{16842804,2130968641,2130968642,2130968643,2130968644,2130968645,2130968876,2130968877,2130968878,2130968879,2130968881,2130968882,2130968883,2130968884,2130968900,2130968945,2130968953,2130968962,2130969078,2130969152,2130969583,2130969611};
   /**
    * This is by far the longest array here, well past 62 entries, and each id in it is read back
    * only by its position. An insertion or removal near the front shifts nearly every position
    * after it.
    */
   public static int[] styleableAttrsGroupB = new int[]{16842839,16842926,2130968578,2130968579,2130968580,2130968581,2130968582,2130968583,2130968584,2130968585,2130968586,2130968587,2130968588,2130968589,2130968590,2130968592,2130968593,2130968594,2130968595,2130968596,2130968597,2130968598,2130968599,2130968600,2130968601,2130968602,2130968603,2130968604,2130968605,2130968606,2130968607,2130968608,2130968609,2130968610,2130968616,2130968618,2130968619,2130968620,2130968621,2130968640,2130968676,2130968693,2130968694,2130968695,2130968696,2130968697,2130968703,2130968704,2130968741,2130968748,2130968791,2130968792,2130968793,2130968794,2130968795,2130968796,2130968797,2130968804,2130968805,2130968812,2130968833,2130968858,2130968860,2130968861,2130968867,2130968870,2130968886,2130968888,2130968890,2130968891,2130968892,2130969014,2130969041,2130969155,2130969156,2130969157,2130969158,2130969161,2130969162,2130969163,2130969164,2130969165,2130969166,2130969167,2130969168,2130969169,2130969350,2130969351,2130969352,2130969369,2130969371,2130969389,2130969391,2130969392,2130969393,2130969417,2130969428,2130969438,2130969439,2130969502,2130969503,2130969544,2130969594,2130969596,2130969597,2130969598,2130969600,2130969601,2130969602,2130969603,2130969606,2130969607,2130969693,2130969694,2130969696,2130969697,2130969722,2130969726,2130969727,2130969728,2130969729,2130969730,2130969731,2130969732,2130969733,2130969734,2130969735};
   public static int[] styleableAttrsGroupC = new int[]{2130968647,2130968657,2130968659,2130969017,2130969262,2130969339,2130969721};
   public static int[] styleableAttrsGroupK = new int[]{2130968655,2130968897,2130968932,2130968933,2130968934,2130968935,2130968936,2130969007,2130969344,2130969346,2130969347};
   public static int[] styleableAttrsGroupW = new int[]{2130968655,2130968897,2130969049,2130969052,2130969054,2130969055,2130969058,2130969070,2130969071,2130969072,2130969077,2130969268};
   public static int[] styleableAttrsGroupj0 = new int[]{16843840,2130968655,2130968665,2130968666,2130968667,2130968668,2130968669,2130968671,2130968672,2130968673,2130968987,2130969448,2130969451};
   public static int[] styleableAttrsGroupw0 = new int[]{2130968623};
   public static int[] styleableAttrsGroupx0 = new int[]{16843071,16843072,2130968725,2130968726,2130968727,2130968729,2130968730,2130968731,2130968826,2130968827,2130968828,2130968829,2130968830};
   /**
    * With 41 entries, positions 0 to 40 are valid here. 2130969448 and 2130969451 sit at positions
    * 36 and 37, although the same two ids appear in several other arrays at other positions.
    */
   public static int[] styleableAttrsGroupz0 = new int[]{16842804,16842904,16842923,16843039,16843087,16843237,2130968744,2130968745,2130968746,2130968747,2130968749,2130968750,2130968751,2130968753,2130968754,2130968755,2130968756,2130968757,2130968758,2130968759,2130968764,2130968765,2130968766,2130968768,2130968777,2130968778,2130968779,2130968780,2130968781,2130968782,2130968783,2130968910,2130969005,2130969031,2130969035,2130969406,2130969448,2130969451,2130969456,2130969608,2130969612};
   public static int[] styleableAttrsGroupn1 = new int[]{2130968743,2130968760,2130968761,2130968762,2130969441,2130969484,2130969485};
   public static int[] styleableAttrsGroupv1 = new int[]{2130968787,2130968788,2130968831,2130968923,2130968924,2130968925,2130968926,2130968927,2130968928,2130968929,2130969264,2130969412,2130969414,2130969527,2130969680,2130969681,2130969692};
   public static int[] styleableAttrsGroupN1 = new int[]{2130969084,2130969085};
   public static int[] styleableAttrsGroupQ1 = new int[]{16843173,16843551,16844359,2130968624,2130969074};
   public static int[] styleableAttrsGroupR1 = new int[]{16843015,2130968698,2130968705,2130968706};
   public static int[] styleableAttrsGroupS1 = new int[]{2130969073,2130969525};
   public static int[] styleableAttrsGroupT1 = new int[]{16842931,2130969081,2130969082,2130969083,2130969130,2130969140,2130969141};
   public static int[] styleableAttrsGroupU1 = new int[]{2130968628,2130968629,2130968660,2130968790,2130968880,2130968983,2130969501,2130969665};
   public static int[] styleableAttrsGroupV1 = new int[]{2130968897,2130968930,2130969005,2130969456,2130969460};
   public static int[] styleableAttrsGroupa2 = new int[]{2130968663,2130968664};
   /**
    * A worked case of why an index belongs to one array: 2130969448 is at position 13 here, at 17
    * in styleableAttrsGroupR2, and at 0 in styleableAttrsGroupX3 and styleableAttrsGroupb5.
    */
   public static int[] styleableAttrsGroupd2 = new int[]{16842766,2130968655,2130968656,2130968675,2130968897,2130968910,2130968937,2130968938,2130969005,2130969018,2130969263,2130969379,2130969406,2130969448,2130969451,2130969456,2130969716};
   public static int[] styleableAttrsGroupt2 = new int[]{2130968663};
   public static int[] styleableAttrsGroupv2 = new int[]{2130969066,2130969153};
   public static int[] styleableAttrsGroupy2 = new int[]{2130968954,2130968955,2130968956,2130968957,2130968958,2130968959,2130968960};
   public static int[] styleableAttrsGroupz2 = new int[]{16844082,16844083,16844095,16844143,16844144,2130968952,2130968961,2130968962,2130968963,2130969715};
   public static int[] styleableAttrsGroupA2 = new int[]{16843017,16843264,2130968980};
   public static int[] styleableAttrsGroupE2 = new int[]{16843165,16843166,16843169,16843170,16843171,16843172,16843265,16843275,16844048,16844049,16844050,16844051};
   public static int[] styleableAttrsGroupF2 = new int[]{16843173,16844052};
   public static int[] styleableAttrsGroupG2 = new int[]{2130969344,2130969346,2130969347};
   public static int[] styleableAttrsGroupK2 = new int[]{16842927,16842948,16843046,16843047,16843048,2130968866,2130968868,2130969267,2130969455};
   public static int[] styleableAttrsGroupL2 = new int[]{16842931,16842996,16842997,16843137};
   public static int[] styleableAttrsGroupM2 = new int[]{16843436,16843437};
   public static int[] styleableAttrsGroupN2 = new int[]{2130968648,2130968649,2130968650,2130968651};
   public static int[] styleableAttrsGroupO2 = new int[]{2130969212,2130969213,2130969214,2130969215,2130969216};
   public static int[] styleableAttrsGroupP2 = new int[]{16843296};
   public static int[] styleableAttrsGroupR2 = new int[]{16842964,16843191,16843192,16843193,16843194,16843237,2130968655,2130968656,2130968840,2130968897,2130969030,2130969032,2130969033,2130969034,2130969036,2130969037,2130969406,2130969448,2130969451,2130969529,2130969530};
   public static int[] styleableAttrsGroupl3 = new int[]{2130968742,2130969441,2130969485};
   public static int[] styleableAttrsGroupp3 = new int[]{16843277,2130968853,2130968854,2130968855,2130968856,2130969390,2130969736,2130969737,2130969738};
   public static int[] styleableAttrsGroupy3 = new int[]{16843191,16843192,16843193,16843194,2130969050,2130969059,2130969060,2130969067,2130969068,2130969072};
   public static int[] styleableAttrsGroupJ3 = new int[]{16843237,2130968728,2130968744,2130968746,2130969406,2130969448,2130969451,2130969520,2130969529,2130969530};
   public static int[] styleableAttrsGroupR3 = new int[]{2130968705,2130969718};
   /**
    * Identical contents to styleableAttrsGroupR3, yet a distinct object created by its own array
    * initializer.
    */
   public static int[] styleableAttrsGroupU3 = new int[]{2130968705,2130969718};
   public static int[] styleableAttrsGroupX3 = new int[]{2130969448,2130969451};
   public static int[] styleableAttrsGroupa4 = new int[]{16844159,2130969152};
   /**
    * This array puts one id in front of the two in styleableAttrsGroupa4, so every shared id moves
    * up by one. For example, 2130969152 is at position 1 in styleableAttrsGroupa4 and at position
    * 2 here.
    */
   public static int[] styleableAttrsGroupd4 = new int[]{16842804,16844159,2130969152};
   public static int[] styleableAttrsGrouph4 = new int[]{16842766,16842960,16843156,16843230,16843231,16843232};
   public static int[] styleableAttrsGroupi4 = new int[]{16842754,16842766,16842960,16843014,16843156,16843230,16843231,16843233,16843234,16843235,16843236,16843237,16843375,2130968591,2130968611,2130968613,2130968625,2130968819,2130969036,2130969037,2130969340,2130969454,2130969699};
   public static int[] styleableAttrsGroupj4 = new int[]{16842926,16843052,16843053,16843054,16843055,16843056,16843057,2130969375,2130969531};
   public static int[] styleableAttrsGroupk4 = new int[]{16842964,16842973,16843039,2130968897,2130968991,2130969049,2130969051,2130969053,2130969054,2130969055,2130969056,2130969059,2130969060,2130969061,2130969062,2130969063,2130969064,2130969065,2130969069,2130969072,2130969268};
   public static int[] styleableAttrsGroupG4 = new int[]{16843126,16843465,2130969342};
   public static int[] styleableAttrsGroupH4 = new int[]{2130969517};
   public static int[] styleableAttrsGroupI4 = new int[]{2130969720};
   public static int[] styleableAttrsGroupJ4 = new int[]{2130969343,2130969349};
   public static int[] styleableAttrsGroupK4 = new int[]{16842948,16842987,16842993,2130968940,2130968941,2130968942,2130968943,2130968944,2130969080,2130969404,2130969500,2130969510};
   public static int[] styleableAttrsGroupL4 = new int[]{2130969045};
   public static int[] styleableAttrsGroupN4 = new int[]{2130968670};
   public static int[] styleableAttrsGroupP4 = new int[]{16842970,16843039,16843296,16843364,2130968777,2130968815,2130968857,2130968988,2130969038,2130969079,2130969386,2130969387,2130969415,2130969416,2130969533,2130969541,2130969723};
   public static int[] styleableAttrsGroupQ4 = new int[]{2130968835,2130968836,2130968837,2130968838,2130968839,2130968841,2130968842,2130968843,2130968844,2130968845};
   public static int[] styleableAttrsGroupb5 = new int[]{2130969448,2130969451,2130969529,2130969530};
   public static int[] styleableAttrsGroupe5 = new int[]{16842766,16842788,16843078,16843486,16843487,2130968989,2130968990,2130969075,2130969076,2130969666,2130969667,2130969668,2130969672,2130969673,2130969674,2130969704,2130969705,2130969706,2130969707};
   public static int[] styleableAttrsGroupx5 = new int[]{2130969490,2130969491,2130969492};
   public static int[] styleableAttrsGroupy5 = new int[]{16843039,2130968612,2130968626,2130968652,2130968655,2130968656,2130968897,2130969260};
   public static int[] styleableAttrsGroupH5 = new int[]{16842930,16843126,16843131,16843362,2130969370};
   /**
    * Identical contents to styleableAttrsGrouph; position 3 yields 16843158 in either array, but
    * the two are separate objects.
    */
   public static int[] styleableAttrsGroupI5 = new int[]{16843036,16843156,16843157,16843158,16843532,16843533};
   public static int[] styleableAttrsGroupJ5 = new int[]{16843161};
   public static int[] styleableAttrsGroupK5 = new int[]{16843044,16843045,16843074,2130969457,2130969506,2130969542,2130969543,2130969545,2130969669,2130969670,2130969671,2130969703,2130969708,2130969709};
   public static int[] styleableAttrsGroupL5 = new int[]{2130969718};
   public static int[] styleableAttrsGroupN5 = new int[]{16842754,16842994,16843087};
   /**
    * The 25 ids run consecutively except that 2130969566 is followed by 2130969567 and then
    * 2130969569. Positions 0 to 21 therefore step by one id each, and position 22 onward is offset
    * by two from the first id.
    */
   public static int[] styleableAttrsGroupR5 = new int[]{2130969546,2130969547,2130969548,2130969549,2130969550,2130969551,2130969552,2130969553,2130969554,2130969555,2130969556,2130969557,2130969558,2130969559,2130969560,2130969561,2130969562,2130969563,2130969564,2130969565,2130969566,2130969567,2130969569,2130969570,2130969571};
   public static int[] styleableAttrsGroupr6 = new int[]{16842901,16842902,16842903,16842904,16842906,16842907,16843105,16843106,16843107,16843108,16843692,16844165,2130968953,2130968962,2130969583,2130969611};
   public static int[] styleableAttrsGroupF6 = new int[]{2130969609};
   /**
    * This array has exactly 62 entries, so its positions run from 0 to 61 and 61 is its last valid
    * one. 2130969448 and 2130969451 sit at positions 52 and 53. 2130969540 is the last entry, at
    * position 61.
    */
   public static int[] styleableAttrsGroupH6 = new int[]{16842766,16842906,16843088,2130968682,2130968683,2130968684,2130968685,2130968686,2130968687,2130968688,2130968689,2130968690,2130968691,2130968692,2130968846,2130968847,2130968848,2130968849,2130968850,2130968851,2130968902,2130968903,2130968904,2130968905,2130968906,2130968907,2130968911,2130968912,2130968913,2130968914,2130968915,2130968916,2130968917,2130969001,2130969002,2130969003,2130969004,2130969010,2130969011,2130969012,2130969013,2130969353,2130969354,2130969355,2130969356,2130969357,2130969361,2130969362,2130969363,2130969372,2130969373,2130969374,2130969448,2130969451,2130969512,2130969513,2130969514,2130969515,2130969516,2130969538,2130969539,2130969540};
   public static int[] styleableAttrsGroupQ7 = new int[]{16842804,2130968908,2130968909};
   public static int[] styleableAttrsGroupU7 = new int[]{16842927,16843072,2130968699,2130968785,2130968786,2130968820,2130968821,2130968822,2130968823,2130968824,2130968825,2130969190,2130969191,2130969261,2130969268,2130969291,2130969292,2130969370,2130969534,2130969535,2130969536,2130969680,2130969682,2130969683,2130969684,2130969685,2130969686,2130969687,2130969688,2130969689};
   public static int[] styleableAttrsGroupV7 = new int[]{16842804,16842965,16842998,16843071,16843072,16843087,2130968655};
   public static int[] styleableAttrsGroupd8 = new int[]{16842752,16842970,2130969345,2130969348,2130969663};
   public static int[] styleableAttrsGroupe8 = new int[]{16842964,2130968655,2130968656};
   public static int[] styleableAttrsGroupf8 = new int[]{16842948};
   /**
    * Its first id, 16842960, also opens styleableAttrsGroupi, but it sits at position 1 in
    * styleableAttrsGroupi4's neighbor styleableAttrsGrouph4 and at position 2 in
    * styleableAttrsGroupi4.
    */
   public static int[] styleableAttrsGroupg8 = new int[]{16842960,16842994,16842995};
   // The window-insets padding flags that ViewUtilsCopy reads; material's own Insets styleable.
   public static int[] styleableInsetsGroup = com.google.android.material.R.styleable.Insets;
   /**
    * These three ints are positions into styleableInsetsGroup and are assigned from the material
    * library's members when this class initializes. Unlike the literal fields above, they follow
    * that library's array, so they are valid only with styleableInsetsGroup and not with any
    * literal array here.
    */
   public static int paddingBottomSystemWindowInsets = com.google.android.material.R.styleable.Insets_paddingBottomSystemWindowInsets;
   /**
    * Like its neighbors, this field is non-final. A later assignment would replace the library
    * value for every reader, while the library member itself stays as it was.
    */
   public static int paddingLeftSystemWindowInsets = com.google.android.material.R.styleable.Insets_paddingLeftSystemWindowInsets;
   public static int paddingRightSystemWindowInsets = com.google.android.material.R.styleable.Insets_paddingRightSystemWindowInsets;
}
