/*
 * Three sort choices: ascending, descending or none.
 */
package app.draft2

enum class SortOrder {
    ASC,
    DESC,
    NONE
}
