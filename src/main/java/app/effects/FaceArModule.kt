/*
 * Wraps the Face AR Koin definitions in a module that can be registered with Koin.
 */
package app.effects

import org.koin.dsl.module

class FaceArModule {
    val module = module(moduleDeclaration = FaceArModuleDefinition)
}
