/*
 * Starts the program's Koin graph behind a test licence and checks that every lookup finds a
 * definition, in two passes. First, each registered definition is resolved by its primary type and
 * qualifier. A failure is counted when its innermost NoBeanDefFoundException is not accompanied by
 * a NoParameterFoundException. Second, the main sources are scanned for `by inject()`-style
 * delegates, and each delegate is mapped through its file's imports or package to a class. Those
 * whose class and qualifier match no definition are recorded. Both lists go into one assertion, so
 * a failure shows every gap at once.
 */
package com.fenriro.sdk.ve.flow

import app.config.startBehindTestLicence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.error.NoBeanDefFoundException
import org.koin.core.error.NoParameterFoundException
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Every definition ArEffectsStarter loads is resolved, and with it every lookup its construction
 * makes (the screens' view models, repositories, launchers...): none may ask for a type no module
 * holds. Definitions that take the caller's parameters are resolved by their callers.
 */
@RunWith(RobolectricTestRunner::class)
class KoinLookupsTest {

    /**
     * Koin's context is global, so it is stopped after the test to leave the next start with an
     * empty one.
     */
    @After
    fun stop() = stopKoin()

    /**
     * instanceRegistry is Koin's internal API and needs this opt-in.
     */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyLookupAfterTheStartFindsADefinition() {
        val koin = startBehindTestLicence()
        // Several registry keys can point at one definition (its secondary types, for instance),
        // so distinct resolves each definition once.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        val missing = definitions.mapNotNull { definition ->
            val failure = runCatching { koin.get<Any>(definition.primaryType, definition.qualifier) }.exceptionOrNull()
            // The chain runs from the outermost failure inward, so the last
            // NoBeanDefFoundException is the lookup that actually found nothing. A
            // NoParameterFoundException anywhere in the chain means the definition wants caller
            // parameters, and it is skipped.
            val causes = generateSequence(failure) { it.cause }.toList()
            causes.filterIsInstance<NoBeanDefFoundException>().lastOrNull()
                ?.takeIf { causes.none { it is NoParameterFoundException } }
                ?.let { "$definition: ${it.message}" }
        }

        // The screens' own lookups (`x: T by inject()`, `by viewModel<T>()`, ...) each find a definition.
        val pending = File("build/pending.txt").readLines().map { File("src/main/java", it.substringBefore('#').trim()) }
        // Files listed in build/pending.txt are left out of the scan. Each line of that file is a
        // path under src/main/java, and anything after '#' is ignored.
        val unregistered = File("src/main/java").walk().filter { it.extension == "kt" && it !in pending }.flatMap { file ->
            val text = file.readText()
            // Maps each imported simple name, or its alias, to the full name: "import a.b.Foo"
            // gives Foo to a.b.Foo, and "import a.b.Foo as Bar" gives Bar to a.b.Foo.
            val imports = Regex("""import ([\w.]+?)(?: as (\w+))?\n""").findAll(text)
                .associate { (it.groupValues[2].ifEmpty { it.groupValues[1].substringAfterLast('.') }) to it.groupValues[1] }
            // Every scanned file must have a package line, or the `!!` fails the test.
            val pkg = Regex("""package ([\w.]+)""").find(text)!!.groupValues[1]
            // A delegate with neither a declared property type nor a type argument cannot be
            // mapped to a class and is dropped.
            delegate.findAll(text).filter { it.groupValues[1].isNotEmpty() || it.groupValues[2].isNotEmpty() }.map { m ->
                val type = (m.groupValues[1].ifEmpty { m.groupValues[2] }).substringBefore('<')
                // A name the file does not import is taken to be in the file's own package.
                val name = imports[type] ?: "$pkg.$type"
                // Only a `named("...")` argument yields a qualifier; any other argument text
                // leaves it null, matching unqualified definitions.
                val qualifier = Regex("""named\("(\w+)"""").find(m.groupValues[3])?.groupValues?.get(1)?.let(::named)
                // A name that does not load throws here and fails the test, rather than being
                // listed.
                val clazz = Class.forName(name).kotlin
                "${file.name}: $name $qualifier".takeIf {
                    // A match needs the class as the primary or a secondary type and an equal
                    // qualifier.
                    definitions.none { (it.primaryType == clazz || clazz in it.secondaryTypes) && it.qualifier == qualifier }
                }
            }.filterNotNull()
        }.toList()
        assertEquals(emptyList<String>(), missing + unregistered)
    }

    /**
     * Group 1 is the declared property type, without its generics or `?`; group 2 is the explicit
     * type argument; group 3 is the argument text. Group 3 stops at the first ')', so `by
     * inject<Repo>(named("x"))` gives Repo in group 2 and `named("x"` in group 3. That is enough
     * for the qualifier pattern.
     */
    private val delegate = Regex(
        """(?:val|var)\s+\w+\s*(?::\s*([\w.]+)(?:<[^>\n]*>)?\??)?\s+by\s+(?:inject|viewModel|sharedViewModel|activityViewModel)(?:<([\w.]+)>)?\s*(?:\(([^)]*)\))?"""
    )
}
