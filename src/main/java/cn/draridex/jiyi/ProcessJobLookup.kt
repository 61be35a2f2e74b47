/*
 * Fetches the latest Job from the API, using the current Job's id.
 */
package cn.draridex.jiyi

import kotlin.jvm.internal.Ref

internal class ProcessJobLookup(
    private val service: ProcessingService,
    private val current: Ref.ObjectRef<Job>
) { suspend operator fun invoke(): Job = service.api.job(current.element.id) }
