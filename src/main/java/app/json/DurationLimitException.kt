/*
 * An exception with a fixed message saying the chosen media run longer than allowed.
 */
package app.json

class DurationLimitException : Exception("The selected media exceed the maximum duration")
