// Stand-in for the engine SDK's names of the effects the editor applies: an AR effect is an effect
// drawable (h_2); visual effects are renderable effect drawables (x_2), time effects change the speed (t_2).
package com.fenriro.sdk.core.effects

typealias ArEffect = h_2
typealias VisualEffect = x_2
typealias TransitionEffect = t_2
