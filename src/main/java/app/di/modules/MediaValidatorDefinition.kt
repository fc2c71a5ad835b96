/*
 * Koin definition building a MediaUriValidator from the Context and two FileValidators, told apart
 * by their video and image named qualifiers.
 */
package app.di.modules

import android.content.Context
import app.draft2.FileValidator
import app.draft2.MediaUriValidator
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

internal val MediaValidatorDefinition: Definition<MediaUriValidator> = {
    MediaUriValidator(get<Context>(), get<FileValidator>(named("videoDataValidator")), get<FileValidator>(named("imageDataValidator")))
}
