/*
 * Supplies the current reveal progress as a Float, reading reveal.progress only at the moment it
 * is invoked.
 */
package cn.draridex.jiyi

private class RevealProgressProvider(private val reveal: AnswerRevealState) : Function0<Float> {
    override fun invoke(): Float {
        return reveal.progress.value
    }
}
