package app.viewmodel

import android.os.Bundle
import androidx.lifecycle.c1_2
import androidx.lifecycle.f1_2
import androidx.lifecycle.j1_2
import kotlin.reflect.KClass
import ut.a_2
import ut.b_2

/**
 * Qualifier, parameters and state are optional and passed on unchanged. The scope is applied last,
 * through b_2.a.
 */
fun <T : c1_2> createViewModel(
    owner: j1_2,
    clazz: KClass<T>,
    qualifier: gu.a_2?,
    params: (() -> fu.a_2)?,
    state: (() -> Bundle)?,
    scope: iu.a_2
): f1_2.b_2 {
    // The owner is only handed on as a saved-state owner when there is a state to restore
    val viewModelStoreOwner: a1.d_2? = if (state != null && owner is a1.d_2) owner else null
    val factory =
        a_2(clazz, qualifier, state, params, owner, viewModelStoreOwner)
    return b_2.a(scope, factory)
}
