/*
 * Enumerates fuel grades by their display names: octane numbers with suffixes, gas types and
 * diesel types, with error first at ordinal 0. PETROL_MARK_MAP maps a matrix version to an ordered
 * array of marks. createPetrolMapForVersion turns that array into a map from display name to array
 * position, skipping position 0, so error never gets an index. fromPetrolName maps a display name
 * back to its constant and returns null when nothing matches. A version missing from the map uses
 * the declaration order from values().
 */
package info.jalralor.bankservice.web.petrol

enum class PetrolMark(val petrolName: String) {
    error("Ошибка"),
    petrol80("80"),
    petrol80e("80е"),
    petrol80e1("80е1"),
    petrol80e2("80е2"),
    petrol80e3("80е3"),
    petrol80e4("80е4"),
    petrol80e5("80е5"),
    petrol80p("80п"),
    petrol80r("80р"),
    petrol80s("80с"),
    petrol80t("80т"),
    petrol80ek("80эк"),
    petrol80et("80эт"),
    petrol90("90"),
    petrol90e("90е"),
    petrol90e1("90е1"),
    petrol90e2("90е2"),
    petrol90e3("90е3"),
    petrol90e4("90е4"),
    petrol90e5("90е5"),
    petrol90p("90п"),
    petrol90r("90р"),
    petrol90s("90с"),
    petrol90t("90т"),
    petrol90ek("90эк"),
    petrol90et("90эт"),
    petrol92("92"),
    petrol92e("92е"),
    petrol92e1("92е1"),
    petrol92e2("92е2"),
    petrol92e3("92е3"),
    petrol92e4("92е4"),
    petrol92e5("92е5"),
    petrol92p("92п"),
    petrol92r("92р"),
    petrol92s("92с"),
    petrol92t("92т"),
    petrol92ek("92эк"),
    petrol92et("92эт"),
    petrol95("95"),
    petrol95e("95е"),
    petrol95e1("95е1"),
    petrol95e2("95е2"),
    petrol95e3("95е3"),
    petrol95e4("95е4"),
    petrol95e5("95е5"),
    petrol95p("95п"),
    petrol95r("95р"),
    petrol95s("95с"),
    petrol95t("95т"),
    petrol95ek("95эк"),
    petrol95et("95эт"),
    petrol98("98"),
    petrol98e("98е"),
    petrol98e1("98е1"),
    petrol98e2("98е2"),
    petrol98e3("98е3"),
    petrol98e4("98е4"),
    petrol98e5("98е5"),
    petrol98p("98п"),
    petrol98r("98р"),
    petrol98s("98с"),
    petrol98t("98т"),
    petrol98ek("98эк"),
    petrol98et("98эт"),
    petrolGasM("газ м"),
    petrolGasP("газ п"),
    petrolGas("газ"),
    petrolDT("дт"),
    petrolDTe("дте"),
    petrolDTe1("дте1"),
    petrolDTe2("дте2"),
    petrolDTe3("дте3"),
    petrolDTe4("дте4"),
    petrolDTe5("дте5"),
    petrolDTe9("дте9"),
    petrolDTz("дтз"),
    petrolDTp("дтп"),
    petrolDTr("дтр"),
    petrolDTs("дтс"),
    petrolDTt("дтт"),
    petrolDTek("дтэк"),
    petrolDTet("дтэт")
    ;

    companion object {

        /**
         * Only version 0 is defined, and its array lists the same 84 marks in the same order as
         * the declarations. So version 0 and any unknown version produce identical index maps. A
         * new layout needs its own array under a new key.
         */
        private val PETROL_MARK_MAP = linkedMapOf(
            0 to arrayOf(
                error,
                petrol80,
                petrol80e,
                petrol80e1,
                petrol80e2,
                petrol80e3,
                petrol80e4,
                petrol80e5,
                petrol80p,
                petrol80r,
                petrol80s,
                petrol80t,
                petrol80ek,
                petrol80et,
                petrol90,
                petrol90e,
                petrol90e1,
                petrol90e2,
                petrol90e3,
                petrol90e4,
                petrol90e5,
                petrol90p,
                petrol90r,
                petrol90s,
                petrol90t,
                petrol90ek,
                petrol90et,
                petrol92,
                petrol92e,
                petrol92e1,
                petrol92e2,
                petrol92e3,
                petrol92e4,
                petrol92e5,
                petrol92p,
                petrol92r,
                petrol92s,
                petrol92t,
                petrol92ek,
                petrol92et,
                petrol95,
                petrol95e,
                petrol95e1,
                petrol95e2,
                petrol95e3,
                petrol95e4,
                petrol95e5,
                petrol95p,
                petrol95r,
                petrol95s,
                petrol95t,
                petrol95ek,
                petrol95et,
                petrol98,
                petrol98e,
                petrol98e1,
                petrol98e2,
                petrol98e3,
                petrol98e4,
                petrol98e5,
                petrol98p,
                petrol98r,
                petrol98s,
                petrol98t,
                petrol98ek,
                petrol98et,
                petrolGasM,
                petrolGasP,
                petrolGas,
                petrolDT,
                petrolDTe,
                petrolDTe1,
                petrolDTe2,
                petrolDTe3,
                petrolDTe4,
                petrolDTe5,
                petrolDTe9,
                petrolDTz,
                petrolDTp,
                petrolDTr,
                petrolDTs,
                petrolDTt,
                petrolDTek,
                petrolDTet
            )
        )

        /**
         * Linear scan with an exact, case-sensitive comparison; the error entry can be found this
         * way too.
         */
        fun fromPetrolName(petrolName: String): PetrolMark? {
            for (petrolMark in values()) {
                if (petrolMark.petrolName == petrolName) {
                    return petrolMark
                }
            }

            return null
        }

        fun createPetrolMapForVersion(version: Int): Map<String, Int> {
            // Picks the version's array if present, otherwise the full declaration order.
            val petrols = if (PETROL_MARK_MAP.containsKey(version)) {
                PETROL_MARK_MAP[version]
            } else {
                values()
            }

            val petrolIndexesMap = LinkedHashMap<String, Int>()
            // Starts at 1 to skip error, and each index is the array position. For example "80"
            // gets 1, "90" gets 14, "92" gets 27, "95" gets 40, "98" gets 53, "газ м" gets 66,
            // "дт" gets 69 and "дтэт" gets 83, giving 83 entries. The !! cannot fail here, because
            // the key was checked with containsKey.
            for (i in 1 until petrols!!.size) {
                // LinkedHashMap keeps array order, and a repeated name would keep only its later
                // index.
                petrolIndexesMap[petrols[i].petrolName] = i
            }

            return petrolIndexesMap
        }
    }

    /**
     * Returns the display name, so printing a mark shows for example "92" rather than the constant
     * name.
     */
    override fun toString(): String {
        return petrolName
    }
}
