package app.di.modules

import app.export2.ExportFormat
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object ZipModeProvider : Lambda<ExportFormat>(2),DefinitionFunction<Scope,ParametersHolder,ExportFormat> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): ExportFormat {
		// This always yields ZIP, so code injecting ExportFormat cannot select another format
		// here.
		return ExportFormat.ZIP
	}
}
