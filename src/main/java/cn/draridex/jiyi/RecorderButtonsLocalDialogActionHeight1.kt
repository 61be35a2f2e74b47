package cn.draridex.jiyi

// Default value of LocalDialogActionHeight.
private object RecorderButtonsLocalDialogActionHeight1 : () -> Boolean {
    /**
     * Used when no provider sets LocalDialogActionHeight, so it defaults to false.
     */
    override fun invoke() = false
}
