/*
 * Keeps a per-account SQLite full-text index of history records split into chunks, and ranks those
 * chunks against several queries. synchronize stores the chunks, one FTS4 row per chunk that
 * shares the chunk's rowid, and a fingerprint per note. Before joining, all and search write the
 * caller's record ids into query_scope under this instance's random session key. Each query's
 * ranking is merged into one score by reciprocal rank, and close removes this session's scope
 * rows.
 */
package cn.draridex.jiyi

import android.content.Context
import android.database.Cursor
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.ln

class NoteSearchIndex(context: Context, owner: String = AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()) : Closeable {
    private val session = UUID.randomUUID().toString()
    /**
     * A blank owner gives the plain note-search-v2.sqlite name; otherwise the owner id is
     * appended, so each account gets its own file.
     */
    private val db = context.openOrCreateDatabase("note-search-v2${if (owner.isBlank()) "" else "-$owner"}.sqlite", Context.MODE_PRIVATE, null)
    init {
        db.enableWriteAheadLogging()
        db.execSQL("CREATE TABLE IF NOT EXISTS notes(id TEXT PRIMARY KEY, fingerprint TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS chunks(id TEXT PRIMARY KEY, recordId TEXT NOT NULL, title TEXT NOT NULL, createdAt INTEGER NOT NULL, field TEXT NOT NULL, start INTEGER NOT NULL, end INTEGER NOT NULL, startMs INTEGER NOT NULL, text TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS chunks_record ON chunks(recordId)")
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS search USING fts4(title, body, tokenize=unicode61)")
        db.execSQL("CREATE TABLE IF NOT EXISTS query_scope(session TEXT NOT NULL,id TEXT NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(session,id))")
        // Scope rows older than two hours are dropped on open, which clears rows left by instances
        // that were never closed.
        db.delete("query_scope", "created<?", arrayOf((System.currentTimeMillis() - 2 * 3600000L).toString()))
    }
    fun synchronize(records: List<HistoryRecord>, prune: Boolean = false, checkpoint: () -> Unit = {}): Int {
        var changed = 0
        db.beginTransaction()
        try {
            val old = mutableMapOf<String, String>()
            db.rawQuery("SELECT id,fingerprint FROM notes", null).use { while (it.moveToNext()) old[it.getString(0)] = it.getString(1) }
            val current = records.filter { it.deletedAt == 0L && !it.isExample }
            val currentIds = current.map { it.id }.toSet()
            // With prune, every stored id missing from the current set is removed. Without it,
            // only records in the list that are deleted or examples are removed, and stored notes
            // absent from the list remain.
            val obsolete = if (prune) old.keys - currentIds else records.filterNot { it.deletedAt == 0L && !it.isExample }.map { it.id }.toSet()
            obsolete.forEach(::deleteRecordRows)
            current.forEach { record ->
                checkpoint()
                // checkpoint runs for every current record, unchanged ones included. The
                // fingerprint covers name, createdAt and result JSON, so a note whose digest
                // matches is not rewritten.
                val fingerprint = noteDigest(record.name + "\n" + record.createdAt + "\n" + record.result.toJson())
                if (old[record.id] == fingerprint) return@forEach
                deleteRecordRows(record.id)
                splitNote(record).forEach { chunk ->
                    db.execSQL("INSERT INTO chunks VALUES(?,?,?,?,?,?,?,?,?)", arrayOf(chunk.id, chunk.recordId, chunk.title, chunk.createdAt, chunk.field, chunk.start, chunk.end, chunk.startMs, chunk.text))
                    // last_insert_rowid() is the chunk row inserted just above, so search.docid
                    // equals chunks.rowid. deleteRecordRows and search join on this, so the two
                    // inserts must stay adjacent.
                    db.execSQL("INSERT INTO search(docid,title,body) VALUES(last_insert_rowid(),?,?)", arrayOf(noteIndexTerms(chunk.title).joinToString(" "), noteIndexTerms(chunk.text).joinToString(" ")))
                }
                // changed counts only notes whose chunks were rewritten, not removed ones.
                db.execSQL("INSERT INTO notes VALUES(?,?)", arrayOf(record.id, fingerprint))
                changed++
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return changed
    }
    private fun deleteRecordRows(id: String) {
        // Search rows go first because the subquery needs the chunk rows that are deleted next.
        db.execSQL("DELETE FROM search WHERE docid IN (SELECT rowid FROM chunks WHERE recordId=?)", arrayOf(id))
        db.delete("chunks", "recordId=?", arrayOf(id))
        db.delete("notes", "id=?", arrayOf(id))
    }
    private fun scope(ids: Set<String>) {
        db.beginTransaction()
        try {
            // Each call to all or search replaces the previous scope of this session.
            db.delete("query_scope", "session=?", arrayOf(session))
            db.compileStatement("INSERT INTO query_scope VALUES(?,?,?)").use { st ->
                ids.forEach { id -> st.bindString(1, session); st.bindString(2, id); st.bindLong(3, System.currentTimeMillis()); st.executeInsert() }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    fun all(ids: Set<String>): List<NoteChunk> {
        scope(ids)
        return db.rawQuery("SELECT c.* FROM chunks c JOIN query_scope s ON s.id=c.recordId WHERE s.session=? ORDER BY c.recordId,c.field,c.start", arrayOf(session)).use { c -> buildList { while (c.moveToNext()) add(read(c)) } }
    }
    fun search(ids: Set<String>, queries: List<String>, limit: Int = 36): List<NoteChunk> {
        scope(ids)
        val scores = linkedMapOf<String, Double>()
        // Counts chunks of every record, not just the scoped ones, and is kept at least 1 to avoid
        // dividing by zero.
        val total = db.rawQuery("SELECT count(*) FROM chunks", null).use { it.moveToFirst(); it.getInt(0).coerceAtLeast(1) }
        // At most six queries are used. For each one, the top 100 chunks add 1/(61+rank), so rank
        // 0 adds 1/61.
        queries.take(6).forEach { query ->
            val terms = noteIndexTerms(query).take(120).takeIf { it.isNotEmpty() } ?: return@forEach
            // Terms are quoted with inner quotes doubled and joined by OR, so a and b"c become "a"
            // OR "b""c".
            val match = terms.joinToString(" OR ") { "\"${it.replace("\"", "\"\"")}\"" }
            val rawRanks = mutableListOf<Pair<String, Double>>()
            db.rawQuery("SELECT c.id,matchinfo(search,'pcx') FROM search CROSS JOIN chunks c ON c.rowid=search.docid CROSS JOIN query_scope s ON s.id=c.recordId WHERE s.session=? AND search MATCH ?", arrayOf(session, match)).use { c ->
                while (c.moveToNext()) {
                    // matchinfo 'pcx': phrase count, column count, then 3 ints per phrase/column (row hits, total hits, docs with hits)
                    val info = ByteBuffer.wrap(c.getBlob(1)).order(ByteOrder.nativeOrder()).asIntBuffer()
                    val termCount = info.get(0); val columns = info.get(1); var value = 0.0
                    // Terms found in 60% or more of chunks are ignored once there are at least 100
                    // chunks. Title hits weigh four times more. For example, with total 200, docs
                    // 10 and 2 title hits: ln(21)·4·2/3.2 ≈ 7.6.
                    for (t in 0 until termCount) for (col in 0 until columns) { val base = 3 * (col + t * columns); val hits = info.get(base + 2); val docs = info.get(base + 4); if (hits > 0 && (total < 100 || docs < total * .6)) value += ln(1 + total.toDouble() / docs.coerceAtLeast(1)) * (if (col == 0) 4 else 1) * hits / (hits + 1.2) }
                    if (value > 0) rawRanks += c.getString(0) to value
                }
            }
            // reciprocal rank fusion across queries
            rawRanks.sortedByDescending { it.second }.take(100).forEachIndexed { rank, (id, _) -> scores[id] = (scores[id] ?: 0.0) + 1.0 / (61 + rank) }
        }
        val byRecord = mutableMapOf<String, Int>()
        val output = mutableListOf<NoteChunk>()
        // Chunks whose id is no longer stored are skipped. Each record contributes at most four
        // chunks, and output stops at limit.
        for ((id, _) in scores.entries.sortedByDescending { it.value }) {
            val chunk = db.rawQuery("SELECT * FROM chunks WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) read(it) else null } ?: continue
            if ((byRecord[chunk.recordId] ?: 0) >= 4) continue
            output += chunk; byRecord[chunk.recordId] = (byRecord[chunk.recordId] ?: 0) + 1
            if (output.size >= limit) break
        }
        return output
    }
    /**
     * Column positions follow the chunks table definition, which both SELECT c.* and SELECT *
     * return in order.
     */
    private fun read(c: Cursor) = NoteChunk(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getString(4), c.getInt(5), c.getInt(6), c.getLong(7), c.getString(8))
    /**
     * The database is closed even if deleting this session's scope rows throws.
     */
    override fun close() { try { db.delete("query_scope", "session=?", arrayOf(session)) } finally { db.close() } }
}
