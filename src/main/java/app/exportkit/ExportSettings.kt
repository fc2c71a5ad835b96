package app.exportkit

import app.effects2.Resolution

/**
 * How exported videos are made.
 */
data class ExportSettings(val resolution: Resolution = Resolution.Automatic)
