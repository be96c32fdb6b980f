/*
 * Keeps an ordered, in-memory list of alarms addressed by position; names builds a fresh array of
 * the alarm names in that same order on each read.
 */
package info.jalralor.bankservice.web.alarms

class AlarmSchedule {
    private val alarms: ArrayList<Alarm> = ArrayList()

    fun countAlarms() : Int = alarms.size

    fun isEmpty() : Boolean = alarms.isEmpty()

    fun remove(item: Int) {
        alarms.removeAt(item)
    }

    fun add(newItem: Alarm) {
        alarms.add(newItem)
    }

    operator fun get(index: Int): Alarm = alarms[index]

    val names: Array<String> get() {
        return Array(alarms.size) {
            i -> alarms[i].name
        }
    }
}
