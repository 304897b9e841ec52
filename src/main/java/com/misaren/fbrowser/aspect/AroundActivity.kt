package com.misaren.fbrowser.aspect

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Marks an activity's lifecycle method for the activity aspect, which advises the activity
 * callbacks around their execution. It carries no value.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class AroundActivity
