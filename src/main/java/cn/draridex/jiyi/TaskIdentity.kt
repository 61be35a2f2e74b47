/*
 * Joins task, owner and deadline with NUL separators so field boundaries stay distinct, then
 * hashes them into lowercase hex SHA-256.
 */
package cn.draridex.jiyi

import java.security.MessageDigest

fun taskContentIdentity(task: String, owner: String, deadline: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(listOf(task, owner, deadline).joinToString("\u0000").toByteArray())
        .joinToString("") { "%02x".format(it) }
