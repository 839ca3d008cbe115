/*
 * Orders profiles by delegating to ProfileManager.helpers.compare.
 */
package unnamed

internal object ProfileComparator : Comparator<VpnProfile2> {
    override fun compare(lhs: VpnProfile2, rhs: VpnProfile2): Int {
        return ProfileManager.helpers.compare(lhs, rhs)
    }
}
