/*
 * Applies one string transform to every text field of a recording result, including nested
 * mind-map topics, segments, speaker entries and tasks, and returns a new result.
 */
package cn.draridex.jiyi

fun mapMeetingText(result: RecordingResult, transform: (String) -> String): RecordingResult {
    // Recurses through the children so that mind-map topics at every depth are transformed.
    fun mindNode(node: MindMapNode): MindMapNode = node.copy(
        topic = transform(node.topic),
        children = node.children.map(::mindNode)
    )
    // Fields not listed here are carried over unchanged, and so is each task's id, because copy
    // does not recompute the default id.
    return result.copy(
        transcript = transform(result.transcript),
        summary = transform(result.summary),
        subtitle = transform(result.subtitle),
        keyPoints = result.keyPoints.map(transform),
        actionItems = result.actionItems.map(transform),
        mindMap = mindNode(result.mindMap),
        segments = result.segments.map {
            // Speaker labels go through the same transform here and in the summary and personality
            // lists below.
            it.copy(text = transform(it.text), speaker = transform(it.speaker))
        },
        speakerSummaries = result.speakerSummaries.map {
            it.copy(speaker = transform(it.speaker), summary = transform(it.summary))
        },
        speakerPersonalities = result.speakerPersonalities.map {
            it.copy(speaker = transform(it.speaker), analysis = transform(it.analysis))
        },
        decisions = result.decisions.map(transform),
        keywords = result.keywords.map(transform),
        tasks = result.tasks.map { task ->
            task.copy(
                task = transform(task.task),
                owner = transform(task.owner),
                deadline = transform(task.deadline)
            )
        }
    )
}
