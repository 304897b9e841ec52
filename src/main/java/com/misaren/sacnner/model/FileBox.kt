/*
 * Holds scan and delete timings, items grouped by class, and the deleted count.
 */
package com.misaren.sacnner.model

class FileBox  {

    var scanStartTime:Long = System.currentTimeMillis()
    var scanEndTime:Long = 0L

    var itemsByType:HashMap<Class<*>,List<BaseItem>>? = null


    var deleteStartTime:Long = 0L
    var deleteEndTime:Long = 0L

    var deletedCount = 0


    fun scanTime() = scanEndTime-scanStartTime
    fun deleteTime() = deleteEndTime-deleteStartTime
    /**
     * Negative until deleteEndTime is set, since it starts at zero.
     */
    fun totalTime() = deleteEndTime-scanStartTime

}
