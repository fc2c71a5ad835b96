/*
 * Holds two kinds of fixed int data for the rest of the program: named constants that are
 * zero-based positions, and int arrays whose elements are read by position. A position constant
 * serves as the subscript into an array, so arr[ATTR_X] works only while the constant is below
 * arr.length and otherwise throws ArrayIndexOutOfBoundsException. The class keeps no state beyond
 * these static fields, has no methods and needs no call order. The arrays are built once when the
 * class is initialized, while each int constant is a compile-time constant copied into the code
 * that reads it.
 */
package app.resources;

// Styleable attribute index constants and the attribute id arrays they index into.
public final class ResourceIds {
    /**
     * Every ATTR_ value is a zero-based array position, not an element value, and the same number
     * recurs under many names, so a value alone never tells which array it goes with. Each one is
     * a static final int set from a literal, so Java inlines it into every class that reads it; a
     * changed value reaches those callers only once they are recompiled as well.
     */
    public static final int ATTR_A = 4;
    /**
     * Uppercase ATTR_A0 to ATTR_Z0 take 11 to 36, carrying on from lowercase ATTR_p0 to ATTR_z0 at
     * 0 to 10. The run goes on with ATTR_a1 = 37, leaves 38 unnamed, and ends at ATTR_b1 = 39,
     * ATTR_c1 = 40 and ATTR_d1 = 41. A highest position of 41 calls for an array of at least 42
     * elements, which is exactly the length of STYLEABLE_o0.
     */
    public static final int ATTR_A0 = 11;
    /**
     * Uppercase ATTR_A2 to ATTR_J2 take 7 to 16, following lowercase ATTR_t2 to ATTR_z2 at 0 to 6;
     * then ATTR_K2 jumps to 19 and ATTR_L2 to 20, so 17 and 18 carry no name. A second uppercase
     * group, ATTR_R2 to ATTR_Y2, reuses 1 to 9, so ATTR_C2 and ATTR_Y2 are both 9 without any
     * clash.
     */
    public static final int ATTR_A2 = 7;
    /**
     * ATTR_A3, ATTR_B3 and ATTR_C3 run 0, 1, 2, and ATTR_F3, ATTR_G3 and ATTR_H3 repeat 0, 1, 2
     * further down. These are separate constants that happen to share values, so renumbering one
     * leaves the others unchanged.
     */
    public static final int ATTR_A3 = 0;
    /**
     * ATTR_A4 = 5 and ATTR_B4 = 6 equal ATTR_M4 and ATTR_N4 from the ATTR_H4 to ATTR_O4 run at 0
     * to 7. ATTR_C4 then jumps to 9 and ATTR_D4 to 10, so this small group names no position 7 or
     * 8.
     */
    public static final int ATTR_A4 = 5;
    /**
     * ATTR_A5 = 25 closes a gap-free run: lowercase ATTR_b5 to ATTR_z5 take 0 to 24 in letter
     * order, and this one takes 25, which gives 26 consecutive positions. STYLEABLE_a5 has exactly
     * 26 elements, so 25 is its last valid subscript; a position of 26 would need a 27-element
     * array.
     */
    public static final int ATTR_A5 = 25;
    /**
     * ATTR_A6 = 34 continues a run that begins at ATTR_a6 = 8 and rises by one per letter to
     * ATTR_z6 = 33, then goes on through ATTR_U6 = 54. After that it skips 55 and 56, resumes at
     * ATTR_V6 = 57 and ends with ATTR_c7 = 64, the largest value here. Any array paired with this
     * run needs at least 65 elements, and STYLEABLE_R5 has exactly 65.
     */
    public static final int ATTR_A6 = 34;
    public static final int ATTR_B = 5;
    public static final int ATTR_B0 = 12;
    public static final int ATTR_B2 = 8;
    public static final int ATTR_B3 = 1;
    public static final int ATTR_B4 = 6;
    public static final int ATTR_B6 = 35;
    public static final int ATTR_C = 6;
    public static final int ATTR_C0 = 13;
    public static final int ATTR_C2 = 9;
    public static final int ATTR_C3 = 2;
    public static final int ATTR_C4 = 9;
    /**
     * ATTR_C5 to ATTR_M5 take 0 to 10, then ATTR_N5 = 12 and ATTR_O5 = 14 skip 11 and 13. Those
     * two values appear instead as ATTR_m5 and ATTR_o5 in the lowercase run, since constants with
     * different names don't coordinate their numbers.
     */
    public static final int ATTR_C5 = 0;
    public static final int ATTR_C6 = 36;
    public static final int ATTR_D = 7;
    public static final int ATTR_D0 = 14;
    public static final int ATTR_D2 = 10;
    public static final int ATTR_D4 = 10;
    public static final int ATTR_D5 = 1;
    public static final int ATTR_D6 = 37;
    public static final int ATTR_E = 8;
    public static final int ATTR_E0 = 15;
    public static final int ATTR_E2 = 11;
    public static final int ATTR_E5 = 2;
    public static final int ATTR_E6 = 38;
    public static final int ATTR_F = 9;
    public static final int ATTR_F0 = 16;
    public static final int ATTR_F2 = 12;
    public static final int ATTR_F3 = 0;
    public static final int ATTR_F5 = 3;
    public static final int ATTR_F6 = 39;
    public static final int ATTR_G = 10;
    public static final int ATTR_G0 = 17;
    public static final int ATTR_G2 = 13;
    public static final int ATTR_G3 = 1;
    public static final int ATTR_G5 = 4;
    public static final int ATTR_G6 = 40;
    public static final int ATTR_H = 11;
    public static final int ATTR_H0 = 18;
    public static final int ATTR_H2 = 14;
    public static final int ATTR_H3 = 2;
    public static final int ATTR_H4 = 0;
    public static final int ATTR_H5 = 5;
    public static final int ATTR_H6 = 41;
    public static final int ATTR_I0 = 19;
    public static final int ATTR_I2 = 15;
    public static final int ATTR_I4 = 1;
    public static final int ATTR_I5 = 6;
    public static final int ATTR_I6 = 42;
    /**
     * The single-letter uppercase names fall into three runs: ATTR_U to ATTR_Z at 0 to 5, ATTR_J
     * to ATTR_Q at 1 to 8, and ATTR_A to ATTR_H at 4 to 11. Equal values across runs, such as
     * ATTR_A and ATTR_M both 4, are independent.
     */
    public static final int ATTR_J = 1;
    public static final int ATTR_J0 = 20;
    public static final int ATTR_J2 = 16;
    public static final int ATTR_J4 = 2;
    public static final int ATTR_J5 = 7;
    public static final int ATTR_J6 = 43;
    public static final int ATTR_K = 2;
    public static final int ATTR_K0 = 21;
    public static final int ATTR_K2 = 19;
    public static final int ATTR_K4 = 3;
    public static final int ATTR_K5 = 8;
    public static final int ATTR_K6 = 44;
    public static final int ATTR_L = 3;
    public static final int ATTR_L0 = 22;
    public static final int ATTR_L2 = 20;
    public static final int ATTR_L4 = 4;
    public static final int ATTR_L5 = 9;
    public static final int ATTR_L6 = 45;
    public static final int ATTR_M = 4;
    public static final int ATTR_M0 = 23;
    /**
     * Suffix-1 names restart at 0 many times, as in ATTR_M1 and ATTR_N1, ATTR_S1 and ATTR_T1,
     * ATTR_X1 to ATTR_Z1, ATTR_f1 to ATTR_l1, ATTR_n1 to ATTR_p1 and ATTR_u1 to ATTR_w1. The
     * values stay small; the highest, ATTR_l1 = 6, still needs an array of at least seven
     * elements.
     */
    public static final int ATTR_M1 = 0;
    public static final int ATTR_M4 = 5;
    public static final int ATTR_M5 = 10;
    public static final int ATTR_M6 = 46;
    public static final int ATTR_N = 5;
    public static final int ATTR_N0 = 24;
    public static final int ATTR_N1 = 1;
    public static final int ATTR_N2 = 0;
    public static final int ATTR_N4 = 6;
    public static final int ATTR_N5 = 12;
    public static final int ATTR_N6 = 47;
    public static final int ATTR_O = 6;
    public static final int ATTR_O0 = 25;
    public static final int ATTR_O2 = 1;
    public static final int ATTR_O4 = 7;
    public static final int ATTR_O5 = 14;
    public static final int ATTR_O6 = 48;
    public static final int ATTR_P = 7;
    public static final int ATTR_P0 = 26;
    public static final int ATTR_P2 = 2;
    public static final int ATTR_P6 = 49;
    public static final int ATTR_Q = 8;
    public static final int ATTR_Q0 = 27;
    public static final int ATTR_Q1 = 0;
    /**
     * ATTR_Q5 = 0 stands alone, and ATTR_S5 to ATTR_Z5 form a further run at 0 to 7, separate from
     * both the ATTR_C5 run and the ATTR_b5 run.
     */
    public static final int ATTR_Q5 = 0;
    public static final int ATTR_Q6 = 50;
    public static final int ATTR_R0 = 28;
    public static final int ATTR_R2 = 1;
    public static final int ATTR_R6 = 51;
    public static final int ATTR_S0 = 29;
    public static final int ATTR_S1 = 0;
    public static final int ATTR_S2 = 2;
    public static final int ATTR_S5 = 0;
    public static final int ATTR_S6 = 52;
    public static final int ATTR_T0 = 30;
    public static final int ATTR_T1 = 1;
    public static final int ATTR_T2 = 3;
    public static final int ATTR_T5 = 1;
    public static final int ATTR_T6 = 53;
    public static final int ATTR_U = 0;
    public static final int ATTR_U0 = 31;
    public static final int ATTR_U2 = 4;
    public static final int ATTR_U5 = 2;
    public static final int ATTR_U6 = 54;
    public static final int ATTR_V = 1;
    public static final int ATTR_V0 = 32;
    public static final int ATTR_V2 = 6;
    public static final int ATTR_V5 = 3;
    public static final int ATTR_V6 = 57;
    public static final int ATTR_W = 2;
    public static final int ATTR_W0 = 33;
    public static final int ATTR_W2 = 7;
    public static final int ATTR_W5 = 4;
    public static final int ATTR_W6 = 58;
    public static final int ATTR_X = 3;
    public static final int ATTR_X0 = 34;
    public static final int ATTR_X1 = 0;
    public static final int ATTR_X2 = 8;
    public static final int ATTR_X4 = 0;
    public static final int ATTR_X5 = 5;
    public static final int ATTR_X6 = 59;
    public static final int ATTR_Y = 4;
    public static final int ATTR_Y0 = 35;
    public static final int ATTR_Y1 = 1;
    public static final int ATTR_Y2 = 9;
    public static final int ATTR_Y4 = 1;
    public static final int ATTR_Y5 = 6;
    public static final int ATTR_Y6 = 60;
    public static final int ATTR_Z = 5;
    public static final int ATTR_Z0 = 36;
    public static final int ATTR_Z1 = 2;
    public static final int ATTR_Z4 = 2;
    public static final int ATTR_Z5 = 7;
    public static final int ATTR_Z6 = 61;
    /**
     * Lowercase ATTR_a0 to ATTR_l0 take 6 to 17, which overlaps the values of the ATTR_p0 run;
     * ATTR_a0 and ATTR_v0, for instance, are both 6 and don't interfere.
     */
    public static final int ATTR_a0 = 6;
    public static final int ATTR_a1 = 37;
    public static final int ATTR_a3 = 0;
    public static final int ATTR_a6 = 8;
    public static final int ATTR_a7 = 62;
    public static final int ATTR_b0 = 7;
    public static final int ATTR_b1 = 39;
    public static final int ATTR_b3 = 1;
    public static final int ATTR_b4 = 0;
    public static final int ATTR_b5 = 0;
    public static final int ATTR_b6 = 9;
    public static final int ATTR_b7 = 63;
    public static final int ATTR_c0 = 8;
    public static final int ATTR_c1 = 40;
    public static final int ATTR_c3 = 2;
    public static final int ATTR_c5 = 1;
    public static final int ATTR_c6 = 10;
    public static final int ATTR_c7 = 64;
    public static final int ATTR_d0 = 9;
    public static final int ATTR_d1 = 41;
    public static final int ATTR_d3 = 3;
    public static final int ATTR_d5 = 2;
    public static final int ATTR_d6 = 11;
    public static final int ATTR_e0 = 10;
    public static final int ATTR_e3 = 4;
    public static final int ATTR_e5 = 3;
    public static final int ATTR_e6 = 12;
    /**
     * ATTR_e7, ATTR_f7 and ATTR_g7 start again at 0, 1 and 2, apart from ATTR_a7 to ATTR_c7, which
     * close the ATTR_a6 run at 62 to 64.
     */
    public static final int ATTR_e7 = 0;
    public static final int ATTR_f0 = 11;
    public static final int ATTR_f1 = 0;
    public static final int ATTR_f3 = 5;
    public static final int ATTR_f5 = 4;
    public static final int ATTR_f6 = 13;
    public static final int ATTR_f7 = 1;
    public static final int ATTR_g0 = 12;
    public static final int ATTR_g1 = 1;
    public static final int ATTR_g3 = 6;
    public static final int ATTR_g5 = 5;
    public static final int ATTR_g6 = 14;
    public static final int ATTR_g7 = 2;
    public static final int ATTR_h0 = 13;
    public static final int ATTR_h1 = 2;
    public static final int ATTR_h3 = 7;
    public static final int ATTR_h4 = 0;
    public static final int ATTR_h5 = 6;
    public static final int ATTR_h6 = 15;
    public static final int ATTR_i0 = 14;
    public static final int ATTR_i1 = 3;
    public static final int ATTR_i3 = 8;
    public static final int ATTR_i5 = 7;
    public static final int ATTR_i6 = 16;
    public static final int ATTR_j0 = 15;
    public static final int ATTR_j1 = 4;
    public static final int ATTR_j3 = 9;
    public static final int ATTR_j5 = 8;
    public static final int ATTR_j6 = 17;
    public static final int ATTR_k0 = 16;
    public static final int ATTR_k1 = 5;
    public static final int ATTR_k4 = 0;
    public static final int ATTR_k5 = 9;
    public static final int ATTR_k6 = 18;
    public static final int ATTR_l0 = 17;
    public static final int ATTR_l1 = 6;
    public static final int ATTR_l4 = 1;
    public static final int ATTR_l5 = 10;
    public static final int ATTR_l6 = 19;
    public static final int ATTR_m3 = 0;
    public static final int ATTR_m4 = 2;
    public static final int ATTR_m5 = 11;
    public static final int ATTR_m6 = 20;
    /**
     * ATTR_n, ATTR_o and ATTR_p take 0 to 2, and ATTR_w to ATTR_z take 0 to 3, so these lowercase
     * single letters form two short runs that both begin at 0.
     */
    public static final int ATTR_n = 0;
    public static final int ATTR_n1 = 0;
    public static final int ATTR_n3 = 1;
    public static final int ATTR_n4 = 3;
    public static final int ATTR_n5 = 12;
    public static final int ATTR_n6 = 21;
    public static final int ATTR_o = 1;
    public static final int ATTR_o1 = 1;
    public static final int ATTR_o4 = 4;
    public static final int ATTR_o5 = 13;
    public static final int ATTR_o6 = 22;
    public static final int ATTR_p = 2;
    public static final int ATTR_p0 = 0;
    public static final int ATTR_p1 = 2;
    public static final int ATTR_p4 = 5;
    public static final int ATTR_p5 = 14;
    public static final int ATTR_p6 = 23;
    public static final int ATTR_q0 = 1;
    public static final int ATTR_q3 = 0;
    public static final int ATTR_q4 = 6;
    public static final int ATTR_q5 = 15;
    public static final int ATTR_q6 = 24;
    public static final int ATTR_r0 = 2;
    public static final int ATTR_r1 = 0;
    public static final int ATTR_r2 = 0;
    public static final int ATTR_r3 = 1;
    public static final int ATTR_r4 = 7;
    public static final int ATTR_r5 = 16;
    public static final int ATTR_r6 = 25;
    public static final int ATTR_s0 = 3;
    public static final int ATTR_s1 = 1;
    public static final int ATTR_s4 = 8;
    public static final int ATTR_s5 = 17;
    public static final int ATTR_s6 = 26;
    public static final int ATTR_t0 = 4;
    public static final int ATTR_t2 = 0;
    public static final int ATTR_t3 = 0;
    public static final int ATTR_t4 = 9;
    public static final int ATTR_t5 = 18;
    public static final int ATTR_t6 = 27;
    public static final int ATTR_u0 = 5;
    public static final int ATTR_u1 = 0;
    public static final int ATTR_u2 = 1;
    public static final int ATTR_u3 = 1;
    public static final int ATTR_u5 = 19;
    public static final int ATTR_u6 = 28;
    public static final int ATTR_v0 = 6;
    public static final int ATTR_v1 = 1;
    public static final int ATTR_v2 = 2;
    public static final int ATTR_v4 = 0;
    public static final int ATTR_v5 = 20;
    public static final int ATTR_v6 = 29;
    public static final int ATTR_w = 0;
    public static final int ATTR_w0 = 7;
    public static final int ATTR_w1 = 2;
    public static final int ATTR_w2 = 3;
    public static final int ATTR_w3 = 0;
    public static final int ATTR_w4 = 1;
    public static final int ATTR_w5 = 21;
    public static final int ATTR_w6 = 30;
    public static final int ATTR_x = 1;
    public static final int ATTR_x0 = 8;
    public static final int ATTR_x2 = 4;
    public static final int ATTR_x3 = 1;
    public static final int ATTR_x4 = 2;
    public static final int ATTR_x5 = 22;
    public static final int ATTR_x6 = 31;
    public static final int ATTR_y = 2;
    public static final int ATTR_y0 = 9;
    public static final int ATTR_y2 = 5;
    public static final int ATTR_y3 = 2;
    public static final int ATTR_y4 = 3;
    public static final int ATTR_y5 = 23;
    public static final int ATTR_y6 = 32;
    public static final int ATTR_z = 3;
    public static final int ATTR_z0 = 10;
    public static final int ATTR_z2 = 6;
    public static final int ATTR_z4 = 4;
    public static final int ATTR_z5 = 24;
    public static final int ATTR_z6 = 33;
    /**
     * In every array here the values rise strictly from first to last, with all eight-digit values
     * ahead of the ten-digit ones. Element k is the one a position constant of value k selects, so
     * inserting or removing an element moves every later element down or up by one. STYLEABLE_A1
     * has four elements, so only positions 0 to 3 are valid in it.
     */
    public static final int[] STYLEABLE_A1 = new int[]{16843015, 2130968799, 2130968806, 2130968807};
    /**
     * STYLEABLE_B1 and STYLEABLE_E1 share long stretches but not positions. Both hold 16843072 at
     * position 12, yet B1 has 16843551 at 13 while E1 puts 16843189 and 16843190 at 13 and 14 and
     * so reaches 16843551 only at 15. A constant tuned to one of these arrays therefore picks a
     * different element in the other.
     */
    public static final int[] STYLEABLE_B1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968661, 2130968748, 2130968749, 2130968750, 2130968846, 2130968960, 2130968961, 2130969076, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969518, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969654, 2130969655, 2130969761, 2130969781, 2130970177, 2130970179, 2130970294};
    public static final int[] STYLEABLE_B5 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969278, 2130969287, 2130970000, 2130970049};
    /**
     * STYLEABLE_C1 starts with the same first value as STYLEABLE_B1, STYLEABLE_E1 and STYLEABLE_j2
     * but soon takes its own order, and it ends with 2130969528, which B1 doesn't hold.
     */
    public static final int[] STYLEABLE_C1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968748, 2130968749, 2130968750, 2130968846, 2130968957, 2130968960, 2130968961, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969467, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969518, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969528};
    public static final int[] STYLEABLE_D1 = new int[]{2130968963, 2130969786};
    public static final int[] STYLEABLE_D3 = new int[]{2130968893, 2130969457};
    /**
     * STYLEABLE_E1 holds three values STYLEABLE_B1 doesn't (16843189, 16843190, 2130969024) and
     * lacks B1's last value, 2130970294, so E1 is two elements longer than B1.
     */
    public static final int[] STYLEABLE_E1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968661, 2130968748, 2130968749, 2130968750, 2130968846, 2130968960, 2130968961, 2130969024, 2130969076, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969518, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969654, 2130969655, 2130969761, 2130969781, 2130970177, 2130970179};
    public static final int[] STYLEABLE_E3 = new int[]{2130969720, 2130969951, 2130970139};
    public static final int[] STYLEABLE_E4 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969316, 2130969317, 2130969460, 2130969461, 2130970061, 2130970062, 2130970063, 2130970064, 2130970065, 2130970072, 2130970073, 2130970074, 2130970078, 2130970168, 2130970169, 2130970170, 2130970172};
    public static final int[] STYLEABLE_F1 = new int[]{2130969458, 2130969931};
    public static final int[] STYLEABLE_F4 = new int[]{2130969905, 2130969906, 2130969907};
    public static final int[] STYLEABLE_G1 = new int[]{16842931, 2130969470, 2130969471, 2130969472, 2130969517, 2130969526, 2130969527};
    public static final int[] STYLEABLE_G4 = new int[]{16843039, 2130968610, 2130968662, 2130968732, 2130968735, 2130968736, 2130969180, 2130969617};
    public static final int[] STYLEABLE_H1 = new int[]{2130968669, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969011, 2130969012};
    public static final int[] STYLEABLE_I = new int[]{16843065, 2130969332, 2130969400, 2130969629, 2130969880, 2130969882, 2130970168, 2130970171, 2130970173};
    public static final int[] STYLEABLE_I1 = new int[]{2130968667, 2130968668, 2130968745, 2130968914, 2130969081, 2130969313, 2130969909, 2130970059};
    public static final int[] STYLEABLE_I3 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * STYLEABLE_J1 has one element, so position 0 is the only valid subscript and any constant
     * above 0 fails here.
     */
    public static final int[] STYLEABLE_J1 = new int[]{2130969180};
    public static final int[] STYLEABLE_J3 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968657, 2130968964, 2130969354, 2130969355, 2130969730, 2130969881, 2130970161};
    public static final int[] STYLEABLE_K1 = new int[]{2130968905, 2130969180, 2130969213, 2130969333, 2130969884, 2130969898};
    public static final int[] STYLEABLE_K3 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969798, 2130969941};
    public static final int[] STYLEABLE_L1 = new int[]{2130968751, 2130968752};
    public static final int[] STYLEABLE_L3 = new int[]{2130969633, 2130969634, 2130969635, 2130969636, 2130969637, 2130969638};
    public static final int[] STYLEABLE_M2 = new int[]{2130968853, 2130969871, 2130969902};
    public static final int[] STYLEABLE_M3 = new int[]{2130968661, 2130969076, 2130969653, 2130969655, 2130969761, 2130970177};
    public static final int[] STYLEABLE_N3 = new int[]{2130969737, 2130969740};
    public static final int[] STYLEABLE_O1 = new int[]{16842766, 2130968735, 2130968736, 2130968771, 2130969180, 2130969194, 2130969238, 2130969239, 2130969333, 2130969346, 2130969621, 2130969799, 2130969828, 2130969874, 2130969877, 2130969884, 2130970257};
    public static final int[] STYLEABLE_O3 = new int[]{2130968665, 2130969002, 2130969467, 2130969639, 2130969654, 2130969885};
    public static final int[] STYLEABLE_P1 = new int[]{2130968751};
    public static final int[] STYLEABLE_P3 = new int[]{2130969017, 2130969468};
    public static final int[] STYLEABLE_P4 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969793};
    public static final int[] STYLEABLE_P5 = new int[]{2130970044};
    public static final int[] STYLEABLE_Q2 = new int[]{16843277, 2130969013, 2130969014, 2130969015, 2130969016, 2130969726, 2130969810, 2130970321, 2130970322, 2130970323};
    public static final int[] STYLEABLE_Q3 = new int[]{2130969997, 2130969998, 2130969999};
    public static final int[] STYLEABLE_Q4 = new int[]{16842960, 2130968962};
    /**
     * STYLEABLE_R has twelve elements, so valid positions run 0 to 11.
     */
    public static final int[] STYLEABLE_R = new int[]{2130968735, 2130969180, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969335, 2130969720, 2130969746, 2130969748, 2130969749};
    public static final int[] STYLEABLE_R1 = new int[]{2130969445, 2130969536};
    public static final int[] STYLEABLE_R3 = new int[]{16843093, 16843097, 16843173, 2130969578, 2130969874};
    /**
     * STYLEABLE_R4 and STYLEABLE_h hold the same six values in the same order, but they are two
     * array objects. final fixes only the reference, not the elements, so a write into one doesn't
     * show in the other, and keeping them equal means editing both.
     */
    public static final int[] STYLEABLE_R4 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * STYLEABLE_R5 has 65 elements, so positions 0 to 64 are valid, from R5[0] = 16842766 to
     * R5[64] = 2130969960. That is the exact range the ATTR_a6 to ATTR_c7 run spans, so one more
     * element inserted ahead of the end would move every element after it.
     */
    public static final int[] STYLEABLE_R5 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969204, 2130969328, 2130969329, 2130969330, 2130969331, 2130969338, 2130969339, 2130969340, 2130969341, 2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969783, 2130969784, 2130969785, 2130969795, 2130969796, 2130969797, 2130969874, 2130969877, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924, 2130969958, 2130969959, 2130969960};
    public static final int[] STYLEABLE_S = new int[]{16843072, 2130969428};
    public static final int[] STYLEABLE_S3 = new int[]{2130968735, 2130969180, 2130969424, 2130969425, 2130969430, 2130969431, 2130969435, 2130969436, 2130969437, 2130969449, 2130969450, 2130969451, 2130969462, 2130969626};
    public static final int[] STYLEABLE_S4 = new int[]{16843161};
    /**
     * STYLEABLE_T has 19 elements, so positions 0 to 18 are valid; a value such as ATTR_A6 = 34
     * would fall outside it.
     */
    public static final int[] STYLEABLE_T = new int[]{16843039, 16843040, 16843840, 2130968735, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968759, 2130968760, 2130968761, 2130969314, 2130969746, 2130969748, 2130969749, 2130969752, 2130969874, 2130969877};
    public static final int[] STYLEABLE_T3 = new int[]{2130969326, 2130969433, 2130969627};
    public static final int[] STYLEABLE_T4 = new int[]{2130969019};
    public static final int[] STYLEABLE_U1 = new int[]{2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285};
    public static final int[] STYLEABLE_U3 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968777, 2130969050, 2130969051, 2130969087, 2130969180, 2130969326, 2130969425, 2130969427, 2130969429, 2130969430, 2130969431, 2130969432, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969448, 2130969451, 2130969452, 2130969626, 2130969874, 2130969877, 2130969942, 2130969943, 2130969944, 2130969945, 2130970162};
    public static final int[] STYLEABLE_U4 = new int[]{16843044, 16843045, 16843074, 2130969886, 2130969916, 2130969964, 2130969965, 2130969967, 2130970066, 2130970067, 2130970068, 2130970167, 2130970174, 2130970175};
    public static final int[] STYLEABLE_V1 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969277, 2130969286, 2130969287, 2130969288, 2130970238};
    public static final int[] STYLEABLE_V3 = new int[]{2130968890, 2130969996};
    public static final int[] STYLEABLE_V4 = new int[]{2130970258};
    public static final int[] STYLEABLE_W1 = new int[]{16843017, 16843264, 2130969290};
    public static final int[] STYLEABLE_W3 = new int[]{2130969073, 2130969074, 2130969075, 2130969534, 2130969616, 2130969623, 2130969659, 2130969724, 2130969741, 2130970163, 2130970164, 2130970165};
    public static final int[] STYLEABLE_W4 = new int[]{16842754, 16842994, 16843087};
    public static final int[] STYLEABLE_X3 = new int[]{16843126, 16843465, 2130969742};
    public static final int[] STYLEABLE_Y3 = new int[]{2130969925};
    /**
     * STYLEABLE_Z2 and STYLEABLE_s2 both contain 16843191 to 16843194, but Z2 holds them at
     * positions 0 to 3 and s2 at 1 to 4, because s2 has 16842964 ahead of them.
     */
    public static final int[] STYLEABLE_Z2 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969426, 2130969438, 2130969439, 2130969446, 2130969447, 2130969451};
    public static final int[] STYLEABLE_Z3 = new int[]{16842972, 16843551, 2130969506, 2130969654, 2130970294};
    public static final int[] STYLEABLE_a = new int[]{2130968715, 2130968733, 2130968734, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130969010, 2130969045, 2130969047, 2130969180, 2130969327, 2130969334, 2130969342, 2130969343, 2130969347, 2130969399, 2130969434, 2130969559, 2130969721, 2130969793, 2130969803, 2130969804, 2130969947, 2130969956, 2130970138, 2130970151};
    public static final int[] STYLEABLE_a2 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] STYLEABLE_a4 = new int[]{2130969607};
    /**
     * The values in STYLEABLE_a5 skip 2130969990 and 2130969992, but positions never skip.
     * 2130969989 is at 21, 2130969991 at 22, and the last value, 2130969995, at 25, which gives 26
     * elements in all.
     */
    public static final int[] STYLEABLE_a5 = new int[]{2130969968, 2130969969, 2130969970, 2130969971, 2130969972, 2130969973, 2130969974, 2130969975, 2130969976, 2130969977, 2130969978, 2130969979, 2130969980, 2130969981, 2130969982, 2130969983, 2130969984, 2130969985, 2130969986, 2130969987, 2130969988, 2130969989, 2130969991, 2130969993, 2130969994, 2130969995};
    public static final int[] STYLEABLE_b = new int[]{16842931};
    public static final int[] STYLEABLE_b2 = new int[]{16843173, 16844052};
    public static final int[] STYLEABLE_c = new int[]{16843071};
    public static final int[] STYLEABLE_c2 = new int[]{2130968658, 2130968792, 2130968979, 2130969001, 2130969743, 2130969829, 2130969830, 2130969831, 2130970305};
    public static final int[] STYLEABLE_c4 = new int[]{2130969630, 2130970261};
    /**
     * STYLEABLE_d has length 0, so every subscript into it is out of range and a loop over it runs
     * zero times.
     */
    public static final int[] STYLEABLE_d = new int[0];
    public static final int[] STYLEABLE_d2 = new int[]{2130969746, 2130969748, 2130969749, 2130969752};
    public static final int[] STYLEABLE_d4 = new int[]{2130969745, 2130969751};
    public static final int[] STYLEABLE_d7 = new int[]{16842804, 2130969192, 2130969193};
    public static final int[] STYLEABLE_e = new int[]{2130968715, 2130968733, 2130968902, 2130969327, 2130969956, 2130970151};
    public static final int[] STYLEABLE_e1 = new int[]{2130968854, 2130968874, 2130968875, 2130968876, 2130969871, 2130969901, 2130969902};
    public static final int[] STYLEABLE_e2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969003, 2130969291, 2130969654, 2130969656, 2130970177, 2130970179};
    public static final int[] STYLEABLE_e4 = new int[]{16842948, 16842987, 16842993, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969469, 2130969827, 2130969908, 2130969918};
    public static final int[] STYLEABLE_f = new int[]{2130969202, 2130969405};
    public static final int[] STYLEABLE_f2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969003, 2130969291, 2130969654, 2130969656, 2130970177, 2130970179, 2130970307, 2130970308, 2130970309, 2130970310};
    public static final int[] STYLEABLE_f4 = new int[]{2130969406};
    public static final int[] STYLEABLE_g = new int[]{16842994, 2130968801, 2130968802, 2130969542, 2130969543, 2130969660, 2130969887, 2130969900};
    public static final int[] STYLEABLE_g2 = new int[]{2130969003, 2130969076, 2130969291, 2130969456, 2130969656, 2130969761, 2130969763, 2130969764, 2130969765, 2130969766, 2130969903, 2130970177};
    public static final int[] STYLEABLE_g4 = new int[]{2130968758};
    /**
     * Same contents as STYLEABLE_R4, kept as a separate array; a change to one has to be repeated
     * in the other if they are to stay equal.
     */
    public static final int[] STYLEABLE_h = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] STYLEABLE_h2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969003, 2130969291, 2130969654, 2130969656, 2130970177, 2130970179, 2130970306, 2130970307, 2130970308, 2130970309};
    public static final int[] STYLEABLE_h7 = new int[]{16842927, 16843072, 2130968800, 2130968903, 2130968904, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130969559, 2130969560, 2130969618, 2130969626, 2130969718, 2130969719, 2130969793, 2130969947, 2130969954, 2130969955, 2130970138, 2130970142, 2130970143, 2130970144, 2130970145, 2130970146, 2130970147, 2130970149, 2130970150};
    public static final int[] STYLEABLE_i = new int[]{16842960, 16843161};
    public static final int[] STYLEABLE_i2 = new int[]{2130969291, 2130969656, 2130969657, 2130969658, 2130969736, 2130969738, 2130969739, 2130970181, 2130970182, 2130970183};
    public static final int[] STYLEABLE_i4 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968895, 2130968955, 2130969018, 2130969315, 2130969394, 2130969466, 2130969805, 2130969806, 2130969862, 2130969863, 2130969946, 2130969961, 2130970295};
    public static final int[] STYLEABLE_i7 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968735};
    public static final int[] STYLEABLE_j = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] STYLEABLE_j2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968748, 2130968749, 2130968750, 2130968846, 2130968960, 2130968961, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969518, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969620, 2130969624, 2130969628, 2130969632};
    public static final int[] STYLEABLE_j4 = new int[]{2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993};
    public static final int[] STYLEABLE_j7 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    public static final int[] STYLEABLE_k = new int[]{16842964, 16843919, 16844096, 2130969180, 2130969203, 2130969532, 2130969533, 2130969932};
    public static final int[] STYLEABLE_k2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130969047, 2130969052, 2130969625, 2130969883};
    public static final int[] STYLEABLE_k3 = new int[]{16843237, 2130968841, 2130968855, 2130968857, 2130968858, 2130968859, 2130969828, 2130969874, 2130969877, 2130969928, 2130969939, 2130969940};
    public static final int[] STYLEABLE_k7 = new int[]{16842960, 2130968713, 2130968958, 2130968959, 2130969091, 2130969468, 2130969651, 2130969761, 2130969919, 2130970176, 2130970178};
    public static final int[] STYLEABLE_l = new int[]{2130969926, 2130969927, 2130969929, 2130969930};
    public static final int[] STYLEABLE_l2 = new int[]{16842931, 16842996, 16842997, 16843137};
    /**
     * STYLEABLE_l3 and STYLEABLE_p3 hold the same two values, 2130968806 at 0 and 2130970258 at 1,
     * as two independent arrays.
     */
    public static final int[] STYLEABLE_l3 = new int[]{2130968806, 2130970258};
    public static final int[] STYLEABLE_l7 = new int[]{2130968962, 2130969819, 2130969820, 2130969821, 2130969822};
    public static final int[] STYLEABLE_m = new int[]{2130969529, 2130969530, 2130969531};
    public static final int[] STYLEABLE_m0 = new int[]{2130968655};
    public static final int[] STYLEABLE_m1 = new int[]{2130969401, 2130969403, 2130969404};
    public static final int[] STYLEABLE_m2 = new int[]{2130969398, 2130969402};
    public static final int[] STYLEABLE_m7 = new int[]{16842752, 16842970, 2130969747, 2130969750, 2130970057};
    public static final int[] STYLEABLE_n0 = new int[]{16843071, 16843072, 2130968838, 2130968839, 2130968840, 2130968842, 2130968843, 2130968844, 2130968971, 2130968972, 2130968974, 2130968975, 2130968977};
    public static final int[] STYLEABLE_n2 = new int[]{16843436, 16843437};
    public static final int[] STYLEABLE_n7 = new int[]{16842964, 2130968735, 2130968736};
    /**
     * STYLEABLE_o0 holds seven eight-digit values at positions 0 to 6 and then 35 ten-digit values
     * at 7 to 41, so its last valid position, 41, matches the highest constant in the ATTR_p0 to
     * ATTR_d1 run.
     */
    public static final int[] STYLEABLE_o0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968855, 2130968856, 2130968859, 2130968860, 2130968863, 2130968864, 2130968865, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968878, 2130968879, 2130968880, 2130968882, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130969194, 2130969333, 2130969348, 2130969353, 2130969828, 2130969874, 2130969877, 2130969884, 2130970040, 2130970050};
    public static final int[] STYLEABLE_o2 = new int[]{2130968728, 2130968729, 2130968730, 2130968731};
    public static final int[] STYLEABLE_o3 = new int[]{2130969048, 2130969050, 2130969051, 2130969053};
    public static final int[] STYLEABLE_o7 = new int[]{16842948};
    public static final int[] STYLEABLE_p2 = new int[]{2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969584};
    public static final int[] STYLEABLE_p3 = new int[]{2130968806, 2130970258};
    public static final int[] STYLEABLE_p7 = new int[]{16842960, 16842994, 16842995};
    public static final int[] STYLEABLE_q = new int[]{16843033, 2130969917, 2130970136, 2130970137};
    public static final int[] STYLEABLE_q1 = new int[]{2130968891, 2130968894};
    public static final int[] STYLEABLE_q2 = new int[]{16843296};
    public static final int[] STYLEABLE_r = new int[]{16843074, 2130970075, 2130970076, 2130970077};
    public static final int[] STYLEABLE_s = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] STYLEABLE_s2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968735, 2130968736, 2130968988, 2130969180, 2130969347, 2130969349, 2130969351, 2130969352, 2130969354, 2130969355, 2130969828, 2130969874, 2130969877, 2130969939, 2130969940};
    /**
     * 2130969874 and 2130969877 also sit side by side in STYLEABLE_R5, STYLEABLE_T, STYLEABLE_o0,
     * STYLEABLE_s2, STYLEABLE_u4 and others, always in this order because each array ascends,
     * though at a different position in each.
     */
    public static final int[] STYLEABLE_s3 = new int[]{2130969874, 2130969877};
    public static final int[] STYLEABLE_t = new int[]{16842804, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969184, 2130969247, 2130969278, 2130969287, 2130969465, 2130969535, 2130970000, 2130970049};
    public static final int[] STYLEABLE_t1 = new int[]{2130968892, 2130969607, 2130969872};
    /**
     * STYLEABLE_u has more than a hundred elements, so every ATTR_ value in this class, the
     * largest being 64, is a valid subscript into it.
     */
    public static final int[] STYLEABLE_u = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968622, 2130968629, 2130968630, 2130968631, 2130968632, 2130968706, 2130968775, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968804, 2130968805, 2130968852, 2130968861, 2130968915, 2130968916, 2130968917, 2130968919, 2130968920, 2130968921, 2130968922, 2130968939, 2130968941, 2130968952, 2130968980, 2130969042, 2130969043, 2130969044, 2130969049, 2130969054, 2130969089, 2130969090, 2130969093, 2130969094, 2130969095, 2130969342, 2130969397, 2130969538, 2130969539, 2130969540, 2130969541, 2130969544, 2130969545, 2130969546, 2130969547, 2130969548, 2130969549, 2130969550, 2130969551, 2130969552, 2130969753, 2130969754, 2130969755, 2130969792, 2130969794, 2130969808, 2130969811, 2130969812, 2130969813, 2130969864, 2130969867, 2130969868, 2130969869, 2130969910, 2130969911, 2130969966, 2130970023, 2130970025, 2130970026, 2130970027, 2130970029, 2130970030, 2130970031, 2130970032, 2130970038, 2130970039, 2130970154, 2130970155, 2130970158, 2130970159, 2130970293, 2130970311, 2130970312, 2130970313, 2130970314, 2130970315, 2130970316, 2130970317, 2130970318, 2130970319, 2130970320};
    public static final int[] STYLEABLE_u4 = new int[]{2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130969874, 2130969877, 2130969939, 2130969940};
    public static final int[] STYLEABLE_v = new int[]{2130968716, 2130968739, 2130968740, 2130968742, 2130968743, 2130968744, 2130969344, 2130969345, 2130969619, 2130969729, 2130970262, 2130970263};
    public static final int[] STYLEABLE_v3 = new int[]{16843958, 16844159, 2130969535};
    public static final int[] STYLEABLE_x1 = new int[]{2130968906, 2130968907, 2130968908, 2130968978, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969232, 2130969289, 2130969622, 2130969854, 2130969856, 2130969933, 2130970138, 2130970140, 2130970141, 2130970148, 2130970153};
    public static final int[] STYLEABLE_y1 = new int[]{2130969473, 2130969474};
    public static final int[] STYLEABLE_z1 = new int[]{16843173, 16843551, 16844359, 2130968656, 2130969459};
    /**
     * STYLEABLE_z3 and STYLEABLE_v3 differ only at position 0 (16842804 against 16843958); at
     * positions 1 and 2 both hold 16844159 and 2130969535, so a constant of 1 or 2 selects the
     * same value in either array.
     */
    public static final int[] STYLEABLE_z3 = new int[]{16842804, 16844159, 2130969535};
}
