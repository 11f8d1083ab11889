// Stand-in for the location services' settings answer, under the short name CallbackAdapter uses.
package n2

class d_2(val a: States) {
    /** The settings states; b is null when unknown. */
    class States(val b: Usable?)

    /** Whether GPS (a) and network location (b) are usable. */
    class Usable(val a: Boolean, val b: Boolean)
}
