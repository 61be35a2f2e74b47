/*
 * Keeps a log of diagnostic events for each owner as tab-separated rows in "<owner>.log", holding
 * only events from the last 72 hours (WINDOW) and at most LIMIT of them. append cleans the event,
 * re-reads what is kept through snapshot, adds the event and counts any overflow in a ".dropped"
 * side file. It then writes a temp file and moves it over the log. Building the store creates the
 * directory and prunes it at once. snapshot, append, dropped and pruneFiles are synchronized on
 * the instance.
 */
package cn.draridex.jiyi

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.jvm.Synchronized

class DiagnosticLogStore(
    private val directory: File,
    private val clock: () -> Long = System::currentTimeMillis,
){
    init{
        directory.mkdirs()
        pruneFiles()
    }
    private fun file(owner: String) = File(directory, "$owner.log")
    /**
     * A missing file reads as empty. Rows that do not split into exactly seven fields, or whose
     * numbers fail to parse, are skipped.
     */
    private fun read(file: File): List<DiagnosticEvent> = if(!file.exists()) emptyList() else file.useLines { lines ->
        lines.mapNotNull { row->
            runCatching {
                val p=row.split('\t')
                require(p.size==7)
                DiagnosticEvent(p[0].toLong(),p[1],p[2],p[3],p[4],p[5].toLong(),p[6].toInt())
            }.getOrNull()
        }.toList()
    }
    @Synchronized
    fun snapshot(owner:String):List<DiagnosticEvent>{
        val now=clock()
        // Keeps events stamped from now minus WINDOW up to now, both ends included, so
        // future-dated events are dropped too, then the newest LIMIT in file order.
        return read(file(owner)).filter{it.at in (now-WINDOW)..now}.takeLast(LIMIT)
    }
    @Synchronized
    fun append(owner:String,event:DiagnosticEvent){
        val sanitized=event.copy(
            event=safe(event.event),
            code=safe(event.code),
            traceId=safe(event.traceId).take(36),
            durationMs=event.durationMs.coerceIn(0,86_400_000),
            status=event.status.coerceIn(0,599),
        )
        val events=snapshot(owner)+sanitized
        // For example, 6,000 kept events plus the new one make 6,001, so the stored count grows by
        // 1.
        if(events.size>LIMIT)File(directory, "${file(owner).name}.dropped").writeText((dropped(owner)+events.size-LIMIT).toString())
        val target=file(owner)
        val temp=File(directory, "${target.name}.tmp")
        temp.writeText(events.takeLast(LIMIT).joinToString("\n",postfix="\n"){it.line()})
        // Writing the temp file first and moving it atomically means the log is replaced only by a
        // fully written file.
        Files.move(temp.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE)
    }
    @Synchronized
    fun dropped(owner:String):Long=File(directory, "${file(owner).name}.dropped").takeIf(File::exists)?.readText()?.toLongOrNull()?:0L
    fun pending(owner:String)=File(directory, "${file(owner).name}.pending")
    @Synchronized
    fun pruneFiles(){
        // Side files older than WINDOW by modification time are deleted, while logs are rewritten
        // with only their kept events.
        directory.listFiles()?.filterNot{it.extension=="log"}?.filter{it.lastModified()<clock()-WINDOW}?.forEach(File::delete)
        directory.listFiles()?.filter{it.extension=="log"}?.forEach{file->
            val now=clock()
            val retained=read(file).filter{it.at in (now-WINDOW)..now}.takeLast(LIMIT)
            file.writeText(retained.joinToString("\n",postfix=if(retained.isEmpty())"" else "\n"){it.line()})
        }
    }
    private fun safe(value:String)=value.replace(Regex("[^a-zA-Z0-9_.:/-]"),"_").take(96)
    companion object{const val LIMIT=6_000;const val WINDOW=72*60*60*1000L}
}
