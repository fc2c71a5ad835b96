// Stand-in for the engine SDK's aspect ratio (width / height).
package com.fenriro.sdk.core

data class AspectRatio(val aspect: Double)
