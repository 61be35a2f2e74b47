package cn.draridex.jiyi

/** Thrown when a backup exceeds an archive limit. */
class BackupLimitException(message: String) : IllegalStateException(message)
