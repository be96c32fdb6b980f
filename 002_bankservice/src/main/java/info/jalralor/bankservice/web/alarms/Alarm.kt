/*
 * Pairs a name with a Quartz cron expression, rejecting construction with IllegalArgumentException
 * when the expression fails Quartz validation.
 */
package info.jalralor.bankservice.web.alarms

import org.quartz.CronExpression

class Alarm(alarmName: String, cronExpression: String) {
    var name: String
    var value: String

    init {
        if (CronExpression.isValidExpression(cronExpression)) {
            this.name = alarmName
            this.value = cronExpression
        } else {
            throw IllegalArgumentException(cronExpression)
        }
    }
}
