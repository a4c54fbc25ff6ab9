/*
 * Declares an empty class with no members or behavior.
 */
package jaldalix.optional.screenrecord

class ScreenRecordMarker {
}
