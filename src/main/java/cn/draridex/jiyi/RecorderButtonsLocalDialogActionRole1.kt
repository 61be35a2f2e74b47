package cn.draridex.jiyi

// Default value of LocalDialogActionRole.
private object RecorderButtonsLocalDialogActionRole1 : () -> RecorderActionRole? {
    /**
     * Null when no provider sets LocalDialogActionRole, so readers must handle no role.
     */
    override fun invoke(): RecorderActionRole? = null
}
