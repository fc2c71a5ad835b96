/*
 * Factory that returns the default formatter typed as DurationFormatter2.
 */
package app.draft2

fun create(): DurationFormatter2 = DurationFormatter()
