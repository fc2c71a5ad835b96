/*
 * Koin definition lambda that always yields the ExportFormat.ZIP constant, whatever scope or
 * parameters it is given.
 */
package app.di.modules

import app.export2.ExportFormat
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ZipModeProvider : Lambda<ExportFormat>(2),Function2<Scope,ParametersHolder,ExportFormat> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): ExportFormat {
		return ExportFormat.ZIP
	}
}
