/*
 * Decides whether Card AINS noise reduction applies to a device or name, and which mode to use.
 * Support needs the normalized Bluetooth name to equal JIYI_NOTE_BLUETOOTH_NAME and a compatible
 * algorithm ID. The mode is chosen from the file or record type first, then from the recording
 * mode.
 */
package cn.draridex.jiyi

const val JIYI_AINS_ALG_DEFAULT = 0
const val JIYI_AINS_ALG_NOISED_1OR1 = 6
const val JIYI_AINS_FRAME_SAMPLES = 256
const val JIYI_NOTE_BLUETOOTH_NAME = "Jiyi Note"

/** Trims surrounding NUL characters and whitespace from a Card Bluetooth name. */
internal fun normalizeCardBluetoothName(name: String?): String = (name ?: "")
    .trim { it.code == 0 || it.isWhitespace() }

/**
 * The comparison is exact after normalization, so surrounding NUL padding or spaces still match.
 */
internal fun isJiyiNoteBluetoothName(name: String?): Boolean =
    normalizeCardBluetoothName(name) == JIYI_NOTE_BLUETOOTH_NAME

/** Unset, negative, default and noise-reduction algorithm IDs are accepted for Card AINS. */
internal fun isCardAinsAlgorithmCompatible(algorithmLib: Int?): Boolean =
    algorithmLib == null || algorithmLib < 0 || algorithmLib == 0 ||
        algorithmLib == JIYI_AINS_ALG_DEFAULT ||
        algorithmLib == JIYI_AINS_ALG_NOISED_1OR1

/**
 * A null device fails, and a device qualifies only when hasBroadcastName is true.
 */
internal fun supportsCardAinsForDevice(device: CardDevice?, algorithmLib: Int? = null): Boolean =
    device?.hasBroadcastName == true &&
        isJiyiNoteBluetoothName(device.name) &&
        isCardAinsAlgorithmCompatible(algorithmLib)

internal fun supportsCardAinsForName(name: String?, algorithmLib: Int? = null): Boolean =
    isJiyiNoteBluetoothName(name) && isCardAinsAlgorithmCompatible(algorithmLib)

/**
 * fileType takes precedence over recordingMode. For example, fileType 0 with recordingMode 1 gives
 * PHONE, and fileType 5 with recordingMode 2 gives PHONE. Anything unmatched falls back to
 * NOT_PHONE.
 */
internal fun cardAinsModeForFile(fileType: Int?, recordingMode: Int?): CardAinsMode = when {
    fileType == 0 -> CardAinsMode.PHONE
    fileType == 1 -> CardAinsMode.NOT_PHONE
    recordingMode == 2 -> CardAinsMode.PHONE
    recordingMode == 1 -> CardAinsMode.NOT_PHONE
    else -> CardAinsMode.NOT_PHONE
}

/**
 * Uses the same precedence as cardAinsModeForFile, keyed on recordType instead of fileType.
 */
internal fun cardAinsModeForLive(recordType: Int?, recordingMode: Int?): CardAinsMode = when {
    recordType == 0 -> CardAinsMode.PHONE
    recordType == 1 -> CardAinsMode.NOT_PHONE
    recordingMode == 2 -> CardAinsMode.PHONE
    recordingMode == 1 -> CardAinsMode.NOT_PHONE
    else -> CardAinsMode.NOT_PHONE
}
