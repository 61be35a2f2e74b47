package cn.draridex.jiyi

// Default value of LocalDialogActionWidth.
private object RecorderButtonsLocalDialogActionWidth1 : () -> Boolean {
    /**
     * Unlike the height default, this returns true when no provider is present.
     */
    override fun invoke() = true
}
