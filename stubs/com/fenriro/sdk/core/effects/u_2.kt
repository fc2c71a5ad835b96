// Stand-in for the engine SDK's parameters of the effect processor (v_2).
package com.fenriro.sdk.core.effects

class u_2
